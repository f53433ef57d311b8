/*
 * Holds constants for the client's session, release, build and broker database versions.
 * RELEASE_NAME joins the major and minor numbers with ".2" to give "4.0.2", and main prints the
 * major, minor and build values.
 */
package progress.message.zclient;

public final class Version
{
  static final byte SESSION_VER = 24;
  static final short MAJOR_VERSION = 4;
  static final byte MINOR_VERSION = 0;
  static final int BUILD_NUMBER = 106;
  static String RELEASE_NAME = MAJOR_VERSION + "." + MINOR_VERSION + ".2";
  static final int ABS_BROKER_DB_VERSION = 400000;
  static final int REL_BROKER_DB_VERSION = 0;

  public static short getMajorVersion ()
  {
    return MAJOR_VERSION;
  }

  public static byte getMinorVersion ()
  {
    return MINOR_VERSION;
  }

  public static String getReleaseName ()
  {
    return RELEASE_NAME;
  }

  public static void main (String[] args)
  {
    System.out.println("MAJOR_VERSION=" + MAJOR_VERSION);
    System.out.println("MINOR_VERSION=" + MINOR_VERSION + ".2");
    System.out.println("BUILD_NUMBER=" + BUILD_NUMBER);
  }
}
