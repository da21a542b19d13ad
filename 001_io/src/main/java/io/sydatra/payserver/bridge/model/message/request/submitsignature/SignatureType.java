package io.sydatra.payserver.bridge.model.message.request.submitsignature;

/**
 * How the customer signed: on the printed receipt, or digitally with Base64 image data.
 */
public enum SignatureType {
    ON_RECEIPT,
    DIGITAL
}
