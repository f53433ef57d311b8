package progress.message.zclient;

/**
 * The byte regions that a MAC covers, in order: each node names a region of an array and links
 * to the next one.
 */
public final class MacInfoLinkedList {

    public final byte[] data;
    public final int offset;
    public final int length;
    public final MacInfoLinkedList next;

    /**
     * next is final, so a list is built from its last region back to its first.
     */
    public MacInfoLinkedList(byte[] data, int offset, int length, MacInfoLinkedList next) {
        this.data = data;
        this.offset = offset;
        this.length = length;
        this.next = next;
    }
}
