package progress.message.jimpl;

import java.util.EventObject;

/**
 * Tells that a session has closed. The source is the session.
 */
class SessionCloseEvent extends EventObject {

  /**
   * The session becomes the event source, read back through getSource.
   */
  SessionCloseEvent(Session session) {
    super(session);
  }
}
