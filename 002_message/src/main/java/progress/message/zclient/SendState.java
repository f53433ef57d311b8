package progress.message.zclient;

/**
 * Tracks whether a sender is enabled and its sequence; for the ping thread of a ClientSender the
 * sequence is the ping interval in ms.
 */
class SendState
{

  private final ClientSender sender;
  boolean enabled;

  long sequence;
  
  SendState (ClientSender sender, boolean enabled, long sequence)
  {
    this.sender = sender;
    this.enabled = enabled;
    this.sequence = sequence;
  }
  
  
  void setEnabled (boolean enabled)
  {
    this.enabled = enabled;
  }
  
  long getSequence ()
  {
    return sequence;
  }
  
  boolean isEnabled ()
  {
    return this.enabled;
  }
  
  void setSequence (long sequence)
  {
    this.sequence = sequence;
  }
  
}
