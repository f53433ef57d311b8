/*
 * Holds messages for a single consumer and keeps the session's unacked count in step with them.
 * Receiving counts up and removing counts down, but only while the consumer has a listener.
 * notifyQueuedMessages and rollbackDelivered instead adjust the count once per queued message
 * without checking for a listener. Every access is synchronized on the queue, and receiveMessage's
 * notify wakes a reader blocked in nextMessage.
 */
package progress.message.jimpl;

import javax.jms.JMSException;

import progress.message.client.prAccessor;

class MessageConsumerQueue extends progress.message.util.Queue {
    private final MessageConsumer consumer;
    
    MessageConsumerQueue(MessageConsumer consumer) {
        this.consumer = consumer;
    }
    
    /**
     * Adds one to the session's unacked count per queued message without checking for a listener,
     * so 3 queued messages add 3.
     */
    synchronized void notifyQueuedMessages() {
        for (int n = this.size(), i = 0; i < n; ++i) {
            this.consumer.session.incrementUnackedCount();
        }
    }
    
    private synchronized void decrementUnacked() {
        if (this.consumer.messageListener != null) {
            this.consumer.session.decrementUnackedCount();
        }
    }
    
    private synchronized void incrementUnacked() {
        if (this.consumer.messageListener != null) {
            this.consumer.session.incrementUnackedCount();
        }
    }
    
    /**
     * Blocks until a message arrives. Returns null when the head cannot be delivered, or when
     * woken while the consumer is closing, even if the queue is no longer empty. An interrupt
     * becomes a JMSException with code -24.
     */
    public synchronized Message nextMessage() throws JMSException {
        while (true) {
            if (!this.isEmpty()) {
                if (this.canDeliver()) {
                    this.decrementUnacked();
                    return (Message) this.dequeue();
                }
                return null;
            }
            try {
                this.wait();
            } catch (InterruptedException ex) {
                throw JMSExceptionUtil.createJMSException(prAccessor.getString("STR006"), String.valueOf(-24), ex);
            }
            if (!this.consumer.isClosing()) {
                continue;
            }
            return null;
        }
    }
    
    /**
     * Waits at most once, for up to timeout milliseconds. As with Object.wait, 0 means no time
     * limit.
     */
    public synchronized Message nextMessage(final long timeout) throws JMSException {
        if (this.isEmpty()) {
            try {
                this.wait(timeout);
            } catch (InterruptedException ex) {
                throw JMSExceptionUtil.createJMSException(prAccessor.getString("STR006"), String.valueOf(-24), ex);
            }
        }
        if (this.isEmpty()) {
            return null;
        }
        if (this.canDeliver()) {
            this.decrementUnacked();
            return (Message) this.dequeue();
        }
        return null;
    }
    
    /**
     * Never blocks: returns null when the queue is empty or delivery is not allowed.
     */
    public synchronized Message nextMessageIfAny() {
        if (this.isEmpty()) {
            return null;
        }
        if (this.canDeliver()) {
            this.decrementUnacked();
            return (Message) this.dequeue();
        }
        return null;
    }
    
    // While the session delivers to its consumers' listeners (mode 2), messages are only handed
    // out to a consumer that has a listener set.
    private boolean canDeliver() {
        if (this.consumer.session.getSessionAcknowledgeMode() == 2) {
            if (this.consumer.messageListener != null) {
                return true;
            }
            return false;
        }
        return true;
    }
    
    synchronized void prependMessage(Message message) {
        this.prepend(message);
    }
    
    /**
     * notify wakes only one waiter, and it is skipped entirely when this consumer cannot be
     * delivered to.
     */
    public synchronized void receiveMessage(Message message) {
        this.enqueue(message);
        this.incrementUnacked();
        if (this.canDeliver()) {
            this.notify();
        }
    }
    
    /**
     * Drains the queue in order, decrementing the unacked count per message when a listener is
     * set; an empty queue yields an empty array.
     */
    public synchronized Message[] removeAllMessages() {
        int n = this.size();
        Message[] array = new Message[n];
        for (int i = 0; i < n; ++i) {
            this.decrementUnacked();
            array[i] = (Message) this.dequeue();
        }
        return array;
    }
    
    synchronized void rollbackDelivered() {
        for (int n = this.size(), i = 0; i < n; ++i) {
            this.consumer.session.decrementUnackedCount();
        }
    }
}
