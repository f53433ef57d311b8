package progress.message.jclient.xa;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;

import progress.message.jclient.AdministeredObjectFactory;

/**
 * TopicConnectionFactory stored and rebuilt under its own class name, so that a JNDI reference
 * brings back this class.
 */
public class XATopicConnectionFactory extends progress.message.jclient.TopicConnectionFactory {

    public XATopicConnectionFactory(String brokerURL, String connectID,
				    String userName, String pwd)
       throws JMSException {
	// This class adds no state; all parameters are held by TopicConnectionFactory.
	super(brokerURL, connectID, userName, pwd);
    }

    public Reference getReference()
        throws NamingException {
        // The addresses match those of TopicConnectionFactory; only the class name in the
        // reference differs.
        Reference ref = new Reference(XATopicConnectionFactory.class.getName(),
                                      AdministeredObjectFactory.class.getName(),
                                      null);

        addReferences(ref);
        return(ref);
    }
}
