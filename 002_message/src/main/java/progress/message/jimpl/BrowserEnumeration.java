package progress.message.jimpl;

import java.util.Enumeration;

import progress.message.client.EGeneralException;

class BrowserEnumeration implements Enumeration {
    private final QueueBrowser browser;
    
    BrowserEnumeration(final QueueBrowser browser) {
        this.browser = browser;
    }
    
    /**
     * True while messages are buffered or the browse is unfinished. A prefetch error is thrown,
     * with the broker's exception as its cause.
     */
    public boolean hasMoreElements() {
        if (!this.browser.messageBuffer.isEmpty()) {
            return true;
        }
        if (QueueBrowser.isEnumerated(this.browser)) {
            return false;
        }
        try {
            this.browser.prefetchMessages();
        } catch (EGeneralException ex) {
            throw new RuntimeException(ex);
        }
        // Waits up to 5 seconds. This still returns true after a timeout with nothing buffered if
        // the browse has not finished.
        return this.browser.messageBuffer.anyMessage(5000L) || !QueueBrowser.isEnumerated(this.browser);
    }
    
    public synchronized Object nextElement() {
        Message nextMessage = null;
        try {
            this.browser.prefetchMessages();
        } catch (EGeneralException ex) {
            if (this.browser.messageBuffer.isEmpty()) throw new RuntimeException(ex);
        }
        // Waits up to 10 seconds and can return null on timeout. A prefetch error is thrown when
        // nothing is buffered. Once the browser is closed, a message is no longer returned.
        nextMessage = this.browser.messageBuffer.nextMessage(10000L);
        if (this.browser.isClosed()) {
            return null;
        }
        return nextMessage;
    }
}
