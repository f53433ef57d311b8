/*
 * Holds the broker name, collective name, socket id and client security context of a connection.
 * It reads and writes them in that fixed order, passing the version only to the security context.
 * getConnectData builds an empty instance through the protected constructor and fills it from the
 * stream.
 */
package progress.message.zclient;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class ConnectData
{
  private ClientSecurityContext securityContext;
  private String brokerName;
  private String collectiveName;
  private long socketId;

  protected ConnectData() {}

  public ConnectData( ClientSecurityContext securityContext,
		      String brokerName,
		      String collectiveName,
		      long socketId )
  {
    this.securityContext = securityContext;
    this.brokerName = brokerName;
    this.collectiveName = collectiveName;
    this.socketId = socketId;
  }

  public String getBrokerName() 
  { return brokerName; }

  public String getCollectiveName() 
  { return collectiveName; }

  public static ConnectData getConnectData( DataInput dis, 
					    short version ) 
    throws IOException
  {
    ConnectData data = new ConnectData();
    data.readFromStream( dis, version );
    return data;
  }

  public ClientSecurityContext getSecurityContext() 
  { return securityContext; }

  public long getSocketId() { return socketId; }

  /**
   * Field order must match writeToStream exactly, or every later field is misread.
   */
  public void readFromStream( DataInput dis, short version ) 
    throws IOException
  {
    brokerName = dis.readUTF();
    collectiveName = dis.readUTF();
    socketId = dis.readLong();
    securityContext = 
      ClientSecurityContext.getClientSecurityContext( dis, version );
  }

  public void writeToStream( DataOutput dos, short version ) 
    throws IOException
  {
    dos.writeUTF( brokerName );
    dos.writeUTF( collectiveName );
    dos.writeLong( socketId );
    securityContext.writeToStream( dos, version );
  }

}
