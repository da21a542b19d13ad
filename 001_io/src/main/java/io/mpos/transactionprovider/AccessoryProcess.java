package io.mpos.transactionprovider;

/**
 * A running accessory process (connect, update, disconnect).
 */
public interface AccessoryProcess {

    AccessoryProcessDetails getDetails();

    boolean canBeAborted();

    boolean requestAbort();
}
