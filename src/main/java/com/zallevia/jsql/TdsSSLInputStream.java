/*
 * Supplies input to the SSL layer. While packetizing, it strips TDS packet headers so only each
 * reply packet's payload is returned. The remaining field counts the payload bytes left in the
 * current packet. Before each new header is read, the paired TdsSSLOutStream is flushed, so
 * buffered handshake output reaches the server before this side waits for its reply. Once
 * packetizing is switched off, every call goes straight to the raw stream.
 */
package com.zallevia.jsql;

import java.io.IOException;
import java.io.InputStream;

/**
 * See TdsSSLOutStream
 * 
 */
public class TdsSSLInputStream extends InputStream
{
    private byte[] header = new byte[DBComms.PKT_HEADER_SIZE];
    private InputStream rawInput;
    private TdsSSLOutStream sslOutStream;
    private int   remaining;
    private boolean packetizing = true;
        
    public TdsSSLInputStream(InputStream ins, TdsSSLOutStream outs)
    {
        // The output stream needs this back-reference, and it is registered before the fields are
        // assigned.
        outs.setInputStream(this);
        rawInput = ins;
        sslOutStream = outs;
    }
    
    public void setPacketizingMode(boolean on)
    {
        packetizing = on;
    }

    public int available() throws IOException
    {
        if (!packetizing) return rawInput.available();
        
        // A header is read only when data is waiting and the current packet is used up, so
        // available reports payload bytes rather than header bytes.
        if (rawInput.available() > 0 && remaining <= 0)
            readPacketHeader();
            
        return remaining;
    }

    // We don't buffer input stream here so this is easy
    public int read() throws IOException
    {
        if (!packetizing) return rawInput.read();
            
        if (remaining <= 0)
            readPacketHeader();
            
        remaining--;
        
        return rawInput.read();
    }

    /**
     * We have to peek ahead and see how much information we'll be 
     * fetching.
     */
    public int read(byte[]buf, int off, int len) throws IOException
    {
        if (!packetizing) return rawInput.read(buf, off, len);
            
        if (remaining <= 0)
            readPacketHeader();
            
        // The length is capped so that one read never runs into the next packet's header.
        if(len > remaining) len = remaining;
            
        int ret = rawInput.read(buf, off, len);
        if(ret < 0) throw new IOException("Failed to read SSL input stream TDS packet");
            
        remaining -= ret;
        return ret;
    }

    private void readPacketHeader() throws IOException
    {
        sslOutStream.flushBuffer();
            
        int t, offset = 0;
        // The header may arrive in pieces, so the loop reads until it is complete; end of stream
        // fails it.
        while (offset < DBComms.PKT_HEADER_SIZE)
        {
            t = rawInput.read(header, offset, DBComms.PKT_HEADER_SIZE - offset);
            if(t == -1)
                throw new IOException("Failed to read SSL input stream TDS header");
                
            offset += t;
        }
            
        // Only reply packets are accepted in this mode.
        if (header[0] != DBComms.PKT_REPLY)
            throw new IOException("SSL input stream bad TDS packet type: " + header[0]);
                    
        // The packet length is big-endian in bytes 2 and 3 and includes the header; for example,
        // 0x01 and 0x08 give 264, from which the header size is then subtracted.
        remaining = (header[3] & 0xff) + ((header[2] & 0xff) << 8);
        remaining -= DBComms.PKT_HEADER_SIZE;
            
    }
    
}
