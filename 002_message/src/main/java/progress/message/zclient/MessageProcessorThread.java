package progress.message.zclient;

/**
 * Poll a messageHandler's queue, handling messages in the background.
 */
final class MessageProcessorThread extends DebugThread
{
  private MessageHandler messageHandler;
  int handlerIndex;

  /**
   * Construct.  Soon after this, call <code>start ()</code>
   *
   * @param messageHandler is the handler to poll.
   */
  public MessageProcessorThread (MessageHandler messageHandler,
                                 int handlerIndex, String name)
  {
    super("SessionMessageProcessor " + handlerIndex + ": " + name);
    this.messageHandler = messageHandler;
    this.handlerIndex = handlerIndex;
  }

  /**
   * Recieve messages and pass them to the messageHandler.  Normaly, this
   * should be called by start (), user's shouldn't need to call it.
   */
  public void threadMain ()
  {
    if (DEBUG)
    {
      debug("starting");
    }
    if (SessionConfig.DEBUG)
    {
      System.out.println("handler = " + messageHandler);
      System.out.println("message box = " + messageHandler.getMessageQueue());
    }
    // Runs until the thread is interrupted, either by the flag or by an InterruptedException from
    // the work call.
    while (!Thread.interrupted())
    {
      try
      {
        messageHandler.doNextWorkItem(handlerIndex);
        // Yields after each item so other handler threads get a turn.
        Thread.yield();
      }

      catch (InterruptedException ex)
      {
        //This catch is just to get out of the loop and end the thread...    
        return;
      }
    }
  }
}
