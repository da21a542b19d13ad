/*
 * Contactless payment workflow that adds nothing of its own: the constructor hands the operations,
 * configuration, locale and transaction unchanged to QuickChipIccWorkflow, which supplies all
 * behaviour.
 */
package io.mpos.workflow.magstripe;

import io.mpos.internal.processing.TransactionOperations;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.DefaultTransaction;

import java.util.Locale;

public final class NfcPaymentWorkflow extends QuickChipIccWorkflow {
	public NfcPaymentWorkflow(final TransactionOperations transactionOperations, final Configuration configuration, final Locale locale,
							  final DefaultTransaction transaction) {
		super(transactionOperations, configuration, locale, transaction);
	}
}
