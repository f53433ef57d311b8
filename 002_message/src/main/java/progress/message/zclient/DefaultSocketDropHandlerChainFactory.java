package progress.message.zclient;

/**
 * {@code DefaultSocketDropHandlerChainFactory} constructs the default
 * chain of {@link SocketDropHandler SocketDropHandlers} in event of a socket drop.
 */
public
class DefaultSocketDropHandlerChainFactory implements ISocketDropHandlerChainFactory {
    public DefaultSocketDropHandlerChainFactory() { }

    /**
     * Creates a default drop handler on this {@code cx}.
     *
     * A {@link DefaultDropHandler} is created and configured with a
     * successor of {@code null}.
     *
     * @param cx a {@code Connection} to configure
     * @return a configured {@code SocketDropHandler}
     */
    public SocketDropHandler create(Connection cx) {

        // A null successor ends the chain, so this handler is the only one that runs.
        SocketDropHandler dropHandler = new DefaultDropHandler(cx);
        dropHandler.setSuccessor(null);

        return dropHandler;
    }
} // DefaultSocketDropHandlerChainFactory
