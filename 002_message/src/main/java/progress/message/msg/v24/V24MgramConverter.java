/*
 * Builds version 24 mgrams from a stream using a connection's security objects.
 * initializeConverter must run first: it stores the secure input stream, message protection and
 * client security context taken from the properties. createMgram then passes them, with the
 * context's digest key, to Mgram.createMgram.
 */
package progress.message.msg.v24;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.MgramConstants;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureInputStream;

/**
 * Reads version 24 mgrams with the security objects of a connection, so that secure mgrams are
 * decrypted and verified.
 */
public final class V24MgramConverter implements IMgramConverter {

    private ISecureInputStream secureIn;
    private IMessageProtection mp;
    private ClientSecurityContext securityContext;

    /**
     * A key missing from props leaves its field null, since Hashtable.get returns null and casting
     * null succeeds.
     */
    public void initializeConverter(Hashtable props) {
        secureIn = (ISecureInputStream) props.get(MgramConstants.SECURE_INPUT_STREAM);
        mp = (IMessageProtection) props.get(MgramConstants.MESSAGE_PROTECTION);
        securityContext = (ClientSecurityContext) props.get(MgramConstants.CLIENT_SECURITY_CONTEXT);
    }

    public IMgram createMgram(InputStream in) throws IOException, EMgramVersionMismatch, EMgramFormatError {
        // Without a security context there is no digest key, so null is passed in its place.
        byte[] digestKey = securityContext == null ? null : securityContext.getDigestKey();
        return Mgram.createMgram(in, digestKey, secureIn, mp, securityContext);
    }
}
