/*
 * Client stub that turns a get_Message call into a SOAP-encoded request and decodes the reply into
 * a string. The call wraps the argument in a request struct, sets it as the body with its
 * serializer, records the operation code and SOAP action, and sends it to the endpoint address
 * property. During the send the base class calls back _readFirstBodyElement, which uses the
 * operation code to choose the response reader. The serializers come from _initialize, which must
 * run before any call, and live in static fields shared by all stubs.
 */
package com.belletor.samples.wsdp.jax_rpc;

import com.sun.xml.rpc.client.SenderException;
import com.sun.xml.rpc.client.StreamingSender;
import com.sun.xml.rpc.client.StreamingSenderState;
import com.sun.xml.rpc.client.StubBase;
import com.sun.xml.rpc.encoding.CombinedSerializer;
import com.sun.xml.rpc.encoding.InternalTypeMappingRegistry;
import com.sun.xml.rpc.encoding.SOAPDeserializationContext;
import com.sun.xml.rpc.encoding.SOAPDeserializationState;
import com.sun.xml.rpc.soap.message.InternalSOAPMessage;
import com.sun.xml.rpc.soap.message.SOAPBlockInfo;
import com.sun.xml.rpc.streaming.XMLReader;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.HandlerChain;

public class wsdp_rpcIF_Stub extends StubBase
    implements wsdp_rpcIF, Remote
{

    public wsdp_rpcIF_Stub(HandlerChain handlerChain)
    {
        super(handlerChain);
    }

    private void _deserialize_get_Message(XMLReader reader, SOAPDeserializationContext context, StreamingSenderState _state)
        throws Exception
    {
        // Decodes the body's first element as the response struct, expecting the name
        // get_MessageResponse; the value may be the finished struct or a deserialization state,
        // which get_Message unwraps.
        Object value = mywsdp_rpcIF_Get_Message_ResponseStruct_SOAPSerializer.deserialize(ns1_get_Message_get_MessageResponse_QNAME, reader, context);
        SOAPBlockInfo info = new SOAPBlockInfo(ns1_get_Message_get_MessageResponse_QNAME);
        info.setValue(value);
        // Stores the decoded value on the response so get_Message can read it after _send returns.
        _state.getResponse().setBody(info);
    }

    public String _getEncodingStyle()
    {
        return "http://schemas.xmlsoap.org/soap/encoding/";
    }

    /**
     * Prefix and namespace URI pairs; here ns0 maps to the types namespace.
     */
    protected String[] _getNamespaceDeclarations()
    {
        return myNamespace_declarations;
    }

    public QName[] _getUnderstoodHeaders()
    {
        return understoodHeaderNames;
    }

    public void _initialize(InternalTypeMappingRegistry registry)
        throws Exception
    {
        // The base class initializes first; then the two struct serializers are looked up under
        // the same XML type names the serializer registry class registers them with.
        super._initialize(registry);
        mywsdp_rpcIF_Get_Message_ResponseStruct_SOAPSerializer = (CombinedSerializer)registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/", wsdp_rpcIF_Get_Message_ResponseStruct.class, ns2_Get_MessageResponse_TYPE_QNAME);
        mywsdp_rpcIF_Get_Message_RequestStruct_SOAPSerializer = (CombinedSerializer)registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/", wsdp_rpcIF_Get_Message_RequestStruct.class, ns2_Get_Message_TYPE_QNAME);
    }

    protected void _readFirstBodyElement(XMLReader reader, SOAPDeserializationContext context, StreamingSenderState _state)
        throws Exception
    {
        // The operation code set on the request before sending selects the reader; only
        // get_Message exists, so any other code is rejected with a SenderException that names it.
        int opcode = _state.getRequest().getOperationCode();
        switch(opcode)
        {
        case get_Message_OPCODE:
            _deserialize_get_Message(reader, context, _state);
            return;

        default:
            throw new SenderException("sender.response.unrecognizedOperation", Integer.toString(opcode));
        }
    }

    public void _setEncodingStyle(String encodingStyle)
    {
        // The encoding style is fixed to SOAP encoding; any attempt to change it fails.
        throw new UnsupportedOperationException("cannot set encoding style");
    }

    public String get_Message(String string_1)
        throws RemoteException
    {
        try
        {
            // Opens a fresh sender state that holds the request, response and message context for
            // this one call.
            StreamingSenderState _start = _start(super._handlerChain);
            InternalSOAPMessage _request = _start.getRequest();
            _request.setOperationCode(get_Message_OPCODE);
            wsdp_rpcIF_Get_Message_RequestStruct myget_Message = new wsdp_rpcIF_Get_Message_RequestStruct();
            myget_Message.setString_1(string_1);
            SOAPBlockInfo requestBlockInfo = new SOAPBlockInfo(ns1_get_Message_get_Message_QNAME);
            requestBlockInfo.setValue(myget_Message);
            requestBlockInfo.setSerializer(mywsdp_rpcIF_Get_Message_RequestStruct_SOAPSerializer);
            _request.setBody(requestBlockInfo);
            _start.getMessageContext().setProperty("http.soap.action", "get_Message");
            // Sends to whatever endpoint address has been set as a stub property; the response
            // body is filled during this call through _readFirstBodyElement.
            _send((String)_getProperty("javax.xml.rpc.service.endpoint.address"), _start);
            myget_Message = null;
            Object _result = _start.getResponse().getBody().getValue();
            wsdp_rpcIF_Get_Message_ResponseStruct result;
            // The response deserializer returns either the struct or its SOAPDeserializationState,
            // so the state is unwrapped with getInstance.
            if(_result instanceof SOAPDeserializationState)
                result = (wsdp_rpcIF_Get_Message_ResponseStruct)((SOAPDeserializationState)_result).getInstance();
            else
                result = (wsdp_rpcIF_Get_Message_ResponseStruct)_result;
            return result.getResult();
        }
        catch(RemoteException e)
        {
            throw e;
        }
        catch(JAXRPCException e)
        {
            // JAX-RPC runtime errors become RemoteExceptions; other runtime exceptions propagate
            // unchanged, and checked exceptions are wrapped in RemoteException.
            throw new RemoteException(e.getMessage(), e);
        }
        catch(Exception e)
        {
            if(e instanceof RuntimeException)
                throw (RuntimeException)e;
            else
                throw new RemoteException(e.getMessage(), e);
        }
    }

    private static final QName _portName = new QName("http://samples.example/wsdl", "wsdp_rpcIF");
    /**
     * Stored on the request at send time and matched again in _readFirstBodyElement.
     */
    private static final int get_Message_OPCODE = 0;
    private static final QName ns1_get_Message_get_Message_QNAME = new QName("http://samples.example/wsdl", "get_Message");
    private static final QName ns2_Get_Message_TYPE_QNAME = new QName("http://samples.example/types", "Get_Message");
    private static CombinedSerializer mywsdp_rpcIF_Get_Message_RequestStruct_SOAPSerializer;
    private static final QName ns1_get_Message_get_MessageResponse_QNAME = new QName("http://samples.example/wsdl", "get_MessageResponse");
    private static final QName ns2_Get_MessageResponse_TYPE_QNAME = new QName("http://samples.example/types", "Get_MessageResponse");
    private static CombinedSerializer mywsdp_rpcIF_Get_Message_ResponseStruct_SOAPSerializer;
    private static final String myNamespace_declarations[] = {
        "ns0", "http://samples.example/types"
    };
    private static final QName understoodHeaderNames[] = new QName[0];

}
