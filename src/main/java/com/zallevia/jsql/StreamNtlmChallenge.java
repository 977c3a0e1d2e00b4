package com.zallevia.jsql;

public final class StreamNtlmChallenge implements StreamPacket {
	public byte [] challenge = new byte[ 8 ];
	public int packetType = DBComms.TOKEN_SSPI;
	
	public StreamNtlmChallenge( byte [] data ) {
		readChallenge( data );
	}
	
	/**
	 * The challenge sits at bytes 24..31 (8 + 4 + 12 skipped), so data needs at least 32 bytes.
	 */
	private void readChallenge( byte [] data ) {		
		// NTLM Challenge Packet:
		// NTLMSSP<0>					8
		// Unknown						4
		// reserved						12
		// challenge					8
		int position = 0;
		
		// Discard "NTLMSSP<0>"
		position += 8;
		
		// Discard Unknown 4 bytes
		position += 4;
		
		// Discard reserved
		position += 12;
									
		// Set Challenge Data
		for ( int i = 0 ; i < 8 ; i++ ) {
			challenge[i] = data[position+i];
		}		
	}
}
