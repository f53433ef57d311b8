/*
 * Client-side JAX-RPC service that hands out the typed port stub. The constructor registers the
 * service name, its one port name and a type mapping registry built by the serializer registry
 * class. The two getPort overloads recognize that port by interface class, or by port QName plus
 * class, and build it through the port accessor; anything else goes to BasicService. Each stub
 * gets its own handler chain, built from the handlers registered for the port name, and is
 * initialized against the service's internal type registry before it is returned.
 */
package com.belletor.samples.wsdp.jax_rpc;

import com.sun.xml.rpc.client.BasicService;
import com.sun.xml.rpc.client.HandlerChainImpl;
import com.sun.xml.rpc.client.ServiceExceptionImpl;
import com.sun.xml.rpc.util.exception.LocalizableExceptionAdapter;

import java.rmi.Remote;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.ServiceException;

public class JAXRPCService_Impl extends BasicService
    implements JAXRPCService
{

    public JAXRPCService_Impl()
    {
        super(serviceName, new QName[] {
            ns1_wsdp_rpcIF_QNAME
        }, (new JAXRPCService_SerializerRegistry()).getRegistry());
    }

    public Remote getPort(Class serviceDefInterface)
        throws ServiceException
    {
        try
        {
            if(serviceDefInterface.equals(wsdp_rpcIF_PortClass))
                return getwsdp_rpcIFPort();
        }
        catch(Exception e)
        {
            throw new ServiceExceptionImpl(new LocalizableExceptionAdapter(e));
        }
        return super.getPort(serviceDefInterface);
    }

    public Remote getPort(QName portName, Class serviceDefInterface)
        throws ServiceException
    {
        try
        {
            // Both the QName and the interface must match; a match on only one of them falls
            // through to the base class.
            if(portName.equals(ns1_wsdp_rpcIF_QNAME) && serviceDefInterface.equals(wsdp_rpcIF_PortClass))
                return getwsdp_rpcIFPort();
        }
        catch(Exception e)
        {
            throw new ServiceExceptionImpl(new LocalizableExceptionAdapter(e));
        }
        return super.getPort(portName, serviceDefInterface);
    }

    public wsdp_rpcIF getwsdp_rpcIFPort()
    {
        String roleArr[] = new String[0];
        HandlerChainImpl hc = new HandlerChainImpl(getHandlerRegistry().getHandlerChain(ns1_wsdp_rpcIFPort_QNAME));
        hc.setRoles(roleArr);
        wsdp_rpcIF_Stub stub = new wsdp_rpcIF_Stub(hc);
        try
        {
            // This lookup fills the stub's serializer fields before any call can use them; a
            // JAXRPCException passes through unchanged, and any other failure is wrapped in one.
            stub._initialize(super.internalTypeRegistry);
            return stub;
        }
        catch(JAXRPCException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            throw new JAXRPCException(e.getMessage(), e);
        }
    }

    private static final QName serviceName = new QName("http://samples.example/wsdl", "JAXRPCService");
    private static final QName ns1_wsdp_rpcIF_QNAME = new QName("http://samples.example/wsdl", "wsdp_rpcIF");
    private static final QName ns1_wsdp_rpcIFPort_QNAME = new QName("http://samples.example/wsdl", "wsdp_rpcIFPort");
    private static final Class wsdp_rpcIF_PortClass = wsdp_rpcIF.class;
}
