package com.zallevia.jsql;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The XA resource of one physical connection.
 *
 * Without DTC the branch is a local transaction on the session: start begins it, commit and
 * rollback end it, prepare always votes XA_OK and nothing is kept for recover, so it is not a
 * durable two-phase commit.
 *
 * With DTC the session is enlisted in the branch through the transaction manager request
 * (JSQLConnection.JTAEnlistConnection / JTAUnenlistConnection), whose cookie is the Xid in the
 * layout recover reads, and the outcome goes through the master..xp_jsql_xa_* procedures that
 * JTAInstallx installs. Their answer is a return code and a payload (XAReturnValue).
 */
public class JSQLXAResource implements XAResource {

	private JSQLConnection connection;
	private boolean dtcEnabled;
	private boolean dtcLoggingEnabled;
	private int transactionTimeout;

	public JSQLXAResource(JSQLConnection connection, boolean dtcEnabled, boolean dtcLoggingEnabled) {
		this.connection = connection;
		this.dtcEnabled = dtcEnabled;
		this.dtcLoggingEnabled = dtcLoggingEnabled;
	}

	public void start(Xid xid, int flags) throws XAException {
		connection.log("XAResource.start flags:" + flags);
		try {
			if (dtcEnabled)
				connection.JTAEnlistConnection(xidBytes(xid));
			else // a joined or resumed branch is already open; BEGIN TRAN is skipped then by the SQL
				connection.sendStartTran("XAResource.start");
		} catch (SQLException e) {
			throw xaError(e);
		}
	}

	public void end(Xid xid, int flags) throws XAException {
		connection.log("XAResource.end flags:" + flags);
		// Without DTC end does nothing. The local transaction stays open on the session until
		// commit or rollback.
		if (dtcEnabled) {
			try {
				connection.JTAUnenlistConnection();
			} catch (SQLException e) {
				throw xaError(e);
			}
		}
	}

	public int prepare(Xid xid) throws XAException {
		if (dtcEnabled)
			return callProcedure("prepare", xid, TMNOFLAGS).returnCode;
		return XA_OK;
	}

	public void commit(Xid xid, boolean onePhase) throws XAException {
		if (dtcEnabled) {
			callProcedure("commit", xid, onePhase ? TMONEPHASE : TMNOFLAGS);
			return;
		}
		try {
			connection.sendCommit("XAResource.commit", false);
		} catch (SQLException e) {
			throw xaError(e);
		}
	}

	public void rollback(Xid xid) throws XAException {
		if (dtcEnabled) {
			callProcedure("rollback", xid, TMNOFLAGS);
			return;
		}
		try {
			connection.sendRollback("XAResource.rollback", false);
		} catch (SQLException e) {
			throw xaError(e);
		}
	}

	public void forget(Xid xid) throws XAException {
		if (dtcEnabled)
			callProcedure("forget", xid, TMNOFLAGS);
	}

	/**
	 * The DTC payload is a list of Xids, each as format id, gtrid length and bqual length (4 bytes
	 * each) followed by the two byte arrays (see xidBytes).
	 */
	public Xid[] recover(int flags) throws XAException {
		ArrayList<Xid> xids = new ArrayList<>();
		// Xids come back only on the call carrying TMSTARTRSCAN. Every later call of the scan, and
		// every call without DTC, returns an empty array.
		if (dtcEnabled && (flags & TMSTARTRSCAN) != 0) {
			ByteBuffer b = ByteBuffer.wrap(callProcedure("recover", null, flags).payload);
			// A trailing fragment shorter than the 12-byte header is ignored.
			while (b.remaining() >= 12) {
				int formatId = b.getInt();
				byte[] gtrid = new byte[b.getInt()];
				byte[] bqual = new byte[b.getInt()];
				b.get(gtrid);
				b.get(bqual);
				xids.add(new XidImpl(formatId, gtrid, bqual));
			}
		}
		return xids.toArray(new Xid[0]);
	}

	public boolean isSameRM(XAResource xares) {
		// Two resources count as the same only when they share one connection object, so separate
		// connections to one server are never joined.
		return xares instanceof JSQLXAResource && ((JSQLXAResource) xares).connection == connection;
	}

	public int getTransactionTimeout() {
		return transactionTimeout;
	}

	/**
	 * The timeout is kept but not enforced.
	 */
	public boolean setTransactionTimeout(int seconds) {
		transactionTimeout = seconds;
		// False tells the transaction manager that the timeout was not applied.
		return false;
	}

	private static byte[] xidBytes(Xid xid) {
		byte[] gtrid = xid.getGlobalTransactionId(), bqual = xid.getBranchQualifier();
		// Example: a 3-byte gtrid and a 2-byte bqual give 12 + 3 + 2 = 17 bytes.
		return ByteBuffer.allocate(12 + gtrid.length + bqual.length).putInt(xid.getFormatId())
				.putInt(gtrid.length).putInt(bqual.length).put(gtrid).put(bqual).array();
	}

	/**
	 * Runs master..xp_jsql_xa_&lt;name&gt; with the Xid, the flags and the DTC logging switch. The
	 * return status is the XA return code (all but XA_OK and XA_RDONLY are thrown); the bytes of
	 * the first column of any rows make the payload.
	 */
	private XAReturnValue callProcedure(String name, Xid xid, int flags) throws XAException {
		XAReturnValue ret = new XAReturnValue();
		try {
			CallableStatement cs = connection.prepareCall("{? = call master..xp_jsql_xa_" + name + "(?, ?, ?, ?, ?)}");
			cs.registerOutParameter(1, Types.INTEGER);
			// recover passes no Xid, so it sends format 0 and two empty arrays.
			cs.setInt(2, xid == null ? 0 : xid.getFormatId());
			cs.setBytes(3, xid == null ? new byte[0] : xid.getGlobalTransactionId());
			cs.setBytes(4, xid == null ? new byte[0] : xid.getBranchQualifier());
			cs.setInt(5, flags);
			cs.setInt(6, dtcLoggingEnabled ? 1 : 0);
			ByteArrayOutputStream payload = new ByteArrayOutputStream();
			if (cs.execute()) {
				ResultSet rs = cs.getResultSet();
				while (rs.next())
					payload.writeBytes(rs.getBytes(1));
				rs.close();
			}
			// The return status is read only after the rows are drained, as JDBC expects for
			// output parameters of a call that also returns results.
			ret.returnCode = cs.getInt(1);
			ret.payload = payload.toByteArray();
			cs.close();
		} catch (SQLException e) {
			throw xaError(e);
		}
		// XA_RDONLY passes so that prepare can return it. Any other code, heuristic ones included,
		// is thrown with that code as errorCode.
		if (ret.returnCode != XA_OK && ret.returnCode != XA_RDONLY)
			throw new XAException(ret.returnCode);
		return ret;
	}

	private XAException xaError(SQLException e) {
		connection.log("XAResource error:" + e.getMessage());
		XAException xe = new XAException(XAException.XAER_RMERR);
		xe.initCause(e);
		return xe;
	}
}
