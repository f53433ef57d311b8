/*
 * A mutable slot for one message that stays null until set; other classes in the package can also
 * assign the field directly.
 */
package progress.message.jimpl;

class MessageHolder {
    private final Session session;
    
    Message message;
    
    MessageHolder(final Session session) {
        this.session = session;
        this.message = null;
    }
    
    Message getMessage() {
        return this.message;
    }
    
    void setMessage(final Message message) {
        this.message = message;
    }
}
