package com.velvedex.common.nipc;

/**
 * State of a session's connection: 1 connecting, 2 connected, 3 refused. A lost or closed
 * connection has no context in NIpcConnectionStore.
 */
public class ConnectionContext
{

    public static final int CONNECTING = 1;
    public static final int CONNECTED = 2;
    public static final int REFUSED = 3;

    /**
     * Volatile, because the session's dispatcher thread writes the state and other threads read
     * it. Every context starts as connecting.
     */
    private volatile int connectionState = CONNECTING;

    public int getConnectionState()
    {
        return connectionState;
    }

    public void setConnectionState(int connectionState)
    {
        this.connectionState = connectionState;
    }
}
