/*
 * Keeps messages awaiting acknowledgement and marks each one redelivered as it is added. A message
 * matches only when it equals the given message and has the same consumer. The lookup helpers walk
 * the circular element array from head toward tail, wrapping to 0 at the array end.
 * containsMessage holds no lock of its own and is reached from the synchronized removal methods.
 */
package progress.message.jimpl;

import java.util.Vector;

import javax.jms.JMSException;

public class UnacknowledgedMessagesQueue extends progress.message.util.Queue {

	public void addMessage(Message m) {
		try {
			// A failure to set the flag surfaces as an InternalError, so the message is never
			// enqueued unmarked.
			m.setJMSRedelivered(true);
		} catch (JMSException e) {
			throw new InternalError();
		}

		synchronized (this) {
			enqueue(m);
		}
	}

	boolean containsMessage(Message m) {
		int i = head;

		while ((i < elements.length) && (i != tail)) {
			if (m.equals(elements[i])
					&& (m.getConsumer() == ((Message) elements[i])
							.getConsumer()))
				return true;

			if (++i == elements.length)
				i = 0;
		}

		return false;
	}

	boolean containsConsumerMessage(MessageConsumer mc) {
		int i = head;

		while ((i < elements.length) && (i != tail)) {

			if (mc == ((Message) elements[i]).getConsumer())
				return true;

			if (++i == elements.length)
				i = 0;
		}

		return false;
	}

	public synchronized Message[] removeAllMessages() {
		int len = this.size();

		Message[] mc = new Message[len];

		for (int i = 0; i < len; i++) {
			mc[i] = (Message) this.dequeue();
		}

		return mc;
	}

	/**
	 * The method returns false and leaves v untouched when the queue is empty. Otherwise every
	 * message is appended in queue order.
	 */
	synchronized boolean drainTo(Vector v) {
		Message[] mc = removeAllMessages();

		if (mc.length == 0)
			return false;

		for (int i = 0; i < mc.length; i++)
			v.addElement(mc[i]);

		return true;
	}

	public synchronized boolean removeMessage(Message mess) {

		Message m = null;

		// The pre-check guarantees a match exists, so the loop below ends. Messages dequeued ahead
		// of the match are discarded.
		if (containsMessage(mess) == false)
			return false;

		while (true) {
			m = (Message) this.dequeue();

			if (!mess.equals(m) || (m.getConsumer() != mess.getConsumer()))
				continue;

			return true;

		}
	}

	public synchronized boolean removeMessage(Message mess, Vector v) {

		if (containsMessage(mess) == false)
			return false;

		Message m = null;

		// Every message ahead of the match is appended to v, and then mess itself is appended
		// last.
		while (true) {
			m = (Message) this.dequeue();

			if (!mess.equals(m) || (m.getConsumer() != mess.getConsumer()))
				v.addElement(m);
			else
				break;
		}
		v.addElement(mess);
		return true;
	}

	public synchronized boolean removeSingleMessage(Message mess) {

		boolean foundOne = false;
		// The queue is rebuilt. Only the first match is dropped, and all other messages are
		// re-enqueued in their original order.
		Message[] m = this.removeAllMessages();

		for (int i = 0; i < m.length; i++) {
			if (!foundOne && m[i].equals(mess)
					&& (m[i].getConsumer() == mess.getConsumer())) {
				foundOne = true;
			} else {
				this.enqueue(m[i]);
			}
		}

		return foundOne;
	}
}
