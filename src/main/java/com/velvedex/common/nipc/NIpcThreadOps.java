package com.velvedex.common.nipc;

/**
 * Wait/notify base of a thread that sends a request and waits for the reply: the waiting side
 * calls setState(false), sends, then suspend; the reply side calls resume.
 */
public class NIpcThreadOps
{

    private boolean state;

    /**
     * Must be called with false before sending; clearing after the send could wipe out a resume
     * from a fast reply.
     */
    public synchronized void setState(boolean state)
    {
        this.state = state;
    }

    /**
     * Waits, releasing this object's monitor, until resume is called or millis run out; 0 waits
     * until resume, less than 0 does not wait.
     */
    public synchronized void suspend(long millis)
    {
        long end = System.currentTimeMillis() + millis;
        // State is checked again after every wakeup, since wait can return early. With 500 ms and
        // a wakeup at 200 ms, it waits the remaining 300 ms.
        for(long left = millis; !state && (millis == 0 || left > 0); left = end - System.currentTimeMillis())
        {
            try
            {
                wait(millis == 0 ? 0 : left);
            }
            catch(InterruptedException e)
            {
                // Keeps the interrupt flag and returns, possibly before any reply.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public synchronized void resume()
    {
        state = true;
        notifyAll();
    }
}
