/*
 * Runs stored-procedure calls for a JDBC CallableStatement on top of the prepared-statement layer.
 * The constructor parses the call text. When only markers and punctuation follow the procedure
 * name, the name is kept and each execute sends an RPC request built from params. Otherwise the
 * text is rewritten into an execute statement that the parent runs, and output parameters are
 * refused. Output values are parsed lazily: the first output getter finds the return status in the
 * response buffer and indexes each returned value as a column of a one-row result, which the typed
 * getters then read. Named accessors map names to parameter slots in first-use order through
 * paramColumns, and executeBatch writes one RPC per parameter set into a single request before
 * reading one update count per call.
 */
package com.zallevia.jsql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

public final class JSQLCallableStatement extends JSQLPreparedStatement implements CallableStatement {
    /**
     * Non-null only when the call text qualifies for RPC. Every execute method branches on it, and
     * findProcParamOrdinal queries sp_sproc_columns with it.
     */
    public String procedureName;
    /**
     * True when the first character that is not '{' or a space is '?', as in "{? = call p(?)}".
     * Slot 0 then holds the procedure's return status: checkOutParams and finalizeDataTypeBindings
     * skip it, and findProcParamOrdinal shifts its result by one.
     */
    public boolean bReturnValueSyntax;
    private char[] sqlChars;
    /**
     * Cache of parameter names from sp_sproc_columns, in the order the query returns them; it is
     * filled on the first name lookup and reused afterwards.
     */
    private java.util.ArrayList procedureColumnNames;
    /**
     * Created on the first named access, with one Column per parameter slot. A slot's Column name
     * records which parameter name, without its first character, owns that slot.
     */
    private Columns paramColumns;

    public JSQLCallableStatement(final JSQLConnection con, final DBComms comms, final String userSQL, final int type, final int concurrency, final String codepage, final int tdsVersion, final boolean asciiStringParameters) throws JSQLException {
        super(con, comms, userSQL, type, concurrency, codepage, false, false, false, false, tdsVersion, asciiStringParameters, true);
        // Sizes params from the markers counted in the parent's userSQL, before this constructor
        // rewrites or clears that text.
        this.allocateParameters(ParameterUtils.countParameters(con, this.userSQL));
        this.nStatementType = 2;
        final int iLen = this.userSQL.length();
        this.bReturnValueSyntax = false;
        // Skips leading '{' and spaces, and the first other character decides the return-value
        // form. For example, "{ ? = call p}" sets the flag, while "{call p(?)}" leaves it false.
        int i = 0;
        while (i < iLen) {
            final char c = this.userSQL.charAt(i);
            if (c == '{' || c == ' ') {
                ++i;
            }
            else {
                if (c == '?') {
                    this.bReturnValueSyntax = true;
                    break;
                }
                break;
            }
        }
        // Uses the constructor argument, not this.userSQL, so the check sees the text exactly as
        // passed. A non-null name selects the RPC path; userSQL is cleared because the RPC methods
        // build their packet from procedureName and params.
        this.procedureName = this.parseProcedureName(userSQL);
        if (this.procedureName != null) {
            this.userSQL = null;
            return;
        }
        // Text path, rewriting the call into an execute statement. Example: "{call p(1, 'x')}"
        // gives i2 = 1, and the text after "call" is " p(1, 'x')}". The first '(' becomes a space
        // and "execute " is prefixed. Trimming and then removing the final '}' and the final ')'
        // leaves "execute  p 1, 'x'".
        final int i2 = this.findCallKeywordIndex(userSQL);
        if (i2 >= 0) {
            this.userSQL = userSQL.substring(i2 + 4);
        }
        else {
            // Without a call keyword the text keeps no execute prefix; only the bracket handling
            // below changes it.
            this.userSQL = userSQL;
        }
        // Only the first '(' is replaced, so parentheses inside the arguments stay intact.
        final int p = this.userSQL.indexOf('(');
        if (p >= 0) {
            this.userSQL = this.userSQL.substring(0, p) + " " + this.userSQL.substring(p + 1);
        }
        if (i2 >= 0) {
            this.userSQL = "execute " + this.userSQL;
        }
        this.userSQL = this.userSQL.trim();
        int l = this.userSQL.length();
        // '}' is removed before ')' because in the escape form the brace closes the whole call
        // after the argument list.
        if (this.userSQL.charAt(l - 1) == '}') {
            this.userSQL = this.userSQL.substring(0, l - 1).trim();
        }
        l = this.userSQL.length();
        if (this.userSQL.charAt(l - 1) == ')') {
            this.userSQL = this.userSQL.substring(0, l - 1).trim();
        }
    }
    
    /**
     * Used only on the text path, where an execute statement cannot return output values. Any slot
     * registered for output reports a driver error, except slot 0 under return-value syntax. Null
     * slots, never set nor registered, are skipped.
     */
    public final void checkOutParams() throws JSQLException {
        for (int l = this.params.length, i = 0; i < l; ++i) {
            if (this.params[i] != null) {
                if (!this.bReturnValueSyntax || i != 0) {
                    if (this.params[i].bOut) {
                        JSQLException.makeFromDriverError(this.jdbcConnection, this, "Stored procedures called with static parameters cannot return output parameter values, please use CallableStatement.setXXX() to set the values of all input parameters", null, false);
                    }
                }
            }
        }
    }
    
    /**
     * The text path defers to the parent after the output check. The RPC path builds the same
     * packet as sendProcedureRpc inline and runs it through doExecuteUpdate with the RPC packet
     * type.
     */
    public final int executeUpdate() throws JSQLException {
        int result = 0;
        if (this.procedureName == null) {
            this.checkOutParams();
            result = super.executeUpdate();
        }
        else {
            // Out parameters still untyped are bound before sendParamsByRPC sees the params.
            this.finalizeDataTypeBindings();
            // The width of the name-length prefix depends on tdsVersion: a short from 112 upward,
            // a single byte below.
            if (this.tdsVersion >= 112) {
                this.appendShort((short)this.procedureName.length());
            }
            else {
                this.appendByte((byte)this.procedureName.length());
            }
            this.bufferAppendString(this.procedureName);
            this.appendByte((byte)0);
            this.appendByte((byte)0);
            // paramColumns holds the names assigned by the name-based setters.
            this.sendParamsByRPC(this.params, this.paramColumns, false);
            result = this.doExecuteUpdate(DBComms.PKT_RPC);
        }
        return result;
    }
    
    /**
     * Returns the first result set of the call. On the RPC path the packet comes from
     * sendProcedureRpc and is read back through executeForResultSet.
     */
    public final ResultSet executeQuery() throws JSQLException {
        // The row limit is set on the connection, and after execution, even a failed one, it is reset
        // to 0 through the connection's internal statement.
        if (this.maxRows > 0) {
            this.setRowCount(this.maxRows);
        }
        ResultSet rsResult = null;
        try {
            if (this.procedureName == null) {
                this.checkOutParams();
                rsResult = super.executeQuery();
            }
            else {
                this.sendProcedureRpc();
                rsResult = this.executeForResultSet(DBComms.PKT_RPC);
            }
        }
        finally {
            if (this.maxRows > 0) {
                final JSQLStatement stmt = (JSQLStatement)this.jdbcConnection.createUncachedStatement();
                stmt.setRowCount(0);
            }
        }
        return rsResult;
    }
    
    /**
     * Appends one complete procedure call to the outgoing buffer without sending it, so the caller
     * decides when to execute. executeBatch calls it once per parameter set so that several calls
     * share one request.
     */
    protected void sendProcedureRpc() throws JSQLException {
        this.finalizeDataTypeBindings();
        if (this.tdsVersion >= 112) {
            this.appendShort((short)this.procedureName.length());
        }
        else {
            this.appendByte((byte)this.procedureName.length());
        }
        this.bufferAppendString(this.procedureName);
        this.appendByte((byte)0);
        this.appendByte((byte)0);
        this.sendParamsByRPC(this.params, this.paramColumns, false);
    }
    
    /**
     * Works in two phases: first every stored parameter set is written as its own RPC call, then
     * the responses are read one call at a time. Example with three sets where call 2 returns a
     * result set: the counts come back as [c1, EXECUTE_FAILED, c3] inside a BatchUpdateException
     * naming batch 2.
     */
    public final int[] executeBatch() throws JSQLException, BatchUpdateException {
        // Without any added sets there is nothing to send, so an empty count array is returned
        // after clearing.
        if (this.batchParams == null) {
            this.clearBatch();
            return new int[0];
        }
        final int nParamSets = this.batchParams.size();
        final int[] retVal = new int[nParamSets];
        final int maxPacketSize = IOBuffer.maxPacketPayloadBytes();
        for (int n = 0; n < nParamSets; ++n) {
            // params is replaced by each stored set in turn and is left holding the last one
            // afterwards.
            this.params = this.batchParams.get(n);
            this.sendProcedureRpc();
            if (n < nParamSets - 1) {
                // Written only between calls, so n sets produce n - 1 of these bytes.
                this.appendByte((byte)(-128));
            }
            // Here nOutIndex is the statement's outgoing buffer position, not a Parameter field.
            // Once it passes one packet's payload size, completed packets are flushed while later
            // calls are still being appended.
            if (this.nOutIndex > maxPacketSize) {
                this.flushFullPackets();
            }
            // A placeholder until the reading loop learns the call's outcome. It stays in place
            // when the call reports an update count of -1.
            retVal[n] = Statement.SUCCESS_NO_INFO;
        }
        String error = null;
        // Only the first call starts execution with doExecute; each later response is reached
        // through getMoreResults, so reading follows the order in which the calls were written.
        for (int n = 0; n < nParamSets; ++n) {
            try {
                boolean bResults = false;
                if (n == 0) {
                    this.jdbcConnection.log(new StringBuffer().append("CallableStatement.executeBatch. ParamSets:").append(nParamSets).toString());
                    bResults = super.doExecute(DBComms.PKT_RPC);
                }
                else {
                    bResults = this.getMoreResults();
                }
                if (bResults) {
                    retVal[n] = Statement.EXECUTE_FAILED;
                    // Only the first problem's message is kept, but every failing call is still
                    // marked in retVal.
                    if (error == null) {
                        error = new StringBuffer().append("Batched procedures can only return an update count but a result set was returned by batch ").append(n + 1).toString();
                    }
                }
                else {
                    final int nUpdateCount = this.getUpdateCount();
                    if (nUpdateCount == -1) {
                        if (error == null) {
                            error = new StringBuffer().append("The returned update count was -1. Either a procedure returned a result set or not every procedure returned an update count. The driver expects ").append(nParamSets).append(" update counts to be returned ").append("from this batch.").toString();
                        }
                    }
                    else {
                        retVal[n] = nUpdateCount;
                    }
                }
            }
            catch (SQLException e) {
                if (error == null) {
                    error = new StringBuffer().append("An error occured in procedure call ").append(n + 1).append(" [").append(e.getMessage()).append("]").toString();
                }
                retVal[n] = Statement.EXECUTE_FAILED;
            }
        }
        // The batch is cleared before the exception is thrown, so the sets must be added again to
        // retry them.
        this.clearBatch();
        if (error != null) {
            // The update counts, EXECUTE_FAILED entries included, travel in the exception, with an
            // empty SQLState and vendor code 0.
            throw new BatchUpdateException(error, "", 0, retVal);
        }
        return retVal;
    }
    
    /**
     * Uses the same row-limit handling as executeQuery. Returns whether the first result is a
     * result set, as reported by the parent or by doExecute.
     */
    public final boolean execute() throws JSQLException {
        if (this.maxRows > 0) {
            this.setRowCount(this.maxRows);
        }
        boolean bResult = false;
        try {
            if (this.procedureName == null) {
                this.checkOutParams();
                bResult = super.execute();
            }
            else {
                this.sendProcedureRpc();
                bResult = this.doExecute(DBComms.PKT_RPC);
            }
        }
        finally {
            if (this.maxRows > 0) {
                final JSQLStatement stmt = (JSQLStatement)this.jdbcConnection.createUncachedStatement();
                stmt.setRowCount(0);
            }
        }
        return bResult;
    }
    
    /**
     * Changes only out parameters whose nType is still 999, narrowing the registered JDBC type to
     * one the RPC can declare. Example: Types.CHAR becomes VARCHAR before Util.nullType runs.
     * Every slot is dereferenced here, so each must hold a Parameter when this runs.
     */
    public void finalizeDataTypeBindings() throws JSQLException {
        for (int n = 0; n < this.params.length; ++n) {
            final Parameter param = this.params[n];
            if (!param.bOut) {
                continue;
            }
            if (param.nType != 999) {
                continue;
            }
            int type = param.registeredOutputType;
            if (type == Types.CHAR) {
                type = Types.VARCHAR;
            }
            // Util.nullType runs after the CHAR mapping and before the large-object mappings, so
            // its result is what the checks below see.
            type = Util.nullType(type);
            if (type == Types.LONGVARBINARY || type == Types.BLOB) {
                type = Types.VARBINARY;
            }
            if (type == Types.LONGVARCHAR || type == Types.CLOB) {
                type = Types.VARCHAR;
            }
            if (type == Types.JAVA_OBJECT || type == Types.OTHER || type == Types.REF || type == Types.STRUCT) {
                type = Types.VARCHAR;
            }
            // The return-value slot keeps 999 whatever type was registered for it, since
            // indexOutParams fills it from the return status.
            if (this.bReturnValueSyntax && n == 0) {
                this.params[n].nType = 999;
            }
            else {
                this.params[n].nType = type;
            }
        }
    }
    
    /**
     * Converts the 1-based JDBC index to a slot, creating the Parameter if nothing has touched it
     * yet, and marks it for output. Registering again overwrites the type.
     * finalizeDataTypeBindings and getObject read the type later.
     */
    public void registerOutParameter(final int paramIndex, final int sqlType) throws JSQLException {
        final int ix = paramIndex - 1;
        if (ix < 0 || ix >= this.params.length) {
            JSQLException.makeFromDriverError(this.jdbcConnection, this, new StringBuffer().append("Invalid parameter index:").append(paramIndex).append(" Valid range is 1 to ").append(this.params.length).toString(), "07009", false);
        }
        if (this.params[ix] == null) {
            this.params[ix] = new Parameter();
        }
        this.params[ix].registeredOutputType = sqlType;
        this.params[ix].bOut = true;
    }
    
    /**
     * Runs on the first output getter. If the return-status position is not known yet, the rest of
     * the response is consumed first. The loop stops only when getMoreResults is false and the
     * update count is -1, meaning no results remain.
     */
    private final void readOutParams() throws JSQLException {
        if (this.retStatIndex < 0) {
            this.movePastResultSet();
            while (this.getMoreResults() || this.getUpdateCount() != -1) {}
        }
        if (this.retStatIndex < 0) {
            JSQLException.makeFromDriverError(this.jdbcConnection, this, "No TDS_RET_STATUS found for stored procedure output params", null, true);
        }
        // Output values are parsed from the return-status position onward.
        this.inBufferIndex = this.retStatIndex;
        final byte type = this.binDataBuffer[this.inBufferIndex];
        int nOutParams = 0;
        int i = 0;
        // Out parameters get consecutive column positions in slot order. Example: with out slots 0
        // and 2, slot 0 gets nOutIndex 0 and slot 2 gets 1, giving a two-column row. Every slot is
        // dereferenced here as well.
        while (i < this.params.length) {
            if (this.params[i].bOut) {
                this.params[i].nOutIndex = nOutParams;
                ++nOutParams;
            }
            ++i;
        }
        // columns and the field arrays are sized to the out count before indexOutParams fills
        // them.
        this.columns = new Columns(nOutParams);
        this.allocFieldArrays(nOutParams);
        this.indexOutParams(nOutParams);
        // The getters read row 0, and resultPending stops later getters from parsing the response
        // again.
        this.currentRow = 0;
        this.resultPending = true;
    }
    
    /**
     * ordinal is 1-based, and the check allows ordinal == params.length.
     */
    protected final int getOutParamIndex(final int ordinal) throws JSQLException {
        if (this.params == null || ordinal < 1 || ordinal > this.params.length) {
            JSQLException.makeFromDriverError(this.jdbcConnection, this, new StringBuffer().append("Index ").append(ordinal).append(" invalid for output parameter").toString(), "07009", false);
        }
        if (!this.params[ordinal - 1].bOut) {
            JSQLException.makeFromDriverError(this.jdbcConnection, this, new StringBuffer().append("Output parameter ").append(ordinal).append(" was not registered for output").toString(), "07009", true);
        }
        // Output values are parsed lazily on the first getter; afterwards resultPending skips this
        // step.
        if (!this.resultPending) {
            this.readOutParams();
        }
        // Maps the parameter ordinal to its 1-based column in the out-parameter row. Example: with
        // out parameters at ordinals 1 and 3, ordinal 3 maps to column 2.
        return this.params[ordinal - 1].nOutIndex + 1;
    }
    
    /**
     * Walks binDataBuffer once from inBufferIndex without moving it. For each of nParams output
     * columns it records the value's offset, length and null flag, plus a Column describing the
     * type. Nothing is decoded here; getRowsetField works from these arrays later.
     */
    public final void indexOutParams(final int nParams) throws JSQLException {
        int index = this.inBufferIndex;
        for (int i = 0; i < nParams; ++i) {
            byte ch = this.binDataBuffer[index++];
            // an info token (0xAB) may precede the value; skip its length-prefixed body
            if (ch == DBComms.TOKEN_INFO) {
                // The low length byte comes first. Example: bytes 0x10 0x00 give 16, so index
                // moves past the 16 body bytes plus the 2 length bytes.
                final int iLen = 0xFF & this.binDataBuffer[index];
                index += iLen + ((0xFF & this.binDataBuffer[index + 1]) << 8);
                index += 2;
                ch = this.binDataBuffer[index++];
            }
            // expect either a return value token (0xAC) or a return status token (0x79)
            if (ch != DBComms.TOKEN_RETURN_VALUE && ch != DBComms.TOKEN_RETURN_STATUS) {
                JSQLException.makeFromDriverError(this.jdbcConnection, this, new StringBuffer().append("Insufficient output values returned from stored procedure:").append(this.procedureName).append(" , expected:").append(nParams).append(" received:").append(i).toString(), null, false);
            }
            // A return status is 4 bytes wide. Without return-value syntax it fills no slot, so i
            // is decremented and the same slot takes the next token. With that syntax the status
            // becomes an int column in the current slot.
            if (ch == DBComms.TOKEN_RETURN_STATUS) {
                if (!this.bReturnValueSyntax) {
                    --i;
                }
                else {
                    this.nFieldLen[i] = 4;
                    this.nFieldNull[i] = false;
                    this.nFieldOffset[i] = index;
                    this.columns.column[i] = new Column("FromOutParam", DataTypes.INTN_TYPE, 0, 0, "", 0, (byte)0, (byte)0, (byte)0, (byte)0);
                }
                index += 4;
            }
            else {
                // Skips the leading 2 bytes, then the parameter name, whose length byte counts
                // 2-byte characters. It then skips the status byte and 4 more bytes to reach the
                // type byte.
                index += 2;
                final int nNameLen = 0xFF & this.binDataBuffer[index++];
                index += 2 * nNameLen;
                final int nStatus = 0xFF & this.binDataBuffer[index++];
                index += 4;
                int type = 0xFF & this.binDataBuffer[index++];
                // Older protocol versions number their types differently; the conversion lets the
                // DataTypes constants below apply.
                if (this.tdsVersion < 112) {
                    type = DataTypes.fromV6StreamType(type);
                }
                this.columns.column[i] = new Column("FromOutParam", type, 0, 0, "", 0, (byte)0, (byte)0, (byte)0, (byte)0);
                // Text, image and ntext values begin with a byte that is 0 for null. Otherwise the
                // next 24 bytes are skipped before the length.
                if (type == DataTypes.TEXT_TYPE || type == DataTypes.IMAGE_TYPE || type == DataTypes.NTEXT_TYPE) {
                    final byte b = this.binDataBuffer[index++];
                    if (b == 0) {
                        this.nFieldLen[i] = 0;
                        this.nFieldNull[i] = true;
                        this.nFieldOffset[i] = index;
                        continue;
                    }
                    index += 24;
                }
                int fieldLen = 0;
                // Fixed-length types take their width from the type. For them nInitialLengthSize
                // stays 0, and the value is null only when that width is 0.
                if (DataTypes.isFixedLength(this.jdbcConnection, type, this.tdsVersion)) {
                    fieldLen = DataTypes.getStreamByteLength(type);
                }
                int nInitialLengthSize = 0;
                boolean allFF = true;
                if (0 == fieldLen) {
                    nInitialLengthSize = DataTypes.getStreamLengthSize(type, this.tdsVersion);
                    // For widths other than 1, that many bytes are skipped, plus the extra
                    // character-data bytes for the listed character types from version 113. The
                    // value's own length, of the same width, is read after them.
                    if (nInitialLengthSize != 1) {
                        index += nInitialLengthSize;
                        if (this.tdsVersion >= 113 && (type == DataTypes.BIGCHAR_TYPE || type == DataTypes.BIGVARCHAR_TYPE || type == DataTypes.NCHAR_TYPE || type == DataTypes.NVARCHAR_TYPE)) {
                            index += DataTypes.tds71CharDataExtrasLen;
                        }
                        // little-endian length; all bytes 0xFF marks a null value
                        int multiplier = 0;
                        // Example with a 2-byte length: bytes 0x05 0x00 give 5, while 0xFF 0xFF
                        // give 65535 with allFF still true.
                        for (int b2 = 0; b2 < nInitialLengthSize; ++b2) {
                            final byte b = this.binDataBuffer[index++];
                            if (b != -1) {
                                allFF = false;
                            }
                            fieldLen += (0xFF & b) << multiplier;
                            multiplier += 8;
                        }
                    }
                    else {
                        // Width 1: one byte is skipped. Decimal, numeric and the types accepted by
                        // Util.isBigInt carry precision and scale next, and the value's length
                        // byte comes last.
                        ++index;
                        if (type == DataTypes.DECIMAL_TYPE || type == DataTypes.NUMERIC_TYPE || Util.isBigInt(type, nInitialLengthSize)) {
                            this.columns.column[i].precision = (0xFF & this.binDataBuffer[index++]);
                            this.columns.column[i].scale = (0xFF & this.binDataBuffer[index++]);
                        }
                        fieldLen = (0xFF & this.binDataBuffer[index++]);
                    }
                }
                // nFieldLen keeps the length as read, so a 2-byte all-0xFF null keeps 65535 there.
                // Only the local fieldLen is zeroed below, which stops index from jumping 65535
                // bytes.
                this.nFieldLen[i] = fieldLen;
                this.nFieldOffset[i] = index;
                this.nFieldNull[i] = false;
                // Null rules depend on the protocol. Before 112, a zero length means null. From
                // 112, a 2-byte length of all 0xFF means null and a 4-byte length never marks null
                // here. Other widths, fixed-length types included, treat zero as null.
                if (this.tdsVersion < 112) {
                    this.nFieldNull[i] = (0 == fieldLen);
                }
                else if (nInitialLengthSize == 2) {
                    if (allFF) {
                        this.nFieldNull[i] = true;
                        fieldLen = 0;
                    }
                }
                else if (nInitialLengthSize != 4) {
                    this.nFieldNull[i] = (0 == fieldLen);
                }
                index += fieldLen;
            }
        }
    }
    
    /**
     * typeName is accepted for the interface and not used, so this behaves like the two-argument
     * form.
     */
    public void registerOutParameter(final int parameterIndex, final int sqlType, final String typeName) throws JSQLException {
        this.registerOutParameter(parameterIndex, sqlType);
    }
    
    /**
     * The scale is stored on the same slot registerOutParameter has just range-checked and marked.
     */
    public void registerOutParameter(final int parameterIndex, final int sqlType, final int scale) throws JSQLException {
        this.registerOutParameter(parameterIndex, sqlType);
        this.params[parameterIndex - 1].nScale = scale;
    }
    
    /**
     * Tries "call ", "CALL " and "Call " in turn, moving to the next spelling whenever the result
     * so far is 0 or negative, and returns the last search's result. The index points at the
     * keyword's first letter, which is why callers add 4.
     */
    private final int findCallKeywordIndex(final String userSQL) {
        int i2 = userSQL.indexOf("call ");
        if (i2 <= 0) {
            i2 = userSQL.indexOf("CALL ");
        }
        if (i2 <= 0) {
            i2 = userSQL.indexOf("Call ");
        }
        return i2;
    }
    
    /**
     * Chooses between the RPC and text paths. Examples: "{? = call dbo.p(?, ?)}" gives "dbo.p",
     * and "{call p}" ends the name at '}' and gives "p". "{call p(?, 5)}" returns null because of
     * the '5'.
     */
    private final String parseProcedureName(final String userSQL) throws JSQLException {
        int procNameStart = this.findCallKeywordIndex(userSQL);
        if (procNameStart < 0) {
            return null;
        }
        procNameStart += 4;
        // Moves past spaces after the keyword. If only spaces follow, procNameStart stays just
        // after "call".
        for (int i = procNameStart; i < userSQL.length(); ++i) {
            if (userSQL.charAt(i) != ' ') {
                procNameStart = i;
                break;
            }
        }
        // The name ends at the first '(', else at the first space, else at the first '}', each
        // searched from the start of the name.
        int nameEnd = userSQL.indexOf('(', procNameStart);
        if (nameEnd <= 0) {
            nameEnd = userSQL.indexOf(' ', procNameStart);
            if (nameEnd <= 0) {
                nameEnd = userSQL.indexOf('}', procNameStart);
            }
        }
        // With no terminator at all, as in "call p" with nothing after the name, the result is
        // null and the text path is used.
        if (nameEnd < 0) {
            return null;
        }
        // only parameter markers and punctuation may follow the name for a direct RPC call
        for (int iLen = userSQL.length(), i = nameEnd; i < iLen; ++i) {
            final char c = userSQL.charAt(i);
            if (c != ' ' && c != '?' && c != '(' && c != ')' && c != ',' && c != '{') {
                if (c != '}') {
                    return null;
                }
            }
        }
        return userSQL.substring(procNameStart, nameEnd).trim();
    }
    
    /**
     * When getRowsetField returns no object, the value is taken from the inherited nRowSetIntValue
     * rather than from a boxed Integer.
     */
    public int getInt(final int parameterIndex) throws JSQLException {
        final Object o = this.getRowsetField(this.getOutParamIndex(parameterIndex), Types.INTEGER);
        if (o == null) {
            return this.nRowSetIntValue;
        }
        return (int)o;
    }
    
    /**
     * Named getters share resolveParamIndex with the setters, so a name reads the slot it was
     * first used with. A name never seen before claims the next free slot.
     */
    public int getInt(final String parameterName) throws JSQLException {
        return this.getInt(this.resolveParamIndex(parameterName) + 1);
    }
    
    /**
     * Requested as CHAR. A null object is returned as null, whereas getBoolean, getDouble,
     * getFloat and getLong fall back to false or zero.
     */
    public String getString(final int parameterIndex) throws JSQLException {
        final Object o = this.getRowsetField(this.getOutParamIndex(parameterIndex), Types.CHAR);
        if (o == null) {
            return null;
        }
        return (String)o;
    }
    
    public String getString(final String parameterName) throws JSQLException {
        return this.getString(this.resolveParamIndex(parameterName) + 1);
    }
    
    /**
     * scale is ignored; the value keeps whatever scale getRowsetField produces for DECIMAL.
     */
    public BigDecimal getBigDecimal(final int parameterIndex, final int scale) throws JSQLException {
        return (BigDecimal)this.getRowsetField(this.getOutParamIndex(parameterIndex), Types.DECIMAL);
    }
    
    /**
     * Drops scale and calls the one-argument named form.
     */
    public BigDecimal getBigDecimal(final String parameterName, final int scale) throws JSQLException {
        return this.getBigDecimal(this.resolveParamIndex(parameterName) + 1);
    }
    
    public boolean getBoolean(final int parameterIndex) throws JSQLException {
        final Object o = this.getRowsetField(this.getOutParamIndex(parameterIndex), Types.BIT);
        if (o == null) {
            return false;
        }
        return (boolean)o;
    }
    
    public boolean getBoolean(final String parameterName) throws JSQLException {
        return this.getBoolean(this.resolveParamIndex(parameterName) + 1);
    }
    
    /**
     * Narrows the int result, so an output value of 300 reads as (byte) 44; getShort narrows the
     * same way.
     */
    public byte getByte(final int parameterIndex) throws JSQLException {
        return (byte)this.getInt(parameterIndex);
    }
    
    public byte getByte(final String parameterName) throws JSQLException {
        return this.getByte(this.resolveParamIndex(parameterName) + 1);
    }
    
    public byte[] getBytes(final int parameterIndex) throws JSQLException {
        return (byte[])this.getRowsetField(this.getOutParamIndex(parameterIndex), Types.BINARY);
    }
    
    public byte[] getBytes(final String parameterName) throws JSQLException {
        return this.getBytes(this.resolveParamIndex(parameterName) + 1);
    }
    
    /**
     * Built from the timestamp's full millisecond value, so the time of day stays inside the Date.
     */
    public Date getDate(final int parameterIndex) throws JSQLException {
        final Timestamp t = this.getTimestamp(parameterIndex);
        if (t == null) {
            return null;
        }
        return new Date(t.getTime());
    }
    
    public Date getDate(final String parameterName) throws JSQLException {
        return this.getDate(this.resolveParamIndex(parameterName) + 1);
    }
    
    public double getDouble(final int parameterIndex) throws JSQLException {
        final Object o = this.getRowsetField(this.getOutParamIndex(parameterIndex), Types.DOUBLE);
        if (o == null) {
            return 0.0;
        }
        return (double)o;
    }
    
    public double getDouble(final String parameterName) throws JSQLException {
        return this.getDouble(this.resolveParamIndex(parameterName) + 1);
    }
    
    public float getFloat(final int parameterIndex) throws JSQLException {
        final Object o = this.getRowsetField(this.getOutParamIndex(parameterIndex), Types.FLOAT);
        if (o == null) {
            return 0.0f;
        }
        return (float)o;
    }
    
    public float getFloat(final String parameterName) throws JSQLException {
        return this.getFloat(this.resolveParamIndex(parameterName) + 1);
    }
    
    public long getLong(final int parameterIndex) throws JSQLException {
        final Object o = this.getRowsetField(this.getOutParamIndex(parameterIndex), Types.BIGINT);
        if (o == null) {
            return 0L;
        }
        return (long)o;
    }
    
    public long getLong(final String parameterName) throws JSQLException {
        return this.getLong(this.resolveParamIndex(parameterName) + 1);
    }
    
    /**
     * Reads without a target type (Types.NULL), then adjusts the object using the slot's nType,
     * the column's stream type and the registered output type.
     */
    public Object getObject(final int parameterIndex) throws JSQLException {
        final int ordinal = this.getOutParamIndex(parameterIndex);
        Object o = this.getRowsetField(ordinal, Types.NULL);
        if (o == null) {
            return null;
        }
        // A BIGINT slot is rebuilt as a Long from the value's text with any fractional part cut
        // off, so "123.0" becomes 123L.
        if (this.params[parameterIndex - 1].nType == Types.BIGINT && o != null) {
            String digits = o.toString();
            final int i = digits.indexOf('.');
            if (i >= 0) {
                digits = digits.substring(0, i);
            }
            o = new Long(digits);
        }
        // Character stream types return the string unchanged, while float and datetime columns are
        // narrowed to the registered JDBC type.
        switch (this.columns.column[ordinal - 1].dataType) {
            case DataTypes.TEXT_TYPE:
            case DataTypes.NTEXT_TYPE:
            case DataTypes.BIGVARCHAR_TYPE:
            case DataTypes.BIGCHAR_TYPE:
            case DataTypes.NVARCHAR_TYPE:
            case DataTypes.NCHAR_TYPE:
                return o;
            case DataTypes.FLOATN_TYPE:
                // A float column registered as REAL comes back as a Float, for example 1.5 as
                // 1.5f.
                if (this.params[parameterIndex - 1].registeredOutputType == Types.REAL) {
                    final Double d = (Double)o;
                    return new Float(d.floatValue());
                }
                // falls through to the date/time handling
            case DataTypes.DATETIMEN_TYPE:
                // DATE and TIME registrations convert the timestamp; any other registration
                // returns the Timestamp itself.
                if (this.params[parameterIndex - 1].registeredOutputType == Types.DATE) {
                    return Util.convertTimestampToDate((Timestamp)o);
                }
                if (this.params[parameterIndex - 1].registeredOutputType == Types.TIME) {
                    final Timestamp ts = (Timestamp)o;
                    return new Time(Util.stripTimestampDate(ts).getTime());
                }
                break;
            default:
                break;
        }
        return o;
    }
    
    public Object getObject(final String parameterName) throws JSQLException {
        return this.getObject(this.resolveParamIndex(parameterName) + 1);
    }
    
    public short getShort(final int parameterIndex) throws JSQLException {
        return (short)this.getInt(parameterIndex);
    }
    
    public short getShort(final String parameterName) throws JSQLException {
        return this.getShort(this.resolveParamIndex(parameterName) + 1);
    }
    
    public Time getTime(final int parameterIndex) throws JSQLException {
        final Timestamp ts = this.getTimestamp(parameterIndex);
        if (ts == null) {
            return null;
        }
        final Timestamp ts2 = Util.stripTimestampDate(ts);
        return new Time(ts2.getTime());
    }
    
    public Time getTime(final String parameterName) throws JSQLException {
        return this.getTime(this.resolveParamIndex(parameterName) + 1);
    }
    
    public Timestamp getTimestamp(final int parameterIndex) throws JSQLException {
        return (Timestamp)this.getRowsetField(this.getOutParamIndex(parameterIndex), Types.TIMESTAMP);
    }
    
    public Timestamp getTimestamp(final String parameterName) throws JSQLException {
        return this.getTimestamp(this.resolveParamIndex(parameterName) + 1);
    }
    
    /**
     * Returns the inherited bWasNull flag as it stands; no value is read here.
     */
    public boolean wasNull() throws JSQLException {
        return this.bWasNull;
    }
    
    public BigDecimal getBigDecimal(final int parameterIndex) throws JSQLException {
        return (BigDecimal)this.getRowsetField(this.getOutParamIndex(parameterIndex), Types.DECIMAL);
    }
    
    public BigDecimal getBigDecimal(final String parameterName) throws JSQLException {
        return this.getBigDecimal(this.resolveParamIndex(parameterName) + 1);
    }
    
    /**
     * cal is shared statement state read during conversion, and getDate reaches it through
     * getTimestamp. It is cleared only after the getter returns normally.
     */
    public Date getDate(final int parameterIndex, final Calendar cal) throws JSQLException {
        this.cal = cal;
        final Date v = this.getDate(parameterIndex);
        this.cal = null;
        return v;
    }
    
    public Date getDate(final String parameterName, final Calendar cal) throws JSQLException {
        return this.getDate(this.resolveParamIndex(parameterName) + 1, cal);
    }
    
    /**
     * Follows the getDate(int, Calendar) pattern: cal is set for the nested getTimestamp call and
     * cleared after it.
     */
    public Time getTime(final int parameterIndex, final Calendar cal) throws JSQLException {
        this.cal = cal;
        final Time t = this.getTime(parameterIndex);
        this.cal = null;
        return t;
    }
    
    public Time getTime(final String parameterName, final Calendar cal) throws JSQLException {
        return this.getTime(this.resolveParamIndex(parameterName) + 1, cal);
    }
    
    public Timestamp getTimestamp(final int parameterIndex, final Calendar cal) throws JSQLException {
        this.cal = cal;
        final Timestamp t = this.getTimestamp(parameterIndex);
        this.cal = null;
        return t;
    }
    
    public Timestamp getTimestamp(final String parameterName, final Calendar cal) throws JSQLException {
        return this.getTimestamp(this.resolveParamIndex(parameterName) + 1, cal);
    }
    
    /**
     * Wraps the output value's bytes; getBytes performs the index and out-registration checks.
     */
    public Blob getBlob(final int i) throws JSQLException {
        return new DataBlob(this.jdbcConnection, this.getBytes(i));
    }
    
    public Blob getBlob(final String colName) throws JSQLException {
        return this.getBlob(this.resolveParamIndex(colName) + 1);
    }
    
    /**
     * Wraps the string value, null included, in a DataClob.
     */
    public Clob getClob(final int i) throws JSQLException {
        return new DataClob(this.jdbcConnection, this.getString(i));
    }
    
    public Clob getClob(final String colName) throws JSQLException {
        return this.getClob(this.resolveParamIndex(colName) + 1);
    }
    
    /**
     * Type maps are not supported; null is reached only if throwNotSupported returns.
     */
    public Object getObject(final int i, final Map map) throws JSQLException {
        this.throwNotSupported();
        return null;
    }
    
    public Object getObject(final String colName, final Map map) throws JSQLException {
        return this.getObject(this.resolveParamIndex(colName) + 1, map);
    }
    
    public Ref getRef(final int i) throws JSQLException {
        this.throwNotSupported();
        return null;
    }
    
    public Ref getRef(final String colName) throws JSQLException {
        return this.getRef(this.resolveParamIndex(colName) + 1);
    }
    
    public Array getArray(final int i) throws JSQLException {
        this.throwNotSupported();
        return null;
    }
    
    public Array getArray(final String colName) throws JSQLException {
        return this.getArray(this.resolveParamIndex(colName) + 1);
    }
    
    /**
     * Looks a name up in the procedure's own parameter list instead of in first-use order. The
     * first call runs sp_sproc_columns for procedureName and caches the trimmed fourth column of
     * each row; later calls reuse that cache.
     */
    private int findProcParamOrdinal(final String name) throws JSQLException {
        if (this.procedureColumnNames == null) {
            try {
                final ResultSet rs = this.jdbcConnection.createUncachedStatement().executeQuery(new StringBuffer().append("exec sp_sproc_columns ").append(this.procedureName).append(", @ODBCVer=3").toString());
                this.procedureColumnNames = new ArrayList<String>();
                while (rs.next()) {
                    final String colName = rs.getString(4);
                    this.procedureColumnNames.add(colName.trim());
                }
            }
            catch (SQLException e) {
                JSQLException.makeFromDriverError(this.jdbcConnection, this, e.toString(), null, false);
            }
        }
        int count = 0;
        // If the query failed before the list was created, count stays 0 and the name is reported
        // as not defined.
        if (this.procedureColumnNames != null) {
            count = this.procedureColumnNames.size();
        }
        int i = 0;
        while (i < count) {
            // The comparison ignores case.
            if (((String)this.procedureColumnNames.get(i)).equalsIgnoreCase(name)) {
                break;
            }
            ++i;
        }
        if (i < count) {
            // Under return-value syntax slot 0 holds the return status, so positions shift by one:
            // the third listed name returns 3 instead of 2.
            if (this.bReturnValueSyntax) {
                return i + 1;
            }
            return i;
        }
        else {
            JSQLException.makeFromDriverError(this.jdbcConnection, this, new StringBuffer().append("Parameter ").append(name).append(" not defined for procedure ").append(this.procedureName).toString(), "07009", false);
        }
        if (this.bReturnValueSyntax) {
            return i + 1;
        }
        return i;
    }
    
    private int resolveParamIndex(final String parameterName) throws JSQLException {
        final int count = this.params.length;
        if (this.paramColumns == null) {
            this.paramColumns = new Columns(count);
        }
        final String colName = parameterName.substring(1, parameterName.length());
        int i = 0;
        while (i < count) {
            // A name already seen returns its own slot; this comparison is case-sensitive.
            if (this.paramColumns.column[i] != null && colName.equals(this.paramColumns.column[i].name)) {
                return i;
            }
            ++i;
        }
        i = 0;
        // Otherwise the name claims the first slot without a Column; slots are never released.
        while (i < count) {
            if (this.paramColumns.column[i] == null) {
                this.paramColumns.column[i] = new Column(colName);
                break;
            }
            ++i;
        }
        // Every one of the params.length slots already belongs to another name, so the new name
        // cannot be placed.
        if (i == count) {
            JSQLException.makeFromDriverError(this.jdbcConnection, this, new StringBuffer().append("parameter name:").append(parameterName).append(" exceeds the number of parameters allowed for this statement").toString(), null, false);
        }
        return i;
    }
    
    /**
     * Each named setter claims or reuses the slot for its name, then calls the 1-based indexed
     * setter on it with the same arguments.
     */
    public void setTimestamp(final String parameterName, final Timestamp x, final Calendar cal) throws JSQLException {
        this.setTimestamp(this.resolveParamIndex(parameterName) + 1, x, cal);
    }
    
    public void setTime(final String parameterName, final Time x, final Calendar cal) throws JSQLException {
        this.setTime(this.resolveParamIndex(parameterName) + 1, x, cal);
    }
    
    public void setDate(final String parameterName, final Date x, final Calendar cal) throws JSQLException {
        this.setDate(this.resolveParamIndex(parameterName) + 1, x, cal);
    }
    
    public void setCharacterStream(final String parameterName, final Reader reader, final int length) throws JSQLException {
        this.setCharacterStream(this.resolveParamIndex(parameterName) + 1, reader, length);
    }
    
    public void setObject(final String parameterName, final Object x) throws JSQLException {
        this.setObject(this.resolveParamIndex(parameterName) + 1, x);
    }
    
    public void setObject(final String parameterName, final Object x, final int targetSqlType) throws JSQLException {
        this.setObject(this.resolveParamIndex(parameterName) + 1, x, targetSqlType);
    }
    
    public void setObject(final String parameterName, final Object x, final int targetSqlType, final int scale) throws JSQLException {
        this.setObject(this.resolveParamIndex(parameterName) + 1, x, targetSqlType, scale);
    }
    
    public void setBinaryStream(final String parameterName, final InputStream x, final int length) throws JSQLException {
        this.setBinaryStream(this.resolveParamIndex(parameterName) + 1, x, length);
    }
    
    public void setAsciiStream(final String parameterName, final InputStream x, final int length) throws JSQLException {
        this.setAsciiStream(this.resolveParamIndex(parameterName) + 1, x, length);
    }
    
    public void setTimestamp(final String parameterName, final Timestamp x) throws JSQLException {
        this.setTimestamp(this.resolveParamIndex(parameterName) + 1, x);
    }
    
    public void setDate(final String parameterName, final Date x) throws JSQLException {
        this.setDate(this.resolveParamIndex(parameterName) + 1, x);
    }
    
    public void setTime(final String parameterName, final Time x) throws JSQLException {
        this.setTime(this.resolveParamIndex(parameterName) + 1, x);
    }
    
    public void setBytes(final String parameterName, final byte[] x) throws JSQLException {
        this.setBytes(this.resolveParamIndex(parameterName) + 1, x);
    }
    
    public void setByte(final String parameterName, final byte x) throws JSQLException {
        this.setByte(this.resolveParamIndex(parameterName) + 1, x);
    }
    
    public void setString(final String parameterName, final String x) throws JSQLException {
        this.setString(this.resolveParamIndex(parameterName) + 1, x);
    }
    
    public void setBigDecimal(final String parameterName, final BigDecimal x) throws JSQLException {
        this.setBigDecimal(this.resolveParamIndex(parameterName) + 1, x);
    }
    
    public void setDouble(final String parameterName, final double x) throws JSQLException {
        this.setDouble(this.resolveParamIndex(parameterName) + 1, x);
    }
    
    public void setFloat(final String parameterName, final float x) throws JSQLException {
        this.setFloat(this.resolveParamIndex(parameterName) + 1, x);
    }
    
    public void setInt(final String parameterName, final int x) throws JSQLException {
        this.setInt(this.resolveParamIndex(parameterName) + 1, x);
    }
    
    public void setLong(final String parameterName, final long x) throws JSQLException {
        this.setLong(this.resolveParamIndex(parameterName) + 1, x);
    }
    
    public void setShort(final String parameterName, final short x) throws JSQLException {
        this.setShort(this.resolveParamIndex(parameterName) + 1, x);
    }
    
    public void setBoolean(final String parameterName, final boolean x) throws JSQLException {
        this.setBoolean(this.resolveParamIndex(parameterName) + 1, x);
    }
    
    public void setNull(final String parameterName, final int sqlType) throws JSQLException {
        this.setNull(this.resolveParamIndex(parameterName) + 1, sqlType);
    }
    
    /**
     * typeName is dropped and the two-argument setNull runs.
     */
    public void setNull(final String parameterName, final int sqlType, final String typeName) throws JSQLException {
        this.setNull(this.resolveParamIndex(parameterName) + 1, sqlType);
    }
    
    public void setURL(final String parameterName, final URL x) throws JSQLException {
        this.setURL(this.resolveParamIndex(parameterName) + 1, x);
    }
    
    /**
     * Output URLs are refused for both forms. The named form throws without claiming a slot.
     */
    public URL getURL(final int parameterIndex) throws JSQLException {
        throw Util.notSupportedBySQLServer("getURL");
    }
    
    public URL getURL(final String parameterName) throws JSQLException {
        throw Util.notSupportedBySQLServer("getURL");
    }
    
    public void registerOutParameter(final String parameterName, final int sqlType, final String typeName) throws JSQLException {
        this.registerOutParameter(this.resolveParamIndex(parameterName) + 1, sqlType, typeName);
    }
    
    public void registerOutParameter(final String parameterName, final int sqlType, final int scale) throws JSQLException {
        this.registerOutParameter(this.resolveParamIndex(parameterName) + 1, sqlType, scale);
    }
    
    public void registerOutParameter(final String parameterName, final int sqlType) throws JSQLException {
        this.registerOutParameter(this.resolveParamIndex(parameterName) + 1, sqlType);
    }

    // JDBC 4.x methods: named forms go through resolveParamIndex to the indexed ones; N-variants
    // use the plain getters, SQLXML the string value; NClob and RowId are refused through throwNotSupported()

    public <T> T getObject(final int parameterIndex, final Class<T> type) throws JSQLException {
        // Retrieval with a target class is refused the same way, whether by index or by name.
        this.throwNotSupported();
        return null;
    }

    public <T> T getObject(final String parameterName, final Class<T> type) throws JSQLException {
        return this.getObject(this.resolveParamIndex(parameterName) + 1, type);
    }

    /**
     * Reads the whole value as a String and wraps it, so nothing is streamed from the connection.
     */
    public Reader getCharacterStream(final int parameterIndex) throws JSQLException {
        final String s = this.getString(parameterIndex);
        return s == null ? null : new java.io.StringReader(s);
    }

    public Reader getCharacterStream(final String parameterName) throws JSQLException {
        return this.getCharacterStream(this.resolveParamIndex(parameterName) + 1);
    }

    /**
     * The national-character forms read exactly like the plain ones.
     */
    public Reader getNCharacterStream(final int parameterIndex) throws JSQLException {
        return this.getCharacterStream(parameterIndex);
    }

    public Reader getNCharacterStream(final String parameterName) throws JSQLException {
        return this.getCharacterStream(this.resolveParamIndex(parameterName) + 1);
    }

    public String getNString(final int parameterIndex) throws JSQLException {
        return this.getString(parameterIndex);
    }

    public String getNString(final String parameterName) throws JSQLException {
        return this.getString(this.resolveParamIndex(parameterName) + 1);
    }

    public java.sql.NClob getNClob(final int parameterIndex) throws JSQLException {
        this.throwNotSupported();
        return null;
    }

    public java.sql.NClob getNClob(final String parameterName) throws JSQLException {
        return this.getNClob(this.resolveParamIndex(parameterName) + 1);
    }

    public java.sql.RowId getRowId(final int parameterIndex) throws JSQLException {
        this.throwNotSupported();
        return null;
    }

    public java.sql.RowId getRowId(final String parameterName) throws JSQLException {
        return this.getRowId(this.resolveParamIndex(parameterName) + 1);
    }

    /**
     * The XML text comes from getString and is wrapped in JSQLXML; a null value gives null.
     */
    public java.sql.SQLXML getSQLXML(final int parameterIndex) throws JSQLException {
        final String s = this.getString(parameterIndex);
        return s == null ? null : new JSQLXML(s);
    }

    public java.sql.SQLXML getSQLXML(final String parameterName) throws JSQLException {
        return this.getSQLXML(this.resolveParamIndex(parameterName) + 1);
    }

    /**
     * The JDBC 4 named setters follow the same rule: claim or reuse the name's slot, then delegate
     * to the indexed form with the same arguments.
     */
    public void setAsciiStream(final String parameterName, final InputStream x) throws JSQLException {
        this.setAsciiStream(this.resolveParamIndex(parameterName) + 1, x);
    }

    public void setAsciiStream(final String parameterName, final InputStream x, final long length) throws JSQLException {
        this.setAsciiStream(this.resolveParamIndex(parameterName) + 1, x, length);
    }

    public void setBinaryStream(final String parameterName, final InputStream x) throws JSQLException {
        this.setBinaryStream(this.resolveParamIndex(parameterName) + 1, x);
    }

    public void setBinaryStream(final String parameterName, final InputStream x, final long length) throws JSQLException {
        this.setBinaryStream(this.resolveParamIndex(parameterName) + 1, x, length);
    }

    public void setBlob(final String parameterName, final InputStream x) throws JSQLException {
        this.setBlob(this.resolveParamIndex(parameterName) + 1, x);
    }

    public void setBlob(final String parameterName, final InputStream x, final long length) throws JSQLException {
        this.setBlob(this.resolveParamIndex(parameterName) + 1, x, length);
    }

    public void setBlob(final String parameterName, final Blob x) throws JSQLException {
        this.setBlob(this.resolveParamIndex(parameterName) + 1, x);
    }

    public void setCharacterStream(final String parameterName, final Reader x) throws JSQLException {
        this.setCharacterStream(this.resolveParamIndex(parameterName) + 1, x);
    }

    public void setCharacterStream(final String parameterName, final Reader x, final long length) throws JSQLException {
        this.setCharacterStream(this.resolveParamIndex(parameterName) + 1, x, length);
    }

    public void setClob(final String parameterName, final Reader x) throws JSQLException {
        this.setClob(this.resolveParamIndex(parameterName) + 1, x);
    }

    public void setClob(final String parameterName, final Reader x, final long length) throws JSQLException {
        this.setClob(this.resolveParamIndex(parameterName) + 1, x, length);
    }

    public void setClob(final String parameterName, final Clob x) throws JSQLException {
        this.setClob(this.resolveParamIndex(parameterName) + 1, x);
    }

    public void setNCharacterStream(final String parameterName, final Reader x) throws JSQLException {
        this.setNCharacterStream(this.resolveParamIndex(parameterName) + 1, x);
    }

    public void setNCharacterStream(final String parameterName, final Reader x, final long length) throws JSQLException {
        this.setNCharacterStream(this.resolveParamIndex(parameterName) + 1, x, length);
    }

    public void setNClob(final String parameterName, final Reader x) throws JSQLException {
        this.setNClob(this.resolveParamIndex(parameterName) + 1, x);
    }

    public void setNClob(final String parameterName, final Reader x, final long length) throws JSQLException {
        this.setNClob(this.resolveParamIndex(parameterName) + 1, x, length);
    }

    public void setNClob(final String parameterName, final java.sql.NClob x) throws JSQLException {
        this.setNClob(this.resolveParamIndex(parameterName) + 1, x);
    }

    public void setNString(final String parameterName, final String x) throws JSQLException {
        this.setNString(this.resolveParamIndex(parameterName) + 1, x);
    }

    public void setRowId(final String parameterName, final java.sql.RowId x) throws JSQLException {
        this.setRowId(this.resolveParamIndex(parameterName) + 1, x);
    }

    /**
     * Declares SQLException rather than JSQLException, unlike the other named setters.
     */
    public void setSQLXML(final String parameterName, final java.sql.SQLXML x) throws SQLException {
        this.setSQLXML(this.resolveParamIndex(parameterName) + 1, x);
    }
}
