/*
 * Carries TDS packets between the driver and a database server over one socket. The first
 * constructor connects and sizes the socket buffers to packetSize(). When an encryption level is
 * given, it runs a pre-login exchange whose reply decides whether the socket is swapped for an SSL
 * one. transmit splits an IOBuffer into packets behind an 8-byte header, and receive joins reply
 * packets back into an IOBuffer, growing it or spilling to a temp file. Query timeouts run this
 * object on a separate thread that sends a cancel packet, and cancelPending makes the next
 * transmit or receive drain the server's cancel reply.
 */
package com.zallevia.jsql;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;

/** TDS packet transport over a socket connection to the database server.
 */
public final class DBComms implements Runnable
{
    // TDS token types
    static final byte TOKEN_RETURN_STATUS = (byte) 0x79;
    static final byte TOKEN_PROC_ID = (byte) 0x7c;
    static final byte TOKEN_COL_METADATA = (byte) 0x81;
    static final byte TOKEN_TAB_NAME = (byte) 0xa4;
    static final byte TOKEN_COL_INFO = (byte) 0xa5;
    static final byte TOKEN_ALT_NAME = (byte) 0xa7;
    static final byte TOKEN_ALT_FMT = (byte) 0xa8;
    static final byte TOKEN_ORDER = (byte) 0xa9;
    static final byte TOKEN_ERROR = (byte) 0xaa;
    static final byte TOKEN_INFO = (byte) 0xab;
    static final byte TOKEN_RETURN_VALUE = (byte) 0xac;
    static final byte TOKEN_LOGIN_ACK = (byte) 0xad;
    static final byte TOKEN_CONTROL = (byte) 0xae;
    static final byte TOKEN_ROW = (byte) 0xd1;
    static final byte TOKEN_CAPABILITY = (byte) 0xe2;
    static final byte TOKEN_ENV_CHANGE = (byte) 0xe3;
    static final byte TOKEN_EED = (byte) 0xe5;
    static final byte TOKEN_RESULT = (byte) 0xee;
    static final byte TOKEN_DONE = (byte) 0xfd;
    static final byte TOKEN_DONE_PROC = (byte) 0xfe;
    static final byte TOKEN_DONE_IN_PROC = (byte) 0xff;
    static final byte TOKEN_SSPI = (byte) 0xed;

    /**
     * Passed as lastPacketMode: 0 lets transmit set status 1 on its final packet. Any other value,
     * such as LAST_PKT_FALSE, leaves status 0 on every packet, so the message goes on in a later
     * transmit call.
     */
    public static final int LAST_PKT_CALCULATE = 0;
    public static final int LAST_PKT_FALSE = 2;

    /**
     * Every packet starts with this header: type, status, big-endian total length in bytes 2 and
     * 3, then four bytes that transmit always zeroes.
     */
    public static final int PKT_HEADER_SIZE = 8;

    public static final byte PKT_QUERY	= 0x01;
    public static final byte PKT_LOGON65	= 0x02;

    public static final byte PKT_LOGON70			= 0x10;
    public static final byte PKT_INSTANCE_INFO		= 0x12; // pre-login message
    public static final byte PKT_RPC				= 0x03;
    public static final byte PKT_NTLM_RESPONSE		= 0x11;
            
    public static final byte PKT_REPLY = 0x04;
    public static final byte PKT_CANCEL_REQ	= 0x06;
    
    public static final int V7_PACKET_SIZE=4096;

    static final byte TOKEN_COL_NAME = (byte) 0xa0;
    static final byte TOKEN_COL_FMT = (byte) 0xa1;
    /**
     * Public and fetched again after an SSL upgrade; transmit and receive use these streams, never
     * the socket directly.
     */
    public InputStream streamIn;
    public OutputStream streamOut;
    /**
     * Counters only incremented here: packets written by transmit, and one per finished receive
     * and transmit call.
     */
    private int packetsSent;
    private int receiveCount;
    private int transmitCount;
    /**
     * Holds one outgoing packet with its header, and each incoming header; its length is
     * packetSize() as of initialize.
     */
    private byte[] packetBuffer;
    private boolean socketOpen;
    private int unusedCounter;
    private Socket socket;
    /**
     * When set, close() closes this socket instead of the main one.
     */
    private Socket authenticationSocket;
    /**
     * 112 or more selects 4096-byte packets and two bytes per query character.
     */
    private int tdsVersion;
    /**
     * Volatile because the thread in run() reads timeoutSeconds and sets timedOut while receive
     * runs on the caller's thread.
     */
    private volatile int timeoutSeconds;
    private volatile boolean timedOut;
    private JSQLConnection connection; // for debug, logging
    /**
     * Set by aquireExclusiveUse and cleared by every transmit call.
     */
    private IOBuffer exclusiveUser;
    
    // set while a cancel request is outstanding
    private boolean cancelPending;

    /**
     * initialize must run before the socket options are set, because packetSize() depends on the
     * tdsVersion it stores.
     */
    public DBComms(JSQLConnection connect, String host, int port,
    			   int proposedVersion, 
                   String encrypt, boolean trustServer) throws JSQLException, IOException {
        socket = new Socket (host, port);
        streamOut = socket.getOutputStream();
        streamIn = socket.getInputStream();
        initialize(connect, proposedVersion);
        try {
            int buffer = packetSize();
            socket.setReceiveBufferSize(buffer);
            socket.setSendBufferSize(buffer);
            socket.setTcpNoDelay(true);	// packet at a time needed
            socket.setKeepAlive(true);
        } catch (NoSuchMethodError e) {
            // socket options are best effort
        } catch (SocketException e) {
            // socket options are best effort
        }

        // Pre-login runs only for a non-empty encrypt value; with null or empty the connection
        // stays plain.
        if (encrypt != null && encrypt.length() > 0) {
            int ssl = sendPreLogin(connect,encrypt);
            boolean forceEncrypt=(encrypt != null && encrypt.equals("mandatory") == true);
            // ssl is the encryption byte of the pre-login reply; 2 together with "mandatory" is
            // reported as an error, while 2 with any other level goes on without SSL.
            if (ssl == 2 && forceEncrypt == true) {
                JSQLException.makeFromDriverError(connection, null,
                    "The connection requires SSL but the database instance does not support it",
                    null, false);
            }
            
            if (ssl == 1 || ssl == 3) {
                // all further traffic goes over the SSL socket
                socket=TdsSSLSocket.upgradeSocketToSSL(socket, host, port, trustServer);
            }

        }
        // Both streams are read again so that, after an upgrade, traffic uses the SSL socket's
        // streams rather than the plain ones fetched above.
        streamOut = socket.getOutputStream();
        streamIn = socket.getInputStream();

    }
    

    
	/** Sends a pre-login packet and reads the server's reply.
	* <br>
	* The packet holds a list of 5 byte option headers terminated by 0xff,
	* followed by the option data.
	* 
	* @param connect the buffer used to build the packet and receive the reply
	* @param encryptLevel the requested encryption level; "mandatory" asks the server to encrypt
	* @return the encryption byte of the reply, or 0 if the reply holds none;
	* 2 means the server does not support encryption
	*/
	int sendPreLogin(JSQLConnection connect,String encryptLevel) throws
	IOException,JSQLException {
	    // Only the exact string "mandatory" sets the encrypt byte to 1; every other non-empty
	    // level sends 0.
	    boolean forceEncrypt=encryptLevel.equals("mandatory");
		// Always empty, so the instance name option carries only its 0 terminator.
		String SRV_INSTANCE_NAME="";
	    int sequenceNumber=0;
	    // option headers
	    connect.appendShort((short)(sequenceNumber++));
	    // Four 5-byte headers plus the 0xff terminator take 21 bytes, so option data starts at
	    // offset 21: six version bytes end at 27, the encrypt byte sits at 27, and the instance
	    // name starts at 28.
	    connect.appendShort((short)21);
	    connect.appendByte((byte)6);

	    connect.appendShort((short)(sequenceNumber++));
	    connect.appendShort((short)27);
	    connect.appendByte((byte)1);

	    connect.appendShort((short)(sequenceNumber++));
	    connect.appendShort((short)28);
	    connect.appendByte((byte)(SRV_INSTANCE_NAME.length()+1));

	    connect.appendShort((short)(sequenceNumber++));
	    // Offset just past the instance name: 28 + 0 + 1 = 29 with the empty name.
	    connect.appendShort((short)(28+SRV_INSTANCE_NAME.length()+1));
	    // sequenceNumber is 4 here after the header's own increment, so this length byte is 4,
	    // matching the four zero bytes appended last.
	    connect.appendByte((byte)(sequenceNumber++));
	    // terminator
	    connect.appendByte((byte)0xff);
	    
	    // version data
	    connect.appendBytes(new byte[]{0,0,0,0,0,0});
	    // encrypt bool
	    connect.appendByte((byte)(forceEncrypt?1:0));
	    // instance name, null terminated
	    connect.appendBytes(SRV_INSTANCE_NAME.getBytes());
	    connect.appendByte((byte)0);
	    connect.appendBytes(new byte[]{0,0,0,0});
		
	    // Goes out as a single packet with status 1, since lastPacketMode 0 asks transmit to mark
	    // its last packet.
	    transmit(PKT_INSTANCE_INFO,connect,0,0,false);
	    receive(PKT_INSTANCE_INFO,connect,0,false);
		// Only nRecvSize bytes are copied, because binDataBuffer may be longer than the reply.
		byte[] tmpBuffer=new byte[connect.nRecvSize];
		System.arraycopy(connect.binDataBuffer, 0, tmpBuffer, 0, tmpBuffer.length);

	    return parsePreLoginResponse(tmpBuffer);
	}

	// Splits the pre-login reply into its option headers and the option data that follows
	// them in header order; the data of the second option is the encryption byte.
	private int parsePreLoginResponse(byte[] repBuff) throws IOException {
			
			java.util.List headerV,bodyV;
			headerV=new ArrayList();
			bodyV=new ArrayList();
		
			int off=0;
			int headersCounter=0;
			byte[] tmp=new byte[5];
			// Each header is five bytes; its first byte is tested for the 0xff terminator and the
			// other four are copied after it. A reply starting with 0xff gives no headers and a
			// result of 0.
			tmp[0]=repBuff[off++];
			while ( (0xff & tmp[0]) != 0xff) {
				System.arraycopy(repBuff,off, tmp, 1, 4);
				off+=4;
				// A new array is made for each header, because the list keeps the reference it was
				// given.
				headerV.add(tmp);
				headersCounter++;
				tmp=new byte[5];
				tmp[0]=repBuff[off++];
			}
			for (int i=0;i<headersCounter;i++) {
				byte[] head=(byte[]) headerV.get(i);
				// Byte 4 of a header gives that option's data length; bodies follow one another in
				// header order.
				byte[] body = new byte[head[4]];
				System.arraycopy(repBuff, off, body, 0, body.length);
				off+=body.length;
				bodyV.add(body);
			}
			
			// With fewer than two headers 0 is returned, which the constructor treats as neither
			// an upgrade nor an error.
			if (headersCounter > 1) {
				return ((byte[]) bodyV.get(1))[0];
			}
			return 0;

		}

	
    /**
     * Opens no socket and sets neither stream, so streamIn and streamOut must be assigned before
     * transmit or receive.
     */
    public DBComms (JSQLConnection connect, int proposedVersion) {
        initialize(connect, proposedVersion);
    }
    
    /**
     * tdsVersion is stored before packetSize() is called so packetBuffer gets the right size: 4096
     * bytes for version 112 or above, 512 otherwise.
     */
    private void initialize(JSQLConnection connect, int proposedVersion) {
        tdsVersion = proposedVersion;
        int buffer = packetSize();
        connection = connect;
        packetBuffer = new byte[buffer];
        socketOpen = true;
    }

    public void finalize() {
        close();
    }
    
    /**
     * Closes one socket only: the authentication socket if one was set, otherwise the main one.
     * socketOpen stays true when close throws, so a later call tries again.
     */
    public void close() {
        if (!socketOpen)
            return;
        try {
            if (authenticationSocket == null)
                socket.close();
            else
                authenticationSocket.close();
            socketOpen = false;
        } catch (IOException e) {}
    }
    
    public int packetSize() {
        return tdsVersion >= 112 ?
               V7_PACKET_SIZE : 512;
    }
    
    /**
     * Payload room per packet: 4088 bytes at 4096, 504 at 512.
     */
    public int maxDataSize() {
        return packetSize() - PKT_HEADER_SIZE;
    }
    
    /** Sends the buffer's data to the server, split into packets of at most packetSize() bytes.
     * A query is sent from the character buffer, anything else from the byte buffer.
     */
    public void transmit (byte packetType, IOBuffer toSend, 
        int flag, int lastPacketMode, boolean suppressErrors) throws JSQLException {
        // offSet indexes chars for a query, and countSent indexes bytes for any other packet type.
        int offSet=0,countSent=0;
		// A cancel sent earlier leaves the server's reply in the stream; it is drained before a
		// new message goes out.
		if (cancelPending == true) {
			eatCancelledNotification();
		}
		
		// Only a cancel request sets the flag; any other packet clears it.
		cancelPending=packetType==PKT_CANCEL_REQ;
		
		int len=0;
		// Query text is sized by chars: 10 chars give 20 bytes at version 112 or above and 10
		// bytes below it.
		if (packetType == PKT_QUERY)
		{
		    len = toSend.nCharIndex;
		    // Convert chars to byte len
		    if (tdsVersion >= 112)
		        len *= 2;
		} else		
			len= toSend.nOutIndex;
	
		// An empty buffer is allowed only for a cancel request, which goes out as a bare 8-byte
		// header.
		if (len == 0 && cancelPending==false) JSQLException.makeFromDriverError(connection, null,
            "No data to transmit", null, false);
		
			    
		// Indices are reset before sending so the buffer can be refilled after this call; len and
		// the loop keep their own positions.
		toSend.nOutIndex=0;
		toSend.nCharIndex=0;
		exclusiveUser=null;// any call allowed now

		/* we have to send at least one header packet, more if it bigger than
		packet size .. */
		int maxDataPktSize = packetBuffer.length - PKT_HEADER_SIZE;
		byte eom=0;
		try {
		   
		    // Splits len into full packets plus a remainder: with a 4096 buffer, 10000 bytes go as
		    // 4088, 4088 and 1824.
		    while (len> 0 || cancelPending == true) {
		        int sendThisPacket=0;
		        if (len > maxDataPktSize) {
		            sendThisPacket = maxDataPktSize;
		        } else {
		            sendThisPacket = len;
		            if (lastPacketMode==LAST_PKT_CALCULATE)// last packet ends the message
		                eom=(byte)1;
		            
		        }
		        // Setup packet buffer header
		        packetBuffer[0] = (byte) (packetType&0xff);
		        packetBuffer[1] = (byte) (eom&0xff);
		        int packetSize = sendThisPacket + PKT_HEADER_SIZE;
		        // Length covers header plus data, high byte first: 1824 + 8 = 1832 becomes 0x07,
		        // 0x28.
		        packetBuffer[2] = (byte) (packetSize >> 8&0xff);
		        packetBuffer[3] = (byte) (packetSize >> 0&0xff);
		        packetBuffer[4] = 0;
		        packetBuffer[5] = 0;
		        packetBuffer[6] = 0;
		        packetBuffer[7] = 0;
		        if (packetType == PKT_QUERY)
		        {// Convert to bytes since lang always string
		        	// j counts bytes, so at version 112 or above each char uses two steps of j and
		        	// a packet holds sendThisPacket / 2 chars.
		        	int j=0;
		            char cPtr[] = toSend.charDataBuffer;
		            while (j < sendThisPacket) {
		                char c = cPtr[offSet++];
		                packetBuffer[PKT_HEADER_SIZE + j++] = (byte) (c & 0xff);
		                // set up little endian packet byte
		                if (tdsVersion >= 112)
		                    packetBuffer[PKT_HEADER_SIZE + j++] = (byte) ((c >> 8) & 0xff);
	            	}
		        }else // sending binary data ie RPC, BCP; 
					System.arraycopy(toSend.binDataBuffer, countSent , packetBuffer, PKT_HEADER_SIZE, sendThisPacket);

				streamOut.write(packetBuffer, 0, packetSize);
				// a cancel request is a single packet
				if (cancelPending==true)
				break;
		        countSent += sendThisPacket;
		        len -= sendThisPacket;
		        
		        packetsSent++;
		    }
               
		    // One flush follows the last packet, including the cancel path that leaves the loop
		    // early.
		    streamOut.flush();
		    
		} catch (IOException e) {
			// The pooled connection is told of the failure before the error is built with SQLState
			// 08006, and suppressErrors is passed inverted as the last flag.
			if (connection != null) connection.notifyPooledConnection(e);
			String errorContext="";
			if (connection != null) {
				errorContext += "(" + connection.connectionID + ") ";
				errorContext += connection.instanceId();
			}
			JSQLException.makeFromDriverError(connection,null,
				"DBComms.transmit exception:[" + e +"] context:["+errorContext +"]", "08006", !suppressErrors);
		}
		transmitCount++;
	}
	
	/**
	 * Logs the eight header bytes as signed values; with a shorter array the catch lets the
	 * finally block log what was read.
	 */
	private void dumpPacketHeader(byte[] pktHdr) {
		String values = "";
		try {
			for (int i = 0; i < PKT_HEADER_SIZE; i++) {
				values += i + "=" + pktHdr[i] + "  ";
			}
		} catch (ArrayIndexOutOfBoundsException ignore) {}
		finally {
			connection.log("Packet header bytes:[" + values + "]");
			Util.println("Packet header bytes:[" + values + "]");
		}
	}
	

	/**
	 * The same owner may call again; a different owner is refused until a transmit clears
	 * exclusiveUser.
	 */
	public synchronized void aquireExclusiveUse(IOBuffer owner) throws JSQLException {
		if (exclusiveUser != null && exclusiveUser != owner)
			JSQLException.makeFromDriverError(connection, null,
			"This operation requires a single user of this connection", null, false);
		exclusiveUser = owner;
	}
	
	/**
	 * Logs len bytes, 16 per line, each as index=value; a len beyond the array stops at the
	 * array's end.
	 */
	private void dumpInBuffer(String msg, byte[] buf, int len) {
		String line = "";
		logMessage(msg + " InBuffer dump start, size:" + len);
		int i, j = 16, m = 0;
		try {
			for (i = 0; i < len; i++) {
				if (i > 0 && (i % j) == 0) {logMessage(line); line=""; m++;}
				line += i + "=" + buf[i] + "  ";
			}
		} catch (ArrayIndexOutOfBoundsException ignore) {}
		logMessage(line);
		logMessage("InBuffer dump end, size:" + len);
	}

	/**
	 * Always passes true as the last flag, while transmit and receive derive it from
	 * suppressErrors.
	 */
	private void reportReadError(String errorContext,int pktNumber,int nReceived) throws JSQLException {
		if (connection != null)
			connection.notifyPooledConnection(new IOException(errorContext));
		JSQLException.makeFromDriverError(connection, null,
			"DBComms.error reading input. Context:" + errorContext +
			", negative read result" +
			", PktNumber:" + pktNumber +
			", ReadThisPacket:" + nReceived +
			", PktDataSize:" + packetSize(), 
			"08006", true);
	}

    /** Query timeout watchdog: waits timeoutSeconds, then sends a cancel request.
     */
    public void run() {
        // Sleeps in one-second steps; an interrupt from receive, sent once a header arrives, ends
        // the wait without a cancel.
        try {
        	for (int i = 0; i < timeoutSeconds; i++) {
        		if (Thread.currentThread().isInterrupted() == true) return;
        		Thread.sleep(1000);
        	}
        } catch (InterruptedException ignore) {return;}
		// Set flag first since the transmit may take longer than one second
		try {
			timedOut = true;
			// An empty fresh buffer works because transmit sends a cancel request as a bare
			// header; the call also sets cancelPending, so receive ends with a cancellation error.
			transmit(PKT_CANCEL_REQ, new IOBuffer(DBComms.V7_PACKET_SIZE, false),0,0,false);			
		} catch (JSQLException ignore) {}
		// Connection will eventually throw timeout exception from receive()
    }
	
	/**
	 * Reads packets until one has status 1, appending each one's data to reply at nRecvSize. With
	 * timeout > 0, a new timer thread starts for each packet and is stopped once that packet's
	 * header is read, so the limit applies to each wait for a header, not to the whole reply.
	 */
	public void receive(byte expectedPacket,IOBuffer reply,int timeout,boolean suppressErrors) throws JSQLException {
		reply.resetInBuffer();
		int nReceived;
		boolean morePackets = true;
        int pktNumber = 0, countThisPacket = 0;
        // Buffer growth starts at 16 KB, quadruples after each extension and is capped at 4 MB.
        int maxGrowSize = 16 * 1024, limitGrow = 4 * 1024 * 1024;
        
        int nBytes = 0;
		Thread ourTimeoutThread = null;
		File tmpFile = null; BufferedOutputStream tmpOut = null;
		
		while (morePackets == true) {
			try {
				if (timeout > 0) {
					ourTimeoutThread = new Thread(this);
					ourTimeoutThread.setDaemon(true);
					timeoutSeconds = timeout;		// need to save timeout
					timedOut = false;
					ourTimeoutThread.start();
				}
				nBytes=0;
				nReceived=0;
				int bytesToReadThisPacket=PKT_HEADER_SIZE;
				do {
					// read may return fewer bytes than asked, so the header is read in a loop
					// until all eight have arrived.
					if ((nReceived = streamIn.read(packetBuffer, nBytes, bytesToReadThisPacket)) < 0) {
						reportReadError("Read packet header, Unexpected end of stream, readBytes:" + nReceived, pktNumber, nBytes);
    				} else {
    					nBytes += nReceived;
    					bytesToReadThisPacket -= nReceived;
    				}
				} while (bytesToReadThisPacket > 0);
				if (ourTimeoutThread != null) {
					ourTimeoutThread.interrupt();
					ourTimeoutThread = null;
				}
    			// Only types 4 (PKT_REPLY), 2 and 1 are accepted as reply packets.
    			if (packetBuffer[0] != PKT_REPLY &&  packetBuffer[0] != 2 && packetBuffer[0] !=1) {
    				dumpPacketHeader(packetBuffer);
    				JSQLException.makeFromDriverError(connection, null,
                   		"DBComms.receive, Invalid packet header type:" + packetBuffer[0] + 
                 			", PktNum:" + pktNumber +
                   		", nReceived:" + nBytes, 
                  			"08006", true);
    			}

				// Example: length bytes 0x10 0x00 give 4096 - 8 = 4088 data bytes; a length below
				// 8 gives a negative count.
				int bytesRemaining = countThisPacket = (((packetBuffer[2] & 0xff) << 8) | (packetBuffer[3] & 0xff)) - PKT_HEADER_SIZE;
				
                if (countThisPacket < 0) {
                	dumpPacketHeader(packetBuffer);
                	JSQLException.makeFromDriverError(connection, null,
                		"DBComms.receive, Negative data packet length:" + countThisPacket +
                    	", PktNum:" + pktNumber +
                    	", nReceived:" + nBytes +
                    	", PktDataSize:" + countThisPacket, 
                    	"08006", true);
                }
                
				morePackets = (packetBuffer[1] != 1);	// status 1 marks the last packet of the message
				// this may be the first time we've tried to write to the byte buffer, or it may have just run out of room
				int totalBytes = countThisPacket + reply.nRecvSize;
				// Example: a 4096-byte buffer holding 4000 bytes and a 4088-byte packet give 8088,
				// which is 3992 short; that is under 16384, so the buffer grows by 16384 and the
				// next step becomes 65536.
				if (tmpFile == null && totalBytes > reply.binDataBuffer.length) {
	    			try {
	    				if (totalBytes > reply.binDataBuffer.length + maxGrowSize)
	    					maxGrowSize = totalBytes - reply.binDataBuffer.length;
						reply.extendByteBuffer(maxGrowSize);
						maxGrowSize *= 4;			// increase the next allocation by 4 times size of previous
						if (maxGrowSize > limitGrow) maxGrowSize = limitGrow;
	    			} catch (OutOfMemoryError ome) {
	    				if (tmpFile == null) {
	    					tmpFile = File.createTempFile("JSQL",null);
	    					tmpOut = new BufferedOutputStream(new FileOutputStream(tmpFile));
	    					tmpOut.write(reply.binDataBuffer, 0, reply.nRecvSize);
	    					reply.binDataBuffer = null;	// throw away the buffer contents so the memory can be cleared
	    				}
	    			}
				}
                // nRecvSize also grows while data goes to the file, so it holds the full size for
                // the read-back below.
                while (bytesRemaining > 0) {
                	if (tmpFile == null)			// data remaining to be read goes directly to the in buffer
                		nReceived = streamIn.read(reply.binDataBuffer, reply.nRecvSize, bytesRemaining);
                	else {
                		nReceived = streamIn.read(packetBuffer, 0, bytesRemaining);		// data goes on to the temp file
                		tmpOut.write(packetBuffer, 0, nReceived);
                	}
					if (nReceived < 0) reportReadError("Failed to read packet body", pktNumber, countThisPacket - bytesRemaining);
                	bytesRemaining -= nReceived;
					reply.nRecvSize += nReceived;
                }
			} catch (IOException e) {
				// A null timer thread means the header had already arrived; otherwise, if the
				// timer had fired, a timeout error is reported first.
				if (ourTimeoutThread != null) {
					ourTimeoutThread = null;
					if (timedOut) JSQLException.makeFromDriverError(connection, null, "Query timed out", null, false);
				}
            	if (connection != null) connection.notifyPooledConnection(e);
            	String errorContext = "";
            	if (connection != null) {
            		errorContext += "(" + connection.connectionID + ") ";
            		errorContext += connection.instanceId();
            	}
                JSQLException.makeFromDriverError(connection, null,
                	"DBComms.receive exception:[" + e.toString() + "]" +
                    ", Context:[" + errorContext + "]" +
                    ", PktNum:" + pktNumber +
                    ", TotalReceived:" + reply.nRecvSize +
                    ", PktSize:" + packetSize(), 
                    "08006", !suppressErrors);
            }
			pktNumber++;
       	}
		receiveCount++;
		
		// The file is read back into one array of the full size only when no cancel is pending; it
		// is deleted in every case.
		if (tmpFile != null) {
			try {
				tmpOut.flush();
				tmpOut.close();
				if (cancelPending == false) {
					BufferedInputStream tmpRead = new BufferedInputStream(new FileInputStream(tmpFile));
					try { reply.binDataBuffer = new byte[reply.nRecvSize];
					} catch (OutOfMemoryError ome) {
						JSQLException.makeFromDriverError(connection, null,
	                	"Out of memory - please use a server side cursor for large result sets:" + ome + ", Result set size:" + reply.nRecvSize + ", JVM total memory size:" + Runtime.getRuntime().totalMemory(),
	                	null, false);
					}
					nReceived = tmpRead.read(reply.binDataBuffer);
					tmpRead.close();
					// A single read may return less than the full size, and any shortfall is
					// reported.
					if (nReceived != reply.nRecvSize) JSQLException.makeFromDriverError(connection, null,
						"Receive file buffer read mismatch: expected:" + reply.nRecvSize + " got:" + nReceived, "08006", true);
				}
	        } catch (IOException ioe) {
	        	JSQLException.makeFromDriverError(connection, null, ioe.getMessage(), "08006", true);
	        } finally {
	        	tmpFile.delete();
			}													
		}
		// After a cancel, the rest of the server's reply is drained and the call ends with a
		// cancelled-or-timed-out error, whatever data arrived.
		if (cancelPending == true) {
			eatCancelledNotification();
			JSQLException.makeFromDriverError(connection, null, "Query was cancelled or timed out", null, false);
		}
	}

	/** Discards whatever the server sends after a cancel request,
	 * until the input stays empty for a second or the stream ends.
	 */
	public void eatCancelledNotification() {
	
			// Reads one byte at a time while bytes are available; an empty stream gets one more
			// second before the loop stops, and read errors end it silently.
			try {
				while (true) {
					if (streamIn.available()==0) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException ignore) {;}
						if (streamIn.available()==0) break;
					} else {
						int c = streamIn.read();
						if (c < 0) break;
					}
				}
			} catch (IOException ioe1) {}
	}
    
    public boolean socketIsOpen() {
        return socketOpen;
    }
    
    /**
     * Makes close() shut this socket instead of the main one.
     */
    public void setAuthenticationThreadSocket(Socket s) {
        authenticationSocket = s;
    }
    
    private void logMessage(String msg) {
    	connection.log(msg);
    	Util.println(msg);
    }
	
}
