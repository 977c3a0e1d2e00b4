/*
 * Keeps the listen port for subclasses and opens a server socket on it bound to all local
 * addresses; subclasses may override the binding.
 */
package com.zallevia.jsql;

import java.io.IOException;

class BaseProcessor
{
    protected int listenPort;

    public java.net.ServerSocket createListenerSocket() throws IOException
    {
        java.net.ServerSocket serverSocket = null;
        try
        {
            serverSocket = new java.net.ServerSocket(listenPort);
        }
        catch (IOException e)
        {
            throw e;
        }

        return serverSocket;
    }
}
