package io.mpos.transactionprovider;

import io.mpos.errors.MposError;

/**
 * Where a transaction process stands: its state, detailed state, the two lines of information to show and
 * the error, once it failed.
 */
public interface TransactionProcessDetails {

    TransactionProcessDetailsState getState();

    TransactionProcessDetailsStateDetails getStateDetails();

    String[] getInformation();

    MposError getError();
}
