package io.sydatra.payserver.server.service.sdk.listener;

/**
 * Progress and result of a transaction on a device, which may ask for the customer's signature.
 */
public interface ExecuteTransactionListener extends GeneralProcessTransactionListener {
    void onCustomerSignatureRequired();
}
