package progress.message.jimpl;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;

import progress.message.zclient.SessionConfig;

/**
 * Answers metadata queries with fixed JMS API version numbers and provider name. The provider's
 * own version figures are read from the client's session configuration constants.
 */
class ConnectionMetaDataImpl implements ConnectionMetaData {
    public int getJMSMajorVersion() throws JMSException {
        return 1;
    }
    
    public int getJMSMinorVersion() throws JMSException {
        return 0;
    }
    
    public String getJMSProviderName() throws JMSException {
        return "SonicMQ";
    }
    
    public String getJMSVersion() throws JMSException {
        return "1.0.2";
    }
    
    /**
     * Only the two group properties are reported as supported JMSX names, and a new vector is
     * built on each call.
     */
    public Enumeration getJMSXPropertyNames() throws JMSException {
        final Vector<String> vector = new Vector<String>();
        vector.addElement("JMSXGroupID");
        vector.addElement("JMSXGroupSeq");
        return vector.elements();
    }
    
    public int getProviderMajorVersion() throws JMSException {
        return SessionConfig.MAJOR_VERSION;
    }
    
    public int getProviderMinorVersion() throws JMSException {
        return SessionConfig.MINOR_VERSION;
    }
    
    public String getProviderVersion() throws JMSException {
        // Joins the major, minor and build numbers with dots, so for example 7, 5 and 12 give
        // "7.5.12".
        return SessionConfig.MAJOR_VERSION + "." + SessionConfig.MINOR_VERSION + "." + SessionConfig.BUILD_NUMBER;
    }
}
