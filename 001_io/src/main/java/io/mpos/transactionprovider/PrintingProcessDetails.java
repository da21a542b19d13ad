package io.mpos.transactionprovider;

import io.mpos.errors.MposError;

/**
 * Where a printing process stands: its state, detailed state, the two lines of information to show and
 * the error, once it failed.
 */
public interface PrintingProcessDetails {

    PrintingProcessDetailsState getState();

    PrintingProcessDetailsStateDetails getStateDetails();

    String[] getInformation();

    MposError getError();
}
