/*
 * Client service contract: a JAX-RPC Service adding one typed port accessor.
 */
package com.belletor.samples.wsdp.jax_rpc;

import javax.xml.rpc.Service;

public interface JAXRPCService
    extends Service
{

    public wsdp_rpcIF getwsdp_rpcIFPort();
}
