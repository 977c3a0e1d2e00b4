// Stand-in for the SmartSockets connection to the message bus: one loopback TCP connection that
// carries TipcMsg frames both ways. The owner reads with next() on one thread and hands each message
// to process(), which calls the TipcProcessCb registered for the message's type number.
package com.smartsockets;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TipcConnection
{
    private record Cb(TipcProcessCb cb, Object userData) { }

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private final Map<Integer, Cb> callbacks = new ConcurrentHashMap<>();

    public TipcConnection(Socket socket) throws IOException
    {
        this.socket = socket;
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    public static TipcConnection connect(String host, int port) throws TipcException
    {
        try
        {
            return new TipcConnection(new Socket(host, port));
        }
        catch(IOException e)
        {
            throw new TipcException("connect to " + host + ":" + port + " failed: " + e.getMessage(), 10);
        }
    }

    public void addProcessCb(TipcProcessCb cb, int typeNum, Object userData)
    {
        callbacks.put(typeNum, new Cb(cb, userData));
    }

    public synchronized void send(TipcMsg msg) throws TipcException
    {
        try
        {
            msg.write(out);
            out.flush();
        }
        catch(IOException e)
        {
            throw new TipcException("send failed: " + e.getMessage(), 11);
        }
    }

    /** Blocks until the next message arrives; throws once the connection is closed or lost. */
    public TipcMsg next() throws TipcException
    {
        try
        {
            return TipcMsg.read(in);
        }
        catch(IOException e)
        {
            throw new TipcException("connection lost: " + e, 12);
        }
    }

    /** Calls the callback registered for the message's type; messages of other types are dropped. */
    public void process(TipcMsg msg)
    {
        Cb cb = callbacks.get(msg.getType().getNum());
        if(cb != null)
            cb.cb().process(msg, cb.userData());
    }

    public void close()
    {
        try
        {
            socket.close();
        }
        catch(IOException e) { }
    }
}
