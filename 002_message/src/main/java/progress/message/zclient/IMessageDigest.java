package progress.message.zclient;

/**
 * A MessageDigest interface
 *
 */
public interface IMessageDigest
{
    /**
     * Add the string into MessageDigest
     *
     * @param str
     */
    public void add(String str);

    /**
     * Add the byte[] into MessageDigest
     *
     * @param bytes
     */
    public void add(byte [] bytes);

    /**
     * Get the MessageDigest
     *
     * @return byte[]
     */
    public byte [] digest();

};
