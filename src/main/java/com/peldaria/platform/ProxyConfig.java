/*
 * Picks the proxy for a URL, either from a PAC script that PacUtils evaluates or from host and
 * port pairs set directly. setConfigurationURL loads the script and resets the reachability
 * caches. getProxyFor then asks the script and walks its semicolon-separated answer, probing each
 * listed proxy with a TCP connect and remembering which ones answered or failed. Without a script,
 * the exclusion set and the URL scheme choose between the https and http pairs.
 */
package com.peldaria.platform;

import com.peldaria.ds.util.Pair;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.HashSet;

public class ProxyConfig {
	public Pair<String, Integer> httpProxy, ftpProxy, socksProxy, httpsProxy;
	public String username, password;
	private String configurationURL;

	private HashSet<String> validDomains;
	private HashSet<String> invalidDomains;
	private PacUtils localPacUtils;
	public HashSet<String> execludeHostnames = new HashSet<String>();
	private Boolean debug;
	/**
	 * Milliseconds a PAC-listed proxy has to accept the reachability probe.
	 */
	private static final int probeTimeout = 5000;
	
	public ProxyConfig() {
		
	}
	
	public ProxyConfig(int localport) {
		// Uses the same local port for http and https, with empty credentials.
		this("localhost", localport, localport, "", "");
	}
	
	public ProxyConfig(String server, int localportHttp, int localportHttps, String username, String password) {
		// A port of 0 leaves that pair null, so getProxyFor returns null (no proxy) for that
		// scheme.
		if (localportHttp!=0) {
			httpProxy = new Pair<String, Integer>(server, localportHttp);
		}
		if (localportHttps!=0) {
			httpsProxy = new Pair<String, Integer>(server, localportHttps);
		}
		this.username = username;
		this.password = password;
	}
	
	
	/**
	 * Set debug mode
	 */
	public synchronized void setDebug(Boolean theDebug) {
		debug = theDebug;
	}	
	
	public synchronized void setConfigurationURL(String theConfigurationURL) throws Exception {
		configurationURL = theConfigurationURL;
		// Cleared before loading, so if reading or evaluating the script throws, no old script
		// stays in use and lookups fall back to the explicit pairs.
		localPacUtils = null;
		if (configurationURL != null) {			
			// The reachability caches are reset whenever a new PAC file is loaded. Passing null
			// turns PAC off, so the explicit proxies apply again.
			validDomains = new HashSet<String>();
			invalidDomains = new HashSet<String>();
			String fileContent = PacUtils.readUrlContent(configurationURL);
			localPacUtils = new PacUtils(fileContent);
			localPacUtils.setDebug(debug);
		}
	}
	public String getConfigurationURL() {
		return configurationURL;
	}
	
	public boolean proxySet() {
		// True if any explicit pair exists; otherwise true only when a PAC URL is set.
		return (httpProxy != null || httpsProxy != null || socksProxy != null || ftpProxy != null) ? 
				true : (configurationURL != null);
	}
	
	/**
	 * 
	 * @param url
	 * @return a proxy pair or null if no proxy
	 * @throws Exception
	 */
	public synchronized Pair<String, Integer> getProxyFor(URL url) throws Exception {
		String domain = url.getHost();
				
		// check automatic setup
		if (localPacUtils != null && localPacUtils.cx != null) {
			String content = localPacUtils.findProxyForURL(url);
			if (Boolean.TRUE.equals(debug)) System.out.println("getProxyFor || url: "+url+" || content: "+content);
			return processProxyOptions(content);
		}

		// check explicit setup
		if (execludeHostnames.contains(domain)) {
			// no data to proxy
			// standard connection will be opened
			return null;
		} else if ("https".equalsIgnoreCase(url.getProtocol())) {
			return httpsProxy;
		} else {
			return httpProxy;
		}
	}
	
	private Pair<String, Integer> processProxyOptions(String data) throws Exception {
		// Options are tried in order and the first cached or reachable proxy wins; for "PROXY
		// a:8080; DIRECT", a failed connect to a:8080 falls through to DIRECT and returns null.
		String[] sd = data.split(";");
		for (String option: sd) {
			option = option.toLowerCase().trim();
			if (option.equalsIgnoreCase("direct")) {
				return null;
			}
			if (option.startsWith("proxy ")) {
				option = option.substring(6);
				String[] parts = option.split(":");
				String domain = parts[0];
				int port = Integer.parseInt(parts[1]);				
				
				// The caches key on the lowercased "host:port" text, so one host on two ports is
				// probed twice.
				if (validDomains.contains(option)) {
					// valid cached domain
					return new Pair<String, Integer>(domain, port);
				}
				// A proxy that failed once is skipped until the next setConfigurationURL.
				if (!invalidDomains.contains(option)) {
					try {
						Socket socket = new Socket();
						socket.connect(new InetSocketAddress(domain, port), probeTimeout);
						socket.close();
						if (Boolean.TRUE.equals(debug)) System.out.println("processProxyOptions || validDomains || domain: "+domain+" || port: "+port);
						validDomains.add(option);
						return new Pair<String, Integer>(domain, port);
					} catch (Exception e) {
						if (Boolean.TRUE.equals(debug)) System.out.println("processProxyOptions || invalidDomains || domain: "+domain+" || port: "+port);
						invalidDomains.add(option);
					}
				}
			}
		}
		// Reached when no option gave a usable proxy, and null means a direct connection.
		return null;
	}
}
