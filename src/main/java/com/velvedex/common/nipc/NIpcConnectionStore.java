package com.velvedex.common.nipc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ConnectionContext of each open session; a session with no entry has lost or closed its
 * connection.
 */
public class NIpcConnectionStore
{

    private static final NIpcConnectionStore instance = new NIpcConnectionStore();
    /**
     * ConcurrentHashMap takes no null key or value, so adding a null context throws. NIpcSession
     * keeps Object's equals, so each session object is its own key.
     */
    private final Map<NIpcSession, ConnectionContext> connections = new ConcurrentHashMap<>();

    public static NIpcConnectionStore getInstance()
    {
        return instance;
    }

    public ConnectionContext getConnectionBySession(NIpcSession session)
    {
        return connections.get(session);
    }

    public void addConnection(NIpcSession session, ConnectionContext context)
    {
        connections.put(session, context);
    }

    public void removeConnection(NIpcSession session)
    {
        // Removing a session that has no entry does nothing.
        connections.remove(session);
    }
}
