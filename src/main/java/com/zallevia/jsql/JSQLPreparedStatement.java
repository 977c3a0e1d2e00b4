/*
 * Implements a JDBC prepared statement on top of JSQLStatement. The constructor normalises the SQL
 * (boolean literals, preprocessing, call escapes, LOB select rewriting) into userSQL and allocates
 * one Parameter per ? placeholder, which the setters then fill through setParam. At execution the
 * statement either gets a prepared handle from the connection and sends an sp_execute RPC carrying
 * the parameters, or expands the placeholders into literal text in the character buffer and sends
 * a plain query. A handle whose sp_execute is refused is dropped and prepared again. addBatch
 * snapshots copies of params into batchParams, and the batch path packs one sp_execute per row
 * into a single RPC request, then reads one update count per row.
 */
package com.zallevia.jsql;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.StringTokenizer;

public class JSQLPreparedStatement extends JSQLStatement implements PreparedStatement {
    protected static final int defaultParamCapacity = 128;
    /**
     * SQL text after boolean-literal conversion but before preprocessing and call-escape
     * rewriting; the FMTONLY metadata query is built from this, not from userSQL.
     */
    private String sqlText;
    /**
     * Passed to every getPreparedStatementHandle call; both constructors set it to true.
     */
    private boolean usePreparedHandle;

    /**
     * Counts the ? placeholders in the given text and allocates that many parameters; unlike the
     * full constructor it stores neither sqlText nor userSQL.
     */
    public JSQLPreparedStatement(String SQL) throws JSQLException {
        allocateParameters(ParameterUtils.countParameters(jdbcConnection, SQL));
        usePreparedHandle = true;
    }

    public JSQLPreparedStatement(JSQLConnection conn, DBComms comms, String theSQL, int resultSetType,
                                 int cursorConcurrency, String codepage, boolean lastUpdateCount, boolean booleanLiterals,
                                 boolean preExecuteMetaData, boolean iterativeBatching, int tdsVersion, boolean asciiStringParameters, boolean useDefaultParams) throws JSQLException {
        super(conn, comms, resultSetType, cursorConcurrency, codepage, lastUpdateCount, booleanLiterals, preExecuteMetaData, iterativeBatching,
                tdsVersion);

        this.asciiStringParameters = asciiStringParameters;
        usePreparedHandle = true;

        // The conversion runs before sqlText is saved, so metadata queries see the same literals
        // that execution does.
        if (convertBoolLiterals)
            theSQL = convertBooleanLiterals(theSQL);
        sqlText = theSQL;

        resetState();

        // Pre-process prior to assign to userSQL
        theSQL = preprocessSql(theSQL);

        if (jdbcConnection.isLogging)
            jdbcConnection.log("PreparedStatement::prepare stmt:" + theSQL);

        // Set the statement type so it won't be parsed again
        nStatementType = 1;

        // Process {call ...} syntax if this is just a PreparedStatement, not a CallableStatement
        if (theSQL.indexOf('{') >= 0 && !(this instanceof JSQLCallableStatement)) {
            theSQL = convertCallEscape(theSQL);
        }

        // Placeholders are counted in, and expanded from, this rewritten text rather than in
        // sqlText.
        userSQL = rewriteLobSelectPlain(theSQL); // store for use later

        // Parameters are not counted when default parameters are used on a server version of 112 or later
        if (useDefaultParams && tdsVersion >= 112) {
            // On this path the constructor does not allocate params from the SQL text.
            return; // Don't even try to parse statement
        }

        // Parse out the ? parameters and allocate the params array
        allocateParameters(ParameterUtils.countParameters(jdbcConnection, userSQL));
    }

    /**
     * Assigns the same array reference, so both statements then read and write the same Parameter
     * objects; a later setter on either one affects both.
     */
    public final void cloneParameters(JSQLPreparedStatement src) {
        params = src.params;
    }

    // This method allocates the parameter array for a prepared statement.
    protected final void allocateParameters(int nParam) {
        // Each slot gets a fresh Parameter so setters and expansion never find a null slot; a
        // count of 0 gives an empty array.
        params = new Parameter[nParam];
        int i;
        for (i = 0; i < nParam; i++) {
            params[i] = new Parameter();
        }
    }

    private void appendParamName(final int X) {
        cbufferAppendChar('@');
        cbufferAppendChar('P');
        if (X >= 10) {
            for (int i = 2; ; ++i) {
                if (X < i * 10) // First test is X<20
                {
                    cbufferAppendChar((char) ('0' + i - 1));
                    cbufferAppendChar((char) ('0' + X - (i - 1) * 10));
                    return;
                }
            }
        } else {
            cbufferAppendChar((char) ('0' + X));
        }
    }

    /**
     * Checks that every parameter has a type, numbers the output parameters, and then writes
     * userSQL into the character buffer with each ? outside string literals replaced by the text
     * of the next parameter via paramTextVal.
     */
    public final void expandParamPlaceHolders() throws JSQLException {
        boolean bHasReturnParam = false;
        int i, nOutParams = 0, nParams;
        nParams = params.length;
        Parameter par;
        for (i = 0; i < nParams; i++) {
            par = params[i];

            // Type 999 marks a parameter that was never set or registered. It is reported as an
            // error unless this is a callable statement using return-value syntax, where slot 0
            // holds the return value.
            if (par.nType == 999) {
                if (this instanceof JSQLCallableStatement && ((JSQLCallableStatement) this).bReturnValueSyntax)
                    bHasReturnParam = true;

                // Still unknown type => parameter was never set?
                if (!bHasReturnParam)
                    JSQLException.makeFromDriverError(jdbcConnection, this, "Parameter " + (i + 1) + " not set or " +
                            "registered for output", "07009", false);
            }

            // Output parameters are numbered in order of appearance; for example, if parameters 2
            // and 4 are outputs, they get nOutIndex 0 and 1.
            if (par.bOut) {
                par.nOutIndex = nOutParams;
                ++nOutParams;
            }
        }

        //////////////////////////////////////////////////////////////////
        // No output parameters and no quotes in the SQL.
        if (nOutParams == 0 && userSQL.indexOf('\'') < 0) {
            // With no quote characters, every ? is a placeholder, so the simple character scan is
            // enough.
            expandParamsOptimized();
            return;
        }
        if (userSQL == null) {
            JSQLException.makeFromDriverError(jdbcConnection, this, "PreparedStatement.expandParamPlaceHolders", null,
                    true);
        }
        // With returnDelims true, each quote and each ? comes back as its own one-character token,
        // so charAt(0) identifies them. For example, "a = ? and b = 'x?'" yields "a = ", "?", "
        // and b = ", "'", "x", "?", "'", and the ? inside the quotes is copied as text.
        StringTokenizer st = new StringTokenizer(userSQL, "'?", true);
        String strVal;
        final int PARSE_NORMAL = 1, PARSE_IN_QUOTES = 2, PARSE_MAYBE_END_QUOTES = 3;

        int nState = PARSE_NORMAL, nParamIndex = 0;
        // Expansion starts at params[1], so the first ? in the text maps to the second slot.
        if (bHasReturnParam)
            ++nParamIndex; // output parameter is in slot 0 (params[0]) so we need to skip that one
        while (st.hasMoreTokens()) {
            strVal = st.nextToken();
            switch (nState) {
                /////////////////////////////////////
                ////// Parsing normal SQL text
                case PARSE_NORMAL:
                    // Each ? in normal text consumes the next parameter in order, and its rendered
                    // value goes into the buffer in place of the ?.
                    if (strVal.charAt(0) == '?') {
                        paramTextVal(params[nParamIndex], nParamIndex);
                        ++nParamIndex;
                    } else if (strVal.charAt(0) == '\'') // Entering quotes
                    {
                        // The opening quote is copied through, and nothing is substituted until
                        // the closing quote.
                        nState = PARSE_IN_QUOTES;
                        cbufferAppendString(strVal);
                    } else
                        cbufferAppendString(strVal);
                    break;

                /////////////////////////////////////
                ////// Parsing text enclosed in quotes
                case PARSE_IN_QUOTES:
                    // A quote inside a literal ends it. A doubled quote such as 'it''s' is
                    // therefore read as leaving and immediately re-entering quotes, so the state
                    // still matches the text.
                    if (strVal.charAt(0) == '\'') {
                        nState = PARSE_NORMAL;
                        cbufferAppendString(strVal); // Add quotes back in
                    } else if (strVal.charAt(0) == '\'')
                        nState = PARSE_MAYBE_END_QUOTES;
                    else
                        cbufferAppendString(strVal);
                    break;

                /////////////////////////////////////
                ////// Have a quote -- next token determines everything...
                case PARSE_MAYBE_END_QUOTES:
                    nState = PARSE_IN_QUOTES;
                    break;

                /////////////////////////////////////
                ////// Unknown
                default:
                    JSQLException.makeFromDriverError(jdbcConnection, this,
                            "PreparedStatement.ExpandSQL error " + nState + " " + userSQL, null, true);
            }
        }
    }

    /// Faster version of the above, used when there are no output parameters and no quotes.
    public final void expandParamsOptimized() throws JSQLException {
        char cNextChar; // Next character from string
        int i, len, nParamIndex;
        len = userSQL.length();
        nParamIndex = 0;
        for (i = 0; i < len; i++) {
            // Parameters are consumed strictly left to right; the first ? takes params[0].
            cNextChar = userSQL.charAt(i);
            if (cNextChar != '?')
                cbufferAppendChar(cNextChar);
            else {
                paramTextVal(params[nParamIndex], nParamIndex);
                ++nParamIndex;
            }
        }
    }

    public final void clearParameters() throws JSQLException {
        // Does nothing when no array has been allocated; otherwise each Parameter is cleared in
        // place, so the array length, and hence the placeholder count, stays the same.
        if (params == null)
            return;
        int i;
        for (i = 0; i < params.length; i++)
            params[i].clear();
    }

    public ResultSet executeQuery() throws JSQLException {
        // A server-side cursor always uses the expanded text and never a prepared handle.
        if (isServerSideCursor) {
            expandParamPlaceHolders();
            openServerCursor(cbufferToString());
            updateLOBMetaData();
            ((JSQLResultSet) resultSet).stmt = this;
            return resultSet;
        } else {
            // A handle is requested only when none is cached, no row limit is set and the
            // statement type is not 2.
            if (prepHandle == null && maxRows == 0 && nStatementType != 2) {
                prepHandle = jdbcConnection.getPreparedStatementHandle(userSQL, params, usePreparedHandle);
            }
            // A positive maxRows forces the text path even when a handle exists.
            if (prepHandle == null || maxRows > 0) {
                expandParamPlaceHolders();

                ResultSet rsResult = super.executeForResultSet(DBComms.PKT_QUERY);
                updateLOBMetaData();
                ((JSQLResultSet) rsResult).stmt = this;
                return rsResult;
            } else {
                // Execute the prepared handle; one that no longer matches the parameter types is
                // dropped and the statement is prepared again, as execute() does
                if (!sendExecuteProcedure()) {
                    // Dropping the handle and resetting the send buffer discards the partly
                    // written RPC, so the recursive call starts a clean request and prepares a new
                    // handle for the current parameter types.
                    prepHandle = null;
                    resetSendBuffer();
                    return executeQuery();
                }

                ResultSet rsResult = super.executeForResultSet(DBComms.PKT_RPC);
                updateLOBMetaData();
                ((JSQLResultSet) rsResult).stmt = this;
                return rsResult;
            }
        }
    }

    public boolean execute() throws JSQLException {
        // For server cursors the kind of statement is judged from its lowercased, trimmed start; "
        // INSERT into t ..." goes to executeUpdate and returns false, and anything else, including
        // text that starts with a comment, runs as a query.
        if (isServerSideCursor) {
            String lead;
            if (null != userSQL) {
                lead = userSQL.toLowerCase().trim();
            } else {
                lead = null;
            }
            if (null != lead && (lead.startsWith("insert") ||
                    lead.startsWith("update") ||
                    lead.startsWith("delete"))) {
                // Statements that produce no results go through executeUpdate
                executeUpdate();
                return false;
            } else {
                executeQuery();
                return true;
            }
        }
        // The loop allows one re-preparation: if attempt 0 is refused, the handle is dropped and
        // the buffer reset; a refusal on attempt 1 reports the failure to re-prepare.
        for (int attempt = 0; ; attempt++) {
            if (prepHandle == null && maxRows == 0 && nStatementType != 2) {
                prepHandle = jdbcConnection.getPreparedStatementHandle(userSQL, params, usePreparedHandle);
            }
            // The RPC path is taken only when a handle exists and no positive row limit is set;
            // otherwise the parameters are expanded into text.
            if (prepHandle != null && maxRows <= 0) {
                if (sendExecuteProcedure())
                    return super.doExecute(DBComms.PKT_RPC);

                if (attempt >= 1) {
                    // Tried and failed to re-prepare
                    JSQLException.makeFromDriverError(jdbcConnection, this, "Failed to re-prepare statement:" + userSQL,
                            null, true);
                }

                // Re-prepare and re-try
                prepHandle = null;
                resetSendBuffer();
            } else {
                expandParamPlaceHolders();
                return super.doExecute(DBComms.PKT_QUERY);
            }
        }
    }

    /**
     * Same flow as executeBatchPrepared, except that when no handle can be obtained nothing is
     * sent and every result stays EXECUTE_FAILED.
     */
    protected int[] executeBatchWithHandle() throws SQLException {
        int[] results = new int[batchParams.size()];

        // All results start as EXECUTE_FAILED
        for (int i = 0; i < results.length; ++i)
            results[i] = Statement.EXECUTE_FAILED;

        // Check if statement is a SELECT. Don't set params because we won't actually send the query
        if (isSelect(userSQL)) {
            clearBatch();
            throw new BatchUpdateException("SELECT not permitted in batch", results);
        }

        int i;
        boolean executionFailed = false;
        BatchUpdateException bue = null;

        if (prepHandle == null) {
            // The first queued row's parameters are used to prepare the handle.
            params = batchParams.get(0);
            prepHandle = jdbcConnection.getPreparedStatementHandle(userSQL, params, usePreparedHandle);
        }
        if (prepHandle != null) {
            // All row handles are resolved first, so the loop below only writes calls into the
            // send buffer.
            PreparedStatementHandle[] handles = rowHandles();
            for (i = 1; i <= batchParams.size(); ++i) {
                params = batchParams.get(i - 1);
                prepHandle = handles[i - 1];
                // The return value is not checked here; a row whose types changed was already
                // given a matching handle by rowHandles.
                sendExecuteProcedure();
                if (i != batchParams.size()) {
                    // Separators go between calls only, so 3 rows produce 2 separator bytes.
                    appendByte((byte) 0x80); // separates the batched calls
                }

                // Flush packet when full
                int maxBatchPacketSize = IOBuffer.maxPacketPayloadBytes();
                // Once the buffered output passes one packet's payload, full packets are flushed
                // so the whole batch is not held in memory at once.
                if (nOutIndex > maxBatchPacketSize)
                    flushFullPackets();
            }

            // One execution sends the combined request and reads the first row's result; each
            // later row's update count is read with fetchNextResult.
            super.doExecute(DBComms.PKT_RPC);
            results[0] = updateCount;
            if (results[0] == -1) {
                // An update count of -1 is reported as EXECUTE_FAILED
                results[0] = Statement.EXECUTE_FAILED;
            }
            // For example, 3 rows reporting 1, -1 and 2 give results [1, EXECUTE_FAILED, 2].
            for (i = 1; i < batchParams.size(); ++i) {
                try {
                    fetchNextResult();
                    results[i] = updateCount;
                    if (results[i] == -1) {
                        results[i] = Statement.EXECUTE_FAILED;
                    }
                } catch (SQLException se) {
                    // Only the first failure's message, SQL state and error code are kept, and
                    // later rows are still read so their counts are recorded.
                    if (!executionFailed) {
                        executionFailed = true;
                        bue = new BatchUpdateException(se.toString(), se.getSQLState(), se.getErrorCode(), results);
                    }
                    // Keep processing results
                    fetchNextResult();
                }
            }
        }
        if (executionFailed) {
            // The exception is rebuilt around the final results array, so it carries the counts of
            // rows read after the first failure as well.
            bue = new BatchUpdateException(bue.toString(), bue.getSQLState(), bue.getErrorCode(), results);
            clearBatch();
            throw bue;
        }
        clearBatch();
        return results;
    }

    /**
     * Sends the whole batch as a single RPC of sp_execute calls, one per row, and returns one
     * count per row; unlike executeBatchWithHandle, it reports an error when no handle can be
     * prepared.
     */
    protected int[] executeBatchPrepared() throws SQLException {
        int[] results = new int[batchParams.size()];

        // All results start as EXECUTE_FAILED
        for (int i = 0; i < results.length; ++i)
            results[i] = Statement.EXECUTE_FAILED;

        // Check if statement is a SELECT. Don't set params because we won't actually send the query
        if (isSelect(userSQL)) {
            clearBatch();
            throw new BatchUpdateException("SELECT not permitted in batch", results);
        }

        int i;
        boolean executionFailed = false;
        BatchUpdateException bue = null;

        if (prepHandle == null) {
            params = batchParams.get(0);
            prepHandle = jdbcConnection.getPreparedStatementHandle(userSQL, params, usePreparedHandle);
            if (prepHandle == null)
                JSQLException.makeFromDriverError(jdbcConnection, this, "No prepared handle for batched statement",
                        null, true);
        }
        if (prepHandle != null) {
            // Per-row handles are resolved before the request is built, as in
            // executeBatchWithHandle.
            PreparedStatementHandle[] handles = rowHandles();
            for (i = 1; i <= batchParams.size(); ++i) {
                params = batchParams.get(i - 1);
                prepHandle = handles[i - 1];
                sendExecuteProcedure();
                if (i != batchParams.size()) {
                    // Separates consecutive calls in the same request; none follows the last row.
                    appendByte((byte) 0x80); // separates the batched calls
                }

                // Flush packet when full
                int maxBatchPacketSize = IOBuffer.maxPacketPayloadBytes();
                if (nOutIndex > maxBatchPacketSize)
                    flushFullPackets();
            }

            // Sends the request and reads the first row's result; the loop below fetches the rest
            // in row order.
            super.doExecute(DBComms.PKT_RPC);
            results[0] = updateCount;
            if (results[0] == -1) {
                // An update count of -1 is reported as EXECUTE_FAILED
                results[0] = Statement.EXECUTE_FAILED;
            }
            for (i = 1; i < batchParams.size(); ++i) {
                try {
                    fetchNextResult();
                    results[i] = updateCount;
                    if (results[i] == -1) {
                        results[i] = Statement.EXECUTE_FAILED;
                    }
                } catch (SQLException se) {
                    // The first failure's details are kept, and reading continues so the remaining
                    // counts are filled in.
                    if (!executionFailed) {
                        executionFailed = true;
                        bue = new BatchUpdateException(se.toString(), se.getSQLState(), se.getErrorCode(), results);
                    }
                    // Keep processing results
                    fetchNextResult();
                }
            }
        }
        if (executionFailed) {
            bue = new BatchUpdateException(bue.toString(), bue.getSQLState(), bue.getErrorCode(), results);
            clearBatch();
            throw bue;
        }
        clearBatch();
        return results;
    }

    /**
     * The handle of each queued row. A row whose parameter types no longer match the handle (its
     * sp_execute would be refused) is prepared again, before the request is built.
     */
    private PreparedStatementHandle[] rowHandles() throws JSQLException {
        // Compares each row's parameter hash, computed with the connection's asciiStringParameters
        // setting, against the current handle's nParamHash. On a mismatch it prepares a new
        // handle, and later rows are compared against that one; for rows typed int, int, string,
        // string, only the third row triggers preparation. params and prepHandle are left set to
        // the last row's values.
        PreparedStatementHandle[] handles = new PreparedStatementHandle[batchParams.size()];
        for (int i = 0; i < handles.length; i++) {
            params = batchParams.get(i);
            if (PreparedStatementHandle.hashParams(params, jdbcConnection.asciiStringParameters) != prepHandle.nParamHash)
                prepHandle = jdbcConnection.getPreparedStatementHandle(userSQL, params, usePreparedHandle);
            handles[i] = prepHandle;
        }
        return handles;
    }

    private final boolean sendExecuteProcedure() throws JSQLException {
        // 10 is the character count of "sp_execute", written before the name.
        appendShort((short) 10); // length of the procedure name
        bufferAppendString("sp_execute");
        appendByte((byte) 0); // no flags
        appendByte((byte) 0);

        // Send parameter handle
        appendIntParam(null, prepHandle.databaseIssuedHandle, false, false);

        // A false result means the parameters were not sent against this handle; callers drop the
        // handle, reset the buffer and prepare again.
        return sendParamsByRPC(params, null, false);
    }

    /**
     * Unlike execute(), this method has no row-limit check: whenever a handle is obtained, the RPC
     * path is used.
     */
    public int executeUpdate() throws JSQLException {
        for (int attempt = 0; ; attempt++) {
            // Statement type 2 never prepares, so it always takes the text path below.
            if (prepHandle == null && nStatementType != 2) {
                prepHandle = jdbcConnection.getPreparedStatementHandle(userSQL, params, usePreparedHandle);
            }
            if (prepHandle == null) {
                expandParamPlaceHolders();
                return super.doExecuteUpdate(DBComms.PKT_QUERY);
            } else {
                if (sendExecuteProcedure())
                    return super.doExecuteUpdate(DBComms.PKT_RPC);

                if (attempt >= 1) {
                    // Tried and failed to re-prepare
                    JSQLException.makeFromDriverError(jdbcConnection, this, "Failed to re-prepare statement:" + userSQL,
                            null, true);
                }
                // Re-prepare and re-try
                prepHandle = null;
                resetSendBuffer();
            }
        }
    }

    public final ResultSetMetaData getMetaData() throws JSQLException {
        // Before any result set exists, metadata comes from an FMTONLY run of the statement text;
        // afterwards it comes from the current result set.
        if (resultSet == null) {
            try {
                return executeMetaDataQuery().getMetaData();

            } catch (Exception e) {
                JSQLException.makeFromDriverError(jdbcConnection, this, e.getMessage(), null, false);
            }
        }
        return ((JSQLResultSet) resultSet).getMetaData();
    }

    private ResultSet executeMetaDataQuery() throws JSQLException {
        rewriteLobSelectPlain(sqlText);
        ResultSet rs = null;
        JSQLStatement metaData;
        try {
            // Run the statement with FMTONLY so only column metadata comes back
            String sqlStringExpanded = substituteNullParams(sqlText);
            // A separate uncached statement runs the query. Its column list is copied into this
            // statement, and the result set's stmt is pointed back here before the helper is
            // closed.
            metaData = ((JSQLStatement) jdbcConnection.createUncachedStatement());
            rs = metaData.executeQuery(
                    "set fmtonly on " + sqlStringExpanded + " set fmtonly off");
            this.columns = metaData.columns;

            ((JSQLResultSet) rs).stmt = this;
            metaData.close();
        } catch (SQLException e) {
            JSQLException.makeFromDriverError(jdbcConnection, this,
                    "PreExecuteMetaData processing error." + e.getMessage(), null, true);
        }
        return rs;
    }

    public final void setAsciiStream(int i, InputStream x, int length)
            throws JSQLException {
        // Only the stream reference, its declared length and the ASCII flag are stored; the stream
        // is not read here.
        Parameter p = setParam(i, Types.LONGVARCHAR);
        p.inputStreamReference = x;
        p.inputStreamLength = length;
        p.inputStreamIsAscii = true;
    }

    public final void setBigDecimal(int i, BigDecimal x) throws JSQLException {
        Parameter p = setParam(i, Types.DECIMAL);
        p.bigDecimalValue = x;
    }

    public final void setBinaryStream(int i, InputStream x, int length)
            throws JSQLException {
        // For a null stream only the LONGVARBINARY type is set, and no stream is attached.
        if (x == null)
            setParam(i, Types.LONGVARBINARY);
        else {
            Parameter p = setParam(i, Types.LONGVARBINARY);
            p.inputStreamReference = x;
            p.inputStreamLength = length;
        }
    }

    public final void setBoolean(int i, boolean x) throws JSQLException {
        Parameter p = setParam(i, Types.BIT);
        p.booleanValue = x;
    }

    public final void setByte(int i, byte x) throws JSQLException {
        // java bytes are signed
        if (x < 0)
            setParam(i, Types.TINYINT).intValue = 256 + x;
        else
            setParam(i, Types.TINYINT).intValue = x;
    }

    public final void setBytes(int i, byte x[]) throws JSQLException {
        Parameter p = setParam(i, Types.BINARY);
        p.byteArrayValue = x;
    }

    public final void setDouble(int i, double d) throws JSQLException {
        Parameter p = setParam(i, Types.DOUBLE);
        p.doubleValue = d;
    }

    public final void setFloat(int i, float f) throws JSQLException {
        Parameter p = setParam(i, Types.FLOAT);
        p.floatValue = f;
    }

    public final void setInt(int i, int v) throws JSQLException {
        Parameter p = setParam(i, Types.INTEGER);
        p.intValue = v;
    }

    public final void setLong(int i, long j) throws JSQLException {
        Parameter p = setParam(i, Types.BIGINT);
        p.longValue = j;
    }

    public final void setNull(int i, int x) throws JSQLException {
        // LONGVARCHAR nulls are sent as VARCHAR
        if (x == Types.LONGVARCHAR)
            x = Types.VARCHAR;
        // Util.nullType chooses the type to send for the null, and a result of Types.NULL falls
        // back to CHAR. For example, setNull(1, Types.LONGVARCHAR) passes VARCHAR to nullType.
        int nParamType = Util.nullType(x);
        if (nParamType == Types.NULL)
            nParamType = Types.CHAR;
        setParam(i, nParamType).setNull();
    }

    public final void setObject(int parameterIndex, Object x)
            throws JSQLException {
        // A null object becomes a CHAR null.
        if (x == null) {
            setNull(parameterIndex, Types.CHAR);
            return;
        }
        if (x instanceof String) {
            setString(parameterIndex, (String) x);
            return;
        }
        if (x instanceof Integer) {
            setInt(parameterIndex, (Integer) x);
            return;
        }
        // Timestamp, Date and Time are tested before java.util.Date because they are its
        // subclasses.
        if (x instanceof Timestamp) {
            setTimestamp(parameterIndex, (Timestamp) x);
            return;
        }
        if (x instanceof java.sql.Date) {
            setDate(parameterIndex, (java.sql.Date) x);
            return;
        }

        if (x instanceof java.sql.Time) {
            setTime(parameterIndex, (java.sql.Time) x);
            return;
        }
        if (x instanceof java.util.Date) {
            // A plain java.util.Date goes through setDate, whose rebuild from year, month and day
            // drops the time of day.
            long t = ((java.util.Date) x).getTime();
            setDate(parameterIndex, new java.sql.Date(t));
            return;
        }
        if (x instanceof Float) {
            setFloat(parameterIndex, (Float) x);
            return;
        }
        if (x instanceof BigDecimal) {
            setBigDecimal(parameterIndex, (BigDecimal) x);
            return;
        }
        if (x instanceof byte[]) {
            setBytes(parameterIndex, (byte[]) x);
            return;
        }
        if (x instanceof Byte) {
            setByte(parameterIndex, (Byte) x);
            return;
        }
        if (x instanceof Long) {
            setLong(parameterIndex, (Long) x);
            return;
        }
        if (x instanceof Double) {
            setDouble(parameterIndex, (Double) x);
            return;
        }
        if (x instanceof Short) {
            // Short values are stored as INTEGER by setShort.
            setShort(parameterIndex, (Short) x);
            return;
        }
        if (x instanceof java.sql.Time) {
            setTime(parameterIndex, (java.sql.Time) x);
            return;
        }
        if (x instanceof Boolean) {
            setBoolean(parameterIndex, (Boolean) x);
            return;
        }
        if (x instanceof InputStream) {
            InputStream istr = (InputStream) x;
            try {
                // The length passed is whatever available() reports at this moment.
                setBinaryStream(parameterIndex, istr, istr.available());
                return;
            } catch (IOException ioe) {
                JSQLException.makeFromDriverError(jdbcConnection, this, ioe.toString(), null, false);
            }
        }

        // Anything else is sent as serialized bytes
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            // Other objects go through Java serialization. If writing throws an IOException, as
            // NotSerializableException does for a non-serializable object, the object's toString()
            // is sent as a string instead.
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(x);
            setBytes(parameterIndex, bos.toByteArray());
        } catch (IOException e) {
            setString(parameterIndex, x.toString());
        }
    }

    public final void setObject(int parameterIndex, Object x, int targetSqlType)
            throws JSQLException {
        // BigDecimal aimed at FLOAT, REAL or DOUBLE is sent as its toString() text; for example,
        // new BigDecimal("1.50") is sent as "1.50".
        if (x instanceof java.math.BigDecimal)
            if ((x instanceof java.math.BigDecimal)
                    && (targetSqlType == Types.FLOAT ||
                    targetSqlType == Types.REAL ||
                    targetSqlType == Types.DOUBLE)) {
                setString(parameterIndex, ((java.math.BigDecimal) x).toString());
                return;
            }
        // Float, Double, Time, Timestamp and Date aimed at a character type are sent as their
        // toString() text.
        if (x instanceof Float
                && (targetSqlType == Types.CHAR || targetSqlType == Types.VARCHAR || targetSqlType == Types.LONGVARCHAR)) {
            setString(parameterIndex, ((Float) x).toString());
            return;
        }
        if (x instanceof Double
                && (targetSqlType == Types.CHAR || targetSqlType == Types.VARCHAR || targetSqlType == Types.LONGVARCHAR)) {
            setString(parameterIndex, ((Double) x).toString());
            return;
        }
        if (x instanceof java.sql.Time) {
            java.sql.Time t = (java.sql.Time) x;
            if (targetSqlType == Types.CHAR ||
                    targetSqlType == Types.VARCHAR || targetSqlType == Types.LONGVARCHAR) {
                setString(parameterIndex, t.toString());
                return;
            }
        }
        if (x instanceof java.sql.Timestamp) {
            java.sql.Timestamp t = (java.sql.Timestamp) x;
            if (targetSqlType == Types.CHAR ||
                    targetSqlType == Types.VARCHAR || targetSqlType == Types.LONGVARCHAR) {
                setString(parameterIndex, t.toString());
                return;
            }
            // A Timestamp aimed at DATE is converted with Util.convertTimestampToDate and then
            // stored through setDate.
            if (targetSqlType == Types.DATE) {
                setDate(parameterIndex, Util.convertTimestampToDate(t));
                return;
            }
        }
        if (x instanceof java.sql.Date) {
            java.sql.Date s = (java.sql.Date) x;
            if (targetSqlType == Types.CHAR ||
                    targetSqlType == Types.VARCHAR || targetSqlType == Types.LONGVARCHAR) {
                setString(parameterIndex, s.toString());
                return;
            }
        }

        // Any other combination ignores targetSqlType; an Integer with target VARCHAR is still
        // sent as INTEGER.
        setObject(parameterIndex, x);
        return;
    }

    public final void setObject(int parameterIndex, Object x,
                                int targetSqlType, int scale) throws JSQLException {
        // Forwards to the two-argument form, so neither targetSqlType nor scale affects the
        // result.
        setObject(parameterIndex, x);
    }

    public final void setShort(int parameterIndex, short x) throws JSQLException {
        // Shorts are stored as INTEGER, not SMALLINT.
        setParam(parameterIndex, Types.INTEGER).intValue = x;
    }

    public final void setString(int parameterIndex, String x)
            throws JSQLException {
        // A null string is stored as a null strValue under type CHAR, without calling setNull.
        Parameter p = setParam(parameterIndex, Types.CHAR);
        p.strValue = x;
    }

    public final void setTimeParam(int i, java.sql.Time t, Calendar cal) throws JSQLException {
        if (t == null) {
            setNull(i, Types.TIME);
            return;
        }

        Parameter p = setParam(i, Types.TIME);
        // The time is stored as epoch milliseconds in timestampValue; the calendar is null when
        // called from setTime.
        p.timestampValue = t.getTime();
        p.timestampCalendar = cal;
    }

    public final void setTime(int i, java.sql.Time t) throws JSQLException {
        setTimeParam(i, t, null);
    }

    public final void setTimestampParam(int i, java.sql.Timestamp t, Calendar cal) throws JSQLException {
        if (t == null) {
            setNull(i, Types.TIMESTAMP);
            return;
        }

        // getTime() already holds the milliseconds of the nanos
        long nTime = t.getTime();

        Parameter p = setParam(i, Types.TIMESTAMP);
        p.timestampValue = nTime;
        p.timestampCalendar = cal;
    }

    public final void setTimestamp(int i, java.sql.Timestamp t) throws JSQLException {
        setTimestampParam(i, t, null);
    }

    public final void setDateParam(int i, java.sql.Date d, Calendar cal) throws JSQLException {
        if (d == null) {
            setNull(i, Types.DATE);
            return;
        }

        // Rebuild the date from its year, month and day so no time of day is sent
        java.sql.Date dd =
                new java.sql.Date(
                        d.getYear(),
                        d.getMonth(),
                        d.getDate());

        Parameter p = setParam(i, Types.DATE);
        p.timestampValue = dd.getTime();
        p.timestampCalendar = cal;
    }

    public final void setDate(int i, java.sql.Date d) throws JSQLException {
        setDateParam(i, d, null);
    }

    public final void setUnicodeStream(int i, InputStream x, int length) throws JSQLException {
        if (x == null)
            setNull(i, Types.CHAR);
        else {
            // The stream is decoded with the platform default charset, since the InputStreamReader
            // is built without a charset.
            InputStreamReader reader = new InputStreamReader(x);
            setCharacterStream(i, reader, length);
        }
    }

    public final void addBatch() throws JSQLException {
        // The list is created on first use; clearBatch sets it back to null.
        if (batchParams == null)
            batchParams = new ArrayList<>();

        int len = params.length;
        Parameter[] p = new Parameter[len];

        for (int i = 0; i < len; i++)
            p[i] = params[i].copy();
        batchParams.add(p);
    }

    public final void clearBatch() throws JSQLException {
        // Null, rather than an empty list, is what executeBatch treats as an empty batch.
        batchParams = null;
    }

    public int[] executeBatch() throws JSQLException, BatchUpdateException {
        // When useBatchList is set, the whole batch goes to executeBatchIterative.
        if (useBatchList)
            return executeBatchIterative();
        if (batchParams == null) {
            clearBatch();
            // An empty batch is not an error
            return new int[0];
        }
        int i, len = batchParams.size();
        int[] ret = new int[len];

        // All results start as EXECUTE_FAILED
        for (i = 0; i < len; ++i)
            ret[i] = Statement.EXECUTE_FAILED;

        JSQLPreparedStatement stmtPrep = null;
        JSQLCallableStatement stmtCall = null;
        // Plain prepared statements send the batch as one RPC through executeBatchPrepared;
        // callable statements execute each row separately in the loop below.
        if (this instanceof JSQLPreparedStatement)
            if (this instanceof JSQLCallableStatement)
                stmtCall = (JSQLCallableStatement) this;
            else
                stmtPrep = this;

        if (stmtPrep != null) // Is PreparedStatement
        {
            try {
                ret = stmtPrep.executeBatchPrepared();
            } catch (SQLException e) {
                // A BatchUpdateException is rethrown as is; other SQL errors are converted with
                // makeFromDriverError.
                if (e instanceof BatchUpdateException)
                    throw (BatchUpdateException) e;
                JSQLException.makeFromDriverError(jdbcConnection, this, e.getMessage(), "", false);
            }
            return ret;
        } else // not Prepared; must be CallableStatement
        {
            boolean execResult;
            for (i = 0; i < len; ++i) {
                try {
                    execResult = false;
                    if (stmtCall != null) {
                        // Each row's parameters are installed before execute(). A row that returns
                        // a result set aborts the batch, and only the counts of earlier rows are
                        // reported; a result set at index 2, for example, gives an array of length
                        // 2.
                        params = batchParams.get(i);
                        execResult = stmtCall.execute();
                    }
                    if (execResult) {
                        int[] saveResult = new int[i];
                        int j;
                        for (j = 0; j < i; j++) {
                            saveResult[j] = ret[j];
                        }

                        clearBatch();
                        throw new BatchUpdateException("SELECT not permitted in batch", saveResult);
                    }

                    // Read after each row's execute(); a value of -1 is turned into
                    // EXECUTE_FAILED.
                    ret[i] = getUpdateCount();
                    if (ret[i] == -1) {
                        // An update count of -1 is reported as EXECUTE_FAILED
                        ret[i] = Statement.EXECUTE_FAILED;
                    }
                } catch (JSQLException e) {

                    // A failure at row index i reports the i counts gathered so far, and the batch
                    // is cleared before throwing.
                    int[] saveResult = new int[i];
                    int j;
                    for (j = 0; j < i; j++) {
                        saveResult[j] = ret[j];
                    }

                    clearBatch();
                    throw new BatchUpdateException(
                            e.toString(), e.getSQLState(), e.getErrorCode(), saveResult);
                }
            }
        }

        clearBatch();
        return ret;
    }

    public final void setCharacterStream(int parameterIndex, Reader reader,
                                         int length) throws JSQLException {
        if (reader == null)
            setNull(parameterIndex, Types.LONGVARCHAR);
        else {
            // Only the reader and the declared length are stored.
            Parameter p = setParam(parameterIndex, Types.LONGVARCHAR);
            p.inputReaderReference = reader;
            p.inputStreamLength = length;
        }
    }

    public final void setRef(int parameterIndex, Ref x) throws JSQLException {
        throwNotSupported();
    }

    public final void setBlob(int parameterIndex, Blob x) throws JSQLException {
        if (x == null) {
            setNull(parameterIndex, Types.LONGVARBINARY);
        } else {
            try {
                // A DataBlob is passed as a stream with its length. Any other Blob is read into
                // memory with getBytes starting at position 1, which is the first byte in JDBC.
                if (x instanceof DataBlob) {
                    setBinaryStream(parameterIndex, x.getBinaryStream(), (int) x.length());
                } else {
                    setBytes(parameterIndex, x.getBytes(1, (int) x.length()));
                }
            } catch (SQLException e) {
                JSQLException.makeFromDriverError(jdbcConnection, this, e.toString(), null, false);
            }
        }
    }

    public final void setClob(int i, Clob x) throws JSQLException {

        if (x == null)
            setNull(i, Types.LONGVARCHAR);
        else {
            try {
                // A DataClob is passed as a character stream; any other Clob is read whole with
                // getSubString from position 1 and sent as a string.
                if (x instanceof DataClob) {
                    setCharacterStream(i, x.getCharacterStream(), (int) x.length());
                } else {
                    setString(i, x.getSubString(1, (int) x.length()));
                }
            } catch (SQLException e) {
                JSQLException.makeFromDriverError(jdbcConnection, this, e.toString(), null, false);
            }
        }
    }

    public final void setArray(int parameterIndex, Array x) throws JSQLException {
        throwNotSupported();
    }

    public final void setDate(int parameterIndex, java.sql.Date x, Calendar cal)
            throws JSQLException {
        setDateParam(parameterIndex, x, cal);
    }

    public final void setTime(int parameterIndex, Time x, Calendar cal)
            throws JSQLException {
        setTimeParam(parameterIndex, x, cal);
    }

    public final void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
            throws JSQLException {
        setTimestampParam(parameterIndex, x, cal);
    }

    public final void setNull(int paramIndex, int i, String typeName)
            throws JSQLException {
        // typeName is ignored; only the SQL type code is used.
        setNull(paramIndex, i);
    }

    public final ParameterMetaData getParameterMetaData()
            throws JSQLException {
        // Parameter metadata is built from userSQL, the rewritten text in which placeholders are
        // counted.
        return new JSQLParameterMetaData(this, userSQL);
    }

    public final void setURL(int parameterIndex, URL x) throws JSQLException {
        // Rejected with the exception returned by Util.notSupportedBySQLServer, not through
        // throwNotSupported.
        throw Util.notSupportedBySQLServer("setURL");
    }

    // JDBC 4.x setters: long lengths and N-variants go to the existing setters, SQLXML as its
    // string; streams of unknown length and RowId are refused through throwNotSupported()

    public void setAsciiStream(int i, InputStream x, long length) throws JSQLException {
        // The long length is narrowed with an int cast before it is stored.
        setAsciiStream(i, x, (int) length);
    }

    public void setBinaryStream(int i, InputStream x, long length) throws JSQLException {
        setBinaryStream(i, x, (int) length);
    }

    public void setCharacterStream(int i, Reader x, long length) throws JSQLException {
        setCharacterStream(i, x, (int) length);
    }

    public void setNCharacterStream(int i, Reader x, long length) throws JSQLException {
        setCharacterStream(i, x, (int) length);
    }

    public void setBlob(int i, InputStream x, long length) throws JSQLException {
        setBinaryStream(i, x, (int) length);
    }

    public void setClob(int i, Reader x, long length) throws JSQLException {
        setCharacterStream(i, x, (int) length);
    }

    public void setNClob(int i, Reader x, long length) throws JSQLException {
        setCharacterStream(i, x, (int) length);
    }

    public void setNClob(int i, java.sql.NClob x) throws JSQLException {
        // NClob extends Clob, so setClob's DataClob check and null handling apply unchanged.
        setClob(i, x);
    }

    public void setNString(int i, String x) throws JSQLException {
        setString(i, x);
    }

    /**
     * Streams and readers given without a length are rejected.
     */
    public void setAsciiStream(int i, InputStream x) throws JSQLException {
        throwNotSupported();
    }

    public void setBinaryStream(int i, InputStream x) throws JSQLException {
        throwNotSupported();
    }

    public void setCharacterStream(int i, Reader x) throws JSQLException {
        throwNotSupported();
    }

    public void setNCharacterStream(int i, Reader x) throws JSQLException {
        throwNotSupported();
    }

    public void setBlob(int i, InputStream x) throws JSQLException {
        throwNotSupported();
    }

    public void setClob(int i, Reader x) throws JSQLException {
        throwNotSupported();
    }

    public void setNClob(int i, Reader x) throws JSQLException {
        throwNotSupported();
    }

    public void setRowId(int i, java.sql.RowId x) throws JSQLException {
        throwNotSupported();
    }

    public void setSQLXML(int i, java.sql.SQLXML x) throws SQLException {
        // A null SQLXML is stored as a null string under CHAR; otherwise its getString() content
        // is stored.
        setString(i, x == null ? null : x.getString());
    }
}
