// Stand-in for the SmartSockets message type object returned by TipcMsg.getType(): only its number.
package com.smartsockets;

public class TipcMsgType
{
    private final int num;

    public TipcMsgType(int num)
    {
        this.num = num;
    }

    public int getNum()
    {
        return num;
    }
}
