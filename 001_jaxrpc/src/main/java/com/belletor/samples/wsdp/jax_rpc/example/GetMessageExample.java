package com.belletor.samples.wsdp.jax_rpc.example;

import com.belletor.samples.wsdp.jax_rpc.JAXRPCService_Impl;
import com.belletor.samples.wsdp.jax_rpc.wsdp_rpcIF;

import javax.xml.rpc.Stub;

/**
 * Calls get_Message on the endpoint URL given first on the command line with the argument given
 * second, and prints the service's answer.
 */
public class GetMessageExample
{

    public static void main(String args[])
        throws Exception
    {
        if(args.length < 2)
        {
            System.err.println("usage: GetMessageExample <endpoint URL> <argument>");
            // Exits before args[0] and args[1] are read, with status 2 for a usage error.
            System.exit(2);
        }
        // The cast to Stub is how the endpoint is set; the call then goes to args[0].
        wsdp_rpcIF port = (new JAXRPCService_Impl()).getwsdp_rpcIFPort();
        ((Stub)port)._setProperty(Stub.ENDPOINT_ADDRESS_PROPERTY, args[0]);
        System.out.println(port.get_Message(args[1]));
    }
}
