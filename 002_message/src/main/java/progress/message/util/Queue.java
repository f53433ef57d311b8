package progress.message.util;

import java.util.NoSuchElementException;

/**
 * This is an enhanced version of a Queue implementation. This supports addition
 * or removal of elements at either end of the Queue. It can get compacted if
 * allowed to do so, to reclaim spaces when dequeued
 */

public class Queue
{

	/**
	 * Circular buffer: live items run from head up to, but not including, tail, wrapping at the
	 * array end. head == tail means empty.
	 */
	protected Object	elements[];
	protected int		head			= 0;
	protected int		tail			= 0;
	protected int		count			= 0;
	protected int		threshold		= 0;
	protected boolean	shrinkEnabled	= false;

	public Queue()
	{
		elements = new Object[4];
		threshold = 2;
	}

	public Queue(int size)
	{
		if (size < 1)
			size = 4;
		elements = new Object[size];
		threshold = 0;
	}

	/**
	 * gives true if the queue contains the element
	 * 
	 * @param obj
	 *            object being searched for
	 * @return true if the object is in the queue. false otherwise
	 */
	public boolean contains( Object obj )
	{
		boolean result = false;
		int i = head;

		while ((i < elements.length) && (i != tail) && !result)
		{
			result = obj.equals(elements[i]);
			i++;
			if (i == elements.length)
				i = 0;
		}
		return result;
	}

	private void compact()
	{

		// Only shrinks once count falls below threshold.
		if (count >= threshold)
			return;
		// New length is threshold plus 4 when even, plus 5 when odd, and threshold becomes half of
		// that. Example: threshold 40 gives length 44 and threshold 22.
		int length = threshold;
		if ((length % 2) > 0)
			length += 5;
		else
			length += 4;

		threshold = (int) (0.5 * length);

		Object[] newElements = new Object[length];
		int i = 0;

		int j = head;
		// move the elements from head to the end of the array first
		while (j < elements.length)
		{
			if (elements[j] != null)
			{
				newElements[i++] = elements[j];
				elements[j] = null;
			}
			j++;
		}

		// then the wrapped-around elements at the start of the array
		int k = 0;
		int diff = count - i;
		if (diff > 0)
		{
			while (k < diff)
			{
				if (elements[k] != null)
				{
					newElements[i++] = elements[k];
					elements[k] = null;
				}
				k++;
			}
		}

		elements = newElements;
		head = 0;
		tail = i;
		if (elements.length <= 50)
			shrinkEnabled = false;
	}

	// Throws NoSuchElementException when the queue is empty.
	public Object dequeue() throws NoSuchElementException
	{
		if (head == tail)
		{
			throw new NoSuchElementException("Queue:dequeue");
		}

		Object result = elements[head];
		elements[head++] = null;
		count--;

		if (head == elements.length)
		{
			head = 0;
		}

		if (shrinkEnabled)
		{
			compact();
		}

		return result;
	}

	// Throws NoSuchElementException when the queue is empty.
	public Object dequeueFromEnd( Object element )
		throws NoSuchElementException
	{
		if (head == tail)
		{
			throw new NoSuchElementException("Queue:dequeue");
		}

		// Removes the last item only when it equals the given element. Otherwise tail is put back
		// and null is returned.
		if (tail == 0)
			tail = elements.length;
		Object result = elements[--tail];
		if (!result.equals(element))
		{
			tail++;
			if (tail == elements.length)
				tail = 0;
			result = null;
		}
		else
		{
			elements[tail] = null;
			count--;
			if (shrinkEnabled)
			{
				compact();
			}
		}
		return result;
	}

	public Object enqueue( Object element )
	{
		elements[tail++] = element;
		count++;
		if (tail == elements.length)
		{
			tail = 0;
		}

		// tail meeting head after an insert means the array is full, so it grows at once. The
		// buffer is never left full, which keeps head == tail meaning empty.
		if (head == tail)
		{
			grow();
		}

		return element;
	}

	private void grow()
	{
		int newLength = elements.length;
		// Doubles the array. head..end keeps its indexes, and the wrapped part 0..tail moves to
		// just past the old length. Example: length 4, head 2, tail 2 gives length 8 with tail 6.
		Object newElements[] = new Object[2 * newLength];
		System.arraycopy(
			elements,
			head,
			newElements,
			head,
			newLength - head);
		System.arraycopy(elements, 0, newElements, newLength, tail);
		tail += newLength;
		elements = newElements;
		// Shrinking is switched on only above 50 slots and switched off again at 50 or fewer.
		if (elements.length > 50)
			shrinkEnabled = true;
		threshold = (int) (0.5 * elements.length);
	}

	public boolean isEmpty()
	{
		boolean result = head == tail ? true : false;

		return result;
	}

	public Object prepend( Object element )
	{
		if (--head < 0)
		{
			head = (elements.length - 1);
		}
		elements[head] = element;
		count++;

		if (head == tail)
		{
			grow();
		}

		return element;
	}

	public int size()
	{
		int result;

		// Size comes from head and tail, not count. Example: length 8, head 6, tail 2 gives 2 + 8
		// - 6 = 4.
		if (head <= tail)
			result = tail - head;
		else
			result = tail + elements.length - head;

		return result;
	}

	public String toString()
	{
		int i;
		int end;
		String result = "[";

		i = head;
		end = (head <= tail) ? tail : elements.length;

		while (i < end)
			result += " " + elements[i++].toString();

		if (end == elements.length)
		{
			for (i = 0; i < tail;)
				result += " " + elements[i++].toString();
		}

		if (head != tail)
			result += " ";
		result += "]";

		return result;
	}

}
