/*
 * Writes a secure mgram through a SecureOutputStream into a byte array, then reads it back through
 * a converter given a SecureInputStream, checking what each protection level leaves readable in
 * the bytes and that a flipped bit is refused. write and read each build their own
 * ClientSecurityContext and MessageProtection from the one masterSecret field. Reading succeeds
 * only because both derivations give the same digest and session keys. The writer field is shared
 * by all write calls in a test and is initialised again on each one.
 */
package progress.message.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

import progress.message.client.EIntegrityCompromised;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramFactory;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.IDES;
import progress.message.zclient.SecurityLogic;

/**
 * Secure mgrams written and read through MessageProtection and the secure streams, with the keys
 * that both ends derive from one master secret.
 */
public class MessageProtectionTest
{
  private static final String TEXT = "the plain text of the body";

  /**
   * Both the writing and the reading side derive their keys from this one array, which is never
   * changed, so the reader's keys match the writer's.
   */
  private final byte[] masterSecret = new byte[48];
  private final MessageProtection writer = new MessageProtection();

  private ClientSecurityContext context()
  {
    MessageProtection mp = new MessageProtection();
    // A fresh context on each call; the digest key and session key passed here are the ones the
    // streams and the converter later use.
    return new ClientSecurityContext(null, "u", "a", 1, false, true,
                                     mp.generateDigestKey(masterSecret),
                                     mp.generateSessionKey(masterSecret, 56), -1);
  }

  /** The bytes of a message protected at a public level (INTEGRITY or PRIVACY). */
  private byte[] write(int level) throws Exception
  {
    ClientSecurityContext csc = context();
    // init runs on every write, so the shared writer is set up again before each message it
    // protects.
    writer.init(IDES.ENCRYPT, csc.getSessionKey());
    SecureOutputStream secureOut = new SecureOutputStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    secureOut.initSecureOutputStream(out, writer, new byte[4]);

    IMgram m = MgramFactory.getMgramFactory().createMgram(true);
    m.setType((byte) 2);
    m.setSubject("news");
    m.setBody(TEXT.getBytes("UTF-8"));
    m.setMgramSecure(writer);
    // The public level becomes the initiator's security attribute, which decides whether the
    // payload is only digested (INTEGRITY) or also encrypted (PRIVACY), as the two tests check.
    m.setSecurityAttribute(SecurityLogic.AttribsFromPublic(SecurityLogic.INITIATOR, (byte) level));
    m.writeMgramToNetworkStream(out, csc, secureOut, writer);
    return out.toByteArray();
  }

  private IMgram read(byte[] bytes) throws Exception
  {
    ClientSecurityContext csc = context();
    MessageProtection reader = new MessageProtection();
    reader.init(IDES.DECRYPT, csc.getSessionKey());
    SecureInputStream secureIn = new SecureInputStream();
    ByteArrayInputStream in = new ByteArrayInputStream(bytes);
    secureIn.initSecureInputStream(in, reader, new byte[4]);
    Hashtable props = new Hashtable();
    props.put(MgramConstants.SECURE_INPUT_STREAM, secureIn);
    props.put(MgramConstants.MESSAGE_PROTECTION, reader);
    props.put(MgramConstants.CLIENT_SECURITY_CONTEXT, csc);
    // The converter takes the secure stream, the protection and the context from props, so
    // initializeConverter has to run before createMgram.
    IMgramConverter converter = MgramFactory.getMgramConverter(24);
    converter.initializeConverter(props);
    IMgram m = converter.createMgram(in);
    // Every byte that one write produced must be consumed by exactly one mgram.
    assertEquals(0, in.available());
    return m;
  }

  private static int indexOf(byte[] bytes, String text) throws Exception
  {
    // ISO-8859-1 maps each byte to one char, so the string index equals the byte offset that the
    // tests flip a bit at.
    return new String(bytes, "ISO-8859-1").indexOf(text);
  }

  /**
   * Passes only when read throws EIntegrityCompromised; a successful read reaches fail, and any
   * other exception fails the test.
   */
  private void assertRefused(byte[] bytes) throws Exception
  {
    try
    {
      read(bytes);
      fail("a changed mgram was read");
    }
    catch (EIntegrityCompromised expected)
    {
    }
  }

  @Test
  public void integrityMacsThePlainPayload() throws Exception
  {
    byte[] bytes = write(SecurityLogic.INTEGRITY);
    // Under INTEGRITY the body text lies in the bytes as plain text, after at least one header
    // byte.
    int at = indexOf(bytes, TEXT);
    assertTrue(at > 0);
    assertEquals(TEXT, new String(read(bytes).getRawBody(), "UTF-8"));

    // Flipping the low bit of the text's first byte must break the digest check.
    bytes[at] ^= 1;
    assertRefused(bytes);
  }

  @Test
  public void privacyEncryptsThePayload() throws Exception
  {
    byte[] bytes = write(SecurityLogic.PRIVACY);
    // Under PRIVACY neither the body text nor the subject appears in clear.
    assertEquals(-1, indexOf(bytes, TEXT));
    assertEquals(-1, indexOf(bytes, "news"));
    IMgram m = read(bytes);
    assertEquals(TEXT, new String(m.getRawBody(), "UTF-8"));
    assertEquals("news", m.getSubject());
    // Writing the same message again gives different bytes, so the ciphertext is not a fixed
    // function of the plain text.
    assertFalse(Arrays.equals(bytes, write(SecurityLogic.PRIVACY)));

    // A change in the third block from the end garbles body text only, not the padding.
    bytes[bytes.length - 24] ^= 1;
    assertRefused(bytes);
  }
}
