// Stand-in for the SmartSockets receive callback interface (com.smartsockets.TipcProcessCb):
// TipcConnection.process hands each received message to the callback registered for its type.
package com.smartsockets;

public interface TipcProcessCb
{
    void process(TipcMsg msg, Object userData);
}
