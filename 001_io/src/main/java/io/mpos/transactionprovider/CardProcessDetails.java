package io.mpos.transactionprovider;

import io.mpos.errors.MposError;

/**
 * Where a card reading process stands: its state, detailed state, the two lines of information to show and
 * the error, once it failed.
 */
public interface CardProcessDetails {

    CardProcessDetailsState getState();

    CardProcessDetailsStateDetails getStateDetails();

    String[] getInformation();

    MposError getError();
}
