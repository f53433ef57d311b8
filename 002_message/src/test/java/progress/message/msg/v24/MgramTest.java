/*
 * Round-trips version 24 mgrams: each one is written, checked byte for byte against its own
 * toByteArray, its length, the version 24 converter and the byte-array factory path, then read
 * back from a stream so its fields can be asserted. Tests cover a data message with most header
 * options, a header-only rewrite, a reply built from a read-back request, connect, version and
 * ping mgrams, the typed handles over raw bodies (error, ack and nack, flow control, queue flow
 * control, transaction), and the refusal of bytes whose first byte names another version.
 */
package progress.message.msg.v24;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import org.junit.Test;

import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.MgramFactory;
import progress.message.util.ArrayUtil;
import progress.message.zclient.EMgramVersionMismatch;

public class MgramTest {

    /**
     * One factory, got from the static accessor, serves every test.
     */
    private final MgramFactory factory = MgramFactory.getMgramFactory();

    /** Writes m and reads it back through the factory, after checking the converter and the bytes agree. */
    private IMgram readBack(IMgram m) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writeMgramToStream(out);
        byte[] bytes = out.toByteArray();
        // The stream writer, toByteArray and length() must all describe the same bytes.
        assertArrayEquals(bytes, m.toByteArray());
        assertEquals(bytes.length, m.length());

        // The converter is initialized with an empty table before it parses anything.
        IMgramConverter converter = MgramFactory.getMgramConverter(24);
        converter.initializeConverter(new Hashtable());
        IMgram viaConverter = converter.createMgram(new ByteArrayInputStream(bytes));
        assertArrayEquals(bytes, factory.createMgram(bytes).toByteArray());

        // The stream path's result is what the tests assert on; the other parses only have to
        // reproduce the bytes.
        IMgram r = factory.createMgram(new ByteArrayInputStream(bytes));
        assertArrayEquals(bytes, viaConverter.toByteArray());
        return r;
    }

    /**
     * Builds a body from a long followed by each extra int cut to a byte, e.g. bytes(99L, 7, 7)
     * gives 10 bytes: the long in 0..7, then 7 and 7.
     */
    private static byte[] bytes(long n, int... extra) {
        byte[] b = new byte[8 + extra.length];
        ArrayUtil.writeLong(b, 0, n);
        for (int i = 0; i < extra.length; i++) {
            b[8 + i] = (byte) extra[i];
        }
        return b;
    }

    @Test
    public void messageKeepsItsFieldsAndItsReplyFindsTheRequest() throws Exception {
        IMgram m = factory.createMgram(true);
        m.setChannel(3);
        m.setPriority((byte) 7);
        m.setRouteLimit(5);
        m.setTTE(123456789L);
        m.setGuarenteed(42L);
        m.setTxn(9);
        m.setJMSPersistent(true);
        m.setSubject("a.b");
        m.setDestinationAddress(new byte[] {0, 1, 0, 0, 0, 5});
        m.setDestinationAddressFormat(3);
        // A 30-byte reply-to address reads back 34 bytes long (see the assertion on
        // getReplyToAddress), so that assertion pins the written layout.
        byte[] replyTo = new byte[30];
        m.setRequest(77, replyTo, "reply.to");
        m.setReplyPriority(4);
        m.createSidebandDataIfNeeded();
        m.getSidebandData().getProperties().put("k", "v");
        // Only the first 3 of the 5 bytes become the body, which reads back as {1, 2, 3}.
        m.setBody(new byte[] {1, 2, 3, 4, 5}, 3);

        IMgram r = readBack(m);
        assertEquals(2, r.getType());
        assertEquals(3, r.getChannel());
        assertEquals(7, r.getPriority());
        assertEquals(5, r.getRouteLimit());
        assertTrue(r.isTTE());
        assertEquals(123456789L, r.getTTE());
        assertTrue(r.isGuarenteed());
        assertEquals(42L, r.getGuarenteedTrackingNum());
        assertTrue(r.isJMSPersistent());
        // Discardable was never set, so it must read back false.
        assertFalse(r.isDiscardable());
        assertEquals("a.b", r.getSubject());
        assertArrayEquals(new byte[] {0, 1, 0, 0, 0, 5}, r.getDestinationAddress());
        assertEquals(3, r.getDestinationAddressFormat());
        assertTrue(r.isRequest());
        assertEquals(4, r.getReplyPriority());
        assertEquals("reply.to", r.getReplyToAddressString());
        assertEquals(34, r.getReplyToAddress().length);
        assertEquals("v", r.getSidebandData().getProperties().get("k"));
        assertArrayEquals(new byte[] {1, 2, 3}, r.getRawBody());

        // a header-only change is written: the txn field and the TTE go away
        m.removeTxn();
        m.removeTTE();
        IMgram r2 = readBack(m);
        assertFalse(r2.isTTE());
        // The body must come through unchanged after header fields are removed.
        assertArrayEquals(new byte[] {1, 2, 3}, r2.getRawBody());

        IMgram reply = factory.createMgram(true);
        // The reply is built from the read-back request, so it carries its tracking number 77 but
        // no subject, body or sideband data.
        reply.setReply(r);
        IMgram rr = readBack(reply);
        assertTrue(rr.isReply());
        assertEquals(77, rr.getReplyTracking());
        assertFalse(rr.hasSubject());
        assertFalse(rr.hasBody());
        assertNull(rr.getSidebandData());
    }

    @Test
    public void connectVersionAndPingMgrams() throws Exception {
        byte[] hello = {1, 24, 0, 1};
        IMgram c = readBack(factory.buildConnectMgram(hello, 0));
        assertEquals(1, c.getType());
        assertArrayEquals(hello, c.getPayload());
        // The message length is the payload's 4 bytes.
        assertEquals(hello.length, c.getMessageLength());

        assertEquals(22, readBack(factory.buildVersionMgram((byte) 22)).getSessionVersion());

        IMgram ping = factory.createMgram(true);
        ping.setType((byte) 0);
        ping.setChannel(2);
        // Request/reply type 2 reads back as a request, which buildPingReply needs.
        ping.setRequestReplyType(2);
        // The reply keeps only the leading long: 10 bytes in, bytes(99L) back.
        ping.setBody(bytes(99L, 7, 7));
        IMgram request = readBack(ping);
        assertTrue(request.isRequest());

        IMgram reply = readBack(factory.buildPingReply(request));
        assertEquals(0, reply.getType());
        assertTrue(reply.isReply());
        assertEquals(2, reply.getChannel());
        assertArrayEquals(bytes(99L), reply.getRawBody());
    }

    @Test
    public void typedPayloadsReadTheirRawBody() throws Exception {
        // Code and info come back through the error handle of a type -1 mgram.
        IMgram error = readBack(factory.buildErrorMgram(-3, 7, null, 2));
        assertEquals(-1, error.getType());
        assertEquals(-3, error.getErrorHandle().getErrCode());
        assertEquals(7, error.getErrorHandle().getErrInfo());

        IMgram ack = factory.createMgram(true);
        ack.setType((byte) 3);
        // Tracking 55 followed by a 1 byte reads as a nack; below, type 20 with only the 8-byte
        // long reads as not a nack.
        ack.setBody(bytes(55L, 1));
        IMgram nack = readBack(ack);
        assertEquals(55L, nack.getAckHandle().getTrackingNum());
        assertTrue(nack.getAckHandle().isNack());
        ack.setType((byte) 20);
        ack.setBody(bytes(56L));
        assertFalse(readBack(ack).getAckHandle().isNack());

        IMgram flow = factory.createMgram(true);
        flow.setType((byte) 6);
        byte[] fc = new byte[4];
        ArrayUtil.writeInt(fc, 0, 10);
        flow.setBody(fc);
        IMgram f = readBack(flow);
        assertEquals(10, f.getFlowControlHandle().getFlowType());

        IMgram queue = factory.createMgram(true);
        queue.setType((byte) 15);
        ByteArrayOutputStream qb = new ByteArrayOutputStream();
        DataOutputStream q = new DataOutputStream(qb);
        // One byte of 1 then a UTF string (2-byte length, then "Q1") gives destination Q1 and
        // routing bit true; a single 0 byte gives a null destination and false.
        q.writeByte(1);
        q.writeUTF("Q1");
        queue.setBody(qb.toByteArray());
        IMgram qf = readBack(queue);
        assertEquals("Q1", qf.getQueueFlowControlHandle().getFlowDestination());
        assertTrue(qf.getQueueFlowControlHandle().getFlowRoutingBit());
        queue.setBody(new byte[1]);
        qf = readBack(queue);
        assertNull(qf.getQueueFlowControlHandle().getFlowDestination());
        assertFalse(qf.getQueueFlowControlHandle().getFlowRoutingBit());

        // The two ints land swapped: 12 at offset 0 and 11 at offset 4, then a 1 byte for true at
        // 8 and the long at 9.
        IMgram txn = readBack(factory.buildTxnRequest(true, 11, 12, 0x500000009L, 4));
        assertEquals(8, txn.getType());
        assertTrue(txn.isRequest());
        assertEquals(4, txn.getChannel());
        byte[] b = txn.getRawBody();
        assertEquals(12, ArrayUtil.readInt(b, 0));
        assertEquals(11, ArrayUtil.readInt(b, 4));
        assertEquals(1, b[8]);
        assertEquals(0x500000009L, ArrayUtil.readLong(b, 9));
    }

    @Test
    public void otherVersionIsRejected() throws Exception {
        byte[] bytes = factory.buildVersionMgram((byte) 24).toByteArray();
        // Overwriting the first byte with 23 must make the factory throw EMgramVersionMismatch
        // carrying 23.
        bytes[0] = 23;
        try {
            factory.createMgram(new ByteArrayInputStream(bytes));
            fail();
        } catch (EMgramVersionMismatch e) {
            assertEquals(23, e.getVersion());
        }
    }
}
