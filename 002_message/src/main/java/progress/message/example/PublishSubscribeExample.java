package progress.message.example;

import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import progress.message.jclient.TopicConnectionFactory;

/**
 * Connects to the broker URL given first on the command line, subscribes to a topic, publishes the
 * text given second on it, and prints what the subscriber receives.
 */
public class PublishSubscribeExample
{

    public static void main(String args[])
        throws Exception
    {
        if(args.length < 2)
        {
            System.err.println("usage: PublishSubscribeExample <broker URL> <text>");
            System.exit(2);
        }
        TopicConnection connection = (new TopicConnectionFactory(args[0])).createTopicConnection();
        try
        {
            TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            Topic topic = session.createTopic("example.greetings");
            // The subscriber is created before publishing, since a non-durable subscriber only
            // gets messages published while it exists.
            TopicSubscriber subscriber = session.createSubscriber(topic);
            // Nothing is delivered to the subscriber until start() is called.
            connection.start();
            session.createPublisher(topic).publish(session.createTextMessage(args[1]));
            // This waits up to 10 seconds; null means nothing arrived in that time.
            TextMessage received = (TextMessage)subscriber.receive(10000);
            System.out.println(received == null ? "nothing received" : received.getText());
        }
        finally
        {
            // Closing the connection also closes the session, publisher and subscriber made from
            // it.
            connection.close();
        }
    }
}
