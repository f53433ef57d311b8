package progress.message.jclient;

import javax.jms.JMSException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Package implementation extension
 */
public interface XMLMessage
	extends progress.message.jclient.TextMessage {
    
    /**
     * Returns a Document containing the XML representation of this
     * message.
     *
     * @return Document object
     *
     * @exception JMSException		   thrown if unable to parse message content
     *                                     into XML Document
     */
    Document getDocument()
	throws JMSException;
    
    /**
     * Returns name of class of DocumentBuilderFactory factory used to create 
     * DocumentBuilder instances for the XML content of this message.
     *
     * @return name of class of a DocumentBuilderFactory for use to create 
     * DocumentBuilder instances
     */
    String getDocumentBuilderFactory();

    /**
     * Returns SAX InputSource object for the XML content of this message.
     *
     * @return SAX InputSource object
     *
     * @exception JMSException		throws exception if unable to create
     *                                  InputSource object
     */
    InputSource getSAXInputSource()
	throws JMSException;
    
    /**
     * Returns name of class of SAXParserFactory factory used to create 
     * SAXParser instances for the XML content of this message.
     *
     * @return name of class of a SAXParserFactory for use to create 
     * SAXParser instances
     */
    String getSAXParserFactory();
    
    /**
     * Returns namespace awareness setting of internal XML parsing. 
     *
     * @return true means that internal XML parsing is namespace-aware
     */
    boolean isNamespaceAware();

    /**
     * Sets Document as current representation of XML content of the message. 
     *
     * @param document attaches this Document as XML content of the message. 
     *
     * @exception JMSException		   thrown if unable to write Document
     *					   into internal message content
     */
    void setDocument(Document document)
	throws JMSException;
    
    /**
     * Assigns a named DocumentBuilderFactory factory to create 
     * DocumentBuilder instances for the XML content of this message.
     *
     * @param documentBuilderFactory specifies the name of factory for 
     * creation of DocumentBuilder instances.
     */
    void setDocumentBuilderFactory(String documentBuilderFactory);

    /**
     * Modifies namespace awareness setting of internal XML parsing.
     *
     * @param namespaceAware Sets namespace awareness of internal XML parser
     */
    void setNamespaceAware(boolean namespaceAware);

    /**
     * Assigns a named SAXParserFactory that is then used to create 
     * SAXParser instances for the XML content of this message.
     *
     * @param saxParserFactory factory name for SAXParser creation. 
     * 
     * @exception JMSException             thrown if unsupported XML parser name
     */
    void setSAXParserFactory(String saxParserFactory)
	throws JMSException;
}
