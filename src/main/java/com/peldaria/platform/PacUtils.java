package com.peldaria.platform;

import com.peldaria.ds.config.HttpRequest;
import com.peldaria.ds.config.HttpResponse;
import com.peldaria.ds.util.HeaderExtractor;
import com.peldaria.ds.util.HttpStreamHandler;
import com.peldaria.ds.util.StreamUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.net.util.SubnetUtils;
import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;


/**
 * Evaluates PAC (proxy auto-config) files with Rhino and provides the
 * PAC helper functions to the script.
 */

public class PacUtils {
	public Context cx = Context.enter();
	
	private final Scriptable scope;

	private Boolean debug;

	/**
	 * The script runs once here with the context entered by the field initializer, and the context
	 * is exited before returning. Later evaluations enter a fresh context in evalString.
	 */
	public PacUtils(String pacFileContent) throws Exception {
		// Run Rhino in interpreted mode
		cx.setOptimizationLevel(-1);
		// The class shutter must be set before any script runs, so that scripts can reach no Java
		// class except this one.
		restrictJavaAccess(cx);
		scope = cx.initStandardObjects();

		// Make utility functions available to the pac file    
		Object pacUtils = Context.javaToJS(this, scope);
		// The global name pacUtils is what the helper script binds to, so renaming it breaks the
		// script's access to these methods.
		ScriptableObject.putProperty(scope, "pacUtils", pacUtils);

		// Also include the file in the jar that includes these functions
		String include = StreamUtils.readStream("com/peldaria/platform/include.js");
		// The helper script is evaluated first, so that the PAC file can call the functions it
		// defines.
		try {
			cx.evaluateString(scope, include, "include.js", 1, null);

			cx.evaluateString(scope, pacFileContent, "proxy.pac", 1, null);
		} finally {
			Context.exit();
		}
	}

	public static String readUrlContent(String configurationURL) throws Exception {
		// URL to PAC file
		URL url = new URL(configurationURL);

		// Does it use the file protocol?
		if ("file".equals(url.getProtocol())) {
			// read file content and return it
			InputStream is = url.openStream();
			String data = StreamUtils.readStream(is);
			is.close();
			return data;
		}

		// Read from server. 
		// Assume the host is a hostname or ipaddress and not an IPv6 address.
		String host = url.getHost();
		// With no port in the URL the protocol default is used, for example 80 for http.
		int port = (url.getPort()==-1) ? url.getDefaultPort() : url.getPort();
		Socket socket = "https".equals(url.getProtocol()) ? SSLSocketFactory.getDefault().createSocket(host, port) : new Socket(host, port);
		try {
			InputStream is = socket.getInputStream();
			OutputStream os = socket.getOutputStream();

			HttpRequest req = new HttpRequest(url);
			req.streamOut(os, true);

			// The whole response is read before any stream is closed, and the body is returned
			// without further checks.
			HttpResponse res = HeaderExtractor.getResponse(HttpStreamHandler.getHTTPData(is), 0);
			is.close();
			os.close();

			return res.getDataString();
		} finally {
			socket.close();
		}

	}


	/**
	 * Returns true if hostname lies within the subnet given by netname and maskname.
	 * @param hostname
	 * @param netname
	 * @param maskname
	 * @return true/false
	 * 
	 */
	public boolean isInNet(String hostname, String netname, String maskname)  throws Exception {
		try {
			SubnetUtils net = new SubnetUtils(netname, maskname);
			// The network and broadcast addresses are in the net too, so a 255.255.255.255 mask
			// matches its one host.
			net.setInclusiveHostCount(true);
			SubnetUtils.SubnetInfo subnet = net.getInfo();
			// Any error, including a malformed net or mask, is rethrown with the cause text in its
			// message.
			boolean ret = subnet.isInRange(hostname);
			if (Boolean.TRUE.equals(debug)) System.out.println("isInNet || ["+hostname+"]["+netname+"]["+maskname+"]: "+ret);
			return ret;
		}
		catch (Exception e) {
			throw new Exception("exception in isInNet(): "+e);	
		}
	}

	
	/**
	 *  The isPlainHostName(host) function returns true if there
	 *  is no domain name in the host name (no FQDN); i.e., if there is no dot (.) in the host name. 
	 *  <pre>
	 *  if (isPlainHostName(host)) {
	 *  return "PROXY plainhosts.example.com";}
	 *  if (isInNet(hostIP, "10.9.0.0", "255.255.0.0"))
	 *  return "PROXY inside.example.com:8080; PROXY proxy.example.com:8080";
	 *  return "PROXY proxy.example.com:8080; PROXY inside.example.com:8080;"
	 *  </pre>
	 *  @param hostname
	 *  @return true/false
	 */
	public boolean isPlainHostName(String hostname) {
		return hostname.indexOf('.') == -1;
	}

	/**
	 * Returns true if the domain of hostname matches
	 * @param domain
	 * @param superdomain
	 * @return true/false
	 */
	public boolean dnsDomainIs(String domain, String superdomain) {
		return domain.endsWith(superdomain);
	}

	/**
	 * Determines if the supplied host name can be resolved into an IP address or not.
	 * @param domain
	 * @return true/false
	 */
	public boolean isResolvable(String domain) {
		try {
			return InetAddress.getByName(domain) != null;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Resolves the given host name to an IP address.
	 * @param hostname
	 * @return ip/null
	 */
	public String dnsResolve(String hostname) {
		try {
			return InetAddress.getByName(hostname).getHostAddress();
		} catch (UnknownHostException e) {
			return null;
		}
	}

	/**
	 * The localHostOrDomainIs(host, hostdom) function returns true if the host name matches exactly or 
	 * if there is no domain name part in the host name, but the unqualified host name matches. 
	 * @param host
	 * @param domain
	 * @return true/false
	 */
	public boolean localHostOrDomainIs(String host, String domain) {
		return host.equals(domain) || ((host.indexOf('.') == -1) && domain.startsWith(host + "."));
	}

	/**
	 * returns the number of DNS domain levels (number of dots) in the host name.
	 * @param domain
	 * @return int
	 */
	public int dnsDomainLevels(String domain) {
		int count = 0;
		int i = 0;
		// The search restarts one past each dot found, so "a.b.c" gives 2 and a name without dots
		// gives 0.
		for (String s = domain; (i = s.indexOf('.', i)) != -1; i++) {
			count++;
		}
		return count;
	}

	/**
	 * The shExpMatch() method evaluates whether the host 
	 * matches the specified shell expression.
	 * <pre>The asterisk (*) matches any number of characters.</pre>
	 * @param host
	 * @param domain
	 * @return true/false
	 */
	public boolean shExpMatch(String host, String domain) {
		// Runs of asterisks are dropped as separators, so "*.example.*" yields the parts
		// ".example." and nothing else. A pattern made only of asterisks yields no parts and
		// matches any host.
		StringTokenizer st = new StringTokenizer(domain, "*", false);
		String[] arr = new String[st.countTokens()];
		int i = 0;
		while (st.hasMoreTokens()) {
			arr[i] = st.nextToken();
			i++;
		}
		return match(arr, host, 0, !domain.startsWith("*"), !domain.endsWith("*"));

	}

	/**
	 * This tries each position where part index may start and recurses on the rest of the string.
	 * The whole string must match: the first part starts it unless the pattern starts with "*", and
	 * the last part ends it unless the pattern ends with "*", so "*.com" does not match "a.com.net".
	 * An empty string never matches a non-empty pattern.
	 */
	private boolean match(String[] arr, String s, int index, boolean anchorStart, boolean anchorEnd) {
		if (index>=arr.length)
			return !anchorEnd || s.isEmpty();
		for (int i = 0; i<s.length() && !(anchorStart && i > 0); i++) {
			String s2 = s.substring(i);
			if (s2.startsWith(arr[index])) {
				if (match(arr, s2.substring(arr[index].length()), index+1, false, anchorEnd))
					return true;
			}
		}
		return false;
	}

	/**
	 * Returns the IP address of the executing machine in a numeric string format. 
	 * The function performs DNS resolution to determine 
	 * the IP address of the local host name. If DNS resolution fails, 
	 * the function returns null.
	 * @return ip/null
	 */
	public String myIpAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return null;
		}
	}

	// list of week days
	private static final String[] days = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };

	/**
	 * Returns true if and only if the current day of the week is between first and second. Days must be specified in the English 3-letter format. If second is null, returns true only on the first day.
	 * @param first
	 * @param second
	 * @param timezone
	 * @return true/false
	 */
	public boolean weekdayRange(String first, String second, String timezone) {
		TimeZone tz;
		// Only the exact value "GMT" picks a zone by name; every other value, including null,
		// means local time, the JVM default zone.
		if ( timezone != null && timezone.equals("GMT")) {
			tz = TimeZone.getTimeZone(timezone);
		} else {
			tz = TimeZone.getDefault();
		}

		final Calendar c = new GregorianCalendar();
		c.setTimeZone(tz);
		c.setTime(new Date());

		// The weekday in the calendar's zone, counted from Sunday as 0, the same order as days.
		int day = c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		int d1=0;
		int d2=0;
		// An unknown day name leaves the index at 0, which means Sunday.
		String d1s = first.toUpperCase();        
		for (int i=0; i<days.length; i++)
			if ( days[i].equals(d1s) )
				d1 = i;

		if ( second==null ) 
			return d1==day;
		else {
			String d2s = second.toUpperCase();        
			for (int i=0; i<days.length; i++)
				if ( days[i].equals(d2s) )
					d2 = i;
			// When the first day comes after the second, the range wraps over the week end. For
			// example FRI to MON covers FRI, SAT, SUN and MON.
			return (d1<=d2 && day>=d1 && day<=d2) || (d1>d2 && (day>=d1 || day<=d2)); 
		}
	}

	/**
	 * Evaluates the given PAC file content in the existing scope.
	 */
	public void setPacFile(String filecontent) throws Exception {
		evalString(filecontent, "proxy.pac");
	}

	/**
	 * The findProxyForURL(url) function returns a string 
	 * describing the proxy server used to access url; 
	 * the host name is extracted from the URL.
	 */
	public String findProxyForURL(URL url) throws Exception {
		// The URL and host are escaped before being placed in quoted literals, so quotes or
		// backslashes cannot end the literal early.
		return evalAndUnwrap("FindProxyForURL('"+escapeJs(url.toString())+"','"+escapeJs(url.getHost())+"');");
	}

	// Escapes a value for use inside a single-quoted JavaScript string literal
	private static String escapeJs(String value) {
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	// Only the PAC helper object is visible to scripts as a Java class; the strings its methods
	// return reach scripts as plain JavaScript strings
	private static void restrictJavaAccess(Context context) {
		context.getWrapFactory().setJavaPrimitiveWrap(false);
		context.setClassShutter(new ClassShutter() {
			public boolean visibleToScripts(String className) {
				return PacUtils.class.getName().equals(className);
			}
		});
	}

	private String evalAndUnwrap(String content) {
		Object obj = evalString(content, "inline.js");
		if (obj instanceof NativeJavaObject) {
			return ((NativeJavaObject)obj).unwrap().toString();
		} else {
			return obj.toString();
		}
	}

	/**
	 * Evaluates the given JavaScript in the PAC scope.
	 */
	private synchronized Object evalString(String content, String sourceName) {
		// Each evaluation enters its own context on the calling thread. The method is
		// synchronized, so calls on one instance run one at a time.
		cx = Context.enter();
		// Run Rhino in interpreted mode
		cx.setOptimizationLevel(-1);
		try {
			restrictJavaAccess(cx);
			return cx.evaluateString(scope, content, sourceName, 1, null);
		} finally {
			Context.exit();
		}   	
	}

	/**
	 * Set debug mode
	 */
	public synchronized void setDebug(Boolean theDebug) {
		debug = theDebug;
	}

}
