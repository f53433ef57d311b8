/*
 * Builds the type mapping registry the client service is constructed with. It starts from the
 * standard registry and takes its SOAP-encoding mapping. Into that mapping it registers one
 * serializer for the request struct and one for the response struct, each bound to its XML type
 * name in the types namespace. The same serializer object is used both to write and to read its
 * type, so a change to either struct's wire form belongs in its own serializer class, not here.
 */
package com.belletor.samples.wsdp.jax_rpc;

import com.sun.xml.rpc.client.BasicService;
import com.sun.xml.rpc.encoding.ReferenceableSerializerImpl;
import com.sun.xml.rpc.encoding.SerializerConstants;
import com.sun.xml.rpc.encoding.SingletonDeserializerFactory;
import com.sun.xml.rpc.encoding.SingletonSerializerFactory;

import javax.xml.namespace.QName;
import javax.xml.rpc.encoding.Deserializer;
import javax.xml.rpc.encoding.Serializer;
import javax.xml.rpc.encoding.TypeMapping;
import javax.xml.rpc.encoding.TypeMappingRegistry;

public class JAXRPCService_SerializerRegistry
    implements SerializerConstants
{

    public JAXRPCService_SerializerRegistry()
    {
    }

    public TypeMappingRegistry getRegistry()
    {
        TypeMappingRegistry registry = BasicService.createStandardTypeMappingRegistry();
        TypeMapping mapping = registry.getTypeMapping("http://schemas.xmlsoap.org/soap/encoding/");
        registry.getTypeMapping("");
        QName responseType = new QName("http://samples.example/types", "Get_MessageResponse");
        // The serializer takes the XML type name, the type-encoding and nullable flags and the
        // SOAP encoding style.
        wsdp_rpcIF_Get_Message_ResponseStruct_SOAPSerializer _wsdp_rpcIF_Get_Message_ResponseStruct_SOAPSerializer = new wsdp_rpcIF_Get_Message_ResponseStruct_SOAPSerializer(responseType, DONT_ENCODE_TYPE, NULLABLE, "http://schemas.xmlsoap.org/soap/encoding/");
        // DONT_SERIALIZE_AS_REF makes the wrapper write the struct inline rather than as a
        // separately referenced multi-ref element.
        ReferenceableSerializerImpl ser = new ReferenceableSerializerImpl(DONT_SERIALIZE_AS_REF, _wsdp_rpcIF_Get_Message_ResponseStruct_SOAPSerializer);
        registerSerializer(mapping, wsdp_rpcIF_Get_Message_ResponseStruct.class, responseType, ser);
        QName requestType = new QName("http://samples.example/types", "Get_Message");
        wsdp_rpcIF_Get_Message_RequestStruct_SOAPSerializer _wsdp_rpcIF_Get_Message_RequestStruct_SOAPSerializer = new wsdp_rpcIF_Get_Message_RequestStruct_SOAPSerializer(requestType, DONT_ENCODE_TYPE, NULLABLE, "http://schemas.xmlsoap.org/soap/encoding/");
        ReferenceableSerializerImpl ser2 = new ReferenceableSerializerImpl(DONT_SERIALIZE_AS_REF, _wsdp_rpcIF_Get_Message_RequestStruct_SOAPSerializer);
        registerSerializer(mapping, wsdp_rpcIF_Get_Message_RequestStruct.class, requestType, ser2);
        return registry;
    }

    private static void registerSerializer(TypeMapping mapping, Class javaType, QName xmlType, Serializer ser)
    {
        // One object serves as both serializer and deserializer, so the cast holds only for
        // serializers that also implement Deserializer, as the ReferenceableSerializerImpl
        // wrappers built above do. The singleton factories hand out that same instance on every
        // request, so it is shared across all uses of the mapping.
        mapping.register(javaType, xmlType, new SingletonSerializerFactory(ser), new SingletonDeserializerFactory((Deserializer)ser));
    }
}
