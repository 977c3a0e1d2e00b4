/*
 * Reads a text column as a character Reader by handing every call to a TdsBinaryInputStream. That
 * stream does the READTEXT work and keeps the read offset. The char-array reads depend on the
 * stream's dataMode being nonzero, because readObject casts the buffer to byte[] when dataMode is
 * 0.
 */
package com.zallevia.jsql;

import java.io.IOException;
import java.io.Reader;

/**
 * Temptation was to extend Input stream and do the byte->string conversion...but...
 * Need solution which works with any encoding, so
 *
 * Wrapper for TdsBinaryInputStream
 */

public class TdsCharacterInputStream extends Reader
{
    protected TdsBinaryInputStream binaryStream;
    //private data
    private char[] buffer;

    public TdsCharacterInputStream(JSQLConnection connection, JSQLStatement statement, byte[]data, int columnIndex, int dataMode) throws JSQLException{
        binaryStream = new TdsBinaryInputStream(connection, statement, data, columnIndex, dataMode);
    }

    public TdsCharacterInputStream(JSQLConnection connection, JSQLStatement statement, long parsedLength, String parsedTextPointer, int columnIndex, int dataMode) throws JSQLException{
        binaryStream = new TdsBinaryInputStream(connection, statement, parsedLength, parsedTextPointer, columnIndex, dataMode);
    }

    /**
     * In character mode the delegate returns the char value, or -1 at the end.
     */
    public int read()throws IOException{
        return binaryStream.read();
    }

    public int read(char[]b)throws IOException{
        return binaryStream.readObject(b, 0, b.length);
    }

    public int read(char[]b,int off, int len)throws IOException{
        return binaryStream.readObject(b, off, len);
    }
    /**
     * Skip, mark and reset all move the offset of the wrapped stream, so they count characters,
     * not bytes.
     */
    public long skip(long n)throws IOException{ return binaryStream.skip(n); }
    public void mark(int n)throws IOException{ binaryStream.mark(n); }
    public void reset()throws IOException{ binaryStream.reset(); }
    public void close()throws IOException{  binaryStream.close(); }
}
