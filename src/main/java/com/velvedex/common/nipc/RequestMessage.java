package com.velvedex.common.nipc;

import com.smartsockets.TipcException;
import com.smartsockets.TipcMsg;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A request sent over a session: buildmsg makes the message for a destination server with a new
 * message id, flush sends it. Replies echo the id and the request type in their named header fields.
 */
public abstract class RequestMessage
{

    /**
     * One counter serves every request in the process, so ids do not repeat until it wraps past
     * Integer.MAX_VALUE. The first id is 1.
     */
    private static final AtomicInteger lastMsgId = new AtomicInteger();
    private NIpcSession session;
    private int msgType;
    private TipcMsg msg;

    protected RequestMessage(NIpcSession session, int msgType)
    {
        this.session = session;
        this.msgType = msgType;
    }

    /** Appends the request's data fields, which come before the named header fields. */
    protected abstract void appendBody(TipcMsg msg) throws TipcException;

    /**
     * Each call makes a new message with a new id, and flush sends the most recent one. The
     * returned id is the one replies echo.
     */
    public int buildmsg(String destination)
        throws TipcException
    {
        int msgId = lastMsgId.incrementAndGet();
        msg = new TipcMsg(msgType);
        msg.setDest(destination);
        appendBody(msg);
        // Encoding 0: strings travel as they are
        msg.addNamedInt4("NMBusMsgEncoding", 0);
        msg.addNamedInt4("NMBusMsgIdentifier", msgId);
        msg.addNamedInt4("NMBusMsgType", msgType);
        msg.setUserProp(3);
        return msgId;
    }

    public void flush()
        throws TipcException
    {
        session.send(msg);
    }
}
