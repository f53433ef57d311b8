/*
 * A session-wide message queue: addMessage appends a message and wakes one waiter, and nextMessage
 * blocks until a message can be taken.
 */
package progress.message.jimpl;

class SessionMessageQueue extends progress.message.util.Queue {
    Session session;
    
    SessionMessageQueue(final Session session) {
        super();
        this.session = session;
    }
    
    public synchronized void addMessage(final Message message) {
        this.enqueue(message);
        this.notify();
    }
    
    public synchronized Message nextMessage() {
        while (true) {
            if (!this.isEmpty()) {
                return (Message) this.dequeue();
            }
            try {
                // Interrupts are ignored; the loop ends with null only once the session is closing
                // and the queue is still empty.
                this.wait();
            } catch (InterruptedException ex) {}
            if (!this.session.isClosing() || !this.isEmpty()) {
                continue;
            }
            return null;
        }
    }
}
