/*
 * Relays raw bytes in both directions between a client connection and a server socket, as used for
 * HTTPS CONNECT tunnelling. stream(HttpRequest) answers the client with 200, then opens the server
 * socket directly or through an upstream proxy using its own CONNECT. It copies server to client
 * on a new thread while the calling thread copies client to server. With bandwithLimit set, each
 * chunk is followed by a simualteBandwith delay.
 */
package com.peldaria.ds.config;

import com.peldaria.ds.util.HttpStreamHandler;
import com.peldaria.ds.util.Pair;
import com.peldaria.ds.util.SocketUtils;
import com.peldaria.platform.ProxyConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;

public class HttpTunnel {				
	
	final InputStream clientIn;
	final OutputStream clientOut;
	final boolean bandwithLimit;
	final ProxyConfig pc;
	
	
	public HttpTunnel(boolean hasBandwithLimit,InputStream theClientIn, OutputStream theClientOut,ProxyConfig thePc) {
		super();
		bandwithLimit = hasBandwithLimit;
		clientIn = theClientIn;
		clientOut = theClientOut;
		pc = thePc;
	}

	/**
	 * Copies in 64 KiB chunks until end of stream. A zero-byte read keeps the loop going.
	 */
	private void stream(InputStream in, OutputStream out) throws Exception {
		byte [] data = new byte[65536];
		int read = 0;
		while((read = streamOnce(data, in, out)) > -1) {
			if(bandwithLimit) {
				HttpStreamHandler.simualteBandwith(read);
			}
		}
	}

	private int streamOnce(byte[] data, InputStream in, OutputStream out) throws Exception {
		// A null stream is treated as end of stream.
		if(in == null || out == null) return -1;
		int readCount = in.read(data);
		if(readCount == -1) return -1;
		if(readCount == 0) return 0;
		out.write(data, 0, readCount);
		out.flush();
		return readCount;
	}
	
	/**
	 * The calling thread closes the socket once the client side ends. The reader thread's blocked
	 * read then fails, and its exception is printed.
	 */
	public void stream(Socket socket) throws Exception {
	
		new Thread() {
			@Override
			public void run() {
				try {
					stream(socket.getInputStream(), clientOut);
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
		stream(clientIn,socket.getOutputStream());
		socket.close();
	}
	public void stream(HttpRequest request) throws Exception {
	
		// The 200 goes out before the server is contacted, so the client sees success even when
		// the host is unknown. In that case all streams are then closed.
		clientOut.write(HttpResponses.httpsResponse);
		Socket socket = null;
		try {
			String url = request.url();
			boolean useProxy = false;
			Pair<String, Integer> proxyServer = null;
			if(pc != null) {
				proxyServer = pc.getProxyFor(new URL(url));
				useProxy =  proxyServer != null;
			}
			if(useProxy) {
				socket = new Socket(proxyServer.first, proxyServer.second);
				OutputStream os = socket.getOutputStream();
				HttpRequest connect = HttpResponses.connect(request.host+":"+request.port);
				connect.streamOut(os,true);
				// Reads the proxy's reply off the stream so that tunnel data starts after it. The
				// parsed result is not used.
				HttpStreamHandler.getHTTPData(socket.getInputStream());
			}else {
				socket = new Socket(request.host,request.port);
			}
		}catch(UnknownHostException e) {
			System.err.println("Unknown Host: "+ request.host);
			SocketUtils.closeAll(socket,clientIn,clientOut);
			return;
		}
		final Socket socketFinal = socket;
		new Thread() {
			@Override
			public void run() {
				try {
					stream(socketFinal.getInputStream(), clientOut);
					socketFinal.close();
				}catch(SocketException e) {
					try {
						SocketUtils.closeAll(socketFinal,socketFinal.getInputStream(),socketFinal.getOutputStream());
						
					} catch (IOException e1) {
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
		stream(clientIn,socketFinal.getOutputStream());
		// the server sees the client's end too; the reader closes the socket once the server is done
		try {
			socketFinal.shutdownOutput();
		} catch (IOException e) {
		}
	}
	
	
}
