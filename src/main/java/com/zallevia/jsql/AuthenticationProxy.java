/*
 * Shared holder: the proxy thread fills in the database connection, login acknowledgement or
 * failure, then notifies waiters.
 */
package com.zallevia.jsql;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class AuthenticationProxy
{
  public Socket databaseSocket;
  public InputStream databaseInStream;
  public OutputStream databaseOutStream;
  public String returnStatus;
  public StreamLoginAck ackPacket;
  public Exception exception;
}
