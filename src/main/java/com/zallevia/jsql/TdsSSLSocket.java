package com.zallevia.jsql;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A wrapper class for using SSL libraries in our driver, and
 * allowing flow ttime transfer of meaningful packet info back
 * to the server (via the output stream) and sending the interpreted
 * data up to the driver via the input stream.
 *
 * We create an SSL socket from the default socket factory, based on
 * the in and out streams we get from the real Socket that we're passed.
 * This way the handshake is done within the driver so we can log and
 * observer the client/server interaction.
 * 
 *
 */
public class TdsSSLSocket extends Socket {

	/////Private variables/////
	private static SSLSocketFactory defaultSocketFactory = null;
	/**
	 * Both factories are cleared at the end of each upgrade, so every call builds its factory
	 * again.
	 */
	private static SSLSocketFactory trustSocketFactory = null;
	
	private Socket plainSocket; //the original Socket() we're piggybacking on

	public  TdsSSLOutStream outStream; //objects to wrap out and in streams
	public  TdsSSLInputStream inStream;
	


	/**
	 * The SSL factory is given this wrapper, so handshake bytes pass through the TDS-packetizing
	 * streams instead of the raw ones.
	 */
	protected TdsSSLSocket(Socket socket, OutputStream outs, InputStream ins)
	{
		plainSocket = socket;
		outStream = new TdsSSLOutStream(this, outs);
		inStream = new TdsSSLInputStream(ins, outStream);
	}

	/**
	 * Create an SSL socket from an existing plain socket, replacing 
	 * I/O streams with our own.  This is called after the TDS 
	 * login process is complete and the SSL transition packet has been
	 * sent.
	 */
	public static Socket upgradeSocketToSSL(Socket oldSocket, String serverName, int tdsPort, boolean trustServer) throws IOException
	{
		SSLSocket socket;
		// The raw streams are taken from the old socket before wrapping; the wrapper's streams sit
		// on top of them.
		OutputStream outs = oldSocket.getOutputStream();
		InputStream ins = oldSocket.getInputStream();
		SSLContext  sslContext = null;

		SSLSocketFactory socketFactory = null;

		if(trustServer)
		{
		    if(defaultSocketFactory == null)
		        defaultSocketFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
		        socketFactory = defaultSocketFactory;
	    }
		else
		{
		    if(trustSocketFactory == null)
		    {
				try{
				    X509TrustManager[] tm = {new DriverTrustManager()};
				    sslContext = SSLContext.getInstance("TLS");
				    sslContext.init(null, tm, null);
				    trustSocketFactory = sslContext.getSocketFactory();
				} catch (NoSuchAlgorithmException e) {
					throw new IOException(e.getMessage());
				} catch (KeyManagementException e) {
					throw new IOException(e.getMessage());
				}
			}
			socketFactory = trustSocketFactory;
		}
		
		TdsSSLSocket tdsSSLSocket = new TdsSSLSocket(oldSocket, outs, ins);
		// With autoClose true, closing the SSL socket calls the empty close() here, leaving the
		// plain socket open.
		socket = (SSLSocket)socketFactory.createSocket(tdsSSLSocket, serverName, tdsPort, true);		
		
		trustSocketFactory = null;
		defaultSocketFactory = null;
		
		// Order matters. The handshake runs while packetizing, flushBuffer sends any output still
		// pending, and only then do both streams switch to raw mode for TLS records.
		socket.startHandshake();
		tdsSSLSocket.outStream.flushBuffer();
		tdsSSLSocket.outStream.setPacketizingMode(false);
		tdsSSLSocket.inStream.setPacketizingMode(false);
		return socket;
	}
	
	/**
	 * Called by the SSL library to read from the socket.  We'll 
	 * serve information from the temporary input buffer (contructed
	 * during the handshake process.)
	 */
	public InputStream getInputStream()
	{
		return inStream;
	}
	
	/**
	 * Called by the SSL library to write to the socket.
	 */
	public OutputStream getOutputStream()
	{
		return outStream;
	}
	
	/**
	 * Reports the plain socket's state, since this wrapper never connects itself.
	 */
	public boolean isConnected()
	{
		return plainSocket.isConnected();
	}
	
	/**
	 * Called by the SSL library to close its socket.  We want to keep
	 * the socket open, so ignore the close.  
	 */
	public void close()
	{ 
	}
}
