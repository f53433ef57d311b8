package progress.message.jimpl;

import java.util.Enumeration;

import progress.message.client.EGeneralException;

class BrowserEnumeration implements Enumeration {
    private final QueueBrowser browser;
    
    BrowserEnumeration(final QueueBrowser browser) {
        this.browser = browser;
    }
    
    /**
     * True while messages are buffered or the browse is unfinished. Prefetch errors are printed
     * and then ignored.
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
            ex.printStackTrace();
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
            ex.printStackTrace();
        }
        // Waits up to 10 seconds and can return null on timeout. Once the browser is closed, the
        // result is always null.
        nextMessage = this.browser.messageBuffer.nextMessage(10000L);
        if (this.browser.isClosed()) {
            return null;
        }
        return nextMessage;
    }
}
