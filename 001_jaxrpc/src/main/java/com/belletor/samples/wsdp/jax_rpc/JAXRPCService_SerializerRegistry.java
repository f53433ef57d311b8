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

    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Registers the request and response struct serializers in the SOAP encoding mapping on top of
     * the standard mappings, and returns a new registry on each call.
     */
    public TypeMappingRegistry getRegistry()
    {
        TypeMappingRegistry registry = BasicService.createStandardTypeMappingRegistry();
        TypeMapping mapping = registry.getTypeMapping("http://schemas.xmlsoap.org/soap/encoding/");
        // The result is discarded; the call only looks up the literal mapping.
        registry.getTypeMapping("");
        QName qname48 = new QName("http://samples.example/types", "Get_MessageResponse");
        // The serializer takes the XML type name, encodeType false, isNullable true and the SOAP
        // encoding style.
        wsdp_rpcIF_Get_Message_ResponseStruct_SOAPSerializer _wsdp_rpcIF_Get_Message_ResponseStruct_SOAPSerializer = new wsdp_rpcIF_Get_Message_ResponseStruct_SOAPSerializer(qname48, false, true, "http://schemas.xmlsoap.org/soap/encoding/");
        // Wrapped so the struct can be written by reference; the false flag is passed through as
        // given.
        ReferenceableSerializerImpl ser = new ReferenceableSerializerImpl(false, _wsdp_rpcIF_Get_Message_ResponseStruct_SOAPSerializer);
        registerSerializer(mapping, responseStructClass == null ? (responseStructClass = loadClass("com.belletor.samples.wsdp.jax_rpc.wsdp_rpcIF_Get_Message_ResponseStruct")) : responseStructClass, qname48, ser);
        QName qname49 = new QName("http://samples.example/types", "Get_Message");
        wsdp_rpcIF_Get_Message_RequestStruct_SOAPSerializer _wsdp_rpcIF_Get_Message_RequestStruct_SOAPSerializer = new wsdp_rpcIF_Get_Message_RequestStruct_SOAPSerializer(qname49, false, true, "http://schemas.xmlsoap.org/soap/encoding/");
        ReferenceableSerializerImpl ser2 = new ReferenceableSerializerImpl(false, _wsdp_rpcIF_Get_Message_RequestStruct_SOAPSerializer);
        registerSerializer(mapping, requestStructClass == null ? (requestStructClass = loadClass("com.belletor.samples.wsdp.jax_rpc.wsdp_rpcIF_Get_Message_RequestStruct")) : requestStructClass, qname49, ser2);
        return registry;
    }

    /**
     * One serializer object serves both directions, so it must also implement Deserializer or the
     * cast throws ClassCastException.
     */
    private static void registerSerializer(TypeMapping mapping, Class javaType, QName xmlType, Serializer ser)
    {
        mapping.register(javaType, xmlType, new SingletonSerializerFactory(ser), new SingletonDeserializerFactory((Deserializer)ser));
    }

    static Class responseStructClass;
    static Class requestStructClass;
}
