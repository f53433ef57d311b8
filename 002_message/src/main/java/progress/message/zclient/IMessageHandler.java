package progress.message.zclient;

/**
 * Receives the envelopes that a MessageHandler delivers. The receiver releases each envelope with
 * Envelope.handlerDone when it is finished with it.
 */
public interface IMessageHandler
{
  /**
   * The envelope stays in use until the receiver calls Envelope.handlerDone.
   */
  public void handleMessage(Session session, Envelope envelope);
}
