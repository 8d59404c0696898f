package com.peldaria.ds.config;

import java.net.Socket;
import java.net.URL;

/**
 * Supplies sockets per URL; each socket from getSocket goes back through returnSocket.
 */
public interface SocketManager{
	// true if the connection to the url goes through a proxy
	public boolean usesProxy(URL url) throws Exception;
	public Socket getSocket(URL url) throws Exception;
	public void returnSocket(URL url, Socket s );
}
