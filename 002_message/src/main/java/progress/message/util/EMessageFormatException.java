package progress.message.util;

/**
 * Thrown by the typed streams when a value cannot be read or written as the requested type. The
 * pending type code is kept, so another reader can still take the value.
 */
public class EMessageFormatException extends Exception
{
  /**
   * Carries only a text.
   */
  public EMessageFormatException(String message)
  {
    super(message);
  }
}
