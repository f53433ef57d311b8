/*
 * Reads and writes the request struct as SOAP-encoded XML with one child element, String_1. The
 * encoding framework calls initialize first, which looks up the string serializer that both
 * directions delegate to. That serializer is held in a static field, so every instance shares the
 * result of the most recent lookup.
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

public class wsdp_rpcIF_Get_Message_RequestStruct_SOAPSerializer extends ObjectSerializerBase
    implements Initializable
{

    public wsdp_rpcIF_Get_Message_RequestStruct_SOAPSerializer(QName type, boolean encodeType, boolean isNullable, String encodingStyle)
    {
        super(type, encodeType, isNullable, encodingStyle);
    }

    public Object doDeserialize(SOAPDeserializationState state, XMLReader reader, SOAPDeserializationContext context)
        throws Exception
    {
        wsdp_rpcIF_Get_Message_RequestStruct instance = new wsdp_rpcIF_Get_Message_RequestStruct();
        Object member = null;
        QName elementName = null;
        boolean hasAllRequiredElements = true;
        // Moves from the struct's start tag to its first child, or to its end tag when the struct
        // is empty.
        reader.nextElementContent();
        elementName = reader.getName();
        // The element name must be String_1.
        if(reader.getState() == XMLReader.START && elementName.equals(ns1_String_1_QNAME))
        {
            // When String_1 is absent this block is skipped and the field stays null; the struct
            // is then accepted only if the reader already sits at the end tag.
            member = myns2_string__java_lang_String_String_Serializer.deserialize(ns1_String_1_QNAME, reader, context);
            instance.setString_1((String)member);
            // Advances past the child so the reader rests on the struct's end tag for the check
            // below.
            reader.nextElementContent();
        }
        // Anything left inside the struct is an error.
        XMLReaderUtil.verifyReaderState(reader, XMLReader.END);
        return hasAllRequiredElements ? instance : state;
    }

    public void doSerializeInstance(Object obj, XMLWriter writer, SOAPSerializationContext context)
        throws Exception
    {
        wsdp_rpcIF_Get_Message_RequestStruct instance = (wsdp_rpcIF_Get_Message_RequestStruct)obj;
        // A null string is handed to the string serializer as is; the element is always written
        // under the unqualified name String_1.
        myns2_string__java_lang_String_String_Serializer.serialize(instance.getString_1(), ns1_String_1_QNAME, null, writer, context);
    }

    public void initialize(InternalTypeMappingRegistry registry)
        throws Exception
    {
        myns2_string__java_lang_String_String_Serializer = (CombinedSerializer)registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/", String.class, ns2_string_TYPE_QNAME);
    }

    private static final QName ns1_String_1_QNAME = new QName("", "String_1");
    private static final QName ns2_string_TYPE_QNAME = SchemaConstants.QNAME_TYPE_STRING;
    private static CombinedSerializer myns2_string__java_lang_String_String_Serializer;
    private static final int mySTRING_1_INDEX = 0;
}
