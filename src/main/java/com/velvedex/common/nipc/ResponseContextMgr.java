package com.velvedex.common.nipc;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of pending requests, written by the requesting threads and read by the dispatcher
 * thread; a reply whose key is not registered finds null.
 */
public class ResponseContextMgr
{

    private static final ResponseContextMgr instance = new ResponseContextMgr();
    private final Map<List<Integer>, ContextClass> contexts = new ConcurrentHashMap<>();

    public static ResponseContextMgr getInstance()
    {
        return instance;
    }

    public void addContext(ContextClass context)
    {
        // List.of compares by elements, so the fresh list built in getObject finds this entry. A
        // second context with the same key replaces the first.
        contexts.put(List.of(context.getMsgId(), context.getSubId(), context.getMsgType()), context);
    }

    public void removeContext(ContextClass context)
    {
        // Removes the entry only if the key still maps to this context, so a newer context under
        // the same key stays.
        contexts.remove(List.of(context.getMsgId(), context.getSubId(), context.getMsgType()), context);
    }

    public ContextClass getObject(int msgId, int subId, int msgType)
    {
        return contexts.get(List.of(msgId, subId, msgType));
    }
}
