/*
 * Pools plain TCP sockets under the lowercased "host:port" of the target URL, although the
 * connection itself may go to a proxy chosen by ProxyConfig. getSocket hands out the most recently
 * returned socket for the key, or opens a new one, and returnSocket puts it back with a fresh
 * timestamp. A single-thread scheduler runs removeIdleSockets one minute after construction and
 * then every ten minutes. The pool methods are synchronized on the manager, which they share with
 * that thread.
 */
package com.peldaria.ds.config;

import com.peldaria.ds.util.Pair;
import com.peldaria.platform.ProxyConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class HttpSocketManager implements SocketManager{
		
	/**
	 * Each list holds (millisecond timestamp, socket) pairs, and its last element is the most
	 * recently returned socket.
	 */
	private final HashMap<String,ArrayList<Pair<Long,Socket>>> socketPool;

	private ProxyConfig proxyConfig;
	
	private final ScheduledExecutorService daemon; 
	
	/**
	 * Five minutes, that is 300000 ms.
	 */
	private Long maxIdleTime = 5L*60000L;
	/**
	 * Serves as both the read timeout and the connect timeout. setTimeout affects only sockets
	 * opened afterwards.
	 */
	private int  soTimeout = 60000;

	public HttpSocketManager(ProxyConfig theProxyConfig)  {
		super();
		socketPool = new HashMap<String,ArrayList<Pair<Long,Socket>>>();
		proxyConfig = theProxyConfig;
		daemon =  Executors.newSingleThreadScheduledExecutor();
		daemon.scheduleAtFixedRate(new Runnable() {@Override public void run() {removeIdleSockets();}},1L,10L,TimeUnit.MINUTES);
	}
	
	/**
	 * Closes only the sockets held in the pool; sockets currently handed out are left alone.
	 * IOExceptions are ignored. With proxyConfig cleared, any later connection goes direct.
	 */
	public synchronized void close() {
		proxyConfig = null;
		daemon.shutdownNow();
		daemon.shutdown();
		socketPool.keySet().stream().map(key -> socketPool.get(key)).forEachOrdered(pool -> {
			for (int index = pool.size() - 1; index >= 0; index--) {
				Pair<Long,Socket> socketPair = pool.get(index);
				Socket idleSocket = null;
				try {
					pool.remove(index);
					idleSocket = socketPair.second;
					if(idleSocket != null && !idleSocket.isClosed()) {
						idleSocket.getInputStream().close();
						idleSocket.getOutputStream().close();
						idleSocket.close();
					}
				} catch (IOException e) {
				}
			}
		});
		socketPool.clear();
		
	}
	public void setIdleSocketTimeout(Long millis) {
		maxIdleTime = millis;
	}
	
	private Socket newSocket(Pair<String,Integer> config) throws Exception {
		Socket socket = new Socket();
		socket.setSoTimeout(soTimeout);
		socket.connect(new InetSocketAddress(config.first,config.second),soTimeout);
		return socket;
	}

	public void cleanProxy() {
		proxyConfig = null;
	}

	public void setProxy(ProxyConfig pc) {
		proxyConfig  = pc;
	}

	@Override
	public boolean usesProxy(URL url) throws Exception {
		return proxyConfig == null ? false : proxyConfig.getProxyFor(url) != null;
	}

	/**
	 * Without a matching proxy, this uses the URL's own host and its port, or the scheme default,
	 * for example 80 for http.
	 */
	private Pair<String,Integer> getHostPortFor(URL url) throws Exception {
		Pair<String,Integer> proxyConfigData = null;
		if(proxyConfig!= null) {
			proxyConfigData = proxyConfig.getProxyFor(url);
		}
		if(proxyConfigData == null) {
			return new Pair<String,Integer>(url.getHost(), ((url.getPort() != -1) ? url.getPort() : url.getDefaultPort()));
		}else {
			return proxyConfigData;
		}
	}
	@Override
	public synchronized Socket getSocket(URL url) throws Exception {
		String server = url.getHost();
		int port = ((url.getPort() != -1) ? url.getPort() : url.getDefaultPort());
		server = server.toLowerCase();
		String entry = server + ":" + port;
		if (!socketPool.containsKey(entry)) {
			Long currentTime = System.currentTimeMillis();
			Socket socket = newSocket(getHostPortFor(url));
			Pair<Long, Socket> pair = new Pair<Long, Socket>(currentTime, socket);
			ArrayList<Pair<Long, Socket>> pool = new ArrayList<Pair<Long, Socket>>();
			pool.add(pair);
			socketPool.put(entry, pool);
		}
		ArrayList<Pair<Long, Socket>> pool = socketPool.get(entry);
		Socket returnSocket;
		if(pool.isEmpty()){
			returnSocket = newSocket(getHostPortFor(url));
		}
		else {
			// Last in, first out: the socket returned most recently is reused.
			Pair<Long, Socket> pairSocket = pool.get(pool.size() - 1);
			returnSocket = pairSocket.second;
			pool.remove(pairSocket);
		}
		return returnSocket;
	}

	@Override
	public synchronized void returnSocket(URL url, Socket socket) {
			// same key form as getSocket, which lowercases the host
			String entry = url.getHost().toLowerCase() + ":"+ ((url.getPort() != -1) ? url.getPort() : url.getDefaultPort());
			// The pool is null unless getSocket has already run for this key, and in that case add
			// throws NullPointerException.
			ArrayList<Pair<Long, Socket>> pool = socketPool.get(entry);
			Pair<Long, Socket> usedSocketPair = new Pair<Long, Socket>(System.currentTimeMillis(), socket);
			pool.add(usedSocketPair);
	}
	
	/**
	 * The loop walks backwards so that removing by index skips no entries. For example, a socket
	 * returned at t=0 is closed on any run at or after t=300000 under the default limit.
	 */
	private synchronized void removeIdleSockets() {
		Long currentTime = System.currentTimeMillis();
		for (String key : socketPool.keySet()) {
			ArrayList<Pair<Long, Socket>> pool = socketPool.get(key);
			for (int index = pool.size() - 1; index >= 0; index--) {
				Pair<Long, Socket> socketPair = pool.get(index);
				if ((currentTime - socketPair.first) >= maxIdleTime) {
					Socket idleSocket = null;
					try {
						pool.remove(index);
						idleSocket = socketPair.second;
						if(idleSocket != null && !idleSocket.isClosed()) {
							idleSocket.getInputStream().close();
							idleSocket.getOutputStream().close();
							idleSocket.close();
						}
					} catch (IOException e) {
					}
				}
			}
		}
	}

	/**
	 * The key is not lowercased here, so callers must pass a lowercase host to match getSocket's
	 * keys.
	 */
	public synchronized int getNumberOfSockets(String server, int port) {
		int ret = 0;
		String entry = server + ":"+ port;
		if (socketPool.containsKey(entry)) {
			ret = socketPool.get(entry).size();
		}
		return ret;
	}

	/**
	 * Stops future idle cleanup only; pooled sockets stay open.
	 */
	public void stopSocketDaemon() {
		daemon.shutdown();
	}

	public void setTimeout(int theTimeout) {
		soTimeout = theTimeout;
	}

}
