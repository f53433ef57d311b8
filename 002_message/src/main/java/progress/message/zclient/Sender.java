package progress.message.zclient;

import java.io.IOException;
import java.io.OutputStream;

import progress.message.msg.IMgram;

/**
 * Sender
 *
 * Manage a single sender
 *
 */
public abstract class Sender extends DebugThread
{
    /**
     * Attributes:
     * 1. m_msgEnqueued, if true, sender has an msg to send
     * 2. m_enqueuedLock, allow atomic access to m_msgEnqueued
     */
    public boolean m_msgEnqueued = true;
    public Object m_enqueuedLock = new Object();
 
    protected boolean    killRequested;
    protected boolean    active = false;            // is send thread active?
    protected Object     sendLock = new Object();
    protected OutputStream outputStream;

    //
    // constructors
    //
    public Sender(String name, BaseConnection bc)throws IOException {
        super(name + " " + bc);
    }

    public Sender(BaseConnection bc)throws IOException {
        super("Sender " + bc);
    }
    /**
     * With block set to true, this sets killRequested, wakes any waiters and joins the thread.
     * Calling it from the sender thread itself would then wait forever. With block set to false,
     * it only interrupts and wakes the thread. It holds this object's monitor for the whole join.
     */
    public synchronized void
    kill(boolean block) throws InterruptedException
    {
        if (block == true) {
            killRequested = true;
            notifyAll();
            if (this.isAlive()) {
                this.join();    // wait til run() exits
            }
        } else {
            interrupt();
            notifyAll();
        }
    }

    //
    // Send a gram to the transport.
    //
    public void
    send(IMgram gram)
    {
    }

    //
    // Set the minimum send PriLev for this sender
    //
    public abstract void
    setMinSendPriority(int priority, int channel);

    /**
     * Pass in a byte array.
     */
    abstract public void send(byte [] ba);
}
