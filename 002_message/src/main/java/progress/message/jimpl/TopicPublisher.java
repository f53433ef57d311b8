/*
 * Publishes JMS messages to topics for a topic session, and serves the generic MessageProducer
 * send calls by mapping them onto publish. A publisher is either named, fixed to the topic given
 * at construction, or anonymous when that topic is null, and each publish overload enforces one
 * kind. Overloads that take a delivery mode refuse DISCARDABLE in a transacted session.
 * internalPublish checks the topic, works on a copy of the message, stamps destination, sender,
 * delivery and expiry fields, marshals it and passes its envelope to the session's underlying
 * session, turning client errors into JMS exceptions. Only after a successful publish are the
 * header values copied back onto the caller's message.
 */
package progress.message.jimpl;

import java.io.IOException;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ESubjectNotSet;
import progress.message.client.ETransactionFailure;
import progress.message.client.prAccessor;
import progress.message.jclient.DeliveryMode;
import progress.message.jclient.MultipartMessage;
import progress.message.util.jclient.MessageUtil;
import progress.message.zclient.EFlowControlException;

public class TopicPublisher extends MessageProducer implements javax.jms.TopicPublisher
{

   /**
    * Null marks an anonymous publisher; it is set only by the constructor.
    */
   javax.jms.Topic topic = null; 
   /**
    * Both sender values are read once from the connection and stamped into every published copy
    * through setSenderInfo.
    */
   private String clientKey;
   private long brokerId;

   /**
    * Creates a publisher for the given topic; a null topic makes an
    * anonymous publisher
    */
   public TopicPublisher(TopicSession session, javax.jms.Topic topic)
      throws JMSException
   {
      super(session);
      this.topic = topic; 
      brokerId = session.connection.getBrokerID(); 
      clientKey = session.connection.getProviderKind(); 
      // Registers with the session; close removes it again.
      session.addPublisher(this);

   }

   /* close the Publisher and remove it from its session */
   public void close() throws JMSException
   {
      // Only marks the publisher as closed and detaches it from its session. Nothing is flushed
      // here.
      closed = true; 
      ((TopicSession) session).removePublisher(this);
   }

   /* get the Topic for this Publisher */
   public javax.jms.Topic getTopic() throws JMSException
   {
      // A closed publisher or a session that is closing makes getTopic, and therefore
      // getDestination, throw.
      if(isClosed() || session.isClosing()) {
	throw session.createClosedException();
      }
      return topic; 
   }

   /* Internal publish function used by all other publish functions */
   public void internalPublish
       (
	javax.jms.Topic topic, 
	javax.jms.Message message, 
	int deliveryMode,
	int priority,
	long timeToLive)
       throws JMSException
   {
      if(isClosed() || session.isClosing()) {
	throw session.createClosedException();
      }
      Message copy = null; 
      // Anonymous publishers can reach this point with a null topic, which is rejected here.
      if (topic == null)
      {
         throw new InvalidDestinationException(prAccessor.getString("TOP_PUB_UNIDENT_TOPIC"));
      }        
      if (topic instanceof TemporaryTopic && ((TemporaryTopic) topic).isDeleted())
      {
         throw new InvalidDestinationException(prAccessor.getString("TOP_PUB_DELETED_TEMPORARY_TOPIC"));
      }
      // Messages of this implementation are cloned, and those carrying a channel reference are
      // refused; foreign messages are converted into a new message by MessageUtil.copyMessage.
      if (message instanceof Message)
      {
        Message mx = (Message) message; 
	if(mx.hasChannelReference())
        {
            throw new javax.jms.IllegalStateException(prAccessor.getString("CHANNEL_PUSUB_UNSUPPORTED"));
        }
	copy = (Message) mx.protectedClone(); 
      }
      else
      {
         copy = MessageUtil.copyMessage(message, session); 
      }

      // The topic is non-null here, so subject is its name. Example: "a.b.*" or "a.#" is rejected,
      // while "a.b.c" passes.
      String subject = topic == null ? null : topic.getTopicName();
      // the destination must not contain wildcard characters
      if (subject != null && ( (subject.indexOf("*") != -1) || 
                                                                 (subject.indexOf("#") != -1) ))
      {
         throw new InvalidDestinationException(prAccessor.getString("TOP_PUB_INVALID_CHARS"));
      }  

      copy.envelope.getMessage().setSubject(subject);

      try
      {
         try
         {
            copy.setJMSDestination(topic);
            // Clears any message ID the copy carried; the ID later written back to the caller is
            // whatever the copy holds after publishing.
            copy.setJMSMessageID(null);
            // Draws a fresh value from the connection on every publish.
            copy.setSenderInfo(brokerId, session.connection.nextConnectionID(), clientKey); 
         } 
         catch (EGeneralException e)
         {
            throw JMSExceptionUtil.createJMSException(e);
         } catch (IOException e)
         {
            throw JMSExceptionUtil.createJMSException(e);
         }
         copy.setJMSDeliveryMode(deliveryMode);
         copy.setJMSPriority(priority);
         // Multipart messages get a fixed extended type; every other message has it cleared.
         if (copy instanceof MultipartMessage)
         {
            copy.setExtendedType("x-sonicmq-multipart");
         }
         else
         {
            copy.setExtendedType(null);
         }
         copy.marshal();
         copy.envelope.ptpToPubsub(); 

         if (timeToLive > 0)
         {
            // Example: a timeToLive of 5000 at clock time T gives an expiration of T + 5000; zero
            // or a negative value gives 0, which in JMS means the message never expires.
            copy.setJMSExpiration(System.currentTimeMillis() + timeToLive);
         }
         else
         {
            copy.setJMSExpiration(0);
         }

         // Chooses the publish call. Custom modes and non-transacted PERSISTENT always use the
         // single-argument form. NON_PERSISTENT, and PERSISTENT in a transacted session, use it
         // only when brokerSecure is set. NON_PERSISTENT_ASYNC and DISCARDABLE always use
         // the three-argument form.
         if (deliveryMode != DeliveryMode.NON_PERSISTENT_ASYNC &&
           deliveryMode != DeliveryMode.DISCARDABLE &&
           ((deliveryMode != javax.jms.DeliveryMode.NON_PERSISTENT &&
               (deliveryMode != javax.jms.DeliveryMode.PERSISTENT ||
                  !session.getTransacted())) ||
              brokerSecure))
         {
           session.getZsession().publish(copy.envelope);
         }
         else
         {
           // Trace: PERSISTENT in a transacted session with brokerSecure false fails the first
           // branch and ends here with the three-argument call.
           session.getZsession().publish(copy.envelope, 0, false);
         }

      }
      catch (ESecurityPolicyViolation jax)
      {
         // Only the message text is carried over into the JMSSecurityException.
         throw new JMSSecurityException(jax.getMessage()); 
      }
      catch (EParameterIsNull jax)
      {
         throw JMSExceptionUtil.createJMSException(jax);
      }
      catch (ESubjectNotSet jax)
      {
         // A missing subject is reported as a destination problem.
         throw new InvalidDestinationException(jax.getMessage()); 
      }
      catch (ETransactionFailure jax)
      {
         throw JMSExceptionUtil.createJMSException(jax);
      }
      catch (ENetworkFailure jax)
      {
         throw JMSExceptionUtil.createJMSException(jax);
      }
      catch (EFlowControlException jax)
      {
         // The flow-control failure is reported with the fixed error code string "-16".
         throw JMSExceptionUtil.createJMSException(jax.getMessage(), new Integer(-16).toString(), jax);
      }
      catch (EGeneralException jax)
      {
         JMSException ex = null; 
         // Error IDs 2500 and 2501 are given explicit error code strings; every other ID falls
         // back to the default conversion.
         switch (jax.getErrorId())
         {
            case 2500: 
               ex = JMSExceptionUtil.createJMSException(jax.getMessage(), new Integer(-4002).toString(), jax);
               break; 
            case 2501: 
               ex = JMSExceptionUtil.createJMSException(jax.getMessage(), new Integer(-4000).toString(), jax);
               break;
            default: 
               ex = JMSExceptionUtil.createJMSException(jax);
         }
         throw ex; 
      }
      // Reached only when publishing raised nothing, so a failed publish leaves the caller's
      // header fields unchanged.
      message.setJMSDeliveryMode(copy.getJMSDeliveryMode());
      message.setJMSMessageID(copy.getJMSMessageID());
      message.setJMSTimestamp(copy.getJMSTimestamp());
      message.setJMSExpiration(copy.getJMSExpiration());
      message.setJMSPriority(copy.getJMSPriority());
      message.setJMSDestination(copy.getJMSDestination());
   }


   /* Publish to this publisher's topic with the default settings */
   public void publish(javax.jms.Message message) throws JMSException
   {
      // These two overloads require a named publisher.
      if(topic == null)
      {
	throw new InvalidDestinationException(prAccessor.getString("TOP_PUB_UNIDENT_TOPIC"));
      }

      // Uses the producer defaults; the default mode was already screened for DISCARDABLE by
      // setDeliveryMode when it was set.
      internalPublish(topic, message, deliveryMode, priority, timeToLive);
   }

   /* override the default deliveryMode */
   public void publish(javax.jms.Message message,
		       int deliveryMode,
		       int priority,
		       long timeToLive) throws JMSException
   {
      if(topic == null)
      {
	throw new InvalidDestinationException(prAccessor.getString("TOP_PUB_UNIDENT_TOPIC"));
      }

      // An explicitly passed DISCARDABLE mode is refused while the session is transacted.
      if( deliveryMode == DeliveryMode.DISCARDABLE &&
	 session.getTransacted() )
      {
	throw new javax.jms.IllegalStateException(prAccessor.getString("DISCARDABLE_INVALID"));
      }

      internalPublish(topic, message, deliveryMode, priority, timeToLive);
   }

   /* provide different topic address for anonymous publisher */
   public void publish(javax.jms.Topic topic,
		       javax.jms.Message message) throws JMSException
   {
      // These overloads are for anonymous publishers only; a null topic passed here is rejected
      // later by internalPublish.
      if(this.topic != null)
      {
	throw new InvalidDestinationException(prAccessor.getString("TOP_PUB_ALREADY_SET"));
      }

      internalPublish(topic, message, deliveryMode, priority, timeToLive);
   }

   /* provide different topic address for anonymous publisher and different 
    * deliveryMode
    */
   public void publish(javax.jms.Topic topic,
		       javax.jms.Message message,		       
		       int deliveryMode,
		       int priority,
		       long timeToLive) throws JMSException
   {
      if(this.topic != null)
      {
	throw new InvalidDestinationException(prAccessor.getString("TOP_PUB_ALREADY_SET"));
      }

      if( deliveryMode == DeliveryMode.DISCARDABLE &&
	 session.getTransacted() )
      {
	throw new javax.jms.IllegalStateException(prAccessor.getString("DISCARDABLE_INVALID"));
      }

      internalPublish(topic, message, deliveryMode, priority, timeToLive);
   }

   /* the destination of this Publisher is its Topic */
   public javax.jms.Destination getDestination() throws JMSException
   {
      return getTopic();
   }

   /* MessageProducer sends, made as the matching publish */
   public void send(javax.jms.Message message) throws JMSException
   {
      publish(message);
   }

   public void send(javax.jms.Message message,
		    int deliveryMode,
		    int priority,
		    long timeToLive) throws JMSException
   {
      publish(message, deliveryMode, priority, timeToLive);
   }

   public void send(javax.jms.Destination destination,
		    javax.jms.Message message) throws JMSException
   {
      // A null destination passes topicOf unchanged; a named publisher then fails with the
      // already-set error before internalPublish runs.
      publish(topicOf(destination), message);
   }

   public void send(javax.jms.Destination destination,
		    javax.jms.Message message,
		    int deliveryMode,
		    int priority,
		    long timeToLive) throws JMSException
   {
      publish(topicOf(destination), message, deliveryMode, priority, timeToLive);
   }

   /* a destination given to send must be a topic */
   private javax.jms.Topic topicOf(javax.jms.Destination destination) throws JMSException
   {
      // Non-topic destinations are rejected, while null is let through for publish to handle.
      if (destination != null && !(destination instanceof javax.jms.Topic))
      {
	throw new InvalidDestinationException(prAccessor.getString("TOP_PUB_UNIDENT_TOPIC"));
      }
      return (javax.jms.Topic) destination;
   }

   /** 
    * Set the delivery mode for subsequent publishes using this producer. 
    * @param mode
    *            the message producer's default delivery mode.
    * @exception JMSException if constraints are violated. 
    */
   public void setDeliveryMode(int mode) 
       throws JMSException
   {
      // Applies the same transacted-session rule as the publish overloads, at the moment the
      // default is set.
      if( mode == DeliveryMode.DISCARDABLE &&
         session.getTransacted() )
      {
         throw new javax.jms.IllegalStateException(prAccessor.getString("DISCARDABLE_INVALID"));        
      }

      super.setDeliveryMode(mode); 
   }

}
