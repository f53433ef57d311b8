package progress.message.zclient;

import progress.message.net.ISocket;

/**
 * Base of a chain of handlers for dropped sockets. Each handler may act on the drop and then pass
 * it on with forward.
 */
public abstract class SocketDropHandler extends DebugObject
{
   /**
    * Next handler in the chain of handlers
    */
   private SocketDropHandler successor;

   /**
    * SocketDropHandler default constructor
    */
   public SocketDropHandler()
   {
      super("SocketDropHandler");
   }

   public SocketDropHandler(String className)
   {
      super(className);
   }

   /**
    * Convienence method for forwarding to the successor.
    * @param protocol int
    * @param socketExceptionCode int
    * @param socket ISocket
    */
   final public void forward(int protocol, int socketExceptionCode,
                             ISocket socket)
   {
      // The chain ends at the last handler; with no successor the notification stops here.
      if (successor != null)
      {
         successor.socketDropped(protocol, socketExceptionCode, socket);
      }
   }

   public final SocketDropHandler getSuccessor()
   {
      return successor;
   }

   /**
    * Sets the successor on the chain of responsibity of handlers.
    * @param successor new successor for dropping a socket
    */
   public final void setSuccessor(SocketDropHandler successor)
   {
      this.successor = successor;
   }

   /**
    * Implemented by the concrete handlers.  It handles dropping
    * the socket.  By default the call is forwarded to the successor.
    * @param protocol int
    * @param socketExceptionCode int
    * @param socket ISocket
    */
   public void socketDropped(int protocol, int socketExceptionCode,
                             ISocket socket)
   {
      // This default only passes the drop on. An override that never calls forward ends the chain
      // at that handler.
      this.forward(protocol, socketExceptionCode, socket);
   }
}
