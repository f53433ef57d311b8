package progress.message.zclient;

import progress.message.client.EGeneralException;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.EInterrupted;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETimeout;
import progress.message.client.ETransactionFailure;
import progress.message.client.ETransactionRollbackByBroker;

final class TransactionJob extends Job
{
   // CONSTRUCTOR ==============================================
   TransactionJob()
   {
      super();
      // Completion code 1 means still pending; any code other than 0 after a join makes checkState
      // throw.
      status = 1;
   }

   // JAVA API ==========================================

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

   private void checkState()
      throws ENotConnected,
      EIntegrityCompromised,
      ENetworkFailure,
      ETransactionFailure
   {
      // Maps the completion code to an exception; only 0 returns normally, and any unlisted code
      // becomes a network failure that carries the code.
      switch (status)
      {
         case 0:
           // ok
           break;
         case -3:
           throw new EIntegrityCompromised();
         case -5:
           throw new ENotConnected();
         case -11:
           throw new ETransactionRollbackByBroker("");
         case -12:
           throw new ETransactionFailure(
              168,
              SessionConfig.ERRMSG_TXN_ACC_VIOL);
         case -13:
            throw new ETransactionFailure(
              169,
              SessionConfig.ERRMSG_TXN_SEQ_ERR);
         case -17:
            throw new EConnectionClosing();
         default:
            throw new ENetworkFailure(
               166,
               SessionConfig.UNKNOWN_CODE + ": " + status);
      }
   }

   /**
    * @throws ETransactionRollbackByBroker the broker's transaction has rolled back.
    */
   public synchronized void join()
      throws
         EInterrupted,
         ENetworkFailure,
         ESecurityPolicyViolation,
         ETransactionFailure,
         EGeneralException
   {
      // The state is checked only after the base join returns, so the code seen is the one set at
      // completion.
      super.join();
      checkState();
   }

   /**
    * @param timeoutSeconds timeout in seconds
    * @throws ETransactionRollbackByBroker the broker's transaction has rolled back.
    */
   public void join(int timeoutSeconds)
      throws
         EInterrupted,
         ETimeout,
         ENetworkFailure,
         ESecurityPolicyViolation,
         ETransactionFailure,
         EGeneralException
   {
      // The argument is in seconds; 5 waits 5000 ms. The int multiply overflows
      // above about 2147483 seconds.
      joinMillis(timeoutSeconds * 1000);
   }


   public synchronized void joinMillis(long millis)
      throws
         EInterrupted,
         ETimeout,
         ENetworkFailure,
         ESecurityPolicyViolation,
         ETransactionFailure,
         EGeneralException
   {
      // Same checks as join; a wait that runs out before completion throws ETimeout instead.
      super.joinMillis(millis);
      checkState();
   }
}
