/*
 * Runs the generated JAX-RPC client against a local GetMessageService that is started once for the
 * whole class and stopped after the last test. Each test binds a fresh stub to that service's URL
 * and checks three things: the answer is "Hello, " plus the argument, ports can be looked up both
 * by interface and by port QName, and a call to a port where nothing listens fails with
 * RemoteException.
 */
package com.belletor.samples.wsdp.jax_rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.Stub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.GetMessageService;

public class JAXRPCServiceTest
{
    private static GetMessageService service;
    private static String endpoint;

    @BeforeClass
    public static void startService() throws Exception
    {
        // The service is created with 0, and the URL is built from the port the service reports
        // back, so the tests never hard-code a port.
        service = new GetMessageService(0);
        service.start();
        endpoint = "http://localhost:" + service.getPort() + "/jaxrpc";
    }

    @AfterClass
    public static void stopService()
    {
        service.stop();
    }

    /**
     * Points a generated stub at the given address and casts it to the interface; a port object
     * that does not implement Stub fails here with ClassCastException.
     */
    private static wsdp_rpcIF bind(Object port, String address)
    {
        ((Stub)port)._setProperty(Stub.ENDPOINT_ADDRESS_PROPERTY, address);
        return (wsdp_rpcIF)port;
    }

    @Test
    public void getMessageAnswersEachArgument() throws Exception
    {
        wsdp_rpcIF port = bind(new JAXRPCService_Impl().getwsdp_rpcIFPort(), endpoint);
        assertEquals("Hello, world", port.get_Message("world"));
        // The markup characters must come back exactly as sent, so "&amp;" is not decoded into "&"
        // on the round trip.
        assertEquals("Hello, <b>&amp;", port.get_Message("<b>&amp;"));
    }

    @Test
    public void getPortByInterfaceAndByPortName() throws Exception
    {
        JAXRPCService_Impl impl = new JAXRPCService_Impl();
        assertEquals("Hello, a", bind(impl.getPort(wsdp_rpcIF.class), endpoint).get_Message("a"));
        QName portName = new QName("http://samples.example/wsdl", "wsdp_rpcIF");
        assertEquals("Hello, b", bind(impl.getPort(portName, wsdp_rpcIF.class), endpoint).get_Message("b"));
        try
        {
            // Uses the same namespace but a different local part, so only the port name decides
            // whether the lookup is rejected.
            impl.getPort(new QName("http://samples.example/wsdl", "other"), wsdp_rpcIF.class);
            fail("an unknown port name was accepted");
        }
        catch(ServiceException expected)
        {
        }
    }

    @Test
    public void unreachableEndpointIsRemoteException() throws Exception
    {
        int freePort;
        // The probe socket is closed by try-with-resources before the call, so nothing listens on
        // that port and the connection is refused.
        try(ServerSocket probe = new ServerSocket(0))
        {
            freePort = probe.getLocalPort();
        }
        wsdp_rpcIF port = bind(new JAXRPCService_Impl().getwsdp_rpcIFPort(), "http://localhost:" + freePort + "/");
        try
        {
            port.get_Message("x");
            fail("a call to a closed port returned");
        }
        catch(RemoteException expected)
        {
        }
    }
}
