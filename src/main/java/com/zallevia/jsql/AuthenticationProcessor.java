/*
 * Runs a one-shot local TCP proxy on its own thread. It listens on the loopback address, accepts a
 * client, opens a socket to the database host and relays TDS packets in lockstep: one client
 * packet, then one server reply. Each reply is scanned for a login-acknowledgement token. That
 * token and the database socket and streams are stored on the shared AuthenticationProxy. When the
 * thread ends, it notifies everyone waiting on that proxy, so they can take over the still-open
 * database connection or read the stored exception.
 */
package com.zallevia.jsql;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class AuthenticationProcessor
       extends BaseProcessor implements Runnable
{
  private String databaseHost;
  private int databasePort;
  /**
   * Applies to each accept call: if no client connects within five seconds, accept throws, run
   * catches it and stores it on the proxy.
   */
  public static final int TIMEOUT_MS=5000;
  private static int connectionNumber=0;
  public AuthenticationProxy authenticationProxy;

  public AuthenticationProcessor(int yourListenPort,String dbHost, int dbPort,AuthenticationProxy yourAuthenticationProxy)
  {
    listenPort = yourListenPort;
    databaseHost = dbHost;
    databasePort = dbPort;
    authenticationProxy = yourAuthenticationProxy;
  }


  /**
   * Only one byte is tested, at offset PKT_HEADER_SIZE, because endIndex equals startIndex. If
   * that byte is the error token, the next two bytes give the error length.
   */
  public StreamError getTdsError(byte b[],int tdsVersion)
  {
    final int startIndex=DBComms.PKT_HEADER_SIZE;
    final int endIndex=startIndex;
    for(int index=startIndex;index<=endIndex;index++)
      if(b[index]==DBComms.TOKEN_ERROR)
      {
        try
        {
          // The length is little-endian: bytes 0x2C then 0x01 give 44 + 256 = 300 bytes, copied
          // from three bytes past the token.
          int errSize=(b[index+1] & 0x00FF) + ((b[index+2] & 0x00FF) << 8);
          byte errBytes[] = new byte[errSize];
          System.arraycopy(b,index+3,errBytes,0,errBytes.length);
          return new StreamError(errBytes,tdsVersion);
        }
        catch(IndexOutOfBoundsException e)
        {
          ;
        }
      }
    return null;
  }


  /**
   * The body is empty, so every log call in the class discards its message, although the argument
   * strings are still built.
   */
  public static void log(String msg)
  {
  }

  /**
   * Scans the first len bytes for the ack token and accepts the first candidate whose byte four
   * past the token is 7, 112 or 113 and whose byte five past is at most 1. Candidates too near the
   * end of the buffer throw and are skipped.
   */
  public static StreamLoginAck getTdsAck(byte b[],int len,int messageNo)
  {
    log("looking for ack packet for msg:"+messageNo+"..");
    for(int index=0;index<len;index++)
      if(b[index]==DBComms.TOKEN_LOGIN_ACK)
      {
        try
        {
          byte majorVersion=b[index+4];
          log("ack packet candidate found at offset:"+index+". majorv="+majorVersion);
          if(majorVersion==7 || majorVersion == 112 || majorVersion == 113)
          {
            byte minorVersion=b[index+5];
            log("ack packet candidate found at offset:"+index+". minorv="+minorVersion);
            if(minorVersion<=1)
            {
              log("ack packet confirmed at offset:"+index+" Vers:"+majorVersion+"."+minorVersion);
              // Everything from three bytes past the token to len is handed on. With the token at
              // index 8 and len 50, 39 bytes are copied.
              byte ackBytes[] = new byte[len-index-3];
              System.arraycopy(b,index+3,ackBytes,0,ackBytes.length);
              return new StreamLoginAck(ackBytes);
            }
          }
        }
        catch(IndexOutOfBoundsException e)
        {
          ;
        }
      }
    return null;
  }

  /**
   * Keeps only bytes in the range 48 to 122 as characters, so the dump shows the printable letters
   * and digits of the packet.
   */
  public static void dumpPacket(byte b[],String text)
  {
    log("\n"+"\n"+"===>TDS Packet Dump follows.. Context:"+text);
    StringBuffer sb = new StringBuffer();
    if(b!=null)
      for(int i=0;i<b.length;i++)
      {
        if(b[i]>=48 && b[i]<=122)
          sb.append((char) b[i]);
      }
    log("===>TDS Packet Dump StringValue:["+new String(sb)+"]");
    log("===>TDS Packet Dump ended. Context:"+text+"\n");
  }


  // Relays TDS packets between the client and the database server until one side closes
  public boolean processProxyMessages(AuthenticationProxy proxy, Socket s,String databaseHost, int databasePort)
    throws java.io.IOException
  {
    boolean acceptAgain=false;

    log("Client connection accepted. Connection number:"+connectionNumber);
    log("Connecting to server:"+databaseHost+" port:"+databasePort);
    // The database socket is kept on the proxy and never closed here, so it outlives this method
    // for whoever is notified.
    proxy.databaseSocket = new java.net.Socket(databaseHost,databasePort);
    log("Db server openned");

    InputStream  clientIn  = s.getInputStream();
    OutputStream clientOut = s.getOutputStream();
    InputStream  dbIn      = proxy.databaseSocket.getInputStream();
    OutputStream dbOut     = proxy.databaseSocket.getOutputStream();

    proxy.databaseInStream = dbIn;
    proxy.databaseOutStream = dbOut;

    // Cleared so that an ack from an earlier conversation on the same proxy cannot count for this
    // one.
    proxy.ackPacket = null;

    byte packetBuf[];
    int bytesRead=0;
    int loopno=0;
    boolean tds70 = false;

    while(true)
    {
      loopno++;
      packetBuf = readTdsPacket("Read client",clientIn,false);
      if(packetBuf == null)
        break;
      bytesRead = packetBuf.length;

      log("Read Client Data. Message#:"+(loopno)
          +", Bytes:"+bytesRead+" firstByte:"+packetBuf[0]
          +", loginStartPacket:" + (packetBuf[0]==DBComms.PKT_LOGON70));

      dumpPacket(packetBuf,"Read from client. Msg#:"+loopno);

      // Each client packet is forwarded before exactly one server packet is read back, so a server
      // reply spanning several TDS packets is relayed one round at a time.
      dbOut.write(packetBuf,0,bytesRead);
      dbOut.flush();
      log("wroteDB:"+bytesRead);

      //TDS70 logic
      if(loopno==1)
      {
        // Decided from the first client packet only, and afterwards only logged.
        tds70 = (packetBuf[0]==DBComms.PKT_LOGON70);
        log("TDS70 set:"+tds70);
      }

      log("Reading from db connection... msg:"+loopno);
      packetBuf = readTdsPacket("read db",dbIn,true);
      if(packetBuf != null)
      {
        bytesRead = packetBuf.length;

        dumpPacket(packetBuf,"Read from database. Msg#:"+loopno);

        StreamLoginAck ack = getTdsAck(packetBuf,bytesRead,loopno);
        if(ack!=null)
        {
          proxy.ackPacket = ack;
          log("Ack packet received on message:"+loopno);
          log("message:"+loopno+" tdsVersion:"+proxy.ackPacket.tdsVersion);
          log("message:"+loopno+" sqlVersion:"+proxy.ackPacket.sSQLServerVersion);
        }

        log("Send Client Data. Message#:"+(loopno)+", Bytes:"+bytesRead);
        clientOut.write(packetBuf,0,bytesRead);
        clientOut.flush();

      }
      else
      {
        // If the server closes right after the first client packet, run is told to accept one more
        // client connection.
        if(loopno==1)
          acceptAgain=true;
        log("db closed its connection so closing client connection");
        break;
      }
    }
    // The ack check only chooses the log message; the relay ends the same way either way.
    boolean okToProceed=(proxy.ackPacket!=null);
    String msg = okToProceed ? "Handing over connection.." : "Stopping client conversation without a logon ACK";
    log(msg);
    // Closing the socket streams also closes the client socket; the database side stays open.
    clientOut.close();
    clientIn.close();
    return acceptAgain;
  }

  /**
   * Reads until at least a header is buffered, then until the buffered byte count reaches the
   * length from header bytes 2 and 3. It returns null if the stream ends first, discarding any
   * partial data.
   */
  public static byte[] readTdsPacket(String context,InputStream is,boolean showLength)
      throws IOException
  {
    byte b[] = new byte[10000];
    int pos=0;

    boolean gotHeader=false;
    int packetlen=0;
    while(!gotHeader)
    {
      int read = is.read(b,pos,b.length - pos);
      if(read==-1)
      {
        log(context+", stream closed after "+pos+" bytes were previously read");
        return null;
      }
      pos+=read;
      if(pos>=DBComms.PKT_HEADER_SIZE)
      {
        gotHeader=true;
        // Big-endian length: bytes 0x01 and 0x2C give 256 + 44 = 300, which includes the header.
        packetlen=(b[2]&0xff)*256+(b[3]&0xff);
        log(context+" packetlen:"+packetlen+" lastpacket:"+b[1]);
        // A packet longer than the buffer gets room for all of it
        if(packetlen>b.length)
          b=java.util.Arrays.copyOf(b,packetlen);
      }
      if(packetlen<=0 || pos<packetlen)
        gotHeader=false;
    }
    //Prune array to size read
    byte returnB[] = new byte[pos];
    // The result holds every byte read so far, so it can include bytes beyond packetlen if one
    // read delivered them.
    System.arraycopy(b,0,returnB,0,pos);
    return returnB;
  }

  /**
   * Unlike the base class, binds only to the loopback address, since getByName(null) yields it.
   * SO_REUSEADDR is set before bind so the port can be rebound quickly.
   */
  public java.net.ServerSocket createListenerSocket() throws IOException
  {
    java.net.ServerSocket serverSocket = null;
    try
    {
        serverSocket = new java.net.ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new java.net.InetSocketAddress(java.net.InetAddress.getByName(null),listenPort));
    }
    catch (IOException e)
    {
        throw e;
    }

    return serverSocket;
  }

  public void run()
  {
    java.net.Socket s;
    ServerSocket serverSocket = null;
    try
    {
      try
      {
        log("Starting listener on port:"+listenPort);
        serverSocket = createListenerSocket();
        s = null;

        serverSocket.setSoTimeout(TIMEOUT_MS);
        {
          // At most two clients are served, and the second only when the first conversation asked
          // to accept again.
          int connectionRetries=2;
          for(int retries=0;retries<connectionRetries;retries++)
          {
            log("Waiting for client connect on port:"+listenPort);
            s = serverSocket.accept();
            boolean redo = processProxyMessages(authenticationProxy,s,databaseHost,databasePort);
            s.close();
            if(!redo || retries>0)
              break;
          }
        }
      }
      catch (Exception e)
      {
        log("Proxy listener IOException:"+e);
        // Stored so that threads woken below can see why no connection was handed over.
        authenticationProxy.exception = e;
      }
    }
    finally
    {
      try
      {
        if(serverSocket != null)
          serverSocket.close();
      }
      catch (IOException ignore) {}

      //Inform all waiting threads waiting on the Authentication proxy
      //for it to be populated
      synchronized(authenticationProxy)
      {
        // Waiters must synchronise on this same proxy object. This runs on both success and
        // failure, so they always wake.
        authenticationProxy.notifyAll();
      }
    }
  }
}
