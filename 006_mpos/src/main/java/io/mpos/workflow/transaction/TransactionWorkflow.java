package io.mpos.workflow.transaction;

import io.mpos.accessory.workflow.Abortable;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.account.AccountParameters;

import java.util.Locale;

/**
 * A workflow that runs a registered transaction with the given account parameters and reports
 * its outcome to the transaction listener.
 */
public interface TransactionWorkflow extends Abortable {

    void start(Transaction transaction, AccountParameters accountParameters, Locale locale, TransactionListener listener);
}
