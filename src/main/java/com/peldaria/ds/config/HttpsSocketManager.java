/*
 * Holds a single TLS connection per instance rather than a pool. getSocket opens it on the first
 * call, either directly or through a proxy CONNECT, and then returns the same SSLSocket, whatever
 * the URL, until releaseSocket resets it. returnSocket does nothing.
 */
package com.peldaria.ds.config;

import com.peldaria.ds.util.HttpStreamHandler;
import com.peldaria.ds.util.Pair;
import com.peldaria.platform.ProxyConfig;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class HttpsSocketManager implements SocketManager {
	private Socket baseServerSocket;

	private SSLSocket serverSocket;

	private SSLSocketFactory factory;

	private ProxyConfig proxyConfig;

	private boolean connected;

	/**
	 * Built with the private constructor, so it has no factory and no proxy.
	 */
	public final static HttpsSocketManager local = new HttpsSocketManager();
	
	private HttpsSocketManager() {
		
	}
	public HttpsSocketManager(ProxyConfig theProxyConfig, SSLSocketFactory theFactory)  {
		super();
		factory = theFactory;
		proxyConfig = theProxyConfig;
	}

	@Override
	public boolean usesProxy(URL url) throws Exception {
		return proxyConfig == null ? false  : proxyConfig.getProxyFor(url) != null;
	}

	private int soTimeout = 120000;
	
	private String server;
	
	private int port; 
	@Override
	public synchronized Socket getSocket(URL url) throws Exception {
		// server and port are updated even when connected, so they can differ from the host of the
		// socket being returned.
		server = url.getHost();
		port = ((url.getPort() != -1) ? url.getPort() : url.getDefaultPort());
		if (connected) {
			return serverSocket;
		}

		Pair<String, Integer> proxyServer = null;

		if ( proxyConfig != null ) {
			proxyServer = proxyConfig.getProxyFor(url);
		}

		if (proxyServer != null) {
			baseServerSocket = new Socket(proxyServer.first, proxyServer.second);
			baseServerSocket.setSoTimeout(soTimeout);

			InputStream is = baseServerSocket.getInputStream();
			OutputStream os = baseServerSocket.getOutputStream();
			HttpRequest connect = HttpResponses.connect(server + ":" + port);
			connect.streamOut(os,true);
			HttpStreamHandler.getHTTPData(is);

			// TLS is layered over the tunnelled socket. With autoClose true, closing the SSLSocket
			// also closes the underlying socket.
			serverSocket = (SSLSocket) factory.createSocket(baseServerSocket, server, port, true);
			serverSocket.setSoTimeout(soTimeout);

		} else {
			try {
				baseServerSocket = new Socket();
				baseServerSocket.setSoTimeout(soTimeout);
				// 10 s connect timeout; reads use the 120 s soTimeout.
				baseServerSocket.connect(new InetSocketAddress(server, port),10000);
				serverSocket = (SSLSocket) factory.createSocket( baseServerSocket, server, port, true);
				serverSocket.setSoTimeout(soTimeout);
			}
			catch (Exception e) {
				baseServerSocket = new Socket();
				baseServerSocket.setSoTimeout(soTimeout);
				baseServerSocket.connect(new InetSocketAddress("www."+server, port),10000);
				serverSocket = (SSLSocket) factory.createSocket( baseServerSocket,"www."+ server, port, true);
				serverSocket.setSoTimeout(soTimeout);
			}
		}

		connected = true;
		// Restricts the protocols to TLS 1.0 through 1.2 before the socket is handed out and any
		// data is sent.
		serverSocket.setEnabledProtocols(new String[]{"TLSv1","TLSv1.1","TLSv1.2"});

		return serverSocket;
	}

	@Override
	public synchronized void returnSocket(URL url, Socket socket) {
	}

	/**
	 * Resets connected so the next getSocket reconnects. If closing throws, the trace is printed
	 * and the state is still reset.
	 */
	public void releaseSocket() throws Exception {
		if (serverSocket != null) {
			try {
				serverSocket.close();
				baseServerSocket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			serverSocket = null;
			connected = false;
		}
	}
}
