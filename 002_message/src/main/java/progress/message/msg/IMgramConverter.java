package progress.message.msg;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;

/**
 * Reads mgrams of one version from a stream, with the security objects of a connection.
 */
public interface IMgramConverter {

    /**
     * Takes the security objects stored under the MgramConstants keys; absent keys mean no
     * security.
     */
    void initializeConverter(Hashtable props);

    /**
     * A header whose version byte is not 24 ends in EMgramVersionMismatch before the rest is read.
     */
    IMgram createMgram(InputStream in) throws IOException, EMgramVersionMismatch, EMgramFormatError;
}
