package com.belletor.samples.wsdp.jax_rpc;

/**
 * Response wrapper for get_Message holding its single string result; the field may be null.
 */
public class wsdp_rpcIF_Get_Message_ResponseStruct
{

    /**
     * Leaves result null until setResult is called.
     */
    public wsdp_rpcIF_Get_Message_ResponseStruct()
    {
    }

    public wsdp_rpcIF_Get_Message_ResponseStruct(String result)
    {
        this.result = result;
    }

    public String getResult()
    {
        return result;
    }

    public void setResult(String result)
    {
        this.result = result;
    }

    private String result;
}
