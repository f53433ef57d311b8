package stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import progress.message.client.EIntegrityCompromised;
import progress.message.crypto.MessageProtection;
import progress.message.crypto.SecureInputStream;
import progress.message.crypto.SecureOutputStream;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramFactory;
import progress.message.msg.v24.Mgram;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.IDES;
import progress.message.zclient.IUser;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.SecurityLogic;
import progress.message.zclient.SessionConfig;

/**
 * Message protection of one link of the broker stand-in once QOP is on. The keys come from the
 * master secret of the link's password challenge, derived as the client derives them. The
 * mgrams read are decrypted and their MAC checked, then made plain for the rest of the broker; a
 * message (type 2 or 12) read without at least the broker's protection ends the link;
 * the messages (types 2 and 12) written are protected at the broker's level with the session
 * keys: INTEGRITY adds a MAC, PRIVACY a MAC and encryption.
 */
public class BrokerSecurity
{
  /** A user store over user name -> password, for the password challenge. */
  public static class Users implements IUser
  {
    private final Hashtable passwords = new Hashtable();

    public Users add(String name, String password)
    {
      passwords.put(name, password);
      return this;
    }

    public ProgressPasswordUser getUser(String name)
    {
      String password = (String) passwords.get(name);
      return password == null ? null : new ProgressPasswordUser(name, password);
    }
  }

  private final ClientSecurityContext context;
  private final InputStream in;
  private final OutputStream out;
  private final IMgramConverter reader = MgramFactory.getMgramConverter(24);
  private final MessageProtection writer = new MessageProtection();
  private final SecureOutputStream secureOut = new SecureOutputStream();
  private final byte attribute;

  /** Sets the keys on context, the link's security context. */
  BrokerSecurity(byte[] masterSecret, int qop, ClientSecurityContext context, InputStream in,
                 OutputStream out)
  {
    this.context = context;
    this.in = in;
    this.out = out;
    MessageProtection decrypter = new MessageProtection();
    byte[] sessionKey = decrypter.generateSessionKey(masterSecret, SessionConfig.getKeyBits());
    context.setSessionKey(sessionKey);
    context.setDigestKey(decrypter.generateDigestKey(masterSecret));
    decrypter.init(IDES.DECRYPT, sessionKey);
    writer.init(IDES.ENCRYPT, sessionKey);

    SecureInputStream secureIn = new SecureInputStream();
    secureIn.initSecureInputStream(in, decrypter, new byte[51200]);
    secureOut.initSecureOutputStream(out, writer, new byte[10240]);
    Hashtable props = new Hashtable();
    props.put(MgramConstants.SECURE_INPUT_STREAM, secureIn);
    props.put(MgramConstants.MESSAGE_PROTECTION, decrypter);
    props.put(MgramConstants.CLIENT_SECURITY_CONTEXT, context);
    reader.initializeConverter(props);
    attribute = SecurityLogic.AttribsFromPublic(SecurityLogic.INITIATOR, (byte) qop);
  }

  /** Reads the next mgram; a message without the protection that the broker asks for is refused. */
  IMgram read() throws Exception
  {
    IMgram m = reader.createMgram(in);
    boolean message = m.getType() == 2 || m.getType() == 12;
    if (message && (!m.isSecure() || (((Mgram) m).getSecurity() & attribute) != attribute))
      throw new EIntegrityCompromised();
    if (m.isSecure())
      m.setMgramNonSecure();
    return m;
  }

  /** Writes m, a protected copy of it when it is a message. */
  void write(IMgram m) throws Exception
  {
    if (m.getType() != 2 && m.getType() != 12)
    {
      m.writeMgramToStream(out);
      return;
    }
    IMgram copy = Broker.F.createMgram(m.toByteArray());
    copy.setMgramSecure(writer);
    copy.setSecurityAttribute(attribute);
    copy.writeMgramToNetworkStream(out, context, secureOut, writer);
  }
}
