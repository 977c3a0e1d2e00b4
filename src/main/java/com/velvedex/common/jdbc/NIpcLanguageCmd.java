package com.velvedex.common.jdbc;

import com.velvedex.common.nipc.NIpcSession;
import com.velvedex.common.nipc.RequestMessage;
import com.smartsockets.TipcException;
import com.smartsockets.TipcMsg;

/**
 * Language command, request type 1: sends the query text to the server, which answers with
 * describe, row, done, publish and complete messages.
 */
public class NIpcLanguageCmd extends RequestMessage
{

    private String query;

    public NIpcLanguageCmd(String query, NIpcSession session)
    {
        // Type 1 is also written to the NMBusMsgType header field, which the replies echo.
        super(session, 1);
        this.query = query;
    }

    protected void appendBody(TipcMsg msg)
        throws TipcException
    {
        // The query text is the only data field; buildmsg adds the named header fields after it.
        msg.appendStr(query);
    }
}
