/*
 * Holds a message listener together with the message meant for it, as two plain package-visible
 * fields.
 */
package progress.message.jimpl;

import javax.jms.MessageListener;

final class ListenerMessagePair
{
    MessageListener listener;
    Message message;

    ListenerMessagePair(MessageListener l, Message m)
    {
        listener = l;
        message = m;
    }
}
