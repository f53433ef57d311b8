package progress.message.jimpl;

import javax.jms.InvalidSelectorException;

/**
 * Builds client-side message selectors from selector strings.
 */
public interface ISelectorFactory {

    /**
     * Parses a selector string.
     *
     * @param selector the JMS message selector.
     * @return the selector that evaluates it.
     * @exception InvalidSelectorException if the selector is not valid.
     */
    IMessageSelector createMessageSelector(String selector) throws InvalidSelectorException;
}
