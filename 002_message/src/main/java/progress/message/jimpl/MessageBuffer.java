/*
 * Holds browsed messages in first-in, first-out order and lets readers take them by blocking,
 * timed or non-blocking calls. Every method except the constructor synchronizes on the buffer, so
 * the producer calling receiveMessage and the readers share one monitor. The browser's enumerated
 * flag, and for the blocking read its closed state, decide when a reader returns empty-handed
 * instead of waiting.
 */
package progress.message.jimpl;

/**
 * Buffer of browsed messages. Readers wait on this monitor; receiveMessage wakes one of them and
 * receiveEndOfBrowse wakes all. Once the browser is enumerated, a reader of an empty buffer does
 * not wait.
 */
class MessageBuffer extends progress.message.util.Queue
{
    private final QueueBrowser browser;

    MessageBuffer(final QueueBrowser browser)
    {
        this.browser = browser;
    }

    public synchronized boolean anyMessage(final long msec)
    {
        // This is a single wait, not a loop. After a notify, a timeout or a spurious wakeup, the
        // answer is just whether the buffer now holds something. An msec of 0 makes Object.wait
        // block until notified.
        if (this.isEmpty() && !QueueBrowser.isEnumerated(browser))
        {
            try
            {
                this.wait(msec);
            }
            catch (InterruptedException ie)
            {
                throw new InternalError();
            }
        }

        return !this.isEmpty();
    }

    public synchronized Message nextMessage()
    {
        // This loops until a message is available. It returns null as soon as the buffer is empty
        // and the browser is enumerated, so the notifyAll from receiveEndOfBrowse lets blocked
        // readers re-check and leave.
        while (true)
        {
            if (!this.isEmpty())
            {
                return (Message)this.dequeue();
            }
            else
            {
                if (QueueBrowser.isEnumerated(browser)) return null;
                try
                {
                    this.wait();
                }
                catch (InterruptedException ie)
                {
                    throw new InternalError();
                }

                // The closed check runs only after a wakeup. A reader woken on a closed browser
                // returns null even if a message was enqueued meanwhile.
                if (browser.isClosed()) return null;
            }
        }
    }

    public synchronized Message nextMessage(final long msec)
    {
        // As in anyMessage, there is at most one timed wait. A timeout with nothing queued yields
        // null rather than another wait.
        if (isEmpty() && !QueueBrowser.isEnumerated(browser))
        {
            try
            {
                wait(msec);
            }
            catch (InterruptedException ie)
            {
                throw new InternalError();
            }
        }

        if (isEmpty()) return null;

        return (Message)dequeue();
    }

    public synchronized Message nextMessageIfAny()
    {
        if (this.isEmpty()) return null;

        return (Message)this.dequeue();
    }

    public synchronized void receiveEndOfBrowse()
    {
        this.notifyAll();
    }

    public synchronized void receiveMessage(Message m)
    {
        this.enqueue(m);
        this.notify();
    }

    public synchronized void removeAllMessages()
    {
        // The size is read once, so exactly the messages present at the start are discarded.
        for (int len = this.size(), i=0; i<len; i++)
        {
            this.dequeue();
        }
    }
}
