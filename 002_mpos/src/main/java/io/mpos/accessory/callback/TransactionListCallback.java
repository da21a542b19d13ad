package io.mpos.accessory.callback;

import io.mpos.errors.MposError;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactions.Transaction;

import java.util.List;

/**
 * Callback interface to fetch a list of Transactions.
 */
public interface TransactionListCallback {
    /**
     * Callback to indicate that creating the list was successful.
     *
     * @param filterParameters
     *      	the {@link FilterParameters} that where used to generate the list
     * @param detailed
     *      	{@link Boolean} indicating the detail level that was used to generate the list
     * @param offset
     *            the offset of the list
     * @param limit
     *            the limit of the list
     * @param transactions
     *          the List of {@link Transaction}
     */
    void success(FilterParameters filterParameters, boolean detailed, int offset, int limit, List<Transaction> transactions);

    /**
     * Callback to indicate that creating the list had an error.
     * @param filterParameters
     *      	the {@link FilterParameters} that where used to search the list
     * @param detailed
     *      	{@link Boolean} indicating the detail level that was used to search the list
     * @param offset
     *            the offset of the list
     * @param limit
     *            the limit of the list
     * @param mposError
     *            the {@link MposError} describing the occurred error
     */
    void failure(FilterParameters filterParameters, boolean detailed, int offset, int limit, MposError mposError);
}
