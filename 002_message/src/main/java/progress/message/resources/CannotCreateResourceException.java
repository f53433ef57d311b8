package progress.message.resources;

/**
 * Thrown when a resource object cannot be built from its class name and arguments.
 */
public class CannotCreateResourceException extends RuntimeException {
  /**
   * Unchecked, so callers need not declare it. msg becomes getMessage().
   */
  public CannotCreateResourceException(String msg) {
    super(msg);
  }
}
