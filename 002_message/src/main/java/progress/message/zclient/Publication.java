/*
 * Tracks one publication on a connection as a Job whose status starts at 1 and is changed by code
 * outside this class. Both join paths first wait through the Job base and then call throwIfFailed,
 * which returns only for status 0 and otherwise throws the exception matching the code. A caller
 * that joins therefore sees either success or an exception. The destination name is kept only to
 * build the missing-publish-permission message.
 */
package progress.message.zclient;

import progress.message.client.EGeneralException;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.EInterrupted;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENoSubscribersFound;
import progress.message.client.ENotConnected;
import progress.message.client.ENotImplemented;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETimeout;
import progress.message.client.ETransactionFailure;
import progress.message.client.ETransactionRollbackByBroker;
import progress.message.client.EUnauthorizedClient;

/**
 * A Job for a publication on a connection. Joining it turns a failed
 * status into the matching exception.
 * 
 */
public class Publication extends Job 
{
    private Connection connection; 
    private Envelope envelope;
    private String destinationName = null;

    public Publication(Connection connection, String destinationName)
    {
	super();
        // If the status is still 1 when throwIfFailed runs, it falls into the default branch and
        // becomes an ENetworkFailure.
        status = 1;
        this.connection = connection;
        this.destinationName = destinationName;
    }

    public synchronized void cancel()
    {
        throw new ENotImplemented("Publication.cancel()");
    }

    private void throwIfFailed() 
        throws ENoSubscribersFound, ENetworkFailure, ESecurityPolicyViolation, 
               ETransactionFailure, EGeneralException
    {
	// Each code maps to exactly one exception. Codes -19, -21 and -20 reuse the message field set
	// on the job, and any code not listed, including the initial 1, becomes an ENetworkFailure
	// whose text ends with the raw status.
	switch (status) 
	{
	case 0:
	    return;

	case -3:
	    throw new EIntegrityCompromised(); 

        case -14:
            throw new ENoSubscribersFound("");

	case -5:
	    throw new ENotConnected();

	case -13:
	    throw new ETransactionFailure(169,
		SessionConfig.ERRMSG_TXN_SEQ_ERR);

	case -12:
	    throw new ETransactionFailure(168,
		SessionConfig.ERRMSG_TXN_ACC_VIOL);

        case -11:
            throw new ETransactionRollbackByBroker("");

        case -6:
            // For example, a status of -6 on destination orders gives the no-publish-permission
            // text followed directly by orders.
            throw new EUnauthorizedClient(SecurityConfig.ERRMSG_NO_PUBLISH_PERM+destinationName);

        case -15:
            throw new EGeneralException(3005,
                SessionConfig.ERRMSG_QUEUE_NOT_FOUND);

       case -16:
            throw new EGeneralException(3004,
                                        SessionConfig.MSG_TOO_LARGE);

        case -17:
            throw new EConnectionClosing();
 
       case -18:
            throw new EFlowControlException(311,
                         prAccessor.getString("QUEUE_DEST_BLOCKED"));

       case -19:
            throw new EGeneralException(2500, message);

        case -21:
            throw new EGeneralException(2501, message);

        case -20:
            throw new EGeneralException(2502, message);

	case -10:
	    throw new ESecurityGeneralException(prAccessor.getString("STR082"));

	default:
            throw new ENetworkFailure(166,
                SessionConfig.UNKNOWN_CODE+": "+status); 
	}
    }

    public Connection getConnection()
    {
        return connection;
    }

    public synchronized void join() 
        throws EInterrupted, ENoSubscribersFound, ENetworkFailure,
               ESecurityPolicyViolation, ETransactionFailure, 
               EGeneralException
    {
	super.join();
	throwIfFailed();
    }

    public void join(int timeoutSeconds)
	throws EInterrupted, ETimeout, ENoSubscribersFound, ENetworkFailure,
               ESecurityPolicyViolation, ETransactionFailure, 
               EGeneralException
    {
	// Seconds are multiplied by 1000 in int arithmetic before widening to long, so 30 becomes
	// 30000 milliseconds.
	joinMillis(timeoutSeconds * 1000);
    }

    synchronized void joinMillis(long millis)
	throws EInterrupted, ETimeout, ENoSubscribersFound, ENetworkFailure,
               ESecurityPolicyViolation, EGeneralException
    {
	super.joinMillis(millis);
	throwIfFailed();
    }

    public synchronized void start()
    {
    }

    public void suspend()
    {
    }

}
