package com.velvedex.common.nipc;

/**
 * One pending request: the waiting thread, the data the replies fill, and the key
 * (message id, sub id, message type) the replies are matched on.
 */
public class ContextClass
{

    private NIpcThreadOps thread;
    private Object data;
    private int msgId;
    private int subId;
    private int msgType;

    /**
     * The three key values are fixed here and must equal those the reply carries; only data can
     * change afterwards.
     */
    public ContextClass(NIpcThreadOps thread, Object data, int msgId, int subId, int msgType)
    {
        this.thread = thread;
        this.data = data;
        this.msgId = msgId;
        this.subId = subId;
        this.msgType = msgType;
    }

    public Object getData()
    {
        return data;
    }

    public void setData(Object data)
    {
        this.data = data;
    }

    public int getMsgId()
    {
        return msgId;
    }

    public int getSubId()
    {
        return subId;
    }

    public int getMsgType()
    {
        return msgType;
    }

    /**
     * resume leaves the state set, so a wake that comes before the waiter suspends is not lost.
     */
    public void wakeThread()
    {
        thread.resume();
    }
}
