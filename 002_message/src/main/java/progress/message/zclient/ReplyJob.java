/*
 * Holds one request's pending reply: a caller blocks in join until another thread hands over an
 * envelope or message, which stores it, sets the status to zero and wakes waiters. Each join
 * variant then returns on zero or turns any other status into a matching exception. Start, suspend
 * and cancel do nothing.
 */
package progress.message.zclient;

import progress.message.client.EGeneralException;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.EInterrupted;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETimeout;
import progress.message.msg.IMgram;

class ReplyJob extends Job
{
   // CONSTRUCTOR ============================================
   ReplyJob()
   {
      super();
      // Code 1 marks the reply as not yet delivered; join waits while it stands.
      status = 1;
   }

   // JAVA API ===============================================

   public void start()
   {
      // default no action
   }

   public void suspend()
   {
      // default no action
   }

   public void cancel()
   {
      // default no action
   }

   // PROTOCOL ================================================

   private Envelope reply;

   /**
    * Stays null until deliverReply runs, so a job finished through deliverMgram returns null here.
    */
   Envelope getReply()
   {
      return reply;
   }


   private IMgram mgram;

   /**
    * Null unless deliverMgram completed the job.
    */
   IMgram getReplyMgram()
   {
      return mgram;
   }

   // JOB CONTROL ==============================================

   public synchronized void join()
      throws
         EInterrupted,
         ENetworkFailure,
         ESecurityPolicyViolation,
         EGeneralException
   {
      // Status is read once the inherited wait returns; if it is still 1, it falls to the default
      // case and raises ENetworkFailure 155 with the unknown code appended.
      super.join();
      // These cases must stay in step with those in joinMillis; unlisted codes raise a network
      // failure.
      switch (status)
      {
         case 0:
           // ok
           break;
         case -3:
           throw new EIntegrityCompromised();
         case -5:
           throw new ENotConnected();
         case -17:
            throw new EConnectionClosing();
         default:
            throw new ENetworkFailure(
               155,
               SessionConfig.UNKNOWN_REQ_CODE + ": " + status);
      }
   }

   /**
    * @param timeoutSeconds timeout in seconds
    */
   public void join(int timeoutSeconds)
      throws
         EInterrupted,
         ETimeout,
         ENetworkFailure,
         ESecurityPolicyViolation,
         EGeneralException
   {
      // Five seconds becomes 5000 ms; the product is an int, so values above about 2147483 seconds
      // overflow before widening to long.
      joinMillis(timeoutSeconds * 1000);
   }

   synchronized void joinMillis(long millis)
      throws
         EInterrupted,
         ETimeout,
         ENetworkFailure,
         ESecurityPolicyViolation,
         EGeneralException
   {
      super.joinMillis(millis);
      switch (status)
      {
         case 0:
           // ok
           break;
         case -3:
           throw new EIntegrityCompromised();
         case -5:
           throw new ENotConnected();
         case -17:
            throw new EConnectionClosing();
         default:
            throw new ENetworkFailure(
               155,
               SessionConfig.UNKNOWN_REQ_CODE + ": " + status);
      }
   }

   synchronized void deliverReply(Envelope reply)
   {
      // Setting status and the reply under the lock before notifyAll means a woken joiner sees
      // code 0 with the reply already stored.
      status = 0; // completion OK
      this.reply = reply;
      notifyAll();
   }

   synchronized void deliverMgram(IMgram mgram)
   {
      status = 0; // completion OK
      this.mgram = mgram;
      notifyAll();
   }
}
