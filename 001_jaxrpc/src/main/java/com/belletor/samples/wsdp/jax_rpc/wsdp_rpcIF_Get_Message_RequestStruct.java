/*
 * Java bean carrying the single string argument of the get_Message request; the SOAP serializer
 * reads and writes it through its accessors.
 */
package com.belletor.samples.wsdp.jax_rpc;

public class wsdp_rpcIF_Get_Message_RequestStruct
{

    public wsdp_rpcIF_Get_Message_RequestStruct()
    {
    }

    public wsdp_rpcIF_Get_Message_RequestStruct(String string_1)
    {
        this.String_1 = string_1;
    }

    public String getString_1()
    {
        return String_1;
    }

    public void setString_1(String string_1)
    {
        this.String_1 = string_1;
    }

    private String String_1;
}
