package io.mpos.internal.workflow.transaction;

import io.mpos.accessory.workflow.AbortableWorkflow;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.account.AccountParameters;

import java.util.Locale;

/**
 * Definition of an account transaction workflow.
 */
public interface AccountTransactionWorkflow extends AbortableWorkflow {

    /**
     * Starts the account transaction workflow.
     *
     * @param transaction   the transaction to start the workflow with
     * @param accountParameters the account parameters
     * @param locale        the current locale
     * @param listener      the transaction listener
     */
    void startWithAccount(final Transaction transaction, final AccountParameters accountParameters, final Locale locale, final TransactionListener listener);

}
