package com.alneza.blen.utils.server;

/**
 * The device and resource values of an operation reply (BridgeJsonParser.getOperationResponse).
 */
public class OperationResponse {

    public String deviceID;
    public String operationData;
    public String senderAddress;
}
