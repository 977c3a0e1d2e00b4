/*
 * Holds a done token: a status bit field, a command code and a row count read by setData, plus a
 * return status supplied separately through setRetStat. The boolean getters test status bits, and
 * every getter returns 0 or false until setData runs.
 */
package com.zallevia.jsql;

public final class StreamDone implements StreamPacket {
	private short status; 
	// Return count if one exists.
	private int rowCount;
	private int retStat;
	private int command;
	private boolean retStatSet;
	private int packetType;
	
	public StreamDone( byte type ) {
		packetType = type;
	}
	/**
	 * Reads two bytes of status, two of command, then four of row count, starting at offset.
	 */
	public void setData ( byte type, byte [] data, int offset ) {
		packetType = type;
		int position = offset;
		status = Util.readShort(data, position);
		position += 2;
		command = Util.readShort(data, position);
		position += 2;		
		rowCount = Util.readInt(data, position);
	}
	
	public final int getRowCount() {
		return rowCount;
	}
	
	public final boolean isFinal() {
		return (status & 0x1) == 0;
	}

	public final boolean hasCount() {
		// Command 193 never reports a count, whatever bit 0x10 says.
		if ( command == 193 ) {
			return false;
		}
		return (status & 0x10) != 0;
	}
	
	public final boolean moreResults() {
		return (status & 0x1) != 0;
	}
	
	public final boolean wasCanceled() {
		return (status & 0x20) != 0;
	}
	
	public final boolean haveRetStat() {
		// The separate flag lets a return status of 0 be told apart from no status.
		return retStatSet;
	}
	
	public final void setRetStat( int val ) {
		retStat = val;
		retStatSet = true;
	}

	public final int getRetStat() {
		return retStat;
	}
}
