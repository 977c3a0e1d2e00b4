// Stand-in for the SmartSockets middleware exception (com.smartsockets.TipcException): a message
// and an error number, thrown by the stand-in messages and connection.
package com.smartsockets;

public class TipcException extends Exception
{
    private final int errNum;

    public TipcException(String message, int errNum)
    {
        super(message);
        this.errNum = errNum;
    }

    public int getErrNum()
    {
        return errNum;
    }
}
