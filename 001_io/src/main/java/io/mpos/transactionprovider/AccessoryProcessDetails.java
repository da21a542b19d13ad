package io.mpos.transactionprovider;

import io.mpos.errors.MposError;

/**
 * Where a accessory process stands: its state, detailed state, the two lines of information to show and
 * the error, once it failed.
 */
public interface AccessoryProcessDetails {

    AccessoryProcessDetailsState getState();

    AccessoryProcessDetailsStateDetails getStateDetails();

    String[] getInformation();

    MposError getError();
}
