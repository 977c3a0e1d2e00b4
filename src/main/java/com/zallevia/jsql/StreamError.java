/*
 * Parses an error token body from index 0: a four-byte error number, a state byte, a severity
 * byte, a two-byte character count and the message text.
 */
package com.zallevia.jsql;

public final class StreamError implements StreamPacket {
	private String message = "";
	public int nErrorNum; // 4 bytes
	public int tdsState; //1 byte
	private int severity; //1 byte
	public int packetType = DBComms.TOKEN_ERROR;
		
	public final String getMessage() {
		return message;
	}
	
	public StreamError( byte [] data, int tdsVersion  ) {
		nErrorNum = Util.readInt(data, 0);
		tdsState = data[4] & 0xff;
		severity = data[5] & 0xff;
		int position = 6;
		int nErrorLen = Util.readShort(data, position);
		position += 2;
		StringBuffer sb = new StringBuffer();
		// nErrorLen counts characters, so the bytes read are twice that from 112 on and equal to
		// it before.
		for ( int i = 0 ; i < nErrorLen ; i++ ) {
			int unicodeChar = 0;
			if ( tdsVersion >= 112 ) {
				unicodeChar = Util.readShort(data, position);
				position += 2;
			} else {
				unicodeChar = data[position];
				position++;

			}
			sb.append( (char)unicodeChar);
		}
		message = new String(sb);
	}
}
