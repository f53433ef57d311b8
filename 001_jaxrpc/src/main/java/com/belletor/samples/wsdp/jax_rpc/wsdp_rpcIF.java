package com.belletor.samples.wsdp.jax_rpc;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The service endpoint interface of the wsdp_rpcIF port: one operation, get_Message.
 */
public interface wsdp_rpcIF
    extends Remote
{

    /**
     * Throws RemoteException when the endpoint cannot be reached.
     */
    public String get_Message(String string_1)
        throws RemoteException;
}
