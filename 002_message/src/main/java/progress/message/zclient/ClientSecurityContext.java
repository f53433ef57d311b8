/*
 * Holds a client's security identity: uid, appid, the clientId derived from them, a directed
 * address, a parent id, anonymity and security flags, and transient keys and principal. There are
 * two wire layouts. readFromStream and writeToStream carry the full identity, field by field, in
 * the same order. serialize and unserialize carry only uid, appid and the two anonymity booleans.
 * Neither layout writes the keys or the principal, so a context read back has null keys until they
 * are set again.
 */
package progress.message.zclient;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import progress.message.util.EAssertFailure;
import progress.message.util.StringUtil;

public final class ClientSecurityContext implements Cloneable
{
  //
  // Instance variables.
  //

  /** Client identifier derived from the user id and the application id.
   */
  private long clientId;

  /** Client identification.
   */
  private String uid;

  /** Client application identification.
   */
  private String appid;

  /** SecurityContext setup handshake fields */
  private byte[] directedAddr;
  private String directedAddrString;
  private long parentId;
  public static final long NO_PARENT = -1L;
  private transient byte[] digestKey;

  private transient byte[] sessionKey;

  /**
   * Only serialize and unserialize carry this flag; isAnonymous reports the separate anonymous
   * field, which both layouts carry.
   */
  private boolean anonymousFlag = false;

  private boolean anonymous = false;

  /** The Principal (user) of this context
   */
  public transient Principal m_principal;

  /** QOP support flags
   */
  private boolean securityEnabled;
  private boolean qopSecurityEnabled;

  private transient boolean debugEnabled = false;

  private transient boolean reserved = false;

  /**
   * Leaves every field at its default; getClientSecurityContext and unserialize fill the fields
   * afterwards.
   */
  protected ClientSecurityContext()
  {
    super();
  }

  public ClientSecurityContext (Principal client, String uid, String appId, 
      long clientId, boolean isSecEnabled, boolean isQopSecEnabled, 
      byte[] digestKey, byte[] sessionKey, long parentId)
  {
    this.m_principal = client;
    this.uid = uid;
    this.appid = appId;
    this.clientId = clientId;
    this.securityEnabled = isSecEnabled;
    this.qopSecurityEnabled = isQopSecEnabled;
    this.digestKey = digestKey;
    this.sessionKey = sessionKey;
    this.parentId = parentId;
  }

  /** Shallow copy. */
  @Override
  public Object clone()
  {
    // The copy shares the directedAddr and key arrays with this context, but setting new keys or
    // calling reset on either one leaves the other's fields as they were.
    ClientSecurityContext c = null;

    try
    {
      c = (ClientSecurityContext)super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new EAssertFailure(e.toString(), e);
    }

    return c;
  }

  void printLine(String s)
  {
      System.out.println(s);
  }

  public String getAppid()
  {
    return appid;
  }

  public long getClientId()
  {
    return clientId;
  }

  public static ClientSecurityContext getClientSecurityContext (DataInput di,
  short daVersion) throws IOException
  {
    ClientSecurityContext csc = new ClientSecurityContext ();
    csc.readFromStream(di, daVersion);
    return csc;
  }

  public byte[] getDigestKey()
  {
    return digestKey;
  }

  public byte [] getDirectedAddr()
  {
    return directedAddr;
  }

  public String getDirectedAddrString()
  {
    return directedAddrString;
  }

  public long getParentId()
  {
    return parentId;
  }

  public byte[] getSessionKey()
  {
    return sessionKey;
  }

  public String getUid()
  {
    return uid;
  }

  public boolean isAnonymous()
  {
      return anonymous;
  }

  public boolean isQopSecurityEnabled()
  {
    return qopSecurityEnabled;
  }

  public boolean isSecurityEnabled()
  {
    return securityEnabled;
  }

  /**
   * Adds the UTF lengths of uid and appid as StringUtil counts them, plus one byte for each of the
   * two booleans that serialize writes.
   */
  public int length()
  {
    return StringUtil.lengthUTF(uid) + StringUtil.lengthUTF(appid) + 1 + 1;
  }

  public void readFromStream(DataInput di, short daVersion) throws IOException
  {
      uid = di.readUTF();
      appid = di.readUTF();
      clientId = di.readLong();
      // The address length is read as an unsigned short, so it ranges from 0 to 65535 and an empty
      // array is allowed; writeToStream writes it back as a short.
      directedAddr = new byte[di.readUnsignedShort()];
      di.readFully(directedAddr, 0, directedAddr.length);
      directedAddrString = di.readUTF();
      parentId = di.readLong();
      anonymous = di.readBoolean();
      securityEnabled = di.readBoolean();
      qopSecurityEnabled = di.readBoolean();
  }
    
  /**
   * Drops only the keys; identity fields and flags are kept.
   */
  public void reset()
  {
    digestKey = null;
    sessionKey = null;
  }

  public void serialize(DataOutput dataOutput) throws IOException
  {
    dataOutput.writeUTF(uid);
    dataOutput.writeUTF(appid);
    dataOutput.writeBoolean(anonymousFlag);
    dataOutput.writeBoolean(anonymous);
  }

  /**
   * clientId is recomputed from the current uid and the new appid, so uid should already be set.
   */
  public void setAppid(String appid)
  {
    this.appid = appid;
    this.clientId = 
        SessionConfig.stringToClientId(this.uid, this.appid);
  }

  public void setDigestKey(byte[] digestKey)
  {
    this.digestKey = digestKey;
  }

  public void setDirectedAddr(byte [] _directedAddr)
  {
    directedAddr = _directedAddr;
  }

  public void setDirectedAddrString(String _directedAddrString)
  {
    directedAddrString = _directedAddrString;
  }

  public void setSessionKey(byte[] sessionKey)
  {
    this.sessionKey = sessionKey;
  }

  public void setUidAppid (String uid, String appId)
  {
      this.uid = uid;
      this.appid = appId;
      this.clientId = 
          SessionConfig.stringToClientId(this.uid, this.appid);
  }

  /**
   * Reads the short layout written by serialize; clientId, directedAddr and the security flags
   * stay at their defaults.
   */
  public static ClientSecurityContext unserialize(DataInput aIs)
    throws IOException
  {
    ClientSecurityContext subj = new ClientSecurityContext();

    subj.uid = aIs.readUTF();
    subj.appid = aIs.readUTF();
    subj.anonymousFlag = aIs.readBoolean();
    subj.anonymous = aIs.readBoolean();

    return subj;
  }

  /** Writes this security context to the stream.
   */
  public void writeToStream(DataOutput _dO, short daVersion) throws IOException
  {
    // The field order matches readFromStream, which reads the same fields back in this sequence;
    // directedAddr must be non-null here.
    _dO.writeUTF(uid);
    _dO.writeUTF(appid);
    _dO.writeLong(clientId);
    _dO.writeShort(directedAddr.length);
    _dO.write(directedAddr, 0, directedAddr.length);
    _dO.writeUTF(directedAddrString);
    _dO.writeLong(parentId);
    _dO.writeBoolean(anonymous);
    _dO.writeBoolean(securityEnabled);
    _dO.writeBoolean(qopSecurityEnabled);
  }} // ClientSecurityContext
