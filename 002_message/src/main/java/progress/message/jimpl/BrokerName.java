package progress.message.jimpl;

import javax.jms.JMSException;

import progress.message.zclient.SessionConfig;

// The BrokerName class is a logical representation of a physical broker name broken out into its constituent parts.
public final class BrokerName
{
    // Broker Transport Protocols.
    public static final String TCP = "tcp";
    public static final String HTTP = "http";
    public static final String HTTPS = "https";
    public static final String SSL = "ssl";
    public static final String SSL_IAIK = "ssl.iaik";

    private String brokerURL;
    private String brokerHostName = "localhost";
    private String brokerProtocol = TCP;
    private int brokerPort;

    // Build a broker URL from the given host, port and protocol and parse it.
    public BrokerName(String brokerHost, int brokerPort, String brokerProtocol) throws JMSException
    {
    	// A port of zero or less is left out of the built URL, so the parsed port falls back to
    	// SessionConfig.PORT.
    	this.parseBrokerURL(buildBrokerURL(brokerHost, brokerPort, brokerProtocol));
    }
    
    public BrokerName(String brokerURL) throws JMSException
    {
    	this.parseBrokerURL(brokerURL);
    }
    
    // Convenience method that builds a URL from host, port, and protocol
    private String buildBrokerURL(String brokerHost, int brokerPort, String brokerProtocol)
    {
    	String url = "";
    	
        if ((brokerProtocol != null)&&(!brokerProtocol.equals("")))
        {
        	if (brokerProtocol.equalsIgnoreCase(BrokerName.TCP))
				// For TCP connections, we don't want to prefix the 
        		// URL with the protocol itself.
				url = "";
			else
				url += brokerProtocol + "://";
        }

    	// Hook into broker host name
        if ((brokerHost != null)&&(!brokerHost.equals("")))
			url += brokerHost;
		else
			url += "localhost";

        if (brokerPort > 0)
			url += (":" + String.valueOf(brokerPort));
        	
    	return url;
    }
    
    // Return the broker host name.
    public String getBrokerHostName()
    { return brokerHostName; }

    // Return the broker port.
    public int getBrokerPort()
    { return brokerPort; }

    // Return the broker protocol.
    public String getBrokerProtocol()
    { return brokerProtocol; }

    // Return the broker host and port information.
    public String getBrokerURL()
    { return brokerURL; }

    // Parse the broker host and port information into its protocol, host name, and port information.
    // If a bad port number is supplied then a JMSException is thrown.
    private void parseBrokerURL(String brokerURL) throws JMSException
    {
        // On a null or empty URL nothing is set: brokerURL stays null, the port stays 0, and host
        // and protocol keep their defaults of "localhost" and TCP.
        if ((brokerURL != null)&&(!brokerURL.equals("")))
        {
            String restofURL = null; 
            // Start from the default port so a URL without ":port" still gets one.
            brokerPort = SessionConfig.PORT;
            this.brokerURL = brokerURL;

            if ((brokerURL.length() >= 6)&&(brokerURL.substring(0, 6).equalsIgnoreCase(TCP + "://")))
            {
                brokerProtocol = TCP;
                restofURL = brokerURL.substring(6);
            }
            else if ((brokerURL.length() >= 7)&&(brokerURL.substring(0, 7).equalsIgnoreCase(HTTP + "://")))
            {
                brokerProtocol = HTTP;
                restofURL = brokerURL.substring(7);
            }
            else if ((brokerURL.length() >= 8)&&(brokerURL.substring(0, 8).equalsIgnoreCase(HTTPS + "://")))
            {
                brokerProtocol = HTTPS;
                restofURL = brokerURL.substring(8);
            }
            else if ((brokerURL.length() >= 6)&&(brokerURL.substring(0, 6).equalsIgnoreCase(SSL + "://")))
            {
                brokerProtocol = SSL;
                restofURL = brokerURL.substring(6);
            }
            else if ((brokerURL.length() >= 11)&&(brokerURL.substring(0, 11).equalsIgnoreCase(SSL_IAIK + "://")))
            {
                brokerProtocol = SSL;
                restofURL = brokerURL.substring(11);
            }
            else
            {
                // Without a known scheme the whole string is taken as host[:port], and the
                // protocol keeps its TCP default.
                restofURL = brokerURL;
            }

            // Parse off comma
            int commaIndex = restofURL.indexOf(',');
            // Only the text before the first comma is used, so "host:2506,other:2507" parses as
            // host "host" and port 2506. A comma at index 0 is not stripped.
            if (commaIndex > 0)
            {
                restofURL = restofURL.substring(0, commaIndex);
            }

            // Parse off colon
            int colonIndex = restofURL.indexOf(':');

            if (colonIndex > 0)
            {
                String hostPart = restofURL.substring(0, colonIndex);
                String portPart = restofURL.substring(colonIndex + 1);
                
                try
                {
                    // A non-numeric port such as "host:abc" fails here and is reported as a bad
                    // host format.
                    brokerPort = Integer.parseInt(portPart);
                    restofURL = hostPart;
                }
                catch (NumberFormatException numberFormatException)
                {
                    String errorString = SessionConfig.BAD_HOST_FORMAT + ": " + restofURL;
                    throw JMSExceptionUtil.createJMSException(errorString, numberFormatException);
                }
            }
            else if (colonIndex == 0)
            {
                // A leading colon, as in ":2506", means there is no host name and is rejected.
                String errorString = SessionConfig.BAD_HOST_FORMAT + ": " + restofURL;
                throw JMSExceptionUtil.createJMSException(errorString, null);
            }
            
            brokerHostName = restofURL;
        }
    }
}
