/*
 * Builds one shared Random when the class loads, preferring the platform SecureRandom and
 * otherwise falling back by reflection to a second provider class seeded from the clock, leaving
 * it null if both attempts fail. The instance methods delegate to that shared generator, while
 * theSecureRandom hands it out directly or substitutes a clock-seeded Random when it is null.
 * convertLongToByteArray supplies the seed bytes for the fallback.
 */
package progress.message.zclient;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Random;

public final class ProgressSecureRandom
{
    private static final boolean secureFlag = false;
    private static final Random secureRandom;

    static
    {
        Random tempRandom = null;

        try
        {
            // The class is loaded by name, so a failure at any step, including a missing class,
            // drops into the fallback instead of stopping class loading.
            Class theClass = Class.forName("java.security.SecureRandom");
            // let SecureRandom seed itself rather than from the clock
            Constructor theConstructor = theClass.getDeclaredConstructor(new Class[0]);
            tempRandom =
                (Random)theConstructor.newInstance(new Object[0]);
        }
        catch (Throwable ignored)
        {
            try
            {
                // if the secure flag is set then use the SHA1 digest
                // otherwise use SHA1Random
                Class theClass = Class.forName("com.rsa.jsafe.SecureRandom");
                Class[] paramTypes = new Class[2];
                paramTypes[0] = Class.forName("java.lang.String");
                paramTypes[1] = Class.forName("java.lang.String");
                Object[] args = new Object[2];
                // With secureFlag false this always passes SHA1Random.
                args[0] = secureFlag ? "SHA1" : "SHA1Random";
                args[1] = "Java";
                Method getInst = theClass.getMethod("getInstance", paramTypes);
                tempRandom = (Random) getInst.invoke(null, args);
                paramTypes = new Class[1];
                // The descriptor [B names the byte[] class, so this lookup finds seed(byte[]).
                paramTypes[0] = Class.forName("[B");
                Method seedMeth = theClass.getMethod("seed", paramTypes);
                args = new Object[1];
                args[0] =convertLongToByteArray(System.currentTimeMillis());
                seedMeth.invoke(tempRandom, args);
           }
           catch (Throwable ignored1)
           {
               tempRandom = null;
           }
        }

        secureRandom = tempRandom;
    }

    public static byte[] convertLongToByteArray(long value)
    {
        // Writes the long big-endian, most significant byte first; for example 0x0102030405060708L
        // gives bytes 1, 2, 3, 4, 5, 6, 7, 8 in that order.
        byte[] result = new byte[8];
        result[0] = (byte)(value >>> 56);
        result[1] = (byte)(value >>> 48);
        result[2] = (byte)(value >>> 40);
        result[3] = (byte)(value >>> 32);
        result[4] = (byte)(value >>> 24);
        result[5] = (byte)(value >>> 16);
        result[6] = (byte)(value >>> 8);
        result[7] = (byte)value;

        return(result);
    }

    public void nextBytes(byte bytes[])
    {
        secureRandom.nextBytes(bytes);
    }

    public double nextDouble()
    {
        return(secureRandom.nextDouble());
    }

    public float nextFloat()
    {
        return(secureRandom.nextFloat());
    }

    public double nextGaussian()
    {
        return(secureRandom.nextGaussian());
    }

    public int nextInt()
    {
        return(secureRandom.nextInt());
    }

    public long nextLong()
    {
        return(secureRandom.nextLong());
    }

    public static Random theSecureRandom()
    {
        // With no shared generator, each call builds a new Random seeded from the current time, so
        // two calls in the same millisecond yield the same sequence.
        if (secureRandom != null)
        {
            return(secureRandom);
        }
        return(new Random(System.currentTimeMillis()));
    }
}
