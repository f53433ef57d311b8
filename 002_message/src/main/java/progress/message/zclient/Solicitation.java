package progress.message.zclient;

import progress.message.client.EGeneralException;
import progress.message.client.ENotImplemented;
import progress.message.client.EParameterIsNull;
import progress.message.client.EUnusableConnection;

public class Solicitation extends Job
{
   /** Connection. */
   private Connection connection;

   /** The event we're waiting on. */
   private Envelope envelope;

   /** Deliver our response here. */
   private MessageHandler messageHandler;

   /** Our tracking number. */
   private String solicitId;

   /** The (low) tracking number */
   private int tracking;

   Solicitation(Connection connection, Envelope envelope, MessageHandler messageHandler)
   {
      super();
      this.connection = connection;
      this.envelope = envelope;
      this.messageHandler = messageHandler;

      // A new solicitation starts with status 1; cancel sets it back to 0.
      status = 1;
   }

   /**
    * Assign a message handler to handle responses to a solicitation.
    *
    * @param handler the handler to assign.
    */
   public void assignMessageHandler(MessageHandler handler)
     throws EParameterIsNull, EUnusableConnection, EGeneralException
   {
      // The connection registers the handler before the field is replaced, so if registration
      // throws, the old handler stays in use.
      connection.addMessageHandler(handler);
      this.messageHandler = handler;
   }

   /**
    * Cancel is called when a solicit is no longer of value to the
    * user.  The job is removed from the connection and its status
    * is reset.
    */
   public synchronized void cancel()
   {
      // The mask widens the tracking number to its unsigned value, so a negative number still
      // gives a non-negative key; for example -1 becomes 4294967295.
      connection.removeJob(tracking & 0xffffffffL);
      setStatus(0);
   }

   /**
    * Sole access to the solitation ID.
    */
   public String getSolicitId()
   {
      return solicitId;}

   /**
    * Sole access to the tracking number associated with the solicitation ID.
    */
   public int getTracking()
   {
      return tracking;
   }

   void addReply(Envelope env)
   {
      // Throws NullPointerException if no handler was given at construction or assigned since.
      this.messageHandler.handleEnvelope(env);
   }

   /**
    * Assigns the tracking number for this Job and assigns the 'solicitId'
    * coresponding to the tracking number.
    */
   void setTracking(int tracking)
   {
      this.tracking = tracking;
      // The id is the signed decimal form, so -1 gives "-1", not the unsigned key that cancel
      // uses.
      solicitId = Integer.toString(tracking);
   }

   /**
    * Not supported; always throws ENotImplemented.
    */
   public void start()
   {
      throw new ENotImplemented("Solicitation.start()");
   }

   /**
    * Not supported; always throws ENotImplemented.
    */
   public void suspend()
   {
      throw new ENotImplemented("Solicitation.stop()");
   }
}
