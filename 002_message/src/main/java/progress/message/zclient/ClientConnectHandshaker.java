/*
 * Runs the connect handshake between a client and a broker as a state machine over connect mgrams
 * whose first payload byte names the message type. Static builders and probes handle the hello,
 * redirect and success messages outside that machine. connectClient or connectBroker picks the
 * starting state, and each incoming mgram then goes to handleConnectMgram until isDone reports
 * true. When a challenge is used, one side sends a DES-encrypted random nonce. The other side
 * answers with its own nonce plus a SHA digest over both nonces and its serialized local
 * certificate, and the first side replies with a random 48-byte master secret and a digest. Every
 * DES call takes its IV from the user's test pattern, so both ends must resolve a user first, and
 * fields such as nonce, passiveNonce and masterSecret carry values between steps.
 */
package progress.message.zclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UTFDataFormatException;

import progress.message.client.Credentials;
import progress.message.client.EBrokerVersionMismatch;
import progress.message.client.EInauthenticBroker;
import progress.message.client.EInauthenticClient;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.resources.prMessageFormat;
import progress.message.security.cert.X509Certificate;
import progress.message.util.ArrayUtil;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.Hex;
import progress.message.util.StringUtil;

public final class ClientConnectHandshaker extends DebugObject
{
  /**
   * Crypto classes are loaded by name through newInstanceOf, so a missing class surfaces as
   * EAssertFailure at the first handshake step that needs it.
   */
  private static final String shaClassName = "progress.message.crypto.SHA";
  private static final String desClassName = "progress.message.crypto.DES";
 
  /**
   * Message type codes; each is the first payload byte of a connect mgram and is what hasType and
   * expectType test.
   */
  private static final byte msgClientHello = 0x01;
  private static final byte msgBrokerHello = 0x02;
  private static final byte msgUserInfo    = 0x03;
  private static final byte msgNonce       = 0x04;
  private static final byte msgChallenge2  = 0x05;
  private static final byte msgChallenge3  = 0x06;
  private static final byte msgSuccess     = 0x07;
  private static final byte msgAck         = 0x08;
  private static final byte msgRedirect    = 0x09;
  
  private BaseConnection connection;
  /**
   * Role and mode flags are set by connectClient or connectBroker, and they decide which state
   * follows the user info message.
   */
  private boolean isClient;
  private boolean authRequired;
  private boolean challengeEnabled;
  private Sender sender;
  /**
   * The resolved user's test pattern supplies the DES IV; the encrypt, decrypt and challenge steps
   * throw EInauthenticClient while this is null.
   */
  private ProgressPasswordUser user;
  private String uid;
  private String appId;
  private int keyBits;
  private IUser userStore; 
  /**
   * Certificate of the remote end, read once in the constructor; a non-null value enables the
   * AUTHENTICATED certificate path.
   */
  private X509Certificate peerCertificate;
  /**
   * Local socket certificate; it is serialized into every challenge digest, and in STATE_AUTH its
   * presence makes a plain ack unacceptable.
   */
  private Object localCertificate;
  private boolean loadBalancing = false;
  private String clientData = null;
  private String newBrokerUrl = null;

  private int state = STATE_INIT;
  /**
   * passiveNonce is the nonce sent in msgNonce, nonce is the one carried back in challenge 2, and
   * masterSecret is the 48 bytes carried by challenge 3; later steps read what earlier steps
   * stored.
   */
  private byte[] nonce,
                 passiveNonce,
                 masterSecret,
                 desIv,
                 certificateBytes,
                 challenge2Data,
                 challenge3Data;

  /**
   * STATE_INIT is left only through a redirect or by falling into the STATE_HELLO handling, and
   * STATE_DONE accepts no further mgrams.
   */
  private static final int
    STATE_INIT = 0,
    STATE_HELLO = 1,
    STATE_AUTH = 2,
    STATE_NONCE = 3,
    STATE_CHALLENGE = 4,
    STATE_DONE = 5;     

  /**
   * Room for a 20-byte digest, rounded up to the DES block size: paddingFor(20) is 4, giving 24.
   * Challenge 2 is then 16+24=40 bytes and challenge 3 is 48+24=72 bytes, both multiples of 8,
   * with the last 4 bytes left zero.
   */
  private static final int paddingLength = 20 + paddingFor(20);
  /**
   * Shared by all instances and incremented only under the class lock in parseUserInfo to number
   * generated temporary application ids.
   */
  private static long tmpAppIdCounter;
  /**
   * Set only when the broker side accepted a peer certificate for an AUTHENTICATED user; it routes
   * the challenge step to buildAuthChallengeMgram.
   */
  private boolean certAuthenticated = false;

/*********************************************************************************************/

public ClientConnectHandshaker(BaseConnection connection)
{
  super(DebugState.GLOBAL_DEBUG_ON?("ClientConnectHandshaker " + connection):null);
  this.connection = connection;
  peerCertificate = this.connection.getSocket().getPeerCertificate();
  if(debugOn && (peerCertificate != null)) {
    debug("Peer Subject Name is : " + peerCertificate.getSubjectDN());
  }
}

/*********************************************************************************************/

private void decryptDes(byte[] from, int fromOffset, byte[] to, int toOffset, int length)
              throws EInauthenticClient
{
  if (user == null)
    throw new EInauthenticClient();

  // The IV is rebuilt from bytes 6 to 13 of the test pattern on every call, so desIv must already
  // be allocated; connectClient and parseUserInfo do this.
  System.arraycopy(user.getTestPattern(), 6, desIv, 0, 8);
  IDES des = (IDES) newInstanceOf(desClassName);
  des.init(IDES.DECRYPT, desIv);
  des.doFinal(from, fromOffset, length, to, toOffset);
}

/*********************************************************************************************/

private void encryptDes(byte[] from, int fromOffset, byte[] to, int toOffset, int length)
              throws EInauthenticClient
{
  if (user == null)
    throw new EInauthenticClient();

  System.arraycopy(user.getTestPattern(), 6, desIv, 0, 8);
  IDES des = (IDES)newInstanceOf(desClassName);
  des.init(IDES.ENCRYPT, desIv);
  des.doFinal(from, fromOffset, length, to, toOffset);
}

/*********************************************************************************************/

private boolean bytesEqual(byte[] test, int testOffset, byte[] sampl, int samplOffset, int length)
{
  try
  {
    // An offset past either array ends the loop with IndexOutOfBoundsException, which counts as a
    // mismatch rather than an error.
    for (int i = 0; i < length; i++)
      if (test[i + testOffset] != sampl[i + samplOffset])
        return false;
    return true;
  }
  catch (IndexOutOfBoundsException e)
  {
    return false;
  }
}

/*********************************************************************************************/

public static IMgram buildBrokerHello(byte version)
{
  // The payload is two bytes, the type and the session version that isBrokerHello compares with
  // SessionConfig.SESSION_VER.
  byte[] payload = new byte[2];
  payload[0] = msgBrokerHello;
  payload[1] = version;  
  return MgramFactory.getMgramFactory().buildConnectMgram(payload, 0);
}

/*********************************************************************************************/

public static IMgram buildBrokerRedirectedReply(String brokerUrl) throws IOException
{
  // With a null URL the mgram carries only the type byte, which decodeBrokerRedirectedMgram turns
  // back into null.
  ByteArrayOutputStream baos = new ByteArrayOutputStream();
  baos.write(msgRedirect);
  DataOutputStream dos = new DataOutputStream(baos);
  if (brokerUrl != null)
    dos.writeUTF(brokerUrl);
  dos.flush();

  return MgramFactory.getMgramFactory().buildConnectMgram(baos.toByteArray(), 0);
}

/*********************************************************************************************/

private IMgram buildNonceMgram()
               throws EInauthenticClient
{
  // Fresh 16 random bytes on each call, kept in passiveNonce so buildChallenge3Mgram can check the
  // reply's digest against them.
  passiveNonce = new byte[16];
  ProgressSecureRandom.theSecureRandom().nextBytes(passiveNonce);

  if (debugOn ) debug ("built passive nonce: " + passiveNonce);

  // Seventeen bytes: the type byte plus the 16-byte nonce, which is exactly two DES blocks.
  byte[] payload = new byte[17];
  payload[0] = msgNonce;
  encryptDes(passiveNonce, 0, payload, 1, passiveNonce.length);
  return MgramFactory.getMgramFactory().buildConnectMgram(payload, 0);
}

/*********************************************************************************************/

private IMgram buildChallenge2Mgram(IMgram incoming)
               throws EMgramFormatError, EInauthenticClient
{
  try
  {
    passiveNonce = new byte[16];
    // Recovers the peer's nonce from payload bytes 1 to 16; a shorter payload throws
    // IndexOutOfBoundsException, which is reported as a format error.
    decryptDes(incoming.getPayload(), 1, passiveNonce, 0, passiveNonce.length);
  }
  catch (IndexOutOfBoundsException e) //Didn't manage to read the nonce.
  {
    throw new EMgramFormatError(prAccessor.getString("STR011"));
  }

  // This side's nonce travels inside the encrypted challenge so the peer can rebuild the same
  // digest.
  nonce = new byte[16];
  ProgressSecureRandom.theSecureRandom().nextBytes(nonce);     

  try
  {
    // A serialization failure is logged and an empty array is hashed instead, so the handshake
    // continues.
    serializeCertificate();
  }
  catch (IOException e)
  {
      SessionConfig.logln(prMessageFormat.format(prAccessor.getString("STR012"),
                    new Object[] {localCertificate.toString(), e.toString()}));
      e.printStackTrace();
    certificateBytes = new byte[0];
  }
    
  // Layout is the 16-byte nonce, then the 20-byte digest, then 4 zero pad bytes.
  challenge2Data = new byte[nonce.length+paddingLength];
  
  System.arraycopy(nonce, 0, challenge2Data, 0, nonce.length); 

  // The digest covers the peer's nonce, this side's nonce and the serialized local certificate, in
  // that order; buildChallenge3Mgram hashes the same three inputs in the same order.
  IMessageDigest sha = (ISHA) newInstanceOf(shaClassName);
  sha.add(passiveNonce);
  sha.add(nonce);
  sha.add(certificateBytes);
  byte[] digest = sha.digest();
  System.arraycopy(digest, 0, challenge2Data, nonce.length, digest.length);
    
  if(debugOn) debug("built challenge 2 data: " + Hex.toString(challenge2Data));

  byte[] payload = new byte[challenge2Data.length + 1];
  payload[0] = msgChallenge2;
  encryptDes(challenge2Data, 0, payload, 1, challenge2Data.length);

  return MgramFactory.getMgramFactory().buildConnectMgram(payload, 0);
}

/*********************************************************************************************/

public static IMgram buildClientHello(byte version)
{
  // Two-byte hello; isClientHello skips option parsing when the payload is no longer than 2.
  byte[] payload = new byte[2];
  payload[0] = msgClientHello;
  payload[1] = version;
  return MgramFactory.getMgramFactory().buildConnectMgram(payload, 0);
}

/*********************************************************************************************/

public static IMgram buildClientHello(byte version, boolean loadBalancingRequested,
                                      String clientData) throws IOException
{
  // Layout is the type byte, the version, a 16-bit options word whose bit 0 requests load
  // balancing, and then optional UTF client data. With load balancing requested the first four
  // bytes are 01, version, 00, 01, matching what isClientHello reads at offsets 2 and 4.
  ByteArrayOutputStream baos = new ByteArrayOutputStream();
  DataOutputStream dos = new DataOutputStream(baos);
  dos.write(msgClientHello);
  dos.write(version);
  short protocolOpts = (short)(loadBalancingRequested ? 1 : 0);
  dos.writeShort(protocolOpts);

  if (clientData != null)
    dos.writeUTF(clientData);
  dos.flush();

  return MgramFactory.getMgramFactory().buildConnectMgram(baos.toByteArray(), 0);
}

/*********************************************************************************************/

private IMgram buildUserInfoMgram() throws IOException
{
  // The type byte comes first, then the user name and the application id as modified UTF strings;
  // parseUserInfo reads them back in this order.
  ByteArrayOutputStream baos = new ByteArrayOutputStream();
  DataOutputStream dos = new DataOutputStream(baos);
  dos.writeByte(msgUserInfo);
  dos.writeUTF(user.getName());
  dos.writeUTF(appId);

  return MgramFactory.getMgramFactory().buildConnectMgram(baos.toByteArray(), 0);
}

/*********************************************************************************************/

private IMgram buildChallenge3Mgram(IMgram incoming)
               throws EInauthenticClient, EInauthenticBroker, EMgramFormatError
{
  if (user == null)
    throw new EInauthenticClient();

  // An index overflow while copying, such as a body shorter than 16 bytes, becomes
  // EMgramFormatError.
  try{
    challenge2Data = new byte[incoming.getPayload().length-1];

    // The encrypted body must be whole 8-byte blocks: a 40-byte body passes and a 39-byte body is
    // rejected.
    if((challenge2Data.length % 8) != 0)
      throw new EMgramFormatError(prAccessor.getString("STR013"));
      
    decryptDes(incoming.getPayload(), 1, challenge2Data, 0, challenge2Data.length);

    if(debugOn)
      debug("received challenge 2 data: " + Hex.toString(challenge2Data));
    
    nonce = new byte[16];
    System.arraycopy(challenge2Data, 0, nonce, 0, nonce.length);

    try
    {
      serializeCertificate();
    }
    catch (IOException e)
    {
        SessionConfig.logln(prMessageFormat.format(prAccessor.getString("STR012"),
                    new Object[] {localCertificate.toString(), e.toString()}));
        e.printStackTrace();
      certificateBytes = new byte[0];
    }

    // Recomputes the digest over this side's passiveNonce, the peer's nonce and this side's own
    // serialized certificate. The check at offset 16 passes only when both ends hashed identical
    // inputs.
    IMessageDigest sha = (ISHA) newInstanceOf(shaClassName);
    sha.add(passiveNonce);
    sha.add(nonce);
    sha.add(certificateBytes);
    byte[] digest = sha.digest();

    if (!bytesEqual(challenge2Data, 16, digest, 0, digest.length))
      throw new EInauthenticClient();

    // Random 48-byte master secret, readable afterwards through getMasterSecret.
    masterSecret = new byte[48];
    ProgressSecureRandom.theSecureRandom().nextBytes(masterSecret);

    challenge3Data = new byte[masterSecret.length+paddingLength];
    System.arraycopy(masterSecret, 0, challenge3Data, 0, masterSecret.length); 
    // The same digest object is fed the nonce and master secret after digest(); verifyChallenge3
    // computes this hash on a new instance.
    sha.add(nonce);
    sha.add(masterSecret);
    digest = sha.digest();
    System.arraycopy(digest, 0, challenge3Data, masterSecret.length, digest.length);

    byte[] payload = new byte[challenge3Data.length + 1];
    payload[0] = msgChallenge3;
    encryptDes(challenge3Data, 0, payload, 1, challenge3Data.length);
    return MgramFactory.getMgramFactory().buildConnectMgram(payload, 0);
  }
  catch (IndexOutOfBoundsException e)
  {
    throw new EMgramFormatError(prAccessor.getString("STR013"));
  }
} 

/*********************************************************************************************/

private IMgram buildAuthChallengeMgram()
               throws EInauthenticClient, EInauthenticBroker, EMgramFormatError
{
  try{
    // On the certificate path no digest is computed. The 20 bytes after the master secret are the
    // fixed pattern 0 to 19 from sequentialBytes, which verifyChallenge3 accepts when uid is
    // AUTHENTICATED.
    masterSecret = new byte[48];
    ProgressSecureRandom.theSecureRandom().nextBytes(masterSecret);

    challenge3Data = new byte[masterSecret.length+paddingLength];
    System.arraycopy(masterSecret, 0, challenge3Data, 0, masterSecret.length); 
    ISHA sha = (ISHA) newInstanceOf(shaClassName);
    byte [] src = sequentialBytes(20);
    System.arraycopy(src, 0, challenge3Data, masterSecret.length, src.length);
    byte[] payload = new byte[challenge3Data.length + 1];
    payload[0] = msgChallenge3;
    encryptDes(challenge3Data, 0, payload, 1, challenge3Data.length);
    return MgramFactory.getMgramFactory().buildConnectMgram(payload, 0);
  }
  catch (IndexOutOfBoundsException e)
  {
    throw new EMgramFormatError(prAccessor.getString("STR013"));
  }
}

/*********************************************************************************************/

private IMgram buildAckMgram()
{
  // A single type byte; a receiver in STATE_AUTH accepts it only when it has no local certificate.
  byte[] payload = new byte[1];
  payload[0] = msgAck;
  return MgramFactory.getMgramFactory().buildConnectMgram(payload, 0);
}

/*********************************************************************************************/

public static IMgram buildSuccessMgram(ConnectData data)
                     throws IOException
{
  ByteArrayOutputStream baos = new ByteArrayOutputStream();
  baos.write(msgSuccess);
  DataOutputStream dos = new DataOutputStream(baos);

  // The body is the key bit count as an int, then ConnectData written with version -1;
  // decodeSuccessMgram reads them back in this order.
  dos.writeInt(SessionConfig.getKeyBits());
  data.writeToStream(dos, (short)-1);
  dos.flush();
  return MgramFactory.getMgramFactory().buildConnectMgram(baos.toByteArray(), 0);
}

/*********************************************************************************************/

private static boolean hasType(IMgram mgram, int type)
{
  try
  {
    // An empty payload counts as a non-match instead of raising an error.
    if(mgram.getPayload()[0] != type)
      return false;
    return true;
  }
  catch (ArrayIndexOutOfBoundsException e)
  {
    return false;
  }
}

/*********************************************************************************************/

private static int paddingFor(int i)
{
  // Returns the bytes needed to round i up to a multiple of 8: paddingFor(20) is 8 - 4 = 4, and
  // paddingFor(16) is 0.
  int ret = 0;
  int kludge = i % 8;
  if (kludge > 0)
    ret = 8 - kludge;
  return ret;
}

/*********************************************************************************************/

public void connectBroker(IUser userStore, boolean authRequired, boolean challengeEnabled)
{
  // In the broker role nothing is sent here, so the first mgram handled in STATE_HELLO must be
  // user info; parseUserInfo allocates desIv later.
  this.userStore = userStore;
  this.authRequired = authRequired;
  sender = connection.getSender();
  isClient = false;
  this.challengeEnabled = challengeEnabled;
  localCertificate = connection.getSocket().getCertificate();
  state = STATE_HELLO;
}

/*********************************************************************************************/

public void connectClient(boolean authRequired, boolean challengeEnabled)
                     throws IOException
{
  Connection connection = (Connection) this.connection;
  Credentials credentials = connection.getCredentials();
  uid = credentials.getName();
  // An AUTHENTICATED name with a peer certificate gets an empty password; otherwise the credential
  // password builds the user whose test pattern feeds the DES IV.
  if(peerCertificate != null && uid.equals("AUTHENTICATED")) {
    user = new ProgressPasswordUser(uid, ""); 
  } else {
  user = new ProgressPasswordUser(uid, credentials.getPassword(), true);
  }
  appId = connection.getApplicationId();
  this.authRequired = authRequired;
  sender = connection.getSender();
  isClient = true;
  this.challengeEnabled = challengeEnabled;
  localCertificate = connection.getSocket().getCertificate();
  // Must exist before buildNonceMgram below encrypts.
  desIv = new byte[8];
  // User info is sent first in every branch, before any nonce or ack.
  sender.send(buildUserInfoMgram());
  // With authentication required the client only waits. The certificate path expects challenge 3
  // directly, and the password path expects a nonce or an ack.
  if (authRequired)
    if(peerCertificate != null && uid.equals("AUTHENTICATED"))
    {
      state = STATE_CHALLENGE;
    }
    else
    {
      state = STATE_AUTH;
    }
  else {
    // Without required authentication the client either starts the challenge by sending its own
    // nonce or finishes at once with an ack.
    if (challengeEnabled) {
      state = STATE_NONCE;
      sender.send(buildNonceMgram());
    }
    else
    {
      state = STATE_DONE;
      sender.send(buildAckMgram());
    }
  }
}

public String decodeBrokerRedirectedMgram(IMgram mgram) throws EMgramFormatError
{
  // A length of 1 or less means no URL was written; reading is bounded by getMessageLength rather
  // than by the payload array length.
  if (mgram.getMessageLength() <= 1)
    return null;  
  try {
    ByteArrayInputStream bis = new ByteArrayInputStream(
      mgram.getPayload(), 1, mgram.getMessageLength() - 1);
    DataInputStream dis = new DataInputStream(bis);
    return dis.readUTF();
  }
    catch (Exception e)
    {
      throw new EMgramFormatError(prMessageFormat.format(prAccessor.getString("STR008"),
                                  new Object[] {e.toString()}));
    }
}

public ConnectData decodeSuccessMgram(IMgram mgram) throws EMgramFormatError
{
  try
  {
    // Skips the type byte and mirrors buildSuccessMgram; keyBits is kept for getKeyBits, and any
    // read failure becomes EMgramFormatError.
    DataInputStream dis = new DataInputStream(
      new ByteArrayInputStream(mgram.getPayload(), 1, mgram.getMessageLength()-1));
    keyBits = dis.readInt();
    return ConnectData.getConnectData(dis, (short)-1);
  }
  catch (Exception e)
  {
    throw new EMgramFormatError(prMessageFormat.format(prAccessor.getString("STR008"),
                                new Object[] {e.toString()}));
  }
}

/*********************************************************************************************/

public String getAppid()
{
  return appId;
}

/*********************************************************************************************/

public String getClientData()
{
  return clientData;
}

/*********************************************************************************************/

private byte[] sequentialBytes(int length)
{
  // Length 20 gives the bytes 0 through 19, the fixed pattern placed where a digest would
  // otherwise go.
  byte[] ret = new byte[length];
  for (int i = 0; i < length; i++)
    ret[i] = (byte)i;
  return ret;
}

/*********************************************************************************************/

public int getKeyBits()
{
  return keyBits;
}

/*********************************************************************************************/

public byte[] getMasterSecret()
{
  // Returns the internal array itself, so callers share it with this handshaker.
  return masterSecret;
}

/*********************************************************************************************/

public String getNewBrokerURL()
{
  return newBrokerUrl;
}

/*********************************************************************************************/

public String getUid()
{
  return uid;
}

/*********************************************************************************************/

public ProgressPasswordUser getUser()
{
  return user;
}

/*********************************************************************************************/

public void handleConnectMgram(IMgram mgram)
            throws EInauthenticClient, EInauthenticBroker, EClientUnexpectedMgram, EMgramFormatError
{
  switch (state)
  {
    case STATE_INIT:
      // Only a redirect is handled in STATE_INIT; any other mgram falls through into the
      // STATE_HELLO case and must be user info.
      if (hasType(mgram, msgRedirect))
      {
        newBrokerUrl = decodeBrokerRedirectedMgram(mgram);
        state = STATE_DONE;
        break;
      }
      
    case STATE_HELLO:
      expectType(mgram, msgUserInfo);
      // Sets uid, appId, user and desIv, after which encryption can run.
      parseUserInfo(mgram);
      if (authRequired)
      {
        state = STATE_AUTH;
      }
      else
      {
         if (challengeEnabled)
         {
           // A certificate-authenticated user skips the nonce exchange: the master secret goes out
           // at once and the handshake ends.
           if (certAuthenticated)
           {
             sender.send(buildAuthChallengeMgram());
             state = STATE_DONE;
           }   
           else
           {
        state = STATE_NONCE;
          sender.send(buildNonceMgram());
           }
        }
        else
        {
          sender.send(buildAckMgram());
          state = STATE_DONE;
      }  
    }
      break;

    case STATE_AUTH:
      // An ack ends the handshake only when this side has no local certificate; if it has one,
      // skipping the challenge raises EInauthenticBroker.
      if (hasType(mgram, msgAck))
      {
        if (localCertificate == null)
        {
          state = STATE_DONE;
          break;
        }
        else
        {
          throw new EInauthenticBroker();
        }
      }
      expectType(mgram, msgNonce);
      // The state moves to STATE_CHALLENGE before sending, so the next mgram is checked as
      // challenge 3.
      state = STATE_CHALLENGE;
      sender.send(buildChallenge2Mgram(mgram));
      break;

    case STATE_NONCE:
      expectType(mgram, msgChallenge2);
      // Checks the peer's challenge 2 and answers with challenge 3; this side's exchange ends once
      // that is sent.
      sender.send(buildChallenge3Mgram(mgram));
      state = STATE_DONE;
      break;

    case STATE_CHALLENGE:
      expectType(mgram, msgChallenge3);
      // Extracts masterSecret from the peer's challenge 3 and checks its trailing 20 bytes.
      verifyChallenge3(mgram);
      state = STATE_DONE;
      break;
      
    default:
      // Reached from STATE_DONE or any unknown state, so any further connect mgram raises an
      // internal assertion failure.
      throw new EAssertFailure(prMessageFormat.format(prAccessor.getString("STR007"),
                                                      new Object[] {Integer.toString(state)}));
  }
}

/*********************************************************************************************/

public static boolean isBrokerHello(IMgram mgram) throws EBrokerVersionMismatch
{
  if (hasType(mgram, msgBrokerHello))
  {
    try
    {
      // Requires an exact match with this session version; a payload with no version byte is
      // reported with a fixed byte in place of the broker version.
      if (mgram.getPayload()[1] != SessionConfig.SESSION_VER) 
        throw new EBrokerVersionMismatch(mgram.getPayload()[1], SessionConfig.SESSION_VER);
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      throw new EBrokerVersionMismatch((byte)23, SessionConfig.SESSION_VER);
    }
    return true;
  }
  return false; 
}

/*********************************************************************************************/

public static boolean isBrokerRedirectedMgram(IMgram mgram)
{
  return hasType(mgram, msgRedirect);  
}

/*********************************************************************************************/

public boolean isClientHello(IMgram mgram) throws EBrokerVersionMismatch, EMgramFormatError
{
  if (hasType(mgram, msgClientHello))
  {
    try
    {
      byte vers = mgram.getPayload()[1];
      boolean version_ok = false;
      // Accepts any entry of the supported list, unlike isBrokerHello, which requires one exact
      // version.
      for (int i = (SessionConfig.SUPPORTED_CLIENT_SESSION_VERS.length - 1); i > -1; i--)
        if (vers == SessionConfig.SUPPORTED_CLIENT_SESSION_VERS[i])
          {
            version_ok = true;
            break;
          }
      if (version_ok == false)
        throw new EBrokerVersionMismatch(SessionConfig.SESSION_VER, mgram.getPayload()[1]);
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      throw new EBrokerVersionMismatch(SessionConfig.SESSION_VER, (byte)23);
    }
    // Options and client data are read only when the payload is longer than the two-byte hello;
    // client data starts at offset 4, after the options short.
    if(mgram.getPayload().length > 2)
    {
      int protocolOptions = ArrayUtil.readShort(mgram.getPayload(), 2);
      loadBalancing = ((protocolOptions & 1) > 0);
      if (mgram.getPayload().length > 4)
        try
        {
          clientData = StringUtil.UTFToString(mgram.getPayload(), 4);
        }
        catch (UTFDataFormatException e)
        {
          throw new EMgramFormatError(prMessageFormat.format(prAccessor.getString("STR184"), 
                                            new Object[] {e.toString()}));
        }
    }
    return true;
  }
  else
  {
      return false;
  }

  
}

/*********************************************************************************************/

public static boolean isConnectSuccessMgram(IMgram mgram)
{
  return hasType(mgram, msgSuccess);
}

/*********************************************************************************************/

public boolean isDone()
{
  if (state != STATE_DONE)
    return false;
  return true;
}

/*********************************************************************************************/

public boolean isLoadBalancingRequested()
{
  return loadBalancing;
}

/*********************************************************************************************/

private Object newInstanceOf(String className)
{
  // Reflective creation by class name; any failure, such as a missing class, becomes an unchecked
  // EAssertFailure.
  try
  {
    return Class.forName(className).newInstance();
  }
  catch (Exception e)
  {
    throw new EAssertFailure(e.toString());
  }
}

/*********************************************************************************************/

private void parseUserInfo(IMgram mgram) throws EInauthenticClient, EMgramFormatError
{
    try
    {
      // uid starts after the type byte, and appId starts right after uid's encoded length as given
      // by StringUtil.lengthUTF.
      uid = StringUtil.UTFToString(mgram.getPayload(), 1);
      appId = StringUtil.UTFToString(mgram.getPayload(),
                                     1 + StringUtil.lengthUTF(uid));
      // Temporary ids take the next counter value under the class lock. With the counter at 5, a
      // request gives prefix + "5$" and "$CONNECTION$" gives prefix + "5$$CONNECTION$", leaving
      // the counter at 6.
      if (appId.equals(SessionConfig.REQUEST_TMP_APPID))
      {
        synchronized (ClientConnectHandshaker.class)
        {
          appId = SessionConfig.TMP_APPID_PREFIX + (tmpAppIdCounter++) + "$";
        }
      }
      else if (appId.equals("$CONNECTION$"))
      {
        synchronized (ClientConnectHandshaker.class)
        {
          appId = SessionConfig.TMP_APPID_PREFIX + (tmpAppIdCounter++) + "$" + appId;
        }
      }
    }
    catch (Exception e)
    {
      throw new EMgramFormatError(prMessageFormat.format(prAccessor.getString("STR010"),
                         new Object[] {e.toString()}));
    }

  // With challenges enabled the user must exist in userStore. An AUTHENTICATED name is replaced by
  // the peer certificate's common name, which must also be a stored user, and gets an empty
  // password. Without challenges any uid is accepted with an empty password.
  if (challengeEnabled)
    {
      if(!uid.equals("AUTHENTICATED"))
      {
      user = userStore.getUser(uid);
      }
      else if(peerCertificate != null)
      {
        uid = peerCertificate.getSubjectCommonName();
        
        if(userStore.getUser(uid) == null)
          throw new EInauthenticClient();
        user = new ProgressPasswordUser(uid, "");
        certAuthenticated = true;
      }
    }
  else
    user = new ProgressPasswordUser(uid, "");

 // Allocated here so the broker side can encrypt and decrypt. A null user, from an unknown uid or
 // from AUTHENTICATED without a peer certificate, is rejected before the IV is filled.
 desIv = new byte[8];      

  if (user == null)
    throw new EInauthenticClient();

  System.arraycopy(user.getTestPattern(), 6, desIv, 0, 8);
}

/*********************************************************************************************/

private void serializeCertificate() throws IOException
{
  // Java serialization of the local certificate; this class only hashes these bytes and never
  // sends them.
  ByteArrayOutputStream baos = new ByteArrayOutputStream();
  ObjectOutputStream oos = new ObjectOutputStream(baos);
  oos.writeObject(localCertificate);
  certificateBytes = baos.toByteArray();
}

/*********************************************************************************************/

private void verifyChallenge3(IMgram mgram)
             throws EInauthenticClient, EInauthenticBroker, EMgramFormatError
{
  if (user == null)
    throw new EInauthenticClient();

  try
  {
    // Same block-size rule as challenge 2: a 72-byte body holds 48 secret bytes, 20 check bytes
    // and 4 pad bytes.
    challenge3Data = new byte[mgram.getPayload().length-1];

    if((challenge3Data.length % 8) != 0)
      throw new EMgramFormatError(prAccessor.getString("STR016"));

    decryptDes(mgram.getPayload(), 1, challenge3Data, 0, challenge3Data.length);
    masterSecret = new byte[48];
    System.arraycopy(challenge3Data, 0, masterSecret, 0, masterSecret.length);
    IMessageDigest sha = (ISHA) newInstanceOf(shaClassName);
    byte[] challenge3Digest = null; 
    // For AUTHENTICATED users the expected trailer is the fixed pattern from
    // buildAuthChallengeMgram; otherwise it is the hash of this side's nonce and the master
    // secret.
    if(uid.equals("AUTHENTICATED"))
    {
      challenge3Digest = sequentialBytes(20);
    }
    else
    {
      sha.add(nonce);
      sha.add(masterSecret);
      challenge3Digest = sha.digest();
    }
    
    // A wrong or short trailer raises EInauthenticBroker, while a body too short to hold the
    // secret is treated as a format error.
    if (!bytesEqual(challenge3Digest, 0, challenge3Data, masterSecret.length, challenge3Digest.length))
      throw new EInauthenticBroker();
  }
  catch (IndexOutOfBoundsException e)
  {
    throw new EMgramFormatError(prAccessor.getString("STR016"));
  }
}

/*********************************************************************************************/

private static void expectType(IMgram mgram, int type)
                    throws EClientUnexpectedMgram, EMgramFormatError
{
  try
  {
    // Unlike hasType, an empty payload is a format error here, and a wrong type raises
    // EClientUnexpectedMgram.
    if(mgram.getPayload()[0] != type)
      throw new EClientUnexpectedMgram(mgram);
  }
  catch(ArrayIndexOutOfBoundsException e)
  {
    throw new EMgramFormatError(prAccessor.getString("STR009"));
  }
}

}
