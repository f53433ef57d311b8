package progress.message.zclient;

/**
 * The SHA message digest, loaded by class name.
 */
public interface ISHA extends IMessageDigest
{
}
