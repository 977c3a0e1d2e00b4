/*
 * Keeps a Blob's contents in one growable byte array addressed by JDBC's 1-based positions. Writes
 * arrive either directly through setBytes or through the stream returned by setBinaryStream. The
 * stream's bytes wait in a ByteArrayOutputStream until syncFromOutputBuffer copies them in. Reads,
 * searches, writes and truncation sync first so they see those bytes.
 */
package com.zallevia.jsql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.SQLException;

/** In-memory Blob backed by a byte array.
 */
public class DataBlob implements Blob, Serializable
{
	/**
	 * Never null after construction: a null argument becomes an empty array, and each later change
	 * assigns a new non-null array.
	 */
	private byte[] data = null;
	private ByteArrayOutputStream outputBuffer=null;
	/**
	 * 1-based position where the stream's next pending bytes land; each sync moves it forward.
	 */
	private long outputPosition;
	private JSQLConnection connection;

    public DataBlob(JSQLConnection jc, byte[] data)
	{
		connection = jc;
		if(data == null) this.data = new byte[0];
		else this.data = data;
	}

    // Writes what the stream from setBinaryStream holds at its position, as setBytes does, and
    // empties it, so later writes go on after it and earlier ones are not written again.
    private void syncFromOutputBuffer()
	{
        if (outputBuffer != null && outputBuffer.size() > 0)
        {
        	byte[] written = outputBuffer.toByteArray();
        	outputBuffer.reset();
        	int at = (int)outputPosition - 1; // JDBC is one based
        	// Grows the array to fit: 10 bytes, stream position 9 and 5 pending bytes give a
        	// 13-byte array.
        	if (at + written.length > data.length) data = java.util.Arrays.copyOf(data, at + written.length);
        	System.arraycopy(written, 0, data, at, written.length);
        	outputPosition += written.length;
        }
	}

    public InputStream getBinaryStream() throws JSQLException
	{
        syncFromOutputBuffer();
		if(data==null) return null;
		return new ByteArrayInputStream(getBytes(1, data.length));
	}

    public byte[] getBytes(long pos, int size) throws JSQLException
	{
		if(pos <= 0) JSQLException.makeFromDriverError(connection, null, "Invalid position index:" + pos,
            null, false);
		syncFromOutputBuffer();
		if(data == null) return null;
		pos--; // JDBC specifies positions start at 1
		long len = 0;
		// Returns the backing array itself, not a copy, when the whole blob from position 1 is
		// asked for.
		if(pos == 0 && size >= data.length) return data;
		else if(pos + size > data.length) len = data.length - pos;
		else len = size;
		byte[] bytes = new byte[(int)len];
		System.arraycopy(data, (int)pos, bytes, 0, (int)len);
		return bytes;
	}

    public long length() throws JSQLException
	{
		syncFromOutputBuffer();
		if(data == null) return 0;
		return data.length;
	}

    public long position(Blob pat, long start) throws JSQLException
	{
		if(pat == null) return -1;
		try
		{
			// Searches for the whole pattern blob, read from its position 1.
			return position(pat.getBytes(1, (int)pat.length()), start);	
		}
		catch(SQLException sqle)
		{
            JSQLException.makeFromDriverError(connection, null, sqle.toString(),
                null, false);
		}
		return 0;
	}

    public long position(byte[] patternbytes, long start) throws JSQLException
	{

		if(start <= 0) JSQLException.makeFromDriverError(connection, null, "Invalid start index:" + start,
            null, false);
		syncFromOutputBuffer();
		if(data == null) return -1;
		if(patternbytes == null) return -1;
		start--; // JDBC specifies positions start at 1
		if(start >= data.length) return -1;
		// Naive scan; a partial match running past the end raises ArrayIndexOutOfBounds, which
		// counts as a mismatch. Example: data 1,2,3,2,3 and pattern 2,3 from start 3 fail at index
		// 2 and match at index 3, returning 4.
		int max = data.length;
		for(int x = (int)start; x < max; x++)
		{
			long len = patternbytes.length;
			boolean mismatch = false;
			try
			{
				for(int y = 0; y < len; y++)
				{
					if(data[x + y] != patternbytes[y])
					{
						mismatch = true;
						break;
					}
				}
			}
			catch(ArrayIndexOutOfBoundsException aioue)
			{
				mismatch = true;
			}
			if(mismatch == false) return x + 1;
		}
		return -1;
	}

	public void truncate(long len) throws SQLException
	{
		syncFromOutputBuffer();
		// A length beyond the content leaves it unchanged; otherwise only the first len bytes are
		// kept.
		if(data.length < len) return;
		byte[] newData = new byte[(int)len];
		System.arraycopy(data, 0, newData, 0, (int)len);
		data = newData;
	}


    public OutputStream setBinaryStream(long pos) throws SQLException
	{
		if(pos <= 0) JSQLException.makeFromDriverError(connection, null, "Invalid position index:" + pos,
            null, false);
		// Pending bytes from an earlier stream are written before the new stream replaces it.
		syncFromOutputBuffer();
		outputPosition = pos;
		outputBuffer = new ByteArrayOutputStream();
		return outputBuffer;
	}


	public int setBytes(long pos, byte[] bytes) throws SQLException
	{
		return setBytes(pos, bytes, 0, bytes.length);
	}

	public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException
	{
		// Empty input returns 0 before the position is checked.
		if(bytes == null || bytes.length == 0) return 0;
		if(pos <= 0) JSQLException.makeFromDriverError(connection, null, "Invalid position index:" + pos,
            null, false);
		syncFromOutputBuffer();
		// The loop runs at most twice: one pass grows the array by the shortfall and the next
		// copies. Example: 4 bytes, position 3 and len 5 need 3 more, so data grows to 7 bytes.
		for(;;)
		{
			int dataIndex = (int)pos - 1; // JDBC is one based
			int spaceNeeded = dataIndex + len - data.length;
			if(spaceNeeded <= 0) 
			{
				System.arraycopy(bytes, offset, data, (int)pos-1, len);
				return len;
			}
			byte[] newData = new byte[data.length + spaceNeeded];
			System.arraycopy(data, 0, newData, 0, data.length);
			data = newData;
		}
	} 

	// JDBC 4.x
	public void free()
	{
	}

	/**
	 * getBytes cuts the length to int and clips it at the blob's end.
	 */
	public InputStream getBinaryStream(long pos, long length) throws JSQLException
	{
		return new java.io.ByteArrayInputStream(getBytes(pos, (int) length));
	}
}
