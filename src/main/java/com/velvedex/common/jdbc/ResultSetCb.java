/*
 * Handles reply messages for queries sent by NIpcStatement. process reads the encoding, message id
 * and message type from named header fields into shared fields. It then dispatches on the message
 * type number to a handler. Each handler finds the waiting query's ContextClass by that id and
 * type and writes into the NIpcResultSet held as its data. Describe messages must come before row
 * messages, because rowCb decodes each field by the column types describeCb added. Only completeCb
 * marks the result complete and wakes the waiting thread. The handlers read state that process
 * sets, so they rely on being called from process.
 */
package com.velvedex.common.jdbc;

import com.velvedex.common.nipc.ContextClass;
import com.velvedex.common.nipc.NIpcColumnData;
import com.velvedex.common.nipc.NUnsigned32;
import com.velvedex.common.nipc.NUnsigned64;
import com.velvedex.common.nipc.ResponseContextMgr;
import com.smartsockets.TipcException;
import com.smartsockets.TipcMsg;
import com.smartsockets.TipcProcessCb;

import java.io.UnsupportedEncodingException;
import java.util.Date;

public class ResultSetCb
    implements TipcProcessCb
{

    /**
     * Each of these is overwritten by every process call, so the handlers see the message
     * currently being dispatched.
     */
    private TipcMsg currentMsg;
    private NIpcResultSet rsSet;
    private Integer encoding;
    private NIpcCharEncoding encoder;
    private int receivedMsgId;
    private int receivedMsgType;
    private int msgTypeNo;
    private ResponseContextMgr rcmgr;
    private NIpcResourceBundle msgs;

    public ResultSetCb()
    {
        encoding = null;
        encoder = null;
        receivedMsgId = 0;
        receivedMsgType = 0;
        // -1 marks that no message type has been read yet; the handlers print it in their
        // lookup-failure logs.
        msgTypeNo = -1;
        rcmgr = null;
        msgs = null;
        msgs = NIpcResourceBundle.getInstance();
        rcmgr = ResponseContextMgr.getInstance();
    }

    /**
     * Reads the completion message's first field as the error code, replacing any code set by
     * doneCb.
     */
    public void completeCb()
    {
        ContextClass sqlThread = null;
        sqlThread = rcmgr.getObject(receivedMsgId, -99, receivedMsgType);
        if(sqlThread == null)
        {
            System.out.println((new StringBuffer()).append("CompleteCb Failed to find a thread for message no ").append(receivedMsgId).append(" msgTypeNo = ").append(msgTypeNo).append(" receivedMsgType = ").append(receivedMsgType).append(" => returning").toString());
            return;
        }
        try
        {
            // Reads from the first field; process has already put the cursor there after the named
            // header fields.
            currentMsg.setCurrent(0);
            ((NIpcResultSet)sqlThread.getData()).setErrorCode(currentMsg.nextInt4());
        }
        catch(TipcException e)
        {
            System.out.println((new StringBuffer()).append(msgs.getErrorString("2.14", "Done message network error - ")).append(e.getMessage()).append(" ").append(e.getErrNum()).toString());
        }
        ((NIpcResultSet)sqlThread.getData()).setComplete(true);
        sqlThread.wakeThread();
    }

    /**
     * Adds one column description per field triple to the query's result set.
     */
    public void describeCb()
    {
        int nf = 0;
        int nc = 0;
        int i = 0;
        ContextClass sqlThread = null;
        NIpcColumnData colData = new NIpcColumnData();
        try
        {
            // Each column is described by three fields: name, data type and size
            nf = currentMsg.getNumFields() - currentMsg.getUserProp();
            if(nf % 3 != 0)
                System.out.println(msgs.getErrorString("2.4", "Incorrect number of fields in message"));
            nc = nf / 3;
            currentMsg.setCurrent(0);
            sqlThread = rcmgr.getObject(receivedMsgId, -99, receivedMsgType);
            if(sqlThread == null)
            {
                System.out.println((new StringBuffer()).append("DescribeCb Failed to find a thread for message no ").append(receivedMsgId).append(" msgTypeNo = ").append(msgTypeNo).append(" receivedMsgType = ").append(receivedMsgType).append(" => returning").toString());
                return;
            }
            for(i = 0; i < nc; i++)
            {
                String tmpColStr = currentMsg.nextStr();
                try
                {
                    // The name is converted from the encoding given in the message header; if that
                    // encoding is unsupported, the raw string is kept.
                    colData.setName(NIpcCharEncoding.ConvertStringToUnicode(encoding, tmpColStr));
                }
                catch(UnsupportedEncodingException ee)
                {
                    System.out.println((new StringBuffer()).append(ee.getMessage()).append(" ").append(msgs.getErrorString("1.5", "Using default character encoding.")).toString());
                    colData.setName(tmpColStr);
                }
                // Type and then size are read in that order for each column, following the name,
                // which matches the three-field layout.
                colData.setDataType(currentMsg.nextInt4());
                colData.setColumnSize(currentMsg.nextInt4());
                ((NIpcResultSet)sqlThread.getData()).addColumn(colData);
            }

        }
        catch(TipcException e)
        {
            // A read error stops the loop; columns already added stay in the result set.
            System.out.println((new StringBuffer()).append(msgs.getErrorString("2.12", "Describe message network error - ")).append(e.getMessage()).append(" ").append(e.getErrNum()).toString());
        }
    }

    /**
     * Records the rows-affected count (first field) and error code (second field). It does not
     * mark completion or wake the thread, so executeQuery keeps waiting for the completion
     * message.
     */
    public void doneCb()
    {
        ContextClass sqlThread = null;
        sqlThread = rcmgr.getObject(receivedMsgId, -99, receivedMsgType);
        if(sqlThread == null)
        {
            System.out.println((new StringBuffer()).append("doneCb  Failed to find a thread for message no ").append(receivedMsgId).append(" msgTypeNo = ").append(msgTypeNo).append(" receivedMsgType = ").append(receivedMsgType).append(" => returning").toString());
            return;
        }
        try
        {
            currentMsg.setCurrent(0);
            ((NIpcResultSet)sqlThread.getData()).setRowsAffected(currentMsg.nextInt4());
            ((NIpcResultSet)sqlThread.getData()).setErrorCode(currentMsg.nextInt4());
        }
        catch(TipcException e)
        {
            System.out.println((new StringBuffer()).append(msgs.getErrorString("2.14", "Done message network error - ")).append(e.getMessage()).append(" ").append(e.getErrNum()).toString());
        }
    }

    public void process(TipcMsg msg, Object userData)
    {
        // Reset first so a message whose type is not read yet is not logged with the previous
        // message's type.
        msgTypeNo = -1;
        currentMsg = msg;
        rsSet = (NIpcResultSet)userData;
        encoder = NIpcCharEncoding.getInstance();
        try
        {
            // The encoding is boxed because the handlers pass it to
            // NIpcCharEncoding.ConvertStringToUnicode.
            encoding = new Integer(currentMsg.getNamedInt4("NMBusMsgEncoding"));
            receivedMsgId = currentMsg.getNamedInt4("NMBusMsgIdentifier");
            receivedMsgType = currentMsg.getNamedInt4("NMBusMsgType");
            currentMsg.setCurrent(0);
        }
        catch(TipcException e)
        {
            System.out.println((new StringBuffer()).append(msgs.getErrorString("2.2", "Failed to read character encoding field from message")).append(" ").append(e.getMessage()).toString());
            // Without these header values no context can be matched, so the whole message is
            // dropped.
            return;
        }
        msgTypeNo = currentMsg.getType().getNum();
        // Type numbers: 7 describe, 8 row, 9 done, 6 publish, 10 complete; others are only logged.
        switch(msgTypeNo)
        {
        case 7:
            describeCb();
            break;

        case 8:
            rowCb();
            break;

        case 9:
            doneCb();
            break;

        case 6:
            publishCb();
            break;

        case 10:
            completeCb();
            break;

        default:
            System.out.println(msgs.getErrorString("2.3", "Undefined message type"));
            break;
        }
    }

    /**
     * Stores the first field as the error string; executeQuery treats any non-null error string as
     * a failed query.
     */
    public void publishCb()
    {
        ContextClass sqlThread = null;
        sqlThread = rcmgr.getObject(receivedMsgId, -99, receivedMsgType);
        if(sqlThread == null)
        {
            System.out.println((new StringBuffer()).append("PublishCb Failed to find a thread for message no ").append(receivedMsgId).append(" msgTypeNo = ").append(msgTypeNo).append(" receivedMsgType = ").append(receivedMsgType).append(" => returning").toString());
            return;
        }
        try
        {
            currentMsg.setCurrent(0);
            ((NIpcResultSet)sqlThread.getData()).setErrorString(currentMsg.nextStr());
        }
        catch(TipcException e)
        {
            System.out.println((new StringBuffer()).append(msgs.getErrorString("2.15", "Publish message network error - ")).append(e.getMessage()).append(" ").append(e.getErrNum()).toString());
        }
    }

    /**
     * Decodes one row: for each described column in order, reads one field whose kind is chosen by
     * that column's type code, and appends the boxed value.
     */
    public void rowCb()
    {
        String tmpStr = null;
        ContextClass sqlThread = null;
        sqlThread = rcmgr.getObject(receivedMsgId, -99, receivedMsgType);
        if(sqlThread == null)
        {
            System.out.println((new StringBuffer()).append("rowCb  Failed to find a thread for message no ").append(receivedMsgId).append(" msgTypeNo = ").append(msgTypeNo).append(" receivedMsgType = ").append(receivedMsgType).append(" => returning").toString());
            return;
        }
        NIpcResultSet tmpRs = (NIpcResultSet)sqlThread.getData();
        if(tmpRs == null)
            System.out.println("rowCb tmpRs == null");
        // The column count is taken from the columns describeCb added, so a row can only be
        // decoded after its describe message.
        int nc = tmpRs.getColumnCount();
        try
        {
            currentMsg.setCurrent(0);
            for(int i = 0; i < nc; i++)
            {
                int dataType = tmpRs.getColumn(i).getDataType();
                switch(dataType)
                {
                case 1:
                    tmpRs.addColumnValue(new Short(currentMsg.nextInt2()));
                    break;

                case 2:
                    tmpRs.addColumnValue(new Integer(currentMsg.nextInt4()));
                    break;

                case 3:
                    // Code 3 is read as four bytes and wrapped as unsigned; code 10 below does the
                    // same with eight bytes and NUnsigned64.
                    tmpRs.addColumnValue(new NUnsigned32(currentMsg.nextInt4()));
                    break;

                case 4:
                    // Booleans arrive as a single char: 0 is false, 1 is true, anything else is null
                    byte flag = currentMsg.nextChar();
                    Boolean tmpB = null;
                    if(flag == 0)
                        tmpB = new Boolean(false);
                    else
                    if(flag == 1)
                        tmpB = new Boolean(true);
                    tmpRs.addColumnValue(tmpB);
                    break;

                case 5:
                    tmpRs.addColumnValue(new Double(currentMsg.nextReal8()));
                    break;

                case 6:
                    // The field holds seconds and Date takes milliseconds: 86400 becomes
                    // 86,400,000 ms.
                    tmpRs.addColumnValue(new Date(currentMsg.nextInt8() * 1000L));
                    break;

                case 7:
                    tmpStr = currentMsg.nextStr();
                    try
                    {
                        // Converted from the message's header encoding; an unsupported encoding
                        // keeps the raw string.
                        tmpRs.addColumnValue(NIpcCharEncoding.ConvertStringToUnicode(encoding, tmpStr));
                    }
                    catch(UnsupportedEncodingException ee)
                    {
                        System.out.println((new StringBuffer()).append(ee.getMessage()).append(" ").append(msgs.getErrorString("1.5", "is a unsupported encoding. Using default character encoding.")).toString());
                        tmpRs.addColumnValue(tmpStr);
                    }
                    break;

                case 9:
                    tmpRs.addColumnValue(new Long(currentMsg.nextInt8()));
                    break;

                case 10:
                    tmpRs.addColumnValue(new NUnsigned64(currentMsg.nextInt8()));
                    break;

                case 8:
                // Code 8 and unknown codes add no value and consume no field for that column.
                default:
                    System.out.println(msgs.getErrorString("2.1", "Invalid data column type"));
                    break;
                }
            }

        }
        catch(TipcException e)
        {
            // A read error stops the row part way; values already appended stay.
            System.out.println((new StringBuffer()).append(msgs.getErrorString("2.13", "ResultSet message network error - ")).append(e.getMessage()).append(" ").append(e.getErrNum()).toString());
        }
        // Stores the same result set object back into the context.
        sqlThread.setData(tmpRs);
    }
}
