/*
 * Collects the subject roots, sub-subject suffixes, type codes, field tags and error codes used
 * for queues, plus helpers that build queue subjects by string concatenation. Queue names get the
 * QROOT prefix both for security subjects and for match vectors, so the two helpers work from the
 * same subject text. Client subjects sit under a separate "$QSYS.client." root built from a client
 * name and a queue name.
 */
package progress.message.util;

import progress.message.zclient.SessionConfig;
import progress.message.zclient.SubjectUtil;

public abstract class QueueUtil
{
  //Queue Subject constants

  public static final String QROOT          = "$Q.";
  public static final String SYS_QUEUE_PREFIX = "SonicMQ.";
  public static final String TEMP_QUEUE_QUALIFIER = "TemporaryQueues";
  public static final String TEMP_QUEUE_PREFIX = "$ISYS.USERS.TemporaryQueues.";
  public static final String   SETQUEUE     =   ".setQueue";
  public static final String   DELQUEUE     =   ".delQueue";
  public static final String   GETQUEUES    =   ".getQueues";
  public static final String   CLEARQUEUE   =   ".clearQueue";
  public static final String   SETQRETRIEVETHRESHOLD   =   ".setQueueRetrieveThreshold";
  public static final String   SETQSAVETHRESHOLD   =   ".setQueueSaveThreshold";
  public static final String   SETMAXQUEUESIZE   =   ".setMaxQueueSize";
  /**
   * Computed once, when the class loads, by SessionConfig with "*" for both arguments.
   */
  public static final String PREFIX = SessionConfig.getAdminPrefix("*","*");

  //Client Queue SubSubjects
  public static final String OPENRECEIVER       = ".openReceiver";
  public static final String CLOSERECEIVER      = ".closeReceiver";
  public static final String OPENBROWSER        = ".openBrowser";
  public static final String CLOSEBROWSER       = ".closeBrowser";
  public static final String OPENSENDER         = ".openSender";
  public static final String SETTEMPQUEUE       = ".setTempQueue";
  public static final String DELTEMPQUEUE       = ".delTempQueue";

  /**
   * Three distinct short codes, 1 to 3, for the kind of receive request.
   */
  public static final short RECEIVE_TYPE = 1;
  public static final short RCVNOWAIT_TYPE = 2;
  public static final short BROWSE_TYPE = 3;

  /**
   * Distinct int codes 0 to 2 for the origin of a queue.
   */
  public static final int SYSTEM_QUEUE_TYPE =  0;
  public static final int ADMIN_CREATED_QUEUE_TYPE = 1;
  public static final int TEMPORARY_QUEUE_TYPE = 2;

  // Field tags
  public static final String QUEUE_TYPE              =  "queueType";
  public static final String WRITE_ONLY              =  "writeOnly";
  public static final String WRITE_EXCLUSIVE         =  "writeExclusive";
  public static final String READ_ONLY               =  "readOnly";
  public static final String READ_EXCLUSIVE          =  "readExclusive";
  public static final String SAVE_THRESHOLD          =  "saveThreshold";
  public static final String RETRIEVE_THRESHOLD      =  "retrieveThreshold";
  public static final String MAX_QUEUE_SIZE          =  "maxQueueSize";
  public static final String GLOBAL_QUEUE            =  "global";

  /**
   * Error codes 0 to 2, with 0 as the generic case.
   */
  public static final int ERRCODE_GENERIC             = 0;
  public static final int ERRCODE_INVALID_SELECTOR    = 1;
  public static final int ERRCODE_UNAUTHORIZED_CLIENT = 2; 
  
  /**
   *This is a convenience subject prefix
   * @param clientname
   * @param qname
   * @return prefix
   */
  public static String   getQueueClientPrefix(String clientname, String qname) {
    // Joins the parts with dots, e.g. client "c1" and queue "q" give "$QSYS.client.c1.q".
    return "$QSYS.client." + clientname + "." + qname;
  }
  
  /**
   *This is a convenience subject method
   * @param clientname
   * @param qname
   * @param sname
   * @return subject
   */
  public static String   getQueueClientSubject(String clientname, String qname, String sname) {
    // Appends sname after one more dot, e.g. ("c1", "q", "x") gives "$QSYS.client.c1.q.x".
    return getQueueClientPrefix(clientname, qname) + "." + sname;
  }

  /**
   * This method gives the match vector for a given queuename
   * @param qname
   * @return match vector
   */
  public static int[] queueNameToMatchVector(String qname)
  {
    // The vector comes from the subject QROOT + qname, e.g. "$Q.orders" for queue "orders", which
    // is the same text queueNameToSecSubject returns.
    return SubjectUtil.computeMatchVector(QROOT + qname);
  }

  /*
   * routine to convert a queuename to a local queue subject for
   * the purpose of checking queue security
   */
  public static String queueNameToSecSubject(String qname)
  {
	  // Plain concatenation with QROOT; the name is not validated or escaped.
	  return QROOT + qname;
  }
}
