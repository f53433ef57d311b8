/*
 * Passes each reply envelope to the connection job registered under its tracking number;
 * non-replies, untracked envelopes and unknown keys are dropped.
 */
package progress.message.zclient;

class ReplyDispatcher implements IMessageHandler
{
   public void handleMessage(Session session, Envelope env)
   {
      try
      {
         if (env.isReply() == false)
            return;

         Connection conn = session.getConnection();
         long replyTracking = env.getReplyTracking();
         long jobKey = replyTracking & 0x00000000FFFFFFFFL;
         Job job = conn.getJob(jobKey);
         if (job instanceof ReplyJob)
         {
            // Only a ReplyJob is removed, since one reply finishes it; a Solicitation stays
            // registered to collect more.
            conn.removeJob(jobKey);
            ((ReplyJob)job).deliverReply(env);
         }
         else if (job instanceof Solicitation)
         {
            ((Solicitation)job).addReply(env);
         }

      }
      catch (ENoTrackingNum enten)
      {
         // no tracking number, nothing to dispatch
      }
   }
}
