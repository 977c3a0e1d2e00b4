package com.zallevia.jsql;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Calendar;
import java.util.Vector;

/**
 * <b>
 * @exclude 
 * </b>
 *
 */

public class IOBuffer {
	/**
	 * Shared send, receive and string-building buffers. nOutIndex is the end of the data to send,
	 * nCharIndex the end of the char buffer, and inBufferIndex the read position in the nRecvSize
	 * received bytes.
	 */
	public int nOutIndex, nCharIndex, nRecvSize, tdsVersion;

	public byte[] binDataBuffer;
	public char[] charDataBuffer;
	public DBComms dbCom;
	public int inBufferIndex;
	protected int retStatIndex;
	protected Vector warnings;

	private boolean isLogging;
	private StreamDone doneToken;

	/**
	 * IO Buffer for JSQL Protocol Char Buffer is in Java Secondary buffer which
	 * is used to format strings Its limited.. so handle with care..
	 */
	public IOBuffer() {
		extendByteBuffer(256);
		extendCharBuffer(256);
		// set for first ever use
		tdsVersion = 113;
		// One done token object is reused by every call to processPackets.
		doneToken = new StreamDone((byte) -3);
	}

	public IOBuffer(int i, boolean isLogging) {
		extendByteBuffer(i);
		extendCharBuffer(256);

		tdsVersion = 113;
		doneToken = new StreamDone((byte) -3);
		this.isLogging = isLogging;
	}

	public final void resetSendBuffer() {

		nOutIndex = 0;
	}

	/**
	 * Returns null for any other subclass, so callers that log or report need a connection or
	 * statement.
	 */
	private final JSQLConnection getConnection() {
		if (this instanceof JSQLConnection)
			return (JSQLConnection) this;

		if (this instanceof JSQLStatement)
			return ((JSQLStatement) this).jdbcConnection;

		return null;
	}

	/**
	 * Keeps the last 5 chars of each toString, or the whole string when it is shorter than 5.
	 */
	public final String instanceId() {
		String id = "" + this;
		int nIoindex = id.length();
		String dbcId = "" + dbCom;
		int nDbComsindex = dbcId.length();
		if (nDbComsindex < 5)
			nDbComsindex = 5;

		if (nIoindex < 5)
			nIoindex = 5;

		return "[" + Thread.currentThread() + ", IO:"
				+ id.substring(nIoindex - 5) + ", Dbc:"
				+ dbcId.substring(nDbComsindex - 5) + "]";
	}

	public void extendByteBuffer(int increase) {
		// at least a page
		if (increase < 1024)
			increase = 1024;

		int nCurrentSize = 0;
		if (binDataBuffer != null)
			nCurrentSize = binDataBuffer.length;

		// Grows by at least 1024 and keeps the existing bytes. A 1024-byte buffer extended by 10
		// becomes 2048.
		byte newBuffer[] = new byte[nCurrentSize + increase];
		if (nCurrentSize > 0) {
			System.arraycopy(binDataBuffer, 0, newBuffer, 0, nCurrentSize);
			binDataBuffer = null;

		}
		binDataBuffer = null;
		binDataBuffer = newBuffer;

		newBuffer = null;
	}

	public void extendCharBuffer(int increase) {
		// at least a page
		if (increase < 1024)
			increase = 1024;

		int nCurrentSize = 0;
		if (charDataBuffer != null)
			nCurrentSize = charDataBuffer.length;

		// Grows by at least 1024 chars and keeps the existing content.
		char newBuffer[] = new char[nCurrentSize + increase];
		if (nCurrentSize > 0) {
			System.arraycopy(charDataBuffer, 0, newBuffer, 0, nCurrentSize);
			charDataBuffer = null;
		}
		charDataBuffer = null;
		charDataBuffer = newBuffer;

		newBuffer = null;
	}

	/**
	 * Unlisted token bytes give an empty name, such as "TDS_(5)". -3 gives "TDS_DONE(-3)".
	 */
	private final String tokenName(byte token) {
		String s = "";

		switch (token) {
		case DBComms.TOKEN_DONE_IN_PROC:
			s = "DONEINPROC";
			break;

		case DBComms.TOKEN_DONE_PROC:
			s = "DONEPROC";
			break;

		case DBComms.TOKEN_DONE:
			s = "DONE";
			break;

		case DBComms.TOKEN_ROW:
			s = "ROW";
			break;

		default:
			break;

		case DBComms.TOKEN_COL_NAME:
			s = "COL_NAME(v6)";
			break;

		case DBComms.TOKEN_COL_FMT:
			s = "COL_INFO(v6)";
			break;

		case DBComms.TOKEN_TAB_NAME:
			s = "TABNAME";
			break;

		case DBComms.TOKEN_COL_INFO:
			s = "UNKNOWN_165";
			break;

		case DBComms.TOKEN_ORDER:
			s = "ORDER";
			break;

		case DBComms.TOKEN_ERROR:
			s = "ERR";
			break;

		case DBComms.TOKEN_INFO:
			s = "MSG";
			break;

		case DBComms.TOKEN_RETURN_VALUE:
			s = "RET_VAL";
			break;

		case DBComms.TOKEN_RETURN_STATUS:
			s = "RET_STAT";
			break;

		case DBComms.TOKEN_COL_METADATA:
			s = "COL_INFO";
			break;

		case DBComms.TOKEN_PROC_ID:
			s = "PROCID";
			break;
		}
		return "TDS_" + s + "(" + token + ")";
	}

	protected final void sendAndReceive(byte packetType, int timeout, boolean logFullBuf)
			throws JSQLException {
		// Send and receive happen under the dbCom lock, so one request and its reply are not
		// interleaved with another user's.
		synchronized (dbCom) {
			// Only log if sending sql (not other packets) ?
			if (isLogging) {
				if (packetType == DBComms.PKT_RPC) {
					// hex dump of the first bytes of the out buffer
					StringBuffer hexDump = new StringBuffer(72);
					int j = 0;
					do {
						if (j >= nOutIndex) {
							break;
						}
						// Each byte becomes two hex digits, so 0xAB gives "AB". The loop stops
						// after index 25, at most 26 bytes.
						int digit = (binDataBuffer[j] & 0xff) / 16;
						if (digit < 10)
							hexDump.append((char) (48 + digit));
						else
							hexDump.append((char) (65 + digit - 10));
						digit = (binDataBuffer[j] & 0xff) % 16;
						if (digit < 10)
							hexDump.append((char) (48 + digit));
						else
							hexDump.append((char) (65 + digit - 10));
						hexDump.append(' ');

						if (j > 24)
							break;

						j++;
					} while (true);

					getConnection().log(" " + hexDump);
				}

				// log sql statements only.. not all packets (ie not transaction
				// stuff!)
				if (packetType == DBComms.PKT_QUERY) {
					getConnection().log(
							" " + new String(charDataBuffer, 0, nCharIndex));
				}
			}

			// take exclusive use of the connection before sending
			dbCom.aquireExclusiveUse(this);

			dbCom.transmit(packetType, this, timeout, DBComms.LAST_PKT_CALCULATE, logFullBuf);

			// A cancel request is sent without waiting for a reply.
			if (packetType != DBComms.PKT_CANCEL_REQ)
				dbCom.receive(packetType, this, timeout, logFullBuf);
		}

	}

	public final void resetInBuffer() {
		nRecvSize = 0;
		inBufferIndex = 0;
	}

	public final boolean pastEndBuffer() {
		// end of input buffer

		return inBufferIndex >= nRecvSize;
	}

	/**
	 * Checks that len more bytes of the current token lie within the
	 * received data.
	 */
	private final void requireBytes(JSQLConnection conn, int len, String desc)
			throws JSQLException {
		// Rejects a negative length too. Comparing against the remaining count avoids overflow in
		// inBufferIndex + len.
		if (len < 0 || len > nRecvSize - inBufferIndex) {
			String message = "IOBuffer.processPackets token of length:" + len
					+ " at index:" + inBufferIndex + " runs past end at:"
					+ nRecvSize + " Context:" + desc;
			conn.notifyPooledConnection(new SQLException(message));
			JSQLException.makeFromDriverError(conn, this, message, null, true);
		}
	}

	/** reads a 2 byte token length and checks the token fits the data */
	private final int readTokenLength(JSQLConnection conn, String desc)
			throws JSQLException {
		// The 2 length bytes are checked before they are read, then the token body they announce.
		requireBytes(conn, 2, desc);
		// Length is little endian: bytes 10 01 give 272.
		int len = (binDataBuffer[inBufferIndex++] & 0xff)
				+ ((binDataBuffer[inBufferIndex++] & 0xff) << 8);
		requireBytes(conn, len, desc);
		return len;
	}

	/**
	 * Reads tokens from the received data until one ends the wait: either a requested token whose
	 * requestor has bEatPacket false (bFound is set and the index is wound back to that token's
	 * start), or a token that yields a packet to return. Tokens nobody asked for are
	 * bounds-checked and skipped.
	 */
	public final StreamPacket processPackets(JSQLConnection conn,
			PacketRequestor requestors[], int nRequestors, String desc,
			boolean bgetpackets) throws JSQLException {

		byte token;
		StreamPacket streampacket = null;
		boolean stopBeforeToken = false;
		int nRemainingPacketsSize = 0;
		boolean packetsholedup = false;
		// column names read from a COL_NAME token, merged into the next column info
		StreamColumns streamcolumns = null;
		// clear ret stat
		retStatIndex = -1;
		warnings = null;

		while (!packetsholedup) {
			if (inBufferIndex >= nRecvSize) {
				// With bgetpackets set, running out of data returns null rather than an error, so
				// the caller can fetch more packets and call again.
				if (bgetpackets)
					return null;

				// requestor array not flagged as found so this must be failure
				String message = "Exhausted input. Context:" + desc
						+ " - did not receive expected packet of type:";

				for (int i = 0; i < nRequestors; i++) {
					message += tokenName(((byte) requestors[i].nPacketType)) + " ";
				}
				// give some context
				SQLException tmpException = new SQLException(message);
				dumpInBuffer(desc + " " + message, binDataBuffer, inBufferIndex);
				conn.notifyPooledConnection(tmpException);
				JSQLException.makeFromDriverError(getConnection(), this, message,
						null, true);
			}
			token = binDataBuffer[inBufferIndex++];
			// Index of the requestor asking for this token type, or -1 when the token was not
			// requested.
			int requestorIndex = -1;
			for (int i = 0; i < nRequestors; i++) {
				if (token != requestors[i].nPacketType)
					continue;
				requestorIndex = i;
				break;
			}

			switch (token) {
			default:
				String unknownMessage = "IOBuffer.processPackets Unknown packet type:"
						+ token + " at index:" + (inBufferIndex - 1)
						+ ", end at:" + nRecvSize + " ";
				unknownMessage = unknownMessage + "Looking for packets:";
				for (int i = 0; i < nRequestors; i++) {
					unknownMessage += tokenName(((byte) requestors[i].nPacketType)) + " ";
				}
				SQLException sqlex = new SQLException(unknownMessage);

				dumpInBuffer(desc + " " + unknownMessage, binDataBuffer, inBufferIndex - 1);
				conn.notifyPooledConnection(sqlex);
				JSQLException.makeFromDriverError(getConnection(), this, unknownMessage,
						null, true);
				break;

			case DBComms.TOKEN_INFO:
			case DBComms.TOKEN_ERROR:
				nRemainingPacketsSize = readTokenLength(conn, desc);
				byte messageBytes[] = new byte[nRemainingPacketsSize];
				System.arraycopy(binDataBuffer, inBufferIndex, messageBytes, 0,
						nRemainingPacketsSize);
				if (token == DBComms.TOKEN_ERROR) {
					streampacket = new StreamError(messageBytes, tdsVersion);
				} else {
					// non fatal. A warning.
					StreamError streamerror1 = new StreamError(messageBytes,
							tdsVersion);
					SQLWarning nw = new SQLWarning(streamerror1.getMessage(),
							JSQLException.generateStateCode(getConnection(),
									streamerror1.nErrorNum,
									streamerror1.tdsState),
							streamerror1.nErrorNum);
					// Each new warning is linked as the next warning of the previous one and also
					// kept in the vector, so callers can use either the chain or the list.
					if (warnings == null)
						warnings = new Vector();
					else {
						// chain onto the previous warning
						int index = warnings.size() - 1;
						SQLWarning lastwarning = (SQLWarning) warnings
								.elementAt(index);
						lastwarning.setNextWarning(nw);
					}
					warnings.add(nw);

				}
				inBufferIndex += nRemainingPacketsSize;
				break;

			case DBComms.TOKEN_RETURN_VALUE:
				nRemainingPacketsSize = readTokenLength(conn, desc);

				if (requestorIndex >= 0) {
					if (!requestors[requestorIndex].bEatPacket) {
						requestors[requestorIndex].bFound = true;// signifies found so exit
						streampacket = null;
						// Winds back over the token byte and its 2 length bytes, so the caller
						// re-reads the whole token from its first byte.
						inBufferIndex -= 3;// wind back to start of packet..
						stopBeforeToken = true;
						break;
					}
					// so we make the packet to pass back.
					byte retValueBytes[] = new byte[nRemainingPacketsSize];
					System.arraycopy(binDataBuffer, inBufferIndex, retValueBytes, 0,
							nRemainingPacketsSize);
					streampacket = new StreamRetValue(retValueBytes, tdsVersion);
				}
				inBufferIndex += nRemainingPacketsSize;
				break;

			case DBComms.TOKEN_ENV_CHANGE:
				nRemainingPacketsSize = readTokenLength(conn, desc);

				inBufferIndex += nRemainingPacketsSize;
				break;

			case DBComms.TOKEN_ORDER:
			case DBComms.TOKEN_ALT_FMT:
			case DBComms.TOKEN_ALT_NAME:
				// all these ignored..
				nRemainingPacketsSize = readTokenLength(conn, desc);

				inBufferIndex += nRemainingPacketsSize;
				break;

			case DBComms.TOKEN_DONE:
			case DBComms.TOKEN_DONE_IN_PROC:
				requireBytes(conn, 8, desc);
				if (requestorIndex >= 0) {

					// The same doneToken object is refilled for every DONE-type token, so a
					// returned done packet is overwritten by the next call.
					doneToken.setData(token, binDataBuffer, inBufferIndex);
					// could be more than 1 done + done inproc, etc
					if (doneToken.isFinal())
						streampacket = doneToken;
					// when we ask for multiple results we may want the
					// resultcount returned

					if (doneToken.hasCount())
						streampacket = doneToken;

				}
				if (requestorIndex >= 0
						&& requestors[requestorIndex].bDONEINPROCUnconditional)
					streampacket = doneToken;

				// A DONE-type token carries 8 bytes after the token byte, all checked by
				// requireBytes above.
				inBufferIndex += 8;// wind fwd over done data
				break;

			case DBComms.TOKEN_DONE_PROC:
				requireBytes(conn, 8, desc);
				if (requestorIndex >= 0) {
					doneToken.setData(token, binDataBuffer, inBufferIndex);
					if (doneToken.isFinal())
						streampacket = doneToken;
				}
				inBufferIndex += 8;// wind fwd over done data
				break;

			case DBComms.TOKEN_CAPABILITY:
				nRemainingPacketsSize = readTokenLength(conn, desc);

				inBufferIndex += nRemainingPacketsSize;
				break;

			case DBComms.TOKEN_COL_INFO:
				nRemainingPacketsSize = readTokenLength(conn, desc);

				inBufferIndex += nRemainingPacketsSize;
				break;

			case DBComms.TOKEN_ROW:
				if (requestorIndex >= 0
						&& !requestors[requestorIndex].bEatPacket) {
					requestors[requestorIndex].bFound = true;// signifies found so exit
					streampacket = null;
					inBufferIndex--;
					stopBeforeToken = true;
					break;
				} else {
					String message = "processPackets.found unexpected row packet";

					conn.notifyPooledConnection(new SQLException(message));
					JSQLException.makeFromDriverError(conn, this, message,
							null, true);
				}
				// falls through

			case DBComms.TOKEN_RETURN_STATUS:
				if (requestorIndex >= 0
						&& !requestors[requestorIndex].bEatPacket) {
					requestors[requestorIndex].bFound = true;
					// back out.. we're not passing it..
					streampacket = null;
					inBufferIndex--;// wind back to start of packet
					stopBeforeToken = true;
				} else {

					// remember where the return status is and skip it
					requireBytes(conn, 4, desc);
					// retStatIndex points at the token byte. The 4 status bytes follow it. It
					// stays -1 when no such token was skipped in this call.
					retStatIndex = (inBufferIndex - 1);
					inBufferIndex += 4;
				}
				break;

			case DBComms.TOKEN_PROC_ID:
				requireBytes(conn, 8, desc);
				inBufferIndex += 8;
				break;

			case DBComms.TOKEN_COL_NAME:
				nRemainingPacketsSize = readTokenLength(conn, desc);
				if (requestorIndex >= 0) {
					if (!requestors[requestorIndex].bEatPacket) {
						requestors[requestorIndex].bFound = true;
						streampacket = null;
						inBufferIndex -= 3;
						stopBeforeToken = true;
						break; /* Out of case, remember we're in loop */
					}
					byte colNameBytes[] = new byte[nRemainingPacketsSize];
					System.arraycopy(binDataBuffer, inBufferIndex,
							colNameBytes, 0, nRemainingPacketsSize);

					// These column names are kept until the next column info token, which merges
					// them on tdsVersion below 112.
					streamcolumns = new StreamColumns();
					streamcolumns.processBytes(token, getConnection(),
							colNameBytes, inBufferIndex, tdsVersion);
				}
				inBufferIndex += nRemainingPacketsSize;
				break;

			case DBComms.TOKEN_COL_METADATA:
			case DBComms.TOKEN_COL_FMT:
				if (requestorIndex >= 0 && !requestors[requestorIndex].bEatPacket) {
					requestors[requestorIndex].bFound = true;
					streampacket = null;
					inBufferIndex--;
					stopBeforeToken = true;
					break;
				}
				StreamColumns columnInfo = new StreamColumns();
				// processBytes measures the token in place, so its size is checked only after
				// parsing and before the index moves past it.
				int streamColumnsSize = columnInfo.processBytes(token,
						getConnection(), binDataBuffer, inBufferIndex,
						tdsVersion);
				requireBytes(conn, streamColumnsSize, desc);
				inBufferIndex += streamColumnsSize;
				if (requestorIndex >= 0) {
					streampacket = columnInfo;
					// older protocol sends the column names separately
					if (tdsVersion < 112) {
						if (streamcolumns == null) {
							String message = "No result set column names to merge";
							conn.notifyPooledConnection(new SQLException(message));
							JSQLException.makeFromDriverError(conn, this,
									message, null, true);
						}
						// On tdsVersion below 112 a column info token with no earlier column names
						// is reported as a driver error.
						columnInfo.columns.merge(streamcolumns.columns);
					}
				}
				break;

			case DBComms.TOKEN_LOGIN_ACK:
				nRemainingPacketsSize = readTokenLength(conn, desc);
				if (requestorIndex >= 0) {
					byte loginAckBytes[] = new byte[nRemainingPacketsSize];
					System.arraycopy(binDataBuffer, inBufferIndex, loginAckBytes, 0,
							nRemainingPacketsSize);
					streampacket = new StreamLoginAck(loginAckBytes);
				}
				inBufferIndex += nRemainingPacketsSize;
				break;

			case DBComms.TOKEN_TAB_NAME:
				nRemainingPacketsSize = readTokenLength(conn, desc);

				inBufferIndex += nRemainingPacketsSize;
				break;

			case DBComms.TOKEN_SSPI:
				nRemainingPacketsSize = readTokenLength(conn, desc);
				if (requestorIndex >= 0) {
					byte challengeBytes[] = new byte[nRemainingPacketsSize];
					System.arraycopy(binDataBuffer, inBufferIndex, challengeBytes, 0,
							nRemainingPacketsSize);
					streampacket = new StreamNtlmChallenge(challengeBytes);
				}
				inBufferIndex += nRemainingPacketsSize;
				break;
			}

			// A server error token turns into a database error here, before the loop checks
			// whether to stop.
			if (streampacket instanceof StreamError) {
				// let's throw the correct exception if it's serverside
				StreamError err = (StreamError) streampacket;
				JSQLException.makeFromDatabaseError(conn, this, err
						.getMessage(), err, false);
			}
			packetsholedup = (streampacket != null || stopBeforeToken);
		}
		return streampacket;
	}

	protected final void dumpInBuffer(String context, byte buffer[], int currentIndex) {
		JSQLConnection conn = getConnection();
		if (buffer == null)
			return;
		if (buffer.length == 0)
			return;
		conn.log("==>IOBuffer.In buffer dump. Context:" + context
				+ " Buffer Capacity:" + buffer.length + " Buffer Data Len:"
				+ nRecvSize + " Current Index:" + currentIndex);
		int j = 0;
		int bytesOnLine = 0;
		String line = "";

		for (int i = 0; i < nRecvSize + 1; i++) {
			line += "" + i + "=" + buffer[i] + " ";
			bytesOnLine++;
			if (bytesOnLine >= 16) {
				conn.log(line);
				line = "";
				bytesOnLine = 0;
			}
		}

		if (line.length() > 0)
			conn.log(line);
		conn.log("-----End in packet dump -----:");
	}

	public final void dumpOut() {
		Util.println("dumpOut --------------------");
		for (int i = 0; i < nOutIndex; i++) {
			Util.print(i + "=" + binDataBuffer[i] + " ");
			if (i % 24 == 0) {
				Util.println("");
			}

		}
		Util.println("dumpOut --------------------");
	}

	/**
	 * Append Char buffer string
	 *
	 * @param s
	 */
	public final void cbufferAppendString(String s) {
		int len = s.length();
		if (nCharIndex + len > charDataBuffer.length) {
			extendCharBuffer(len);
		}

		s.getChars(0, len, charDataBuffer, nCharIndex);// fills charbuffer from
		// String srcBegin
		nCharIndex += len;// our counter
	}

	public final void cbufferInsertString(String s) {
		int i = s.length();
		if (nCharIndex + i > charDataBuffer.length) {
			extendCharBuffer(i);
		}

		// shift the existing chars right to make room at the front
		System.arraycopy(charDataBuffer, 0, charDataBuffer, i, nCharIndex);
		s.getChars(0, i, charDataBuffer, 0);
		nCharIndex += i;
	}

	/**
	 * Append char to the Buffer
	 *
	 * @param c
	 */
	public final void cbufferAppendChar(char c) {
		if (nCharIndex + 1 > charDataBuffer.length) {
			extendCharBuffer(1);
		}

		charDataBuffer[nCharIndex++] = c;
	}

	public final void cbufferEnsureCapacity(int needed) {
		// Extends only by the shortfall beyond the free space. With length 1024, nCharIndex 1000
		// and needed = 50, it asks for 26, which is raised to 1024.
		int free = charDataBuffer.length - nCharIndex;
		needed -= free;
		if (needed > 0) {
			extendCharBuffer(needed);
		}
	}

	/** returns string composed from internal buffer and clears buffer */
	public final String cbufferToString() {
		// Reading the string also empties the char buffer for the next statement.
		String s = new String(charDataBuffer, 0, nCharIndex);
		nCharIndex = 0;
		return s;
	}

	private void writeColumnPrefix() {
		// fixed 5 byte prefix written after the type info on newer protocol
		// versions
		binDataBuffer[nOutIndex++] = (byte) 0x9;
		binDataBuffer[nOutIndex++] = (byte) 0x4;
		binDataBuffer[nOutIndex++] = (byte) 0xd0;
		binDataBuffer[nOutIndex++] = 0x00;
		binDataBuffer[nOutIndex++] = 0x34;
	}

	/** Write bytes to output buf. */
	protected final void appendBytes(byte bytes[]) {
		int len = bytes.length;
		if (nOutIndex + len > binDataBuffer.length) {
			extendByteBuffer(len);
		}

		System.arraycopy(bytes, 0, binDataBuffer, nOutIndex, len);
		nOutIndex += len;
	}

	/** Write i into the output buf */
	protected final void appendInt(int i) {
		int byteLen = 4;
		if (nOutIndex + byteLen > binDataBuffer.length) {
			extendByteBuffer(byteLen);
		}

		// Little endian: 0x01020304 is written as 04 03 02 01.
		binDataBuffer[nOutIndex++] = (byte) ((i >> 0) & 0xff);
		binDataBuffer[nOutIndex++] = (byte) ((i >> 8) & 0xff);
		binDataBuffer[nOutIndex++] = (byte) ((i >> 16) & 0xff);
		binDataBuffer[nOutIndex++] = (byte) ((i >> 24) & 0xff);
	}

	/**
	 * Write string to output buffer.
	 *
	 * Appends String to Buffer. useing 2 bytes per char.(multiblte char format)
	 *
	 * @param s the string to append
	 */
	public final void bufferAppendString(String s) {
		int len = s.length();
		int byteLen = len;
		if (tdsVersion >= 112)
			byteLen *= 2;
		/* make sure the buffer can hold enough bytes */
		if (nOutIndex + byteLen > binDataBuffer.length) {
			extendByteBuffer(byteLen);
		}

		// On tdsVersion 112 and up each char is written as 2 bytes, low first, so 'A' becomes 41
		// 00. Below 112 only the low byte of each char is kept.
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			// low byte first
			int j = c & 0xff;
			binDataBuffer[nOutIndex++] = (byte) j;
			if (tdsVersion >= 112) {
				// high byte only for 2 byte chars
				int k = (c >> 8) & 0xff;
				binDataBuffer[nOutIndex++] = (byte) k;
			}
		}
	}

	/**
	 * Write String to Buffer using 'raw' 1 byte ascii values.
	 */
	public final void bufferAppendStringAscii(String s) {
		int len = s.length();
		if (nOutIndex + len > binDataBuffer.length) {
			extendByteBuffer(len);
		}
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			int j = c & 0xff;
			binDataBuffer[nOutIndex++] = (byte) j;
		}
	}

	/** Write a string to the output buf, padded to fieldLen bytes */
	public final void bufferAppendString(String s, int fieldLen) {
		bufferAppendString(s);

		// Padding is counted in chars, not bytes. "ab" with fieldLen = 5 adds 3 zero bytes.
		if (fieldLen - s.length() <= 0) {
			return;
		} else {
			byte padding[] = new byte[fieldLen - s.length()];
			appendBytes(padding);
			return;
		}

	}

	/** Write b into the output buf */
	protected final void appendByte(byte value) {
		if (nOutIndex + 1 > binDataBuffer.length) {
			extendByteBuffer(1);
		}
		binDataBuffer[nOutIndex++] = value;
	}

	/** Write s into the output buf */
	protected final void appendShort(short value) {
		int byteLen = 2;
		if (nOutIndex + byteLen > binDataBuffer.length) {
			extendByteBuffer(byteLen);
		}
		binDataBuffer[nOutIndex++] = (byte) ((value >> 0) & 0xff);
		binDataBuffer[nOutIndex++] = (byte) ((value >> 8) & 0xff);

	}

	protected final void appendIntParam(String name, int value, boolean isNull,
			boolean isOutput) {
		boolean noName = name == null;
		int nameLen = 0;
		int byteLen = 9;
		if (!noName) {
			nameLen = name.length() + 1;
			byteLen += nameLen * 2;
		}
		if (nOutIndex + byteLen > binDataBuffer.length) {
			extendByteBuffer(byteLen);
		}
		// Name length counts the leading '@'. A name "x" gives 2. The '@' is followed by a 0 byte
		// only on tdsVersion 112 and up, which matches the 2-byte chars bufferAppendString writes
		// there.
		binDataBuffer[nOutIndex++] = (byte) nameLen;
		if (nameLen > 0) {
			binDataBuffer[nOutIndex++] = 64;// @
			if ((tdsVersion >= 112))
				binDataBuffer[nOutIndex++] = 0;
			bufferAppendString(name);
		}
		if (isOutput)
			binDataBuffer[nOutIndex++] = 1;
		else
			binDataBuffer[nOutIndex++] = 0;
		binDataBuffer[nOutIndex++] = (byte) DataTypes.INTN_TYPE;
		int valueLen = 4;
		binDataBuffer[nOutIndex++] = (byte) valueLen;
		// isNull sends a null value (length 0). Otherwise the length is 4, followed by the int low
		// byte first.
		if (isNull)
			binDataBuffer[nOutIndex++] = 0;
		else {
			binDataBuffer[nOutIndex++] = (byte) valueLen;
			appendInt(value);
		}
	}

	/**
	 * Add a nullable unicode (nvarchar) parameter
	 */
	protected final void appendNVarCharParam(String name, String value, boolean isOutput) {
		boolean noName = name == null;
		boolean isNull = value == null;
		int byteLen = 12;
		int nameLen = 0;
		int valueLen = 0;
		if (!noName) {
			// plus one for name length
			nameLen = name.length() + 1;
			byteLen += nameLen * 2;// 2 for unicode
		}
		if (!isNull) {
			valueLen = value.length() * 2;
			byteLen += valueLen;
		}

		if (nOutIndex + byteLen > binDataBuffer.length) {
			extendByteBuffer(byteLen);
		}

		// ------------------ nParam Structure --------------------
		binDataBuffer[nOutIndex++] = (byte) nameLen;// offset 0 length of nparam name
		// ------------------ nParam Name ---------------------------
		if (nameLen > 0) {
			binDataBuffer[nOutIndex++] = 64;// offest at 1 param name starts
			// with@ 64
			binDataBuffer[nOutIndex++] = 0;// byte 0 here.. must be zero...

			bufferAppendString(name);
		}
		// ----------- nStatus Info -------------------------
		if (isOutput)
			binDataBuffer[nOutIndex++] = (byte) 1;
		else
			binDataBuffer[nOutIndex++] = (byte) 0;
		// Type Info
		binDataBuffer[nOutIndex++] = (byte) DataTypes.NVARCHAR_TYPE;
		// Type Length Information
		// --------------------------------------
		binDataBuffer[nOutIndex++] = (byte) 0x40;// 8000
		binDataBuffer[nOutIndex++] = (byte) 0x1f;

		// ------------------outnTvalue---------------
		if (tdsVersion >= 113) {
			writeColumnPrefix();
		}

		// A null value is sent as the 2-byte length 0xFFFF. Otherwise the length is the UTF-16
		// byte count, 2 per char.
		if (isNull) {
			appendShort((short) -1);
		} else {
			appendShort((short) valueLen);

			bufferAppendString(value);
		}
	}

	/**
	 * Add A Regular VARCHAR parameter
	 *
	 * Appends params apllies ascii to representation to any unicode strings
	 * present
	 */
	protected final void appendBigVarCharParam(String name, String value,
			boolean isOutput) {
		boolean noName = name == null;
		boolean isNull = value == null;
		int byteLen = 12;
		int nameLen = 0;
		int valueLen = 0;
		if (!noName) {
			// plus one for name length
			nameLen = name.length() + 1;
			byteLen += nameLen * 2;// 2 for unicode
		}
		if (!isNull) {
			valueLen = value.length() * 1;
			byteLen += valueLen;
		}

		// -----------------nParam length --------------
		if (nOutIndex + byteLen > binDataBuffer.length) {
			extendByteBuffer(byteLen);
		}

		// ------------------ nParam Structure --------------------
		binDataBuffer[nOutIndex++] = (byte) nameLen;// offset 0 length of nparam name
		// ------------------ nParam Name ---------------------------
		if (nameLen > 0) {
			binDataBuffer[nOutIndex++] = 64;// offest at 1 param name starts
			// with@ 64
			binDataBuffer[nOutIndex++] = 0;// byte 0 here.. must be zero...
			bufferAppendString(name);
		}
		// ----------- nStatus Info -------------------------
		if (isOutput)
			binDataBuffer[nOutIndex++] = (byte) 1;
		else
			binDataBuffer[nOutIndex++] = (byte) 0;
		// Type Info
		binDataBuffer[nOutIndex++] = (byte) DataTypes.BIGVARCHAR_TYPE;
		// Type Length Information
		// --------------------------------------
		binDataBuffer[nOutIndex++] = (byte) 0x40;// 8000
		binDataBuffer[nOutIndex++] = (byte) 0x1f;

		// ------------------outnTvalue---------------
		if (tdsVersion >= 113) {
			writeColumnPrefix();
		}

		// Value length counts 1 byte per char, because the value is written by
		// bufferAppendStringAscii.
		if (isNull) {
			appendShort((short) -1);
		} else {
			appendShort((short) valueLen);
			// 1 byte ascii
			bufferAppendStringAscii(value);
		}
	}

	/**
	 * Add a short VARCHAR parameter with a 1 byte length
	 */
	protected final void appendVarCharParam(String name, String value, boolean isOutput) {
		boolean noName = name == null;
		boolean isNull = value == null;
		int byteLen = 7;
		int nameLen = 0;
		int valueLen = 0;
		if (!noName) {
			// plus one for name length
			nameLen = name.length() + 1;
			byteLen += nameLen * 2;
		}
		if (!isNull) {
			valueLen = value.length() * 1;
			byteLen += valueLen;
		}

		if (nOutIndex + byteLen > binDataBuffer.length) {
			extendByteBuffer(byteLen);
		}

		binDataBuffer[nOutIndex++] = (byte) nameLen;// length of param name
		if (nameLen > 0) {
			binDataBuffer[nOutIndex++] = 64;// @
			if ((tdsVersion >= 112))
				binDataBuffer[nOutIndex++] = 0;
			bufferAppendString(name);
		}
		if (isOutput)
			binDataBuffer[nOutIndex++] = (byte) 1;
		else
			binDataBuffer[nOutIndex++] = (byte) 0;
		binDataBuffer[nOutIndex++] = (byte) 39;
		binDataBuffer[nOutIndex++] = (byte) 0xff;

		// The value length is a single byte here, and a null value is sent as length 0.
		if (isNull) {
			appendByte((byte) 0);
		} else {
			appendByte((byte) valueLen);
			// 1 byte ascii, as the length counts
			bufferAppendStringAscii(value);
		}
	}

	/**
	 * Add a unicode text (ntext) parameter with a 4 byte length
	 */
	protected final void appendNTextParam(String name, String value, boolean isOutput) {
		boolean noName = name == null;
		boolean isNull = value == null;
		int byteLen = 14;
		int nameLen = 0;
		int valueLen = 0;
		if (!noName) {
			// plus one for name length
			nameLen = name.length() + 1;
			byteLen += nameLen * 2;// 2 for unicode
		}
		if (!isNull) {
			valueLen = value.length() * 2;
			byteLen += valueLen;
		}

		if (nOutIndex + byteLen > binDataBuffer.length) {
			extendByteBuffer(byteLen);
		}

		binDataBuffer[nOutIndex++] = (byte) nameLen;// length of param name
		if (nameLen > 0) {
			binDataBuffer[nOutIndex++] = 64;// @
			binDataBuffer[nOutIndex++] = 0;
			bufferAppendString(name);
		}
		if (isOutput)
			binDataBuffer[nOutIndex++] = (byte) 1;
		else
			binDataBuffer[nOutIndex++] = (byte) 0;
		binDataBuffer[nOutIndex++] = (byte) DataTypes.NTEXT_TYPE;
		// max permitted length
		binDataBuffer[nOutIndex++] = (byte) 0xff;
		binDataBuffer[nOutIndex++] = (byte) 0xff;
		binDataBuffer[nOutIndex++] = (byte) 0xff;
		binDataBuffer[nOutIndex++] = (byte) 0x7f;

		if (tdsVersion >= 113) {
			writeColumnPrefix();
		}

		// A null value is sent as a 4-byte -1. Otherwise the length is the byte count, 2 per char.
		if (isNull) {
			appendInt(-1);
		} else {
			appendInt(valueLen);
			bufferAppendString(value);
		}
	}

	/**
	 * Add an ascii text parameter with a 4 byte length
	 */
	protected final void appendTextParam(String name, String value, boolean isOutput) {
		boolean noName = name == null;
		boolean isNull = value == null;
		int byteLen = 14;
		int nameLen = 0;
		int valueLen = 0;
		if (!noName) {
			// plus one for name length
			nameLen = name.length() + 1;
			byteLen += nameLen * 2;// 2 for unicode
		}
		if (!isNull) {
			valueLen = value.length();
			byteLen += valueLen;
		}

		if (nOutIndex + byteLen > binDataBuffer.length) {
			extendByteBuffer(byteLen);
		}

		binDataBuffer[nOutIndex++] = (byte) nameLen;// length of param name
		if (nameLen > 0) {
			binDataBuffer[nOutIndex++] = 64;// @
			binDataBuffer[nOutIndex++] = 0;
			bufferAppendString(name);
		}
		if (isOutput)
			binDataBuffer[nOutIndex++] = (byte) 1;
		else
			binDataBuffer[nOutIndex++] = (byte) 0;
		binDataBuffer[nOutIndex++] = (byte) DataTypes.TEXT_TYPE;
		// max permitted length
		binDataBuffer[nOutIndex++] = (byte) 0xff;
		binDataBuffer[nOutIndex++] = (byte) 0xff;
		binDataBuffer[nOutIndex++] = (byte) 0xff;
		binDataBuffer[nOutIndex++] = (byte) 0x7f;

		if (tdsVersion >= 113) {
			writeColumnPrefix();
		}

		// Value length counts 1 byte per char, because the value is written with
		// bufferAppendStringAscii.
		if (isNull) {
			appendInt(-1);
		} else {
			appendInt(valueLen);
			bufferAppendStringAscii(value);
		}
	}

	/** trace hook for stream sending, does nothing */
	private void logStep(String message) {
	}

	/**
	 * Append a parameter whose value is read from a byte stream, sent in
	 * packet sized chunks
	 */
	protected final void appendStreamParam(String name, InputStream instream,
			int valueLen, int type, boolean isOutput) throws JSQLException {
		boolean isNull = instream == null;
		boolean noName = name == null;
		int byteLen = 32;
		int nameLen = 0;
		if (!noName) {
			// plus one for name length
			nameLen = name.length() + 1;
			byteLen += nameLen * 2;// 2 for unicode
		}

		int currentMaxBufferIndex = maxPacketPayloadBytes();
		// -----------------nParam length --------------
		if (nOutIndex + byteLen > binDataBuffer.length) {
			extendByteBuffer(byteLen);
		}
		binDataBuffer[nOutIndex++] = (byte) nameLen;// offset 0 length of nparam name
		// ------------------ nParam Name ---------------------------
		if (nameLen > 0) {
			binDataBuffer[nOutIndex++] = 64;// offest at 1 param name starts
			// with@ 64
			binDataBuffer[nOutIndex++] = 0;// byte 0 here.. must be zero...
			bufferAppendString(name);
		}
		// ----------- nStatus Info -------------------------
		if (isOutput)
			binDataBuffer[nOutIndex++] = (byte) 1;
		else
			binDataBuffer[nOutIndex++] = (byte) 0;
		// --------------- Type Info
		binDataBuffer[nOutIndex++] = (byte) type;
		// Type Length Information
		// --------------------------------------
		// set explicit max permitted length
		binDataBuffer[nOutIndex++] = (byte) 0xff;
		binDataBuffer[nOutIndex++] = (byte) 0xff;
		binDataBuffer[nOutIndex++] = (byte) 0xff;
		binDataBuffer[nOutIndex++] = (byte) 0x7f;

		// ------------------outnTvalue---------------
		if (tdsVersion >= 113
				&& (type == DataTypes.TEXT_TYPE || type == DataTypes.NTEXT_TYPE)) {
			writeColumnPrefix();
		}

		if (isNull) {
			// a 4 byte -1 length
			appendInt(-1);
			return;
		} else {
			appendInt(valueLen);
			// If the header itself passed the packet payload limit, full packets are flushed
			// first, so room to fill is never negative.
			if (nOutIndex > currentMaxBufferIndex) {
				flushFullPackets();
			}
			int nRemainingBytes = valueLen;
			int nRoomToFill = currentMaxBufferIndex - nOutIndex;
			int nReadSoFar = 0;

			int nSendChunkSize;
			logStep("1 Starting read of :" + valueLen
					+ " total byte length from stream");
			// Chunks fill the current packet first, then whole packets. With 100 bytes already in
			// the buffer and valueLen = 10000, chunks are 3988, 4088 and 1924, with an interim send after
			// each of the first two. The last chunk stays in the buffer for the caller to send.
			do {
				// calculate chunk size
				if (nRemainingBytes > nRoomToFill) {
					nSendChunkSize = nRoomToFill;
				} else {
					nSendChunkSize = nRemainingBytes;
				}
				logStep("2 Reading send chunk size :" + nSendChunkSize);
				int nRead = 0;

				try {
					while (nRead < nSendChunkSize) {
						int nReadThisTime = instream.read(binDataBuffer,
								nOutIndex + nRead, nSendChunkSize - nRead);
						logStep("3 StreamRead: read:" + nReadThisTime
								+ " nRead:" + nRead);
						// A negative read before the declared length is reached is reported as a
						// premature end, with the count read so far.
						if (nReadThisTime < 0) {
							JSQLException.makeFromDriverError(
									getConnection(),
									this,
									"Premature end of binary stream after reading "
											+ nReadSoFar
											+ " bytes, whereas specified length was:"
											+ valueLen, null, false);
						}
						nRead += nReadThisTime;
						nReadSoFar += nReadThisTime;
					}
					nOutIndex += nSendChunkSize;
				} catch (IOException ioexception) {
					JSQLException.makeFromDriverError(getConnection(), this,
							ioexception.toString(), "08006", false);
				}

				nRemainingBytes -= nSendChunkSize;

				// reset for next packet
				nRoomToFill = currentMaxBufferIndex;
				if (nRemainingBytes != 0) {
					// send the packet
					logStep("5 Interim Transmit");
					sendInterimPacket();
				}
			} while (nRemainingBytes != 0);
			logStep("4 Stream read completed ");
			return;

		}
	}

	/**
	 * Payload limit per packet used by the stream and reader parameter writers and by
	 * flushFullPackets.
	 */
	public final static int maxPacketPayloadBytes() {
		return 4088;
	}

	/** sends the current out buffer as an interim packet */
	private final void sendInterimPacket() throws JSQLException {
		dbCom.aquireExclusiveUse(this);
		dbCom.transmit(DBComms.PKT_RPC, this, 0, DBComms.LAST_PKT_FALSE, false);
	}

	/**
	 * flushes any full packets aggregated in stream get send a packet
	 *
	 */
	protected final void flushFullPackets() throws JSQLException {
		int currentMaxBufferIndex = IOBuffer.maxPacketPayloadBytes();
		// Sends exactly one payload's worth and moves the surplus to the front. With nOutIndex
		// 5000, 4088 bytes go out and 912 bytes remain at index 0.
		while (nOutIndex > currentMaxBufferIndex) {
			getConnection().log(
					"InterimStreamSend: out buffer index:" + nOutIndex);
			int nLeftOver = nOutIndex - currentMaxBufferIndex;
			nOutIndex = currentMaxBufferIndex;
			sendInterimPacket();
			// copy the remaining data in to beginning of buffer for next round
			System.arraycopy(binDataBuffer, currentMaxBufferIndex,
					binDataBuffer, 0, nLeftOver);
			nOutIndex = nLeftOver;
		}
	}

	/**
	 * Append a parameter whose value is read char by char from a reader, as
	 * text (1 byte per char) or ntext (2 bytes per char)
	 */
	protected final void appendReaderParam(String name, Reader reader, int charCount,
			int type, boolean isOutput) throws JSQLException {
		boolean isNull = reader == null;
		boolean noName = name == null;
		// anything but text is sent as 2 byte chars
		boolean rType = type != DataTypes.TEXT_TYPE;
		int byteLen = 32;
		int nameLen = 0;
		if (!noName) {
			// plus one for name length
			nameLen = name.length() + 1;
			byteLen += nameLen * 2;// 2 for unicode
		}
		// -----------------nParam length --------------
		if (nOutIndex + byteLen > binDataBuffer.length) {
			extendByteBuffer(byteLen);
		}
		int currentMaxBufferIndex = maxPacketPayloadBytes();
		binDataBuffer[nOutIndex++] = (byte) nameLen;// offset 0 length of nparam name
		// ------------------ nParam Name ---------------------------
		if (nameLen > 0) {
			binDataBuffer[nOutIndex++] = 64;// offest at 1 param name starts
			// with@ 64
			binDataBuffer[nOutIndex++] = 0;// byte 0 here.. must be zero...
			bufferAppendString(name);
		}
		// ----------- nStatus Info -------------------------
		if (isOutput)
			binDataBuffer[nOutIndex++] = (byte) 1;
		else
			binDataBuffer[nOutIndex++] = (byte) 0;
		// --------------- Type Info

		int valueLen = rType ? 2 * charCount : charCount;
		// The type byte and the byte length written below must agree with rType.
		binDataBuffer[nOutIndex++] = (byte) (rType ? DataTypes.NTEXT_TYPE : DataTypes.TEXT_TYPE);
		// Type Length Information
		// --------------------------------------
		// set explicit max permitted length
		binDataBuffer[nOutIndex++] = (byte) 0xff;
		binDataBuffer[nOutIndex++] = (byte) 0xff;
		binDataBuffer[nOutIndex++] = (byte) 0xff;
		binDataBuffer[nOutIndex++] = (byte) 0x7f;

		// ------------------outnTvalue---------------
		if (tdsVersion >= 113) {
			writeColumnPrefix();
		}

		if (isNull) {
			// a 4 byte -1 length
			appendInt(-1);
			return;
		} else {
			appendInt(valueLen);

			if (nOutIndex > currentMaxBufferIndex) {
				flushFullPackets();
			}

			int nSendChunkSize = currentMaxBufferIndex;
			int ch=0;
			for (int i = 0; i < charCount; i++) {
				try {
					// Reader.read returns a char from 0 to 65535, or -1 at end of stream.
					ch = reader.read();
					if (ch == -1) {
						JSQLException
								.makeFromDriverError(
										getConnection(),
										this,
										"Premature end of character stream at index:"
												+ i
												+ ", specified length was:" + charCount,
										"08006", false);
					}
					// Room is checked before every byte, so a packet boundary may fall between the
					// low and high byte of one char.
					if (nOutIndex >= nSendChunkSize) {
						sendInterimPacket();
						nSendChunkSize = currentMaxBufferIndex;
					}

					binDataBuffer[nOutIndex++] = (byte)(ch & 0xFF);
					if(rType)
					{
					if (nOutIndex >= nSendChunkSize) {
						sendInterimPacket();

					}
					binDataBuffer[nOutIndex++] =(byte)( (ch &0xFF00) >>8);
					}

				} catch (IOException ioexception) {
					JSQLException.makeFromDriverError(getConnection(), this,
							ioexception.toString(), "08006", false);
				}
			}

		}
	}// end append reader param
	/** Append a[n] double float to the parameter list for an rpc call */
	protected final void appendFloatParam(String name, double value, boolean isNull,
			boolean isOutput) {
		boolean noName = name == null;
		int nameLen = 0;
		int byteLen = 16;
		if (!noName) {
			nameLen = name.length() + 1;
			byteLen += nameLen * 2;
		}
		if (nOutIndex + byteLen > binDataBuffer.length) {
			extendByteBuffer(byteLen);
		}
		binDataBuffer[nOutIndex++] = (byte) nameLen;
		if (nameLen > 0) {
			binDataBuffer[nOutIndex++] = (byte) '@';
			if ((tdsVersion >= 112))
				binDataBuffer[nOutIndex++] = 0;
			bufferAppendString(name);
		}
		if (isOutput)
			binDataBuffer[nOutIndex++] = (byte) 1;
		else
			binDataBuffer[nOutIndex++] = (byte) 0;
		binDataBuffer[nOutIndex++] = (byte) DataTypes.FLOATN_TYPE;
		binDataBuffer[nOutIndex++] = (byte) 8;
		if (isNull)
			binDataBuffer[nOutIndex++] = (byte) 0;
		else {
			binDataBuffer[nOutIndex++] = (byte) 8;
			// the 8 bytes of the double, low byte first
			long bits = Double.doubleToLongBits(value);
			int shift = 0;
			long mask = 0xffL;
			for (int i = 0; i < 8; i++) {
				long byteValue = (bits & mask) >> shift;
				binDataBuffer[nOutIndex++] = (byte) (int) byteValue;
				shift += 8;
				mask <<= 8;
			}

		}
	}

	/** Append a byte[] blob to the parameter list for an rpc call */
	protected final void appendBinaryParam(String name, byte value[],
			boolean isOutput, int tdsVer) {
		boolean noName = name == null;
		boolean isNull = value == null;
		// Width of the value length field: 4 for the long form, else 2 or 1 byte depending on
		// tdsVer.
		int lenFieldSize = 0;// size specifier len
		if (!isNull) {
			if (tdsVer >= 112) {
				if (value.length > 8000) {
					lenFieldSize = 4;
				}
			} else {
				if (value.length > 255)
					lenFieldSize = 4;
			}
		}

		int byteLen = 30;
		int nameLen = 0;
		int valueLen = 0;
		if (!noName) {
			nameLen = name.length() + 1;
			byteLen += nameLen * 2;
		}
		if (!isNull) {
			valueLen = value.length;
			byteLen += valueLen;
		}
		if (nOutIndex + byteLen > binDataBuffer.length) {
			extendByteBuffer(byteLen);
		}
		binDataBuffer[nOutIndex++] = (byte) nameLen;
		if (nameLen > 0) {
			binDataBuffer[nOutIndex++] = (byte) '@';
			if ((tdsVer >= 112))
				binDataBuffer[nOutIndex++] = 0;
			bufferAppendString(name);
		}
		if (isOutput)
			binDataBuffer[nOutIndex++] = (byte) 1;
		else
			binDataBuffer[nOutIndex++] = (byte) 0;
		// lenFieldSize is 4 only for a non-null value longer than 8000 bytes (tdsVer 112 and up) or 255 bytes
		// (older). It selects the 4-byte length form with a 0x7fffffff maximum.
		if (lenFieldSize == 4) {
			binDataBuffer[nOutIndex++] = (byte) DataTypes.IMAGE_TYPE;
			binDataBuffer[nOutIndex++] = (byte) -1;
			binDataBuffer[nOutIndex++] = (byte) -1;
			binDataBuffer[nOutIndex++] = (byte) -1;
			binDataBuffer[nOutIndex++] = (byte) 127;
		} else {
			if (tdsVer >= 112) {
				binDataBuffer[nOutIndex++] = (byte) DataTypes.BIGVARBINARY_TYPE;
				appendShort((short) 8000);
			} else {
				binDataBuffer[nOutIndex++] = (byte) DataTypes.V6_VARBINARY_TYPE;
				appendByte((byte) -1);
			}
		}
		// A null value is written as length 0xFFFF on tdsVer 112 and up, or as a single 0 byte on
		// older versions.
		if (isNull) {
			if (tdsVer >= 112)
				appendShort((short) -1);
			else
				appendByte((byte) 0);
			return;
		}
		if (lenFieldSize == 4)
			appendInt(valueLen);
		else if (tdsVer >= 112)
			appendShort((short) valueLen);
		else
			appendByte((byte) valueLen);
		// The value bytes are copied as they are, after the length field.
		System.arraycopy(value, 0, binDataBuffer, nOutIndex, valueLen);
		nOutIndex += valueLen;
	}

	protected final void appendDecimalParam(String name, BigDecimal bigdecimal,
			int nullScale, int precision, boolean isOutput) {
		boolean noName = name == null;
		byte magnitude[] = null;
		int nameLen = 0;
		int byteLen = 12;
		int negative = 0;
		int nValueLen;
		if (bigdecimal == null) {
			nValueLen = 0;
			negative = 0;
		} else {
			int signum = bigdecimal.signum();
			negative = (signum < 0) ? 1 : 0;
			BigInteger unscaled = bigdecimal.unscaledValue();
			if (negative != 0)
				unscaled = unscaled.negate();
			// toByteArray is big-endian and may add a leading sign byte. For -12.34 the unscaled
			// value 1234 gives bytes 04 D2, the length byte is 3 including the sign byte, the sign
			// byte is 0, and the magnitude is written as D2 04.
			magnitude = unscaled.toByteArray();
			nValueLen = magnitude.length;
			byteLen += nValueLen;
		}
		if (!noName) {
			nameLen = name.length() + 1;
			byteLen += nameLen * 2;
		}
		if (nOutIndex + byteLen > binDataBuffer.length) {
			extendByteBuffer(byteLen);
		}
		binDataBuffer[nOutIndex++] = (byte) nameLen;
		if (nameLen > 0) {
			binDataBuffer[nOutIndex++] = (byte) '@';
			if ((tdsVersion >= 112))
				binDataBuffer[nOutIndex++] = 0;
			bufferAppendString(name);
		}
		if (isOutput)
			binDataBuffer[nOutIndex++] = (byte) 1;
		else
			binDataBuffer[nOutIndex++] = (byte) 0;
		// Fixed length byte 11 follows the type, then the precision, then the scale byte.
		binDataBuffer[nOutIndex++] = (byte) DataTypes.DECIMAL_TYPE;
		binDataBuffer[nOutIndex++] = (byte) 11;
		binDataBuffer[nOutIndex++] = (byte) precision;
		if (bigdecimal == null) {
			binDataBuffer[nOutIndex++] = (byte) nullScale;
			binDataBuffer[nOutIndex++] = (byte) 0;
		} else {
			// The scale byte never exceeds the precision. Only this byte is capped and the magnitude bytes are
			// not changed.
			byte scale = (byte) bigdecimal.scale();
			if (scale > precision)
				scale = (byte) precision;
			binDataBuffer[nOutIndex++] = scale;
			binDataBuffer[nOutIndex++] = (byte) (nValueLen + 1);
			// The sign byte is 0 for negative values and 1 for zero or positive.
			if (negative != 0)
				binDataBuffer[nOutIndex++] = (byte) 0;
			else
				binDataBuffer[nOutIndex++] = (byte) 1;
			// magnitude bytes, low byte first
			for (int i = nValueLen - 1; i >= 0; i--)
				binDataBuffer[nOutIndex++] = magnitude[i];

		}
	}

	/** append a param **SQL datetype 8 timestamps and time of day// typebytes* */
	protected final void appendDateTimeParam(String name, long stamp,
			Calendar cal, boolean isNull, boolean isOutput) {
		boolean noName = name == null;
		int nameLen = 0;
		int byteLen = 50;
		if (!noName) {
			nameLen = name.length() + 1;
			byteLen += nameLen * 2;
		}
		if (nOutIndex + byteLen > binDataBuffer.length) {
			extendByteBuffer(byteLen);
		}
		binDataBuffer[nOutIndex++] = (byte) nameLen;
		if (nameLen > 0) {
			binDataBuffer[nOutIndex++] = 64;// @
			if ((tdsVersion >= 112))
				binDataBuffer[nOutIndex++] = 0;
			bufferAppendString(name);
		}
		if (isOutput)
			binDataBuffer[nOutIndex++] = (byte) 1;
		else
			binDataBuffer[nOutIndex++] = (byte) 0;
		binDataBuffer[nOutIndex++] = (byte) DataTypes.DATETIMEN_TYPE;
		binDataBuffer[nOutIndex++] = (byte) (8);// 8 byte time struct
		if (isNull)
			binDataBuffer[nOutIndex++] = (byte) 0;
		else {
			binDataBuffer[nOutIndex++] = (byte) 8;// we use 8 byte structure

			// Util.timestampToBytes fills the 8 bytes at nOutIndex that are skipped next.
			Util.timestampToBytes(stamp, cal, binDataBuffer, nOutIndex);
			nOutIndex += 8;
		}

	}
}
