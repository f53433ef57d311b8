package progress.message.zclient;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import progress.message.client.EAlreadyInTransaction;
import progress.message.client.EChannelTransactionFailure;
import progress.message.client.EEmptyEnvelope;
import progress.message.client.EEnvelopeIsNotRequest;
import progress.message.client.EGeneralException;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.EInterrupted;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EMessageTypeMismatch;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENoSubscribersFound;
import progress.message.client.ENotConnected;
import progress.message.client.ENotInTransaction;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ESubjectNotSet;
import progress.message.client.ETimeout;
import progress.message.client.ETransactionAlreadyPrepared;
import progress.message.client.ETransactionFailure;
import progress.message.client.ETransactionRollbackByBroker;
import progress.message.client.EUnknownTransaction;
import progress.message.client.EUnusableConnection;
import progress.message.client.EUsage;
import progress.message.client.EXADuplicateXidException;
import progress.message.client.EXAThereIsNoXidException;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.resources.prMessageFormat;
import progress.message.util.ArrayUtil;

/**
The Session object provides methods to publish, request and subscribe
to messages through the broker, optionally within a transaction.

**/
public class Session {

  /**
   * Transaction states. In BEGIN_PENDING and PREPARE_PENDING the broker has not been told anything
   * yet. The first transacted publish, solicit or guaranteed ack begins the transaction remotely,
   * while commit or rollback just reset the state locally.
   */
  private static final short STATE_NONE = 0;
  private static final short STATE_BEGIN_PENDING = 1;
  private static final short STATE_ACTIVE = 2;
  private static final short STATE_PREPARE_PENDING = 3;
  private static final short STATE_PREPARED = 4;

  /** Parent <code>Connection</code> that spawned this <code>Session</code> */
  protected Connection connection;


  private short txnState;

  /**
   * The broker assigns this on begin and replaces it on a synchronous commit or rollback. It is
   * sent with every transactional request, including the XA end, join, resume and suspend calls.
   */
  private int transactionId;

  /**
  Blocking solicits of current transaction in progress.
  */
  private Vector solicitations;

  /**
   * Guaranteed envelopes acknowledged within the current transaction. It is read through m_count
   * and m_data while synchronized on the vector itself, and emptied by setting m_count to 0.
   */
  private FastVector txnEnvelopes;

  /** Indicates a XA broker type (true) or a non XA broker type (false)*/
  private boolean xaTxn = false;

  /** Indicates an asynchronous transaction operation */
  public static final int ASYNC = 0;

  /** Indicates a synchronous transaction operation */
  public final static int SYNC = 0xFFFFFFFF;

  /**
   * Construct a new <code>Session</code> object for a <code>Connection</code>.
   *
   * @param conn The parent <code>Connection</code> that spawned this
   * <code>Session</code>
   */
  public Session(Connection conn)
      throws EGeneralException, EParameterIsNull, EUnusableConnection
  {
    // The null check comes first so that a null conn gives EParameterIsNull rather than failing on
    // isUnusable.
    if (conn == null) {
      throw new EParameterIsNull("parent");
    }

    if (conn.isUnusable()) {
      throw new EUnusableConnection();
    }

    connection = conn;
    txnState = STATE_NONE;
    solicitations = new Vector();
    txnEnvelopes = new FastVector();

    // Registered with the connection last, once every field is set.
    conn.addSession(this);
  }

  /**
   * Construct a new <code>Session</code> object for a
   * <code>Connection</code>.
   *
   * @param conn The parent <code>Connection</code> that spawned this
   * <code>Session</code>
   *
   * @param txnId The transaction ID to be associated with the Session.
   * (This constructor should be called only when there is a need to explicitly
   * reproduce a transaction context on the broker.)
   */
  public Session(Connection conn, int txnId)
      throws EGeneralException, EParameterIsNull, EUnusableConnection
  {
    // Chains through the XA constructor, so a session built with a transaction id is always XA.
    this(conn, true);
    transactionId = txnId;
    // Starts PREPARED, so only commitWork or rollbackWork get through for this id. Publishing,
    // soliciting, transacted acks and prepareWork throw ETransactionAlreadyPrepared.
    txnState = STATE_PREPARED;
  }

  /**
   * Construct a new <code>Session</code> object for a <code>Connection</code>.
   *
   * @param conn The parent <code>Connection</code> that spawned this Session.
   * @param isXATxn used to indicate mode of operation, XA compliant or not.
   */
  public Session(Connection conn, boolean isXATxn)
      throws EGeneralException, EParameterIsNull, EUnusableConnection
  {
    this(conn);
    this.xaTxn = isXATxn;
  }

  /**
   * Acknowledge the receipt of an envelope previously handed to
   * {@link MessageHandler#handleMessage(Session, Envelope)}
   *
   * @param env the envelope being acknowledged
   */
  public void acknowledge(Envelope env) throws ENetworkFailure,
      ESecurityPolicyViolation, ETransactionFailure, EGeneralException {
    acknowledge(env, false);
  }

  /**
   * Acknowledge the receipt of an envelope previously handed to
   * {@link MessageHandler#handleMessage(Session, Envelope)}
   *
   * @param env the envelope being acknowledged
   * @param isSync Send acknowledgement and wait for confirmation.
   */
  public void acknowledge(Envelope env, boolean isSync) throws
      ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure,
      EGeneralException {
    // The -1 is passed along as the timeout of a transacted acknowledgement.
    acknowledge(env, isSync, -1);
  }

  /**
   * Acknowledge the receipt of an envelope previously handed to
   * {@link MessageHandler#handleMessage(Session, Envelope)}
   *
   * @param env the envelope being acknowledged
   * @param isSync Send acknowledgement and wait for confirmation.
   * @param timeout the timeout passed along with a transacted
   *        acknowledgement, or -1
   */
  public void acknowledge(Envelope env, boolean isSync, long timeout) throws
      ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure,
      EGeneralException {
    // If acknowledge has been sent already then do nothing to avoid error
    if (env.isGuarAckSent())
      return;

    // Non-guaranteed envelopes are acknowledged at once in any transaction state, and skip the
    // connection check below.
    if (!env.isGuaranteed()) {
      env.sendGuarAck(connection, isSync, false);
      return;
    }

    // before checking transaction status, check broker connection
    if (!connection.hierarchicallyConnected())
      throw new ENotConnected();

    switch (txnState) {
      case STATE_NONE:
        /* Envelope not part of a transaction, ack it immediately */
        env.sendGuarAck(connection, isSync, false);
        return;

      case STATE_BEGIN_PENDING:
        // No break here. beginRemoteTransaction sets transactionId and moves the state to ACTIVE,
        // and the ACTIVE case below then records and acknowledges the envelope within that new
        // transaction.
        beginRemoteTransaction();

      case STATE_ACTIVE:
        long guarTrackingNum = env.getGuarTracking();

        /* Since the envelope is guaranteed and bound to a transaction, then
           delay the ack until transaction commit */
        synchronized (this.txnEnvelopes) {
          // Recorded so that a commit sends the final acknowledgement and a rollback drops it. It
          // shares its lock with releaseEnvelopes, markEnvelopesAcked and rollbackWork.
          this.txnEnvelopes.addElement(env);
        }

        /* Acknowledge synchronously within the current transaction */
        connection.acknowledgeGuar(guarTrackingNum, true, transactionId, timeout);
        return;

      // Once prepare has started, no further work may join the transaction.
      case STATE_PREPARE_PENDING:
      case STATE_PREPARED:
        throw new ETransactionAlreadyPrepared("");
    }
  }

  /**
   * Acknowledge a guaranteed queue message, unless it was already
   * acknowledged or forward acknowledged.
   * @param env the envelope being acknowledged
   * @param timeout the timeout passed along with the acknowledgement
   * @throws ENetworkFailure
   * @throws ESecurityPolicyViolation
   * @throws ETransactionFailure
   * @throws EGeneralException
   */
  public void acknowledgeQmsg(Envelope env, long timeout) throws
      ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure,
      EGeneralException {
    // If acknowledge has been sent already then do nothing to avoid error
    if (env.isGuarAckSent())
      return;

    // Unlike acknowledge, a non-guaranteed queue message gets no acknowledgement at all.
    if (!env.isGuaranteed())
      return;

    // Nothing is sent for an envelope that reports forwardAcknowledged.
    if (env.forwardAcknowledged())
      return;

    // before checking transaction status, check broker connection
    if (!connection.hierarchicallyConnected())
      throw new ENotConnected();

    switch (txnState) {
      case STATE_NONE:
        /* Envelope not part of a transaction, ack it immediately */
			       long guarTrackingNum =
						env.getGuarTracking();
				    // Outside a transaction, 0 is passed as the transaction id, and the envelope
				    // is not kept in txnEnvelopes.
				    connection.acknowledgeQueued(guarTrackingNum, false,0, timeout);
        return;

      case STATE_BEGIN_PENDING:
        // No break here. Once beginRemoteTransaction has made the session ACTIVE, the ACTIVE case
        // below records the envelope and acknowledges it within the new transaction.
        beginRemoteTransaction();

      case STATE_ACTIVE:
        long txnTrackingNum = env.getGuarTracking();

        /* Since the envelope is guaranteed and bound to a transaction, then
           delay the ack until transaction commit */
        synchronized (this.txnEnvelopes) {
          this.txnEnvelopes.addElement(env);
        }

        /* Acknowledge synchronously within the current transaction */
	    connection.acknowledgeQueuedInTxn(txnTrackingNum, true, transactionId, timeout);

        return;

      case STATE_PREPARE_PENDING:
      case STATE_PREPARED:
        throw new ETransactionAlreadyPrepared("");
    }
  }

  /**
   * Begin a global transaction, for brokers of type XA only. The initial state
   * of the transaction manager for the session is that there is no
   * transaction in progress. The <code>beginGlobalTransaction()</code> method
   * places the session into a transaction state. A transaction state is broken
   * by a call to <code>commitWork()</code> or <code>rollbackWork()</code>.
   * @param xid The XA transaction identifier. XA compliant brokers must
   * implement the Xid and concrete representation for it.
   * @exception EUnusableConnection is thrown when the broker connection
   * cannot be recovered
   * @exception EAlreadyInTransaction is thrown when there is already a
   * transaction currently started on the session
   * @exception ETransactionFailure is thrown if the reply of the broker to
   * the beginGlobalTransaction request is invalid
   * @exception EXADuplicateXidException is thrown if duplicate xid already
   * exists at the broker.
   * @exception EGeneralException is thrown if the request to the broker fails.
   */
  public void beginGlobalTransaction(Object xid)
      throws EUnusableConnection, EAlreadyInTransaction, ETransactionFailure,
      EXADuplicateXidException, EGeneralException {
    Message request;
    Message reply;

    // Non-XA sessions are refused before the xid is checked, so they get EUsage even with a null
    // xid.
    if (!isXATxn())
      throw new EUsage(99, "non XA txn should not start by this method.");
    if (xid == null)
      throw new EParameterIsNull("xid");
    if (connection.isUnusable())
      throw new EUnusableConnection();

    if (txnState != STATE_NONE)
      throw new EAlreadyInTransaction();

    try {
      request = new Message(connection.getAdminPrefix() + ".beginGlobalTransaction");
      request.writeObject(xid);

      reply = request(request);
      short code = reply.readShort();
      switch (code) {
        // The transaction id follows the code only on success.
        case 0:
          transactionId = reply.readInt();
          txnState = STATE_ACTIVE;
          return;
        case 11:
          throw new EXADuplicateXidException(xid.toString());
        default: //should not occur
          throw new ETransactionFailure(126, SessionConfig.INVALID_BEG_TXN_REPLY);
      }
    } catch (ENoSubscribersFound e) {
      // No subscriber answered the admin request. This is reported as the broker admin client
      // being unreachable, and the same mapping appears in every admin call below.
      throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
    } catch (EGeneralException e) {
      // Exceptions thrown for broker reply codes pass out unchanged. Only a failure to write the
      // request or read the reply becomes ETransactionFailure.
      throw e;
    } catch (IOException ex) {
      throw new ETransactionFailure(126, SessionConfig.INVALID_BEG_TXN_REPLY);
    }
  }

  /**
   * Begin a new transaction.
   * <br><br>
   * A transaction is ended when a commitWork or rollbackWork is performed.
   * Publish and message acknowledgement are atomic operations within the
   * duration of a transaction.
   *
   * @throws EUnusableConnection is thrown when the broker connection
   * cannot be recovered
   * @throws EAlreadyInTransaction is thrown when there is already a
   * transaction currently started on the session
   */
  public void beginWork()
      throws EUnusableConnection, EAlreadyInTransaction, ETransactionFailure,
      EGeneralException {
    if (connection.isUnusable())
      throw new EUnusableConnection();

    if (txnState != STATE_NONE)
      throw new EAlreadyInTransaction();

    beginRemoteTransaction();
  }


  /**
   * For internal use
   */
  protected Envelope buildEnvelope(IMessage msg) {
    Subject subj = connection.getSubjectTree().
        getSubjectNode(msg.getSubject());
    return new Envelope(msg, subj.getPublishLabel());
  }

  /**
   * Method buildSubscribeMessage.
   * @param subject
   * @param label
   * @param selector
   * @param noDup
   * @return Message
   * @throws EInvalidSubjectSyntax
   */
  protected Message buildSubscribeMessage(String subject, Label label,
      String selector, boolean noDup) throws EInvalidSubjectSyntax {
    // Uses the admin prefix built from the connection's effective uid and application id.
    Message msg = new Message(SessionConfig.getAdminPrefix(
        connection.getEffectiveUid(), connection.getApplicationId()) +
        ".subscribe");

    try {
      msg.writeUTF(subject);
      // The field order (subject, label, selector, noDup) must match the order the receiver reads
      // them in.
      label.serialize(msg);

      // A null selector is written as an empty string, so the field is always present.
      msg.writeUTF(selector != null ? selector : "");
      msg.writeBoolean(noDup);

    } catch (IOException e) {
      throw new EInvalidSubjectSyntax(prMessageFormat.format(prAccessor.getString(
          "STR138"), new Object[] {e.toString()}));
    }
    return msg;
  }

  /**
   * Method buildUnsubscribeMessage.
   * @param subject
   * @return Message
   * @throws EInvalidSubjectSyntax
   */
  protected Message buildUnsubscribeMessage(String subject) throws
      EInvalidSubjectSyntax {
    Message msg = new Message(SessionConfig.getAdminPrefix(
        connection.getEffectiveUid(), connection.getApplicationId()) +
        ".unsubscribe");

    try {
      msg.writeInt(0);
      msg.writeUTF(subject);
    } catch (IOException e) {
      throw new EInvalidSubjectSyntax(prMessageFormat.format(prAccessor.getString(
          "STR138"), new Object[] {e.toString()}));
    }
    return msg;
  }

  /**
   * Clear the list of envelopes in current transaction (in progress),
   * essentially acknowledging all messages received.
   */
  private void releaseEnvelopes() throws ENetworkFailure,
      ESecurityPolicyViolation, EGeneralException {
    // Solicitations are only forgotten at commit, not cancelled.
    this.solicitations.removeAllElements();

    synchronized (this.txnEnvelopes) {
      // acknowledge guaranteed enveloped received as part of transaction
      for (int i = 0; i < this.txnEnvelopes.m_count; i++) {
        Envelope env = (Envelope) this.txnEnvelopes.m_data[i];

        env.sendGuarAck(connection, false, true);
      }

      // Emptied by count only. m_data keeps the old references until they are overwritten.
      this.txnEnvelopes.m_count = 0;
    }
  }

  /**
   * Close the <code>Session</code>.
   */
  public void close() {
    // Only detaches the session from the connection. An open transaction is neither committed nor
    // rolled back here.
    connection.removeSession(this);
  }

  /**
   * Commit the transaction, making all messages received and sent during the
   * transaction persistent.
   */
  public void commitWork() throws ENotInTransaction, EUnusableConnection,
      EUnknownTransaction, ETransactionRollbackByBroker, ETransactionFailure,
      ENetworkFailure, ESecurityPolicyViolation, EGeneralException {
    // Asynchronous, channel-less commit with a null xid. On an XA session this ends in
    // EParameterIsNull.
    commitWork(false, null, -1, null);
  }

  /** Commit the transaction, for the given xid when XA compliant */
  public synchronized void commitWork(boolean isSync,
      Object xid) throws ENotInTransaction,
      EUnusableConnection, EUnknownTransaction, ETransactionRollbackByBroker,
      ETransactionFailure, ENetworkFailure, ESecurityPolicyViolation,
      EGeneralException {
    commitWork(isSync, null, -1, xid);
  }

  /**
   * Commit the transaction, making all messages received and sent during the
   * transaction persistent.
   * @param isSync set to true will enable a synchronous commit
   *               i.e. send messages down and wait for confirmation.
   * @param channelName a channel name will allow the broker to perform special
   *                    execution for the channel.  If null is passed the
   *                    broker will perform default commit action.
   * @param _timeout a timeout value sent to the broker with a channel commit.
   */
  public synchronized void commitWork(boolean isSync, String channelName, long _timeout)
      throws ENotInTransaction, EUnusableConnection, EUnknownTransaction,
      ETransactionRollbackByBroker, ETransactionFailure, ENetworkFailure,
      ESecurityPolicyViolation, EGeneralException {
    commitWork(isSync, channelName, _timeout, null);
  }

  /**
   * Commit the transaction, making all messages received and sent during the
   * transaction persistent.
   * @param isSync set to true enables a synchronous commit;
   *               i.e. send messages down and wait for confirmation.
   * @param channelName A channel name allows the broker to perform special
   *                    execution for the channel. If null is passed, then the
   *                    broker performs default commit action.
   * @param _timeout A timeout value sent to the broker with a channel commit.
   * @param xid for XA compliant broker only. The payload is a Xid object,
   *            provisioned by an XA Resource Manager. It is up to the user
   *            to provide an instance of Xid.
   */
  public synchronized void commitWork(boolean isSync, String channelName,
      long _timeout, Object xid)
      throws ENotInTransaction, EUnusableConnection,
      EUnknownTransaction, ETransactionRollbackByBroker,
      ETransactionFailure, ENetworkFailure,
      ESecurityPolicyViolation, EGeneralException {
    // Forwards with requestNoDup false, so lockingFlag 14 and the empty lockingInfo are never
    // written to any commit message.
    commitWork(isSync, channelName, _timeout, xid, false,
        14, "");
  }

  /**
   * Commit a transaction
   */
  public synchronized void commitWork(boolean isSync, String channelName,
      long _timeout, Object xid, boolean requestNoDup, int lockingFlag,
      String lockingInfo)
      throws ENotInTransaction, EUnusableConnection,
      EUnknownTransaction, ETransactionRollbackByBroker,
      ETransactionFailure, ENetworkFailure,
      ESecurityPolicyViolation, EGeneralException {
    String msgCommitReplyUnknown =
        prAccessor.getString("STR135");
    String msgCommitTxn = prAccessor.getString("STR136");

    try {
      Message msg = null;
      Message reply = null;
      boolean restoreTxn = false;
      int txnIdRestore = 0;

      // Checked before the state switch, so on an unusable connection even a locally pending
      // transaction keeps its state.
      if (connection.isUnusable())
             throw new EUnusableConnection();

      commitState:
      switch (txnState) {
        case STATE_NONE:
          throw new ENotInTransaction(
              prAccessor.getString("STR132"));

        // In a pending state nothing has been sent to the broker, so the transaction is ended
        // locally. Its envelopes are still acknowledged by releaseEnvelopes after the switch.
        case STATE_BEGIN_PENDING:

        case STATE_PREPARE_PENDING:
          this.txnState = STATE_NONE;

          // envelopes are released below the switch
          break;

        case STATE_PREPARED:
        case STATE_ACTIVE:
          short code;
          boolean useMgram = false;
          IMgram txnRequest = null;
          ReplyJob job = null;

          // Without a channel, XA sessions commit by xid through the admin subject, and other
          // sessions send a transaction request mgram.
          if (channelName == null) {
            if (isXATxn()) {
              if (xid == null)
                throw new EParameterIsNull("xid");

              msg = new Message(connection.getAdminPrefix() + ".commitGlobalTransaction");
              msg.writeObject(xid);
              msg.writeInt(transactionId);
              msg.writeBoolean(isSync);
            } else {
              // a plain commit is sent as a transaction request mgram
              useMgram = true;
              // The job is registered before the mgram is built and sent. addRequest yields the
              // request id written into the mgram, and the reply is matched back to this job by
              // that id.
              job = new ReplyJob();
              int requestId = connection.addRequest(job);
              txnRequest = MgramFactory.getMgramFactory().buildTxnRequest(isSync,
                  transactionId, requestId, connection.getClientId(),
                  connection.getChannel());
            }
          } else { /* !null*/

            // With requestNoDup false, commitTransactionNoDup is sent without locking fields. With
            // true, commitChannelTransactionNoDup is sent with lockingFlag and lockingInfo
            // appended. Fields are written in the order the broker reads them.
            if (!requestNoDup) { /* !requestNoDup*/
              // commit queue
              msg = new Message(connection.getAdminPrefix() + ".commitTransactionNoDup");
              msg.writeInt(transactionId);
              msg.writeBoolean(isSync);
              msg.writeUTF(channelName);
              msg.writeLong(_timeout);
            } else {
				msg = new Message(connection.getAdminPrefix() + ".commitChannelTransactionNoDup");
				msg.writeInt(transactionId);
				msg.writeBoolean(isSync);
				msg.writeUTF(channelName);
				msg.writeLong(_timeout);
				msg.writeInt(lockingFlag);
				msg.writeUTF(lockingInfo);
            }
          } /* null or !null */

          if (useMgram) {
            connection.getClientSender().send(txnRequest);
            job.join();
            IMgram replyMgram = job.getReplyMgram();
            // payload: reply code, 4 skipped bytes, transaction id to continue with
            int offset = 0;
            // Offsets: the code takes bytes 0 to 1, bytes 2 to 5 are skipped, and the id takes
            // bytes 6 to 9. The id is read on every reply but applied only on a synchronous
            // commit.
            code = ArrayUtil.readShort(replyMgram.getPayload(), offset);
            offset += 2;
            offset += 4;
            txnIdRestore = ArrayUtil.readInt(replyMgram.getPayload(), offset);
            offset += 4;
          } else {
            reply = request(msg);
            code = reply.readShort();
          }

          switch (code) {
            // On success the envelopes are first marked user-acked, then break commitState skips
            // the rollback handling and goes to releaseEnvelopes after the outer switch. A
            // synchronous commit then continues in ACTIVE with the id sent by the broker.
            case 0:
              this.txnState = STATE_NONE;
              if (isSync) {
                if (!useMgram) {
                  txnIdRestore = reply.readInt();
                }
                restoreTxn = true;
              }
              markEnvelopesAcked();
              break commitState;

            // For a prepared transaction, an unknown transaction is an error. Otherwise code 2 is
            // handled like code 4, as a broker rollback after this switch. The throw leaves
            // txnEnvelopes untouched.
            case 2:
              if (this.txnState == STATE_PREPARED) {
                this.txnState = STATE_NONE; //enable reuse of session connection
                throw new EUnknownTransaction("");
              }
              break;

            // Codes 3, 6, 11, 12 and 13, and unknown codes, throw with txnState unchanged, so the
            // transaction can still be retried or rolled back.
            case 3:
              throw new ETransactionFailure(125, msgCommitTxn);

            case 4:
              break;

            case 6:
              throw new ETransactionFailure(158,
                  SessionConfig.ERRMSG_TXN_ACC_VIOL);

            // These codes end the transaction as a success does (state reset, envelopes
            // acknowledged, id restored when synchronous), but the broker code is still reported
            // as an ETransactionFailure.
            case 7:
            case 8:
            case 9:
            case 10:
              this.txnState = STATE_NONE;
              if (isSync) {
                if (!useMgram) {
                  txnIdRestore = reply.readInt();
                }
                restoreTxn = true;
              }

              releaseEnvelopes();

              if (restoreTxn) {
                restoreTransaction(txnIdRestore);
              }

              /* logical application level error, tell user to abort and give up */
              throw new ETransactionFailure(code,
                  "Duplicate Transaction Detection exception");

            case 11:
              if (xid == null)
                throw new EXADuplicateXidException("null"); //should not occur
              else
                throw new EXADuplicateXidException(xid.toString());

            case 12:
              if (xid == null)
                throw new EXAThereIsNoXidException("null");
              else
                throw new EXAThereIsNoXidException(xid.toString());

            // The broker's wait is relative, and the exception carries an absolute retry time in
            // ms. A wait of 0 or less means retry at once. For example, a wait of 2000 at clock T
            // gives a retry time of T+2000.
            case 13:
              long waitTime = reply.readLong();
              long timeToRetryBegin;

              if (waitTime > 0)
                timeToRetryBegin = System.currentTimeMillis() + waitTime;
              else
                timeToRetryBegin = System.currentTimeMillis();

              EChannelTransactionFailure e =
                  new EChannelTransactionFailure(code,
                  "Channel active");
              e.setTime(timeToRetryBegin);
              throw e;

            default:
              throw new ETransactionFailure(124, msgCommitReplyUnknown);
          } /* switch */

          // the transaction is unknown to or was rolled back by the broker
          this.txnState = STATE_NONE; //enable reuse of session connection

          // A synchronous reply carries the next transaction id after the code. The session is
          // left ACTIVE on that id even though the rollback exception is thrown.
          if (isSync) {
            if (!useMgram) {
              txnIdRestore = reply.readInt();
            }
            restoreTxn = true;
          }

          // Envelopes are still acknowledged when the broker rolled the transaction back.
          releaseEnvelopes();

          if (restoreTxn) {
            restoreTransaction(txnIdRestore);
          }

          throw new ETransactionRollbackByBroker("");

      } /* switch */
      releaseEnvelopes();

      if (restoreTxn) {
        restoreTransaction(txnIdRestore);
      }

    } catch (ENoSubscribersFound e) {
      throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
    } catch (EGeneralException eg) {
      throw eg;
    } catch (IOException ex) {
      throw new ETransactionFailure(124, msgCommitReplyUnknown);
    }
  }

  /**
   * Commit a transaction without an xid
   */
  public synchronized void commitWork(boolean isSync, String channelName,
      long _timeout, boolean requestNoDup, int lockingFlag, String lockingInfo)
      throws ENotInTransaction, EUnusableConnection,
      EUnknownTransaction, ETransactionRollbackByBroker,
      ETransactionFailure, ENetworkFailure,
      ESecurityPolicyViolation, EGeneralException {
    commitWork(isSync, channelName, _timeout, null, requestNoDup, lockingFlag,
        lockingInfo);
  }

  /**
   * End the global transaction that is associated with the distinguished xid
   * supplied as parameter.
   * @param xid an XA transaction identifier. The XA compliant broker must
   * implement the Xid interface and a concrete representation for it.
   * @exception EParameterIsNull is thrown if the parameter xid is null
   * @exception EUnusableConnection is thrown is the connection to the broker
   * cannot be recovered
   * @exception ENetworkFailure is thrown if this call failed to send the broker a
   * message to end the global transaction
   * @exception EXAThereIsNoXidException if a transaction associated with the
   * specified xid can not be provisioned
   */
  public void endGlobalTransaction(Object xid)
      throws EParameterIsNull, EUnusableConnection, ENetworkFailure,
      EXAThereIsNoXidException, ETransactionFailure {

    if (xid == null)
        throw new EParameterIsNull("xid");
    if (connection.isUnusable())
        throw new EUnusableConnection();

      try {
        Message msg = new Message(connection.getAdminPrefix() + ".endGlobalTransaction");
        msg.writeObject(xid);
        // Sends the session's current transactionId with the xid. No outcome here changes
        // txnState.
        msg.writeInt(transactionId);

        Message reply = request(msg);
        short code = reply.readShort();
        switch (code) {
          case 0:
            break;
          case 2:
            throw new ETransactionFailure(126,
                "txn(" + transactionId + ") not found in broker.");
          case 3:
            throw new ETransactionFailure(126,
                "txn(" + transactionId + ") sequence error in broker.");
          case 12:
            throw new EXAThereIsNoXidException(xid.toString());
          default: // should not occur
            throw new ETransactionFailure(126, SessionConfig.INVALID_BEG_TXN_REPLY);
        }
      } catch (ENoSubscribersFound e) {
        throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
      } catch (IOException e) {
        throw new ETransactionFailure(126,
            prAccessor.getString("INVALID_END_TXN_REPLY"));
      }
  }

  /**
   * Returns the parent <code>Connection</code> of this session.
   */
  public Connection getConnection() {
    return this.connection;
  }


  /**
   * Method getPreparedGlobalTransactions.
   * @return Vector
   * @throws EUnusableConnection
   * @throws ENetworkFailure
   * @throws ETransactionFailure
   */
  public Vector getPreparedGlobalTransactions()
      throws EUnusableConnection, ENetworkFailure, ETransactionFailure {
    if (connection.isUnusable())
        throw new EUnusableConnection();

    Vector result = new Vector();

    try {
      Message msg = new Message(connection.getAdminPrefix() +
          ".getPreparedGlobalTransactions");
      Message reply = request(msg);
      // The reply holds a count followed by that many serialized objects. A count of 0 yields an
      // empty Vector.
      int size = reply.readInt();
      for (int i = 0; i < size; i++) {
        result.addElement(reply.readObject());
      }
    } catch (ENoSubscribersFound e) {
      throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
    } catch (ClassNotFoundException ex) {
      // A reply object whose class cannot be loaded here is reported as a network failure.
      throw new ENetworkFailure(176,
          "ClassNotFound from rep.readObject()");
    } catch (IOException ex) {
      throw new ETransactionFailure(126,
          prAccessor.getString("INVALID_END_TXN_REPLY"));
    }
    return result;
  }

  /**
   * Call the broker to determine whether guaranteed publish is allowed for a
   * subject by ACL list
   * @param subject String
   * @return boolean
   */
  public boolean isGuaranteedAllowed(String subject) {
    return checkOperationAllowed("GUARANTEE", subject);
  }

  /**
   * Returns true if there is an ongoing transaction in the current session
   * and false otherwise
   */
  public boolean isInWorkScope() {
    // Pending and prepared states also count as being in a transaction.
    if (txnState == STATE_NONE)
      return false;
    return true;
  }

  /**
   * Asks the broker whether the operation is allowed on the subject. A false result covers both a
   * denial and every case where the broker was not or could not be asked: an unusable or
   * disconnected connection, a null or empty subject, or any exception.
   */
  private boolean checkOperationAllowed(String operation, String subject) {
    Message msg;
    boolean isAllowed = false;

    if (connection.isUnusable() ||
        !connection.hierarchicallyConnected()||
        subject == null||
        subject.compareTo("") == 0)
      return isAllowed;

    try {
      msg = new Message(connection.getAdminPrefix() + "." +
                        "isOperationAllowed");
      msg.writeUTF(operation);
      msg.writeUTF(subject);
      Message reply = request(msg);
      isAllowed = reply.readBoolean();
    } catch (Exception e) {
      /* any exception, ignore it, the broker may not be available any more
       * just return false.
       */
    }
    return isAllowed;
  }

  /**
   * Call the broker to determine whether publish is allowed for a subject
   * by ACL list
   * @param subject String
   * @return boolean
   */
  public boolean isPublishAllowed(String subject) {
    return checkOperationAllowed("PUBLISH", subject);
  }

  /**
   * Call the broker to determine whether subscribe is allowed for a subject
   * by ACL list
   * @param subject String
   * @return boolean
   */
  public boolean isSubscribeAllowed(String subject) {
    return checkOperationAllowed("SUBSCRIBE", subject);
  }

  /**
   * Method isThereXid.  Determines if there is a transaction associated with
   * the given xid at the broker.
   * @param xid Object.  The xid to look up at the broker.
   * @return boolean.  True if there is a transaction associated with the
   * xid at the broker; otherwise, false.
   * @exception EParameterIsNull If xid is null.
   * @exception EUnusableConnection If the connection is unusable.
   * @exception ENetworkFailure If the broker's admin client cannot be reached.
   * @exception ETransactionFailure If the reply cannot be read.
   */
  public boolean isThereXid(Object xid) throws EParameterIsNull,
      EUnusableConnection, ENetworkFailure, ETransactionFailure {
    if (xid == null)
      throw new EParameterIsNull("xid");

    if (connection.isUnusable())
      throw new EUnusableConnection();

    boolean isThereAnXid = false;

    try {
      Message msg = new Message(connection.getAdminPrefix() + ".isThereXid");
      msg.writeObject(xid);
      Message reply = request(msg);
      isThereAnXid = reply.readBoolean();
    } catch (ENoSubscribersFound e) {
      throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
    } catch (IOException ex) {
      throw new ETransactionFailure(126,
          prAccessor.getString("INVALID_END_TXN_REPLY"));
    }
    return isThereAnXid;
  }

  /**
   * Method isXATxn.
   * @return boolean
   */
  public boolean isXATxn() {
    return this.xaTxn;
  }

  /**
   * Join a global transaction associated with the xid supplied as
   * a parameter. If there is no transaction associated with the
   * parameter xid, an exception will be thrown
   * @param xid a XA transaction identifier. The XA compliant broker must implement
   * the Xid interface and provide a concrete implementation for it.
   * @exception EParameterIsNull if the parameter xid is null
   * @exception EUnusableConnection if the connection to the broker cannot be recovered
   * @exception ETransactionFailure if the broker rejects the join or its
   * reply cannot be read
   * @exception EXAThereIsNoXidException if a transaction associated with the
   * specified xid can not be provisioned.
   */
  public void joinGlobalTransaction(Object xid)
      throws EUnusableConnection, ETransactionFailure,
      EXAThereIsNoXidException, EGeneralException {
    if (xid == null)
        throw new EParameterIsNull("xid");
    if (connection.isUnusable())
        throw new EUnusableConnection();

      try {
        Message msg = new Message(connection.getAdminPrefix() + ".joinGlobalTransaction");
        msg.writeObject(xid);
        msg.writeInt(transactionId);

        Message reply = request(msg);
        short code = reply.readShort();

        switch (code) {
          case 0:
            // Only the state changes. transactionId keeps the value sent with the request.
            txnState = STATE_ACTIVE;
            return;

          case 2:
            throw new ETransactionFailure(126,
                "txn(" + transactionId + ") not found in broker.");

          case 3:
            throw new ETransactionFailure(126,
                "txn(" + transactionId + ") sequence error in broker.");

          case 12:
            throw new EXAThereIsNoXidException(xid.toString());

          default: // should not occur
            throw new ETransactionFailure(126, SessionConfig.INVALID_BEG_TXN_REPLY);
        }
      } catch (ENoSubscribersFound e) {
        throw new ENetworkFailure(176,
            SessionConfig.ADMIN_CLIENT_DEAD);
      } catch (IOException ex) {
        throw new ETransactionFailure(126, prAccessor.getString(
            "INVALID_END_TXN_REPLY"));
      }
  }

  /**
   * Prepare to commit the transaction.
   * @param xid a XA transaction identifier. The XA compliant broker must
   * implement the Xid interface and a concrete representation for it.
   * For a non XA session it is sent to the broker as a String.
   *
   * @return boolean true when the prepare request is successful.
   * @exception ENotInTransaction is thrown when the session is
   * not currently involved in a transaction
   * @exception ETransactionAlreadyPrepared is thrown when there
   * was an attempt to prepare an already prepared transaction.
   * @exception ETransactionRollbackByBroker is thrown if
   * the broker has rolled back the transaction.
   * @exception EUnusableConnection is thrown when the broker connection
   * cannot be recovered
   * @exception ETransactionFailure is thrown if the broker rejects the
   * prepare or if some unknown reply is received from the broker
   */
  public boolean prepareWork(Object xid)
      throws ENotInTransaction, ETransactionAlreadyPrepared,
      ETransactionRollbackByBroker, EUnusableConnection,
      ETransactionFailure, ENetworkFailure,
      ESecurityPolicyViolation, EGeneralException {
    String msgPrepareTxn = prAccessor.getString("STR133");
    String msgAccessTxn = prAccessor.getString("STR134");

    if (connection.isUnusable())
             throw new EUnusableConnection();

    switch (txnState) {
      case STATE_NONE:
        throw new ENotInTransaction(prAccessor.getString(
            "STR132"));

      // The remote transaction was never begun, so nothing is sent. A later commit or rollback of
      // PREPARE_PENDING only resets local state.
      case STATE_BEGIN_PENDING:
        txnState = STATE_PREPARE_PENDING;
        break;

      case STATE_ACTIVE:
        try {
          Message msg;

          if (isXATxn()) {
            if (xid == null)
              throw new EParameterIsNull("xid");

            msg = new Message(connection.getAdminPrefix() + ".prepareGlobalTransaction");
            msg.writeObject(xid);
            msg.writeInt(transactionId);
          } else {
            // A non-XA prepare needs xid to be a String, written after the transaction id.
            msg = new Message(connection.getAdminPrefix() + ".prepareTransaction");
            msg.writeInt(transactionId);
            msg.writeUTF((String) xid);
          }
          Message reply = request(msg);

          short code = reply.readShort();

          switch (code) {
            case 0:
              txnState = STATE_PREPARED;
              break;

            // The broker no longer holds the transaction, so the session is reset and a new one
            // can begin.
            case 2:
            case 4:
              txnState = STATE_NONE; //enable reuse of session connection
              throw new ETransactionRollbackByBroker("");

            // Codes 3, 6 and 12, and unknown codes, leave the session ACTIVE.
            case 3:
              throw new ETransactionFailure(125, msgAccessTxn);

            case 6:
              throw new ETransactionFailure(158,
                  SessionConfig.
                  ERRMSG_TXN_ACC_VIOL);

            case 12:
              if (xid == null)
                throw new EXAThereIsNoXidException("null"); //should not occur
              else
                throw new EXAThereIsNoXidException(xid.toString());

            default:
              throw new ETransactionFailure(124, msgPrepareTxn);
          }
        } catch (ENoSubscribersFound e) {
          throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
        } catch (EGeneralException eg) {
          throw eg;
        } catch (IOException ex) {
          throw new ETransactionFailure(124, msgPrepareTxn);
        }
        break;

      case STATE_PREPARE_PENDING:
      case STATE_PREPARED:
        throw new ETransactionAlreadyPrepared("");
    }
    // Returns true on every path that does not throw, including PREPARE_PENDING, where the broker
    // was not contacted.
    return true;
  }

  /**
   * Publish an <code>Envelope</code>, blocking until the publish has
   * succeeded (or definitely failed).
   *
   * @param env The <code>Envelope</code> object to publish
   */
  public void publish(Envelope env) throws EParameterIsNull, EEmptyEnvelope,
      ESubjectNotSet, ENetworkFailure, ESecurityPolicyViolation,
      ETransactionFailure, EGeneralException {
    if (env == null) throw new EParameterIsNull("envelope");

    if (!connection.hierarchicallyConnected())
      throw new ENotConnected();

    IMessage msg = env.getMessage();
    if (msg == null) throw new EEmptyEnvelope();
    if (!msg.isSubjectSet()) throw new ESubjectNotSet();

    // Block without a timeout and don't return the publication
    publish(env, -1, false);
  }

  /**
   * Publish an <code>Envelope</code>, optionally returning a
   * {@link Publication}
   * @param env the <code>Envelope</code> object to publish
   * @param timeout the maximum number of seconds to spend publishing, or -1
   *   which indicates no timeout
   * @param returnPub should the <code>Publication</code> be returned
   * @return <code>Publication</code> which indicates how the publish
   *        succeeded or failed, or <code>null</code> if
   *        <code>returnPub</code> is <code>false</code>
   */
  public Publication publish(Envelope env, int timeout, boolean returnPub)
      throws EParameterIsNull, EEmptyEnvelope, ESubjectNotSet, ETimeout,
      ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure,
      EGeneralException {
    if (env == null) throw new EParameterIsNull("envelope");

    if (!connection.hierarchicallyConnected())
      throw new ENotConnected();

    IMessage msg = env.getMessage();
    if (msg == null) throw new EEmptyEnvelope();
    if (!msg.isSubjectSet()) throw new ESubjectNotSet();

    // The caller's envelope keeps this timestamp. The reset clone is what gets the transaction id
    // and tracking number.
    env.setTimestamp(System.currentTimeMillis());

    Envelope _env = (Envelope) env.clone();
    _env.resetForResend();
    return publishInternal(_env, timeout, returnPub, false);
  }

  /**
   * Publish an <code>IMessage</code>, blocking until the publish has
   * succeeded (or definitely failed).
   * @param msg the <code>IMessage</code> to publish
   */
  public void publish(IMessage msg)
      throws EParameterIsNull, ESubjectNotSet,
      ENetworkFailure, ESecurityPolicyViolation,
      ETransactionFailure, EGeneralException {
    if (msg == null)
      throw new EParameterIsNull(SessionConfig.PARAM_IS_NULL);

    if (!connection.hierarchicallyConnected())
      throw new ENotConnected();

    if (!msg.isSubjectSet())
      throw new ESubjectNotSet();

    // Block without a timeout and don't return the publication
    publish(msg, -1, false);
  }

  /**
   * Publish an <code>IMessage</code>, optionally returning a
   * <code>Publication</code>
   * @param msg the <code>IMessage</code> to publish
   * @param timeout the maximum number of seconds to spend publishing, or -1
   *   which indicates no timeout
   * @param returnPub should the <code>Publication</code> be returned
   */
  public Publication publish(IMessage msg, int timeout, boolean returnPub)
      throws EParameterIsNull, ESubjectNotSet,
      ETimeout, ENetworkFailure, ESecurityPolicyViolation,
      ETransactionFailure, EGeneralException {
    if (msg == null) throw new EParameterIsNull("message");

    if (!connection.hierarchicallyConnected())
      throw new ENotConnected();
    if (!msg.isSubjectSet()) throw new ESubjectNotSet();

    Subject subj = connection.getSubjectTree().
        getSubjectNode(msg.getSubject());

    Envelope env = new Envelope(msg, subj.getPublishLabel());

    env.resetForResend();
    return publishInternal(env, timeout, returnPub, false);
  }


  /**
   * Publish an <code>Envelope</code> exactly as given, optionally
   * returning a <code>Publication</code>. The envelope is neither cloned
   * nor reset for resend.
   * @param env the <code>Envelope</code> to publish
   * @param timeout the maximum number of seconds to spend publishing, or -1
   *   which indicates no timeout
   * @param returnPub should the <code>Publication</code> be returned
   * @return <code>Publication</code> which indicates how the publish
   *        succeeded or failed, or <code>null</code> if
   *        <code>returnPub</code> is <code>false</code>
   */
  public Publication publishAsIs(Envelope env, int timeout, boolean returnPub)
      throws EParameterIsNull, EEmptyEnvelope, ESubjectNotSet, ETimeout,
      ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure,
      EGeneralException {
    if (env == null) throw new EParameterIsNull("envelope");
    if (!connection.hierarchicallyConnected())
      throw new ENotConnected();
    IMessage msg = env.getMessage();
    if (msg == null) throw new EEmptyEnvelope();
    if (!msg.isSubjectSet()) throw new ESubjectNotSet();
    env.setTimestamp(System.currentTimeMillis());
    // Published without cloning or reset, so the transaction id and tracking number are set on the
    // caller's envelope.
    return publishInternal(env, timeout, returnPub, false);

  }

  /**
   * Publishes the given <code>Envelope</code>.
   *
   * @param env the envelope to publish.
   * @param timeout the timeout in seconds, where -1 signifies infinity and
   *  0 a deferred send.
   * @param returnPub if true, a publication will be returned; otherwise,
   *  null will be returned.
   * @param isSolicit if true, the transaction state is neither advanced
   *  nor stamped onto the envelope.
   */
  public Publication publishInternal(Envelope env, int timeout,
      boolean returnPub, boolean isSolicit)
      throws EInterrupted, ETimeout, ENoSubscribersFound, ENetworkFailure,
      ESecurityPolicyViolation, ETransactionFailure, EGeneralException {

    // if we're within a transaction boundary, stamp this transaction Id
    // onto the envelope
    if (!isSolicit) {
      // Admin requests reach this method through sendAndAwaitReply with isSolicit true.
      // beginRemoteTransaction sends one of those itself, so letting them into this switch would
      // re-enter it from BEGIN_PENDING. It would also stamp broker control messages with the
      // transaction id.
      switch (this.txnState) {
        case STATE_BEGIN_PENDING:
          this.beginRemoteTransaction();
          env.setTxnId(this.transactionId);
          break;

        case STATE_ACTIVE:
          env.setTxnId(this.transactionId);
          break;

        case STATE_PREPARE_PENDING:
        case STATE_PREPARED:
          throw new ETransactionAlreadyPrepared("");
      }
    }

    // With timeout 0 and no returnPub, no tracking number or Publication is registered. The
    // envelope is only handed to the connection.
    if (timeout == 0 && !returnPub) {
      /* deferred send; no receipt back to the application */

      connection.send(env);
      return null;
    }

    // generate tracking number
    long guarTracking;

    guarTracking = connection.genPubTrackingNum();
    env.setGuarTrackingNum(guarTracking);

    Publication pub = new Publication(connection,
        env.getMessage().getSubject());
    // Registered before sending so that a receipt arriving right after the send finds its job.
    // Every failure path below removes it again.
    connection.addJob(guarTracking, pub);

    // The connection may have dropped while the job was registered. Checking again means no job is
    // left waiting for a receipt that cannot come.
    if (!connection.hierarchicallyConnected()) {
      connection.removeJob(guarTracking);
      throw new ENotConnected();
    }

    long startTime = System.currentTimeMillis();
    long endTime;

    switch (timeout) {
      case -1: // no timeout
        try {
          connection.send(env);
        } catch (EGeneralException e) {
          connection.removeJob(guarTracking);
          throw e;
        }
        pub.join();
        break;

      // Reached only with returnPub true. The Publication is returned without waiting, for the
      // caller to join.
      case 0: // deferred send
        try {
          connection.send(env);
        } catch (EGeneralException e) {
          connection.removeJob(guarTracking);
          throw e;
        }
        break;

      default:
        // The timeout is in seconds and is widened to long before multiplying. For example,
        // 3,000,000 s times 1000 is past the int range. The send gets the whole budget, and the
        // wait gets whatever is left.
        endTime = timeout * 1000L + startTime;

        try {
          connection.send(env, (endTime - startTime));
        } catch (EGeneralException e) {
          connection.removeJob(guarTracking);
          throw e;
        }
        pub.joinMillis(endTime - System.currentTimeMillis());
    }

    if (pub.getStatus() == -3) {
      throw new EIntegrityCompromised();
    }

    return (returnPub ? pub : null);
  } // publishing


  /**
   * Reply with an <code>Envelope</code>.
   *
   * @param reply The <code>Envelope</code> object to reply with
   * @param request The request <code>Envelope</code>
   */
  public void reply(Envelope reply, Envelope request) throws EEmptyEnvelope,
      EEnvelopeIsNotRequest, ENetworkFailure, ESecurityPolicyViolation,
      ETransactionFailure, EGeneralException {
    if (!connection.hierarchicallyConnected())
      throw new ENotConnected();

    if (reply.getMessage() == null)
      throw new EEmptyEnvelope();

    reply.setTimestamp(System.currentTimeMillis());

    Envelope _reply = (Envelope) reply.clone();
    // The label is cloned as well, so the reply does not share a label object with the caller's
    // envelope.
    if (reply.getLabel() != null)
      _reply.setLabel((Label) reply.getLabel().clone());
    // Timeout -1 blocks until the publication completes.
    replyInternal(_reply, request, -1, false);
  }

  /**
   * Reply with an <code>Envelope</code> with notificiation optionally
   * returned in a <code>Publication</code>.
   * @param reply the <code>Envelope</code> object to reply with
   * @param request The request <code>Envelope</code>
   */
  public Publication reply(Envelope reply, Envelope request, boolean returnPub) throws
      EEmptyEnvelope, EEnvelopeIsNotRequest, ENetworkFailure,
      ESecurityPolicyViolation, ETransactionFailure, EGeneralException {
    if (!connection.hierarchicallyConnected())
      throw new ENotConnected();
    if (!request.isRequest())
      throw new EEnvelopeIsNotRequest();

    reply.setTimestamp(System.currentTimeMillis());

    Envelope _reply = (Envelope) reply.clone();
    if (reply.getLabel() != null)
      _reply.setLabel((Label) reply.getLabel().clone());
    // Timeout 0 returns the Publication without waiting, or null when returnPub is false.
    return replyInternal(_reply, request, 0, returnPub);
  }

  /**
   * Reply to an <code>IMessage</code>.
   *
   * @param msg The <code>IMessage</code> object to reply with
   * @param request The <code>Envelope</code> for which the
   *        <code>IMessage</code> is replying to
   */
  public void reply(IMessage msg, Envelope request)
      throws EParameterIsNull, EEnvelopeIsNotRequest, ENetworkFailure,
      ESecurityPolicyViolation, ETransactionFailure, EGeneralException {
    if (!connection.hierarchicallyConnected()) throw new ENotConnected();
    if (!request.isRequest()) throw new EEnvelopeIsNotRequest();

    if (msg == null) throw new EParameterIsNull("reply.responseMessage");

    // The reply uses a clone of the request's label, so the request must carry a label.
    Envelope env = new Envelope(msg, (Label) request.getLabel().clone());
    replyInternal(env, request, -1, false);
  }

  /**
   * Reply to an <code>IMessage</code> with notificiation optionally
   * returned in a <code>Publication</code>.
   *
   * @param msg The <code>IMessage</code> object to reply with
   * @param request The <code>Envelope</code> for which the
   *        <code>IMessage</code> is replying to
   */
  public Publication reply(IMessage msg, Envelope request, boolean returnPub)
      throws EEnvelopeIsNotRequest, ENetworkFailure,
      ESecurityPolicyViolation, ETransactionFailure, EGeneralException {
    if (!connection.hierarchicallyConnected()) throw new ENotConnected();
    Envelope e = new Envelope(msg, (Label)request.getLabel().clone());

    return replyInternal(e, request, 0, returnPub);
  }

  /**
   * Internal method for implementing replies.
   * @param env The <code>Evelope</code> object to reply with
   * @param request The request <code>Envelope</code>
   */
  private Publication replyInternal(Envelope env, Envelope request, int timeout,
      boolean returnPub)
      throws EEnvelopeIsNotRequest, ETimeout,EInterrupted,
      ENetworkFailure,
      ESecurityPolicyViolation, ETransactionFailure, EGeneralException {
    /* clear the state, the message id is now set */
    env.resetForResend();

    // setReply comes after resetForResend so that the reset does not clear the reply linkage.
    env.setReply(request);

    return publishInternal(env, timeout, returnPub, false);
  }


  /**
   * Send a request and wait for the reply
   * @param request Envelope to handle the outbound request message
   * @return Message The reply <code>Message</code>
   */
  public Message request(Envelope request)
      throws EEmptyEnvelope, ESubjectNotSet,
      ENoSubscribersFound, ENetworkFailure,
      ESecurityPolicyViolation, EMessageTypeMismatch, EGeneralException {
    if (!connection.hierarchicallyConnected())
      throw new ENotConnected();
    IMessage msg = request.getMessage();
    if (msg == null) throw new EEmptyEnvelope();
    if (!msg.isSubjectSet()) throw new ESubjectNotSet();
    return request(request,-1);
  }

  /**
   * Send a request and wait for it's reply with a given timeout.
   * @param request the request of the caller
   * @param timeout the timeout in seconds to wait for the reply
   * @return Message The reply <code>Message</code>
   */
  public Message request(Envelope request, int timeout)
      throws EEmptyEnvelope, ESubjectNotSet,
      ENoSubscribersFound, ETimeout, ENetworkFailure,
      ESecurityPolicyViolation, EMessageTypeMismatch, EGeneralException {

    if (!connection.hierarchicallyConnected())
      throw new ENotConnected();

    IMessage msg = request.getMessage();
    if (msg == null) throw new EEmptyEnvelope();
    if (!msg.isSubjectSet()) throw new ESubjectNotSet();

    if (SessionConfig.DEBUG) {
      System.out.println ("request: " + request.toString ());
    }
    request.setTimestamp(System.currentTimeMillis());


    // The clone is what gets reset and sent, so the caller's envelope keeps its state.
    return (Message) sendAndAwaitReply((Envelope) request.clone (),timeout);
  }

  /**
   * Send a request and wait for the reply
   * @param msg the request <code>Message</code>
   */
  public Message request(IMessage msg)
      throws ESubjectNotSet,
      ENoSubscribersFound, ENetworkFailure, ESecurityPolicyViolation,
      EMessageTypeMismatch, EGeneralException {
    if (!connection.hierarchicallyConnected()) throw new ENotConnected();
    if (!msg.isSubjectSet()) throw new ESubjectNotSet();
    return request(msg, -1);
  }

  /**
   * Send a request and wait for it's reply with a given timeout.
   * @param msg the request of the caller
   * @param timeout the timeout in seconds to wait for the reply
   * @return Message The reply <code>Message</code>
   */
  public Message request(IMessage msg, int timeout)
      throws ESubjectNotSet,
      ENoSubscribersFound, ETimeout, ENetworkFailure, ESecurityPolicyViolation,
      EMessageTypeMismatch, EGeneralException {

    if (!connection.hierarchicallyConnected()) throw new ENotConnected();
    if (!msg.isSubjectSet()) throw new ESubjectNotSet();

    Subject subj = connection.getSubjectTree().
        getSubjectNode(msg.getSubject());
    Envelope env = new Envelope(msg, subj.getPublishLabel());

    return (Message) sendAndAwaitReply(env, timeout);
  }

  /**
   * A wrapper to use the admin label
   * @param msg IMessage
   * @param timeout int
   * @return Message
   * @throws ESubjectNotSet
   * @throws ENoSubscribersFound
   * @throws ETimeout
   * @throws ENetworkFailure
   * @throws ESecurityPolicyViolation
   */
  public Message requestAdmin(IMessage msg, int timeout) throws
      ESubjectNotSet, ENoSubscribersFound, ETimeout,
      ENetworkFailure, ESecurityPolicyViolation,
      EMessageTypeMismatch, EGeneralException {
    if (!connection.hierarchicallyConnected()) throw new ENotConnected();
    if (!msg.isSubjectSet()) throw new ESubjectNotSet();
    Subject subj = connection.getSubjectTree().
        getSubjectNode(msg.getSubject());
    // Cloned so that raising the priority does not alter the subject's publish label.
    Envelope env = new Envelope(msg, (Label) subj.getPublishLabel().clone());
    env.getLabel().setPriority((byte) 12);
    return (Message) sendAndAwaitReply(env, timeout);
  }

  /**
   * Send a request and wait for it's reply.
   * @param request the request of the caller
   * @return Envelope The reply <code>Envelope</code>
   */
  public Envelope requestEnvelope(Envelope request)
      throws EEmptyEnvelope, ESubjectNotSet,
      ENoSubscribersFound, ENetworkFailure, ESecurityPolicyViolation,
      EGeneralException {
    if (!connection.hierarchicallyConnected())
      throw new ENotConnected();
    IMessage msg = request.getMessage();
    if (msg == null) throw new EEmptyEnvelope();
    if (!msg.isSubjectSet()) throw new ESubjectNotSet();

    return requestEnvelope(request,-1);
  }

  /**
   * Send a request and wait for it's reply with a given timeout.   Return
   * the reply Envelope.
   * @param request the request of the caller
   * @param timeout the timeout in seconds to wait for the reply
   * @return Envelope The reply <code>Envelope</code>
   */
  public Envelope requestEnvelope(Envelope request, int timeout)
      throws EEmptyEnvelope, ESubjectNotSet,
      ENoSubscribersFound, ETimeout, ENetworkFailure,
      ESecurityPolicyViolation, EGeneralException {

    if (!connection.hierarchicallyConnected())
      throw new ENotConnected();

    IMessage msg = request.getMessage();
    if (msg == null) throw new EEmptyEnvelope();
    if (!msg.isSubjectSet()) throw new ESubjectNotSet();

    if (SessionConfig.DEBUG) {
      System.out.println ("request: " + request.toString ());
    }
    request.setTimestamp(System.currentTimeMillis());

    IMessage reply = sendAndAwaitReply((Envelope) request.clone(),timeout);
    return new Envelope(reply);
  }


  /**
   * Send a request and wait for the reply
   *
   * @param msg the request <code>Message</code>
   *
   * @return Envelope The reply <code>Envelope</code>
   */
  public Envelope requestEnvelope(IMessage msg)
      throws ESubjectNotSet,
      ENoSubscribersFound, ENetworkFailure, ESecurityPolicyViolation,
      EGeneralException {
    if (!connection.hierarchicallyConnected()) throw new ENotConnected();
    if (!msg.isSubjectSet()) throw new ESubjectNotSet();
    return requestEnvelope(msg,-1);
  }

  /**
   * Send a request and wait for it's reply with a given timeout.
   * @param msg the request of the caller
   * @param timeout the timeout in seconds to wait for the reply
   * @return Envelope The reply <code>Envelope</code>
   */
  public Envelope requestEnvelope(IMessage msg, int timeout)
      throws ESubjectNotSet,
      ENoSubscribersFound, ETimeout, ENetworkFailure, ESecurityPolicyViolation,
      EGeneralException {

    if (!connection.hierarchicallyConnected()) throw new ENotConnected();
    if (!msg.isSubjectSet()) throw new ESubjectNotSet();

    Subject subj = connection.getSubjectTree().
        getSubjectNode(msg.getSubject());
    Envelope env = new Envelope(msg, subj.getPublishLabel());

    IMessage reply = sendAndAwaitReply(env, timeout);
    return new Envelope(reply);
  }



  /**
   * Sends env as a request tied to a ReplyJob and blocks for the reply. Publishing with isSolicit
   * true means the request is neither stamped with a transaction nor begins one. Timeouts -1 and 0
   * both wait for the reply without limit.
   */
  private IMessage sendAndAwaitReply(Envelope env, int timeout)
      throws ETimeout,EInterrupted, ENoSubscribersFound, ENetworkFailure, ESecurityPolicyViolation, EGeneralException {
    /* Set up reply handling stuff */
    long startTime = 0;
    boolean blocked = false;

    /* clear the state, the message id is now set */
    env.resetForResend();

    // register a reply job, the reply is matched by its request tracking number
    ReplyJob job = new ReplyJob();

    // addRequest returns the tracking number the reply is matched by. It is set on the envelope
    // before publishing.
    int requestId = this.connection.addRequest(job);
    env.setRequest(requestId, this.connection.getClientAddr(),
        this.connection.getClientAddrSubject());

    // Cloned so that setting the reply priority does not change a label that may be shared with
    // the subject node or the caller.
    Label label = (Label)env.getLabel().clone();
    label.setReplyPriority((byte) 10);
    env.setLabel(label);

    // If there is some timeout value other than none (-1) or deferred (0)
    if (timeout != -1 && timeout != 0) {
      startTime =  System.currentTimeMillis();
      blocked = true;
    }

    // A failed publish or wait removes the job again, since no reply will come to remove it.
    try {
      // publish without touching the transaction state
      publishInternal(env, timeout, false, true);

      /* Block for incoming reply or timeout. Note the timeout is
         defined in seconds where as the internal join method takes
         in milliseconds. */
      if (blocked) {
        // The remaining reply budget is the timeout less the time already spent. For example,
        // timeout 5 with 1200 ms spent publishing leaves 3800 ms. If nothing is left, ETimeout is
        // thrown without waiting.
        long remaining = timeout * 1000L;
        remaining -= (System.currentTimeMillis() - startTime);
        if (remaining > 0)
          job.joinMillis(remaining);
        else {
          throw new ETimeout(SessionConfig.REQ_TIMEOUT);
        }
      }
      else {
        job.join();
      }
    } catch (EGeneralException e) {
      connection.removeJob(requestId & 0xFFFFFFFFL);
      throw e;
    }

    // return the message
    return job.getReply().getMessage();
  }

  /**
   * Resume a global transaction associated with the distinguished xid
   * supplied as parameter.
   * <p>If there is no transaction associated with the parameter xid,
   * an exception will be thrown.
   * @param xid an XA transaction identifier.  The XA compliant broker
   * must implement the Xid interface and provide a concrete
   * representation for it.
   * @throws EParameterIsNull if the parameter xid is null
   * @throws EUnusableConnection if the connection to the broker cannot be
   * recovered
   * @throws ENetworkFailure if this call failed to send the broker a
   * message to resume on the global transaction
   * @throws ETransactionFailure if the broker rejects the resume or its
   * reply cannot be read
   * @throws EXAThereIsNoXidException if a transaction associated with the
   * specified xid can not be provisioned
   */
  public void resumeGlobalTransaction(Object xid)
      throws EUnusableConnection, ETransactionFailure,
      EXAThereIsNoXidException, EGeneralException {
    if (xid == null) throw new EParameterIsNull("xid");
    if (connection.isUnusable())
        throw new EUnusableConnection();

      try {
        Message msg = new Message(connection.getAdminPrefix() + ".resumeGlobalTransaction");
        msg.writeObject(xid);
        msg.writeInt(transactionId);
        Message reply = request(msg);
        short code = reply.readShort();
        switch (code) {
          case 0:
            txnState = STATE_ACTIVE;
            return;
          case 2:
            throw new ETransactionFailure(126,
                "txn(" + transactionId + ") not found in broker.");
          case 3:
            throw new ETransactionFailure(126,
                "txn(" + transactionId + ") sequence error in broker.");
          case 12:
            throw new EXAThereIsNoXidException(xid.toString());
          default:
            throw new ETransactionFailure(126, SessionConfig.INVALID_BEG_TXN_REPLY);
        }
      } catch (ENoSubscribersFound e) {
        throw new ENetworkFailure(176,
            SessionConfig.ADMIN_CLIENT_DEAD);
      } catch (IOException ex) {
        throw new ETransactionFailure(126, prAccessor.getString(
            "INVALID_END_TXN_REPLY"));
      }
  }

  /**
   * Abort the current transaction, rolling back all messages received and sent
   * during the transaction.
   */
  public void rollbackWork()
      throws ENotInTransaction, EUnusableConnection,
      EUnknownTransaction, ETransactionFailure,
      ENetworkFailure, ESecurityPolicyViolation,
      EGeneralException {
    // An XA session needs rollbackWork(isSync, xid). Through this path the null xid throws
    // EParameterIsNull once a transaction is active.
    rollbackWork(false);
  }

  /**
   * Abort a transaction, and if isSync is true,
   * normal rollbackWork semantics with synchronous reply.
   *
   * @param isSync set to true for synchronous "rollbackWork"
   */
  public void rollbackWork(boolean isSync)
      throws ENotInTransaction, EUnusableConnection, EUnknownTransaction,
      ETransactionFailure, ENetworkFailure,
      ESecurityPolicyViolation, EGeneralException {
    rollbackWork(isSync, null);
  }

  /** Abort the transaction, for the given xid when XA compliant */
  public synchronized void rollbackWork(boolean isSync, Object xid) throws ENotInTransaction,
      EUnusableConnection, EUnknownTransaction, ETransactionFailure,
      ENetworkFailure, ESecurityPolicyViolation, EGeneralException {
    String msgRollBack = prAccessor.getString("STR131");
    boolean restoreTxn = false;
    int txnIdRestore = 0;

    if (connection.isUnusable())
        throw new EUnusableConnection();

      switch (this.txnState) {
        case STATE_NONE:
          throw new ENotInTransaction(
              prAccessor.getString("STR132"));

        // Nothing was sent to the broker yet, so the transaction is ended locally only.
        case STATE_BEGIN_PENDING:

        case STATE_PREPARE_PENDING:
          this.txnState = STATE_NONE;
          break;

        case STATE_ACTIVE:

        case STATE_PREPARED:
          try {
            Message msg;

            if (isXATxn()) {
              //this is a XA compliant broker
              if (xid == null)
                throw new EParameterIsNull("xid");
              msg = new Message(connection.getAdminPrefix() + ".abortGlobalTransaction");
              msg.writeObject(xid);
              msg.writeInt(transactionId);
            } else {
              // not a XA broker
              msg = new Message(connection.getAdminPrefix() + ".abortTransaction");
              msg.writeInt(this.transactionId);
            }

            // The sync flag is the last field, after the transaction id (and the xid for XA).
            if (isSync) {
              msg.writeBoolean(true);
            } else {
              msg.writeBoolean(false);
            }

            Message reply = this.request(msg);
            short code = reply.readShort();

            switch (code) {
              case 0:
                break;

              // For a transaction that is not yet prepared, code 2 is taken as already gone at the
              // broker and treated as success.
              case 2:
                if (this.txnState == STATE_PREPARED) {
                  this.txnState = STATE_NONE;
                  throw new EUnknownTransaction("");
                }
                break;

              case 3:
                throw new ETransactionFailure(125,
                    prAccessor.
                    getString("STR132"));

              case 6:
                throw new ETransactionFailure(158,
                    SessionConfig.
                    ERRMSG_TXN_ACC_VIOL);

              case 11:
                //should not occur
                if (xid == null)
                  throw new EXADuplicateXidException("null");
                else
                  throw new EXADuplicateXidException(xid.toString());

              case 12:
                //should not occur
                if (xid == null)
                  throw new EXAThereIsNoXidException("null");
                else
                  throw new EXAThereIsNoXidException(xid.toString());

              default:
                // logical level error in application code, tell user to abort
                throw new ETransactionFailure(124, msgRollBack);
            }

            // Reached only on success. A throw above keeps the state, solicitations and envelopes
            // for another attempt.
            this.txnState = STATE_NONE;

            // A synchronous abort reply carries the next transaction id after the code.
            if (isSync) {
              txnIdRestore = reply.readInt();
              restoreTxn = true;
            }
          } catch (ENoSubscribersFound e) {
            throw new ENetworkFailure(176,
                SessionConfig.ADMIN_CLIENT_DEAD);
          } catch (EGeneralException eg) {
            throw eg;
          } catch (IOException ex) {
            throw new ETransactionFailure(124, msgRollBack);
          } // catch
      } // switch

      /* Cancel blocking solicitations */
      for (int i = 0; i < solicitations.size(); i++) {
        ((Solicitation) solicitations.elementAt(i)).cancel();
      }

      solicitations.removeAllElements();

      // Unlike commit, the envelopes recorded in the transaction are dropped without sending their
      // acknowledgements.
      synchronized (this.txnEnvelopes) {
        this.txnEnvelopes.m_count = 0;
      }

      // a synchronous abort continues with the transaction id sent by the broker
      if (restoreTxn) {
        restoreTransaction(txnIdRestore);
      }
    }

   /**
    * Continue with the given transaction id as the active transaction.
    * @param id
    */
   private void restoreTransaction(int id) {
     this.transactionId = id;
     this.txnState = STATE_ACTIVE;
   }

  /**
   * Mark all envelopes of the current transaction as acknowledged by the
   * user. This method is used only internally.
   */
  private void markEnvelopesAcked() {
    synchronized (this.txnEnvelopes) {
      for (int i = 0; i < this.txnEnvelopes.m_count; i++) {
        Envelope env = (Envelope) this.txnEnvelopes.m_data[i];

        env.setUserAcked();
      }
    }
  }


  /**
   * Obtain the reply to an arbitrary message through the given
   * message handler, without a reply subscriber.
   */
  public Solicitation solicit(Envelope env, MessageHandler mh)
      throws EEmptyEnvelope, ESubjectNotSet, ENoSubscribersFound,
      ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure,
      EGeneralException {
    if (!connection.hierarchicallyConnected())
      throw new ENotConnected();

    IMessage msg = env.getMessage();
    if (msg == null) {
      throw new EEmptyEnvelope();
    }
    if (!msg.isSubjectSet()) throw new ESubjectNotSet();

    env.setTimestamp(System.currentTimeMillis());

    Envelope _env = (Envelope) env.clone();
    _env.resetForResend();

    return this.solicitInternal(_env, mh, -1);
  }

  /**
   * Obtain the reply to an arbitrary message through the given
   * message handler, without a reply subscriber.  <code>IMessage</code>
   * passed in gets packaged into an <code>Envelope</code> with the default
   * publish <code>Label</code> of the subject.
   */
  public Solicitation solicit(IMessage msg, MessageHandler mh)
      throws ESubjectNotSet, ENoSubscribersFound, ENetworkFailure,
      ESecurityPolicyViolation, ETransactionFailure, EGeneralException {
    if (!connection.hierarchicallyConnected())
      throw new ENotConnected();
    if (!msg.isSubjectSet()) throw new ESubjectNotSet();

    Envelope env = buildEnvelope(msg);
    return this.solicitInternal(env, mh, -1);
  }

  /**
   * Register a solicitation for the envelope and publish it.
   */
  protected Solicitation solicitInternal(Envelope env, MessageHandler mh, int timeout)
      throws EEmptyEnvelope, ESubjectNotSet, ENoSubscribersFound,
      ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure,
      EGeneralException {
    Solicitation sol;

    if (!connection.hierarchicallyConnected())
      throw new ENotConnected();

    IMessage msg = env.getMessage();

    if (msg == null) {
      throw new EEmptyEnvelope();
    }

    if (!msg.isSubjectSet()) {
      throw new ESubjectNotSet();
    }

    // Solicits take part in the transaction. A pending transaction is begun first, and prepared
    // ones refuse new work.
    switch (this.txnState) {
      case STATE_BEGIN_PENDING:
        this.beginRemoteTransaction();
        break;

      case STATE_PREPARE_PENDING:
      case STATE_PREPARED:
        throw new ETransactionAlreadyPrepared("");
    }

    // The handler and solicitation exist before publishing so that an early reply can be
    // delivered.
    connection.addMessageHandler(mh);

    /* Put solicitation first, so it can field the reply */
    sol = connection.createSolicitation(env, mh);
    // The solicitation's tracking number is the request id that the reply is matched by.
    env.setRequest(sol.getTracking(), connection.getClientAddr(),
        connection.getClientAddrSubject());

    // Tracked only inside an active transaction, so that rollbackWork can cancel it.
    if (this.txnState == STATE_ACTIVE) {
      this.solicitations.addElement(sol);
    }
    try {
      this.publishInternal(env, timeout, false, false);
      return sol;
    } catch (EGeneralException ex) {
      // A failed publish cancels the solicitation, so no handler waits for a reply that will not
      // come.
      sol.cancel();
      throw ex;
    }
  }

  /**
   * start a remote transaction
   */
  private void beginRemoteTransaction()
      throws ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure,
      EGeneralException {
    try {
      // Goes through request(), which publishes with isSolicit true, so this never re-enters the
      // BEGIN_PENDING handling. The reply's first int is the new transaction id.
      Message msg = new Message(connection.getAdminPrefix() + ".beginTransaction");
      Message reply = this.request(msg);
      this.transactionId = reply.readInt();

      this.txnState = STATE_ACTIVE;
      return;
    } catch (ENoSubscribersFound e) {
      throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
    } catch (EGeneralException eg) {
      throw eg;
    } catch (IOException ex) {
      throw new ETransactionFailure(126, SessionConfig.INVALID_BEG_TXN_REPLY);
    }
  }

  /**
   * Submit a subscription to the subject expression, using the delivery
   * label of its subject node.
   */
  public Subscription submitSubscription(String subjectExp)
      throws EInvalidSubjectSyntax, ENetworkFailure, ESecurityPolicyViolation,
      EGeneralException {

    // Unlike the overloads that take a selector, this one has no empty-subject or connection
    // check.
    Subject sub = connection.getSubjectTree().getSubjectNode(subjectExp);

    return subscribeInternal(subjectExp,
        sub.getDeliveryLabel(), null, false);
  }

  /**
   * Method submitSubscription.
   * @param subjectExp
   * @param selector
   * @param noDup
   * @return Subscription
   * @throws EInvalidSubjectSyntax
   * @throws ENetworkFailure
   * @throws ESecurityPolicyViolation
   * @throws EGeneralException
   *
   * Method to be used if you want to submit subscriptions with
   * a selector.
   */
  public Subscription submitSubscription(String subjectExp, String selector, boolean noDup)
                throws EInvalidSubjectSyntax, ENetworkFailure,
                ESecurityPolicyViolation, EGeneralException {

    if (subjectExp == null || subjectExp.equals("")) {
          throw new EInvalidSubjectSyntax(prAccessor.getString(
              "STR128"));
        }
        if (!connection.hierarchicallyConnected())
      throw new ENotConnected();
    Subject sub = connection.getSubjectTree().getSubjectNode(subjectExp);

    return subscribeInternal(subjectExp,
        sub.getDeliveryLabel(),
        selector,
        noDup);
  }

  /**
   * Submit a subscription to a subject expression with the given
   * delivery label.
   * @param subjectExp the subject expression provided as a String
   * @param deliveryLabel the delivery label that will be associated with
   * messages received on this subject by the broker
   * @return Subscription object that is created to subscribe to the
   * requested subject
   */
  public Subscription submitSubscription(String subjectExp,
      Label deliveryLabel) throws EInvalidSubjectSyntax,
      ENetworkFailure, ESecurityPolicyViolation, EGeneralException {

    return subscribeInternal(subjectExp, deliveryLabel, null, false);
  }

  /**
   * Method submitSubscription.
   * @param subjectExp
   * @param deliveryLabel
   * @param selector
   * @param noDup
   * @return Subscription
   * @throws EInvalidSubjectSyntax
   * @throws ENetworkFailure
   * @throws ESecurityPolicyViolation
   * @throws EGeneralException
   */
  public Subscription submitSubscription(String subjectExp,
      Label deliveryLabel, String selector, boolean noDup)
      throws EInvalidSubjectSyntax, ENetworkFailure, ESecurityPolicyViolation,
      EGeneralException {

    if (subjectExp == null||subjectExp.equals("")) {
      throw new EInvalidSubjectSyntax(prAccessor.getString(
          "STR128"));
    }

    if (!connection.hierarchicallyConnected())
      throw new ENotConnected();

    return subscribeInternal(subjectExp, deliveryLabel, selector, noDup);
  }

  /**
   * Submit a subscription with expiration time. The expiration is set
   * on the given delivery label.
   * @param subjectExp the subject expression provided as a String
   * @param deliveryLabel the delivery label that will be associated with
   * messages received on this subject by the broker
   * @param expire the client-specified expiration Date of the subscription.
   * @return Subscription Object that is created to subscribe to the
   * requested subject.
   */
  public Subscription submitSubscription(String subjectExp,
      Label deliveryLabel, Date expire) throws EInvalidSubjectSyntax,
      ENetworkFailure, ESecurityPolicyViolation, EGeneralException {
    if (subjectExp == null||subjectExp.equals("")) {
      throw new EInvalidSubjectSyntax(prAccessor.getString(
          "STR130"));
    }
    if (!connection.hierarchicallyConnected())
        throw new ENotConnected();

    // The expiration is set on the caller's label object and stays on it after this call.
    deliveryLabel.setExpiration(expire);
    return submitSubscription(subjectExp, deliveryLabel);
  }

  /**
   * Subscribe to a <code>Subject</code>.
   *
   * @param subject <code>String</code> indicate the <code>Subject</code> to
   *          subscribe to
   * @return <code>Subscription</code> that is created to subscribe to the
   *         requested subscription
   */
  public Subscription subscribe(String subject)
      throws EInvalidSubjectSyntax, ENetworkFailure, ESecurityPolicyViolation,
      EGeneralException{
    return subscribe (subject, null, false);
  }

  /**
   * Subscribe to a <code>Subject</code>, with a <code>MessageSelector</code>.
   *
   * @param subject <code>String</code> indicate the <code>Subject</code> to
   *          subscribe to
   * @param selector message selector strings
   * @return <code>Subscription</code> that is created to subscribe to the
   *         requested subscription
   */
  public Subscription subscribe(String subject, String selector, boolean noDup)
      throws EInvalidSubjectSyntax, ENetworkFailure,
      ESecurityPolicyViolation, EGeneralException {
    if (subject == null || subject.equals ("")) {
      throw new EInvalidSubjectSyntax (prAccessor.getString ("STR128"));
    }

    if (!connection.hierarchicallyConnected())
      throw new ENotConnected();

    return subscribeInternal (subject,
                              connection.getSubjectTree().
                              getSubjectNode(subject).
                              getDeliveryLabel(),
                              selector, noDup);
  }

  Subscription subscribeInternal(String subjectExp,
                                 Label deliveryLabel,
                                 String selector, boolean noDup)
      throws ENetworkFailure,
      ESecurityPolicyViolation, EGeneralException {
    // Synch on the subscription lock before getting the subscription,
    // setting the delivery label and then the status
    Subscription sub = null;

    // Adding the subscription, applying selector and label, and setting the status all happen
    // under the connection's subscription lock, so no one holding that lock sees a partly set up
    // subscription.
    synchronized (connection.getSubscriptionLock()) {

      sub = connection.addSubscription(subjectExp);

      // The selector is applied only when given. Without one, noDup is not applied.
      if (selector != null) {
        sub.setMessageSelector(selector);
        sub.setSelectorAtBroker(noDup);
      }

      try {
        sub.setDeliveryLabel (deliveryLabel);
        sub.setStatus(1);
      } catch (EGeneralException ex) {

        // remove a denied subscription right away,
        // we don't want half baked Subscriptions hanging around
        if (sub.getStatus() == 3) {
          // A subscription left in status 3 by a failed activation is reset and removed before the
          // exception propagates.
          sub.setStatus(0);
          connection.removeSubscription(subjectExp);
        }
              throw ex;
            }

    return sub;
    }
  }

  /**
   * Suspend a global transaction associated with the distinguished xid
   * supplied as parameter. If there is no transaction associated with the
   * parameter xid, an exception will be thrown
   * @param xid a XA transaction identifier. The XA compliant broker must implement
   * the Xid interface and provide a concrete implementation for it.
   * @exception EParameterIsNull if the parameter xid is null
   * @exception EUnusableConnection if the connection to the broker cannot be recovered
   * @exception ENetworkFailure if this call failed to send the broker a
   * message to suspend the global transaction
   * @exception ETransactionFailure if the broker rejects the suspend or its
   * reply cannot be read
   * @exception EXAThereIsNoXidException if a transaction associated with the
   * specified xid can not be provisioned.
   */
  public void suspendGlobalTransaction(Object xid)
      throws EParameterIsNull, EUnusableConnection,
      ENetworkFailure, EXAThereIsNoXidException, ETransactionFailure {

    if (xid == null)
      throw new EParameterIsNull("xid");

    if (connection.isUnusable())
      throw new EUnusableConnection();

    try {
      Message msg = new Message(
          connection.getAdminPrefix() + ".suspendGlobalTransaction");
      msg.writeObject(xid);
      msg.writeInt(transactionId);

      Message reply = request(msg);

      short code = reply.readShort();
      switch (code) {
        // txnState stays as it was after a suspend.
        case 0:
          return;

        case 2:
          throw new ETransactionFailure(126,
              "txn(" + transactionId + ") not found in broker.");

        case 3:
          throw new ETransactionFailure(126,
              "txn(" + transactionId + ") sequence error in broker.");

        case 12:
          throw new EXAThereIsNoXidException(xid.toString());

        default: // should not occur
          throw new ETransactionFailure(126, SessionConfig.INVALID_BEG_TXN_REPLY);
      }

    } catch (ENoSubscribersFound e) {
      throw new ENetworkFailure(176,
          SessionConfig.ADMIN_CLIENT_DEAD);
    } catch (IOException ex) {
      throw new ETransactionFailure(126, prAccessor.getString(
          "INVALID_END_TXN_REPLY"));
    }
  }

  /**
   * Unsubscribe from a <code>Subject</code>
   *
   * @param subjectExp The subject expression of which subscription is to be
   *                   removed.
   */
  public void unsubscribe(String subjectExp)
      throws EParameterIsNull, ENetworkFailure, ESecurityPolicyViolation,
      EGeneralException {
    if (subjectExp == null)
      throw new EParameterIsNull("subjectExp");

    // Without a connection, the subscriptions are removed locally only, and ENotConnected still
    // reports the failure.
    if (!connection.hierarchicallyConnected()) {

      /* lock the subscription list, it may change during connection
         restoration */

      synchronized (connection.getSubscriptionLock()) {
        Subscription[] subs = connection.getSubscriptions(subjectExp);

        for (int i = 0; i < subs.length; i++) {
          connection.removeSubscription(subs[i].getSubjectName());
        }
      }

      throw new ENotConnected();
    }

    synchronized (connection.getSubscriptionLock()) {
      Subscription[] subs = connection.getSubscriptions(subjectExp);

      for (int i = 0; i < subs.length; i++) {
        // Releases every subscription that getSubscriptions returns for subjectExp.
        subs[i].release(true);
      }
    }
  }

  /**
   * Method unsubscribe.
   * @param subject
   * @param noDup
   * @throws EParameterIsNull
   * @throws ENetworkFailure
   * @throws ESecurityPolicyViolation
   * @throws EGeneralException
   */
  public void unsubscribe(String subject, boolean noDup)
      throws EParameterIsNull, ENetworkFailure, ESecurityPolicyViolation,
      EGeneralException {
    // noDup is not used. This is the same as unsubscribe(subject).
    unsubscribe(subject);
  }


}
