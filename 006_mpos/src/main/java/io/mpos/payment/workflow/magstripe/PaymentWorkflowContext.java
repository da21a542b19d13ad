package io.mpos.payment.workflow.magstripe;

import io.mpos.core.TransactionService;
import io.mpos.shared.provider.configuration.Configuration;

import java.util.Locale;

/**
 * What the steps of a payment workflow take from the workflow running them: the transaction
 * service, the configuration and the locale.
 */
public interface PaymentWorkflowContext {

    TransactionService getTransactionProcessor();

    Configuration getConfiguration();

    Locale getLocale();
}
