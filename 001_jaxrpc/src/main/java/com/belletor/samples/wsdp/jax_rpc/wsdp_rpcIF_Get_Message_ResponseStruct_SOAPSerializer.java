/*
 * Reads and writes the response struct, whose single string member travels as one child element.
 * Writing always names that element result. Reading takes the first child element without passing
 * an expected name, and verifyName is overridden with an empty body. The string serializer used in
 * both directions is looked up in initialize and kept in a static field shared by all instances,
 * so initialize must run before either direction is used.
 */
package com.belletor.samples.wsdp.jax_rpc;

import com.sun.xml.rpc.encoding.CombinedSerializer;
import com.sun.xml.rpc.encoding.Initializable;
import com.sun.xml.rpc.encoding.InternalTypeMappingRegistry;
import com.sun.xml.rpc.encoding.ObjectSerializerBase;
import com.sun.xml.rpc.encoding.SOAPDeserializationContext;
import com.sun.xml.rpc.encoding.SOAPDeserializationState;
import com.sun.xml.rpc.encoding.SOAPSerializationContext;
import com.sun.xml.rpc.streaming.XMLReader;
import com.sun.xml.rpc.streaming.XMLReaderUtil;
import com.sun.xml.rpc.streaming.XMLWriter;
import com.sun.xml.rpc.wsdl.document.schema.SchemaConstants;

import javax.xml.namespace.QName;

public class wsdp_rpcIF_Get_Message_ResponseStruct_SOAPSerializer extends ObjectSerializerBase
    implements Initializable
{

    public wsdp_rpcIF_Get_Message_ResponseStruct_SOAPSerializer(QName type, boolean encodeType, boolean isNullable, String encodingStyle)
    {
        super(type, encodeType, isNullable, encodingStyle);
    }

    public Object doDeserialize(SOAPDeserializationState state, XMLReader reader, SOAPDeserializationContext context)
        throws Exception
    {
        wsdp_rpcIF_Get_Message_ResponseStruct instance = new wsdp_rpcIF_Get_Message_ResponseStruct();
        Object member = null;
        QName elementName = null;
        boolean hasAllRequiredElements = true;
        reader.nextElementContent();
        // Only a start tag counts as the result element; if the reader is already at the end tag,
        // result stays null.
        if(reader.getState() == XMLReader.START)
        {
            // No expected element name is passed here, unlike the request serializer, which passes
            // String_1.
            member = myns2_string__java_lang_String_String_Serializer.deserialize(null, reader, context);
            instance.setResult((String)member);
            reader.nextElementContent();
        }
        elementName = reader.getName();
        // More than one child element fails this check.
        XMLReaderUtil.verifyReaderState(reader, XMLReader.END);
        return hasAllRequiredElements ? instance : state;
    }

    /**
     * Empty override: the base class's name-check hook performs no check for this type.
     */
    protected void verifyName(XMLReader reader, QName qNameRestriction)
        throws Exception
    {
    }

    public void doSerializeInstance(Object obj, XMLWriter writer, SOAPSerializationContext context)
        throws Exception
    {
        wsdp_rpcIF_Get_Message_ResponseStruct instance = (wsdp_rpcIF_Get_Message_ResponseStruct)obj;
        // Always written under the unqualified name result, with a null value passed through to
        // the string serializer.
        myns2_string__java_lang_String_String_Serializer.serialize(instance.getResult(), ns1_result_QNAME, null, writer, context);
    }

    public void initialize(InternalTypeMappingRegistry registry)
        throws Exception
    {
        // Looked up by SOAP encoding, Java String and the XML Schema string type.
        myns2_string__java_lang_String_String_Serializer = (CombinedSerializer)registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/", String.class, ns2_string_TYPE_QNAME);
    }

    private static final QName ns1_result_QNAME = new QName("", "result");
    private static final QName ns2_string_TYPE_QNAME = SchemaConstants.QNAME_TYPE_STRING;
    private static CombinedSerializer myns2_string__java_lang_String_String_Serializer;
    private static final int myRESULT_INDEX = 0;
}
