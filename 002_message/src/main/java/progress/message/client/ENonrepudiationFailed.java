package progress.message.client;

/**
 * The sender of a message could not be proven.
 */
public class ENonrepudiationFailed extends ESecurityGeneralException
{
  public ENonrepudiationFailed()
  {
    // Unchecked, with no error id, like the other security exceptions.
    super("Message nonrepudiation failed");
  }
}
