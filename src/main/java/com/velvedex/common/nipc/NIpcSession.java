package com.velvedex.common.nipc;

import com.smartsockets.TipcConnection;
import com.smartsockets.TipcException;
import com.smartsockets.TipcMsg;
import com.velvedex.common.jdbc.ResultSetCb;

/**
 * A session on the message bus. Its dispatcher thread connects, keeping the session's
 * ConnectionContext in NIpcConnectionStore (connecting, connected or refused; removed when the
 * connection is lost or closed), and hands every reply, in arrival order, to the one ResultSetCb.
 */
public class NIpcSession
{

    private String host;
    private int port;
    private volatile TipcConnection conn;
    private ConnectionContext context = new ConnectionContext();

    public NIpcSession(String host, int port)
    {
        this.host = host;
        this.port = port;
        // The session is registered before the thread starts, so its state reads as connecting
        // from the first moment.
        NIpcConnectionStore.getInstance().addConnection(this, context);
        Thread dispatcher = new Thread(this::dispatch, "NIpcSession " + host + ":" + port);
        // Daemon, so a session left open does not keep the JVM running.
        dispatcher.setDaemon(true);
        dispatcher.start();
    }

    private void dispatch()
    {
        try
        {
            conn = TipcConnection.connect(host, port);
        }
        catch(TipcException e)
        {
            System.out.println("NIpcSession::" + e.getMessage());
            // The context stays in the store as refused and the thread ends; send keeps failing.
            context.setConnectionState(ConnectionContext.REFUSED);
            return;
        }
        // Reply types 6 publish, 7 describe, 8 row, 9 done and 10 complete
        ResultSetCb cb = new ResultSetCb();
        for(int type = 6; type <= 10; type++)
            conn.addProcessCb(cb, type, null);
        // Connected is set only after the callbacks are registered.
        context.setConnectionState(ConnectionContext.CONNECTED);
        try
        {
            while(true)
                conn.process(conn.next());
        }
        catch(TipcException e)
        {
            // The loop ends only by an exception, and the session then counts as lost.
            NIpcConnectionStore.getInstance().removeConnection(this);
        }
    }

    public void send(TipcMsg msg)
        throws TipcException
    {
        // Before the dispatcher has connected, or after a refusal, send fails with code 1.
        if(conn == null)
            throw new TipcException("not connected", 1);
        conn.send(msg);
    }

    public void close()
    {
        NIpcConnectionStore.getInstance().removeConnection(this);
        if(conn != null)
            conn.close();
    }
}
