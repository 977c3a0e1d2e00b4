package com.zallevia.jsql;

import java.io.IOException;
import java.io.OutputStream;

/**
 * How SSL works over TDS:
 * 1. Client writes SSL token in TDS packet, as normal
 * 2. Server sends back TDS packet reply with SSL token response data
 * 3. The SSL toolkit reads directly from the socket input stream,
 *    so we have to buffer and when the SSL socket asks to read, we
 *    have to provide the next available packet.  Otherwise, we read
 *    into the SSL buffer the first packet and whatever follows it,
 *    and it can hang on waiting for input.  (This is all pretty inefficient,
 *    but SSL is itself inefficient.  For bulk data transfer we turn off
 *    packetizing, and just emulate a regular socket.)
 * 4. When the SSL library replies, it writes data directly to the socket
 *    output stream, so we have to buffer it until the next stream flush.
 *    This is to sent TDS packets with compliant (nonzero) data size.
 *
 */
public class TdsSSLOutStream extends OutputStream
{
    private byte[] packetBuffer; //this is 4096 bytes, no matter how much is currently used.
    private byte[] dataBuffer; //the buffer of data passed in.  we pass it by calls from the input stream to the socket implementation
    private OutputStream rawOutput;
    private TdsSSLInputStream sslInStream;
    private int pendingLength;
    private byte packetTypeByte = DBComms.PKT_INSTANCE_INFO;
    private boolean packetizing;  //whether SSL is in packetized mode or not

    public TdsSSLOutStream(TdsSSLSocket owner, OutputStream outs)
    {
        rawOutput = outs;
        // All output pending between flushes must fit in these 0x10000 bytes.
        dataBuffer = new byte[0x10000];
        packetBuffer = new byte[DBComms.V7_PACKET_SIZE];

        // Bytes 4 to 7 stay zero for every packet; writePacket sets only bytes 0 to 3.
        packetBuffer[4] = packetBuffer[5] = packetBuffer[6]  = packetBuffer[7] = 0;
        packetizing = true;

    }
    
    public void setInputStream(TdsSSLInputStream ins)
    {
        sslInStream = ins;
    }

        /**
         * Turned off after the handshake, so later writes go straight to the socket.
         */
        public void setPacketizingMode(boolean on)
    {
        packetizing = on;
    }

    private void writePacket(int size, boolean endFlag) throws IOException
    {
        // size includes the header and goes into bytes 2 and 3, high byte first.
        packetBuffer[0] = packetTypeByte;

        packetBuffer[1] = (byte)(endFlag ? 1 : 0);  //end-of-message flag
        packetBuffer[2] = (byte) ((size>>8)&0xFF);
        packetBuffer[3] = (byte) (size&0xFF);
        rawOutput.write(packetBuffer, 0, size);
    }

    public void write(byte[] buf, int off, int nbytes) throws IOException
    {
        if (!packetizing)
        {
            rawOutput.write(buf, off, nbytes);
            return;
        }

        // While packetizing, data is only buffered; nothing reaches the socket until flushBuffer.
        System.arraycopy(buf, off, dataBuffer, pendingLength, nbytes);
        pendingLength += nbytes;

    }

    public void write(int b) throws IOException
    {
        if (!packetizing)
        {
            rawOutput.write(b);
            return;
        }
        dataBuffer[pendingLength] = (byte) b;
        pendingLength++;

    }

    void flushBuffer() throws IOException
    {
        int offset = 0;

        int len, maxLen = 0xFF8; //4088;

        int t = pendingLength;

        // Splits pending data into packets. For example, 5000 bytes become 4088 bytes without the
        // end flag and 912 bytes with it.
        while (t > 0)
        {
            len = t;
            if (len > maxLen) len = maxLen;

            System.arraycopy(dataBuffer, offset, packetBuffer, DBComms.PKT_HEADER_SIZE, len);
            writePacket(len+DBComms.PKT_HEADER_SIZE, (len < maxLen) );
            offset += len;
            t-=len;

        }

        // Reset only after every chunk is written, so a write failure keeps pendingLength.
        pendingLength = 0;
        rawOutput.flush();

    }

    public void flush() throws IOException
    {
        //buffered data is sent by flushBuffer before input is read
    }

}
