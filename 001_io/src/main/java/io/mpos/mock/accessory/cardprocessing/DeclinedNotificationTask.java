/*
 * Background task that waits the long delay from the shared default configuration and then reports
 * the transaction as declined to the start-transaction listener. The module uses it after it has
 * already marked the transaction declined.
 */
package io.mpos.mock.accessory.cardprocessing;

import io.mpos.mock.accessories.DefaultMockConfiguration;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.transactions.DefaultTransaction;

import java.util.concurrent.Callable;

final class DeclinedNotificationTask implements Callable<Object> {
	private MockCardProcessingModule module;
	private CardProcessingStartTransactionListener listener;
	private DefaultTransaction transaction;

	public DeclinedNotificationTask(MockCardProcessingModule module, CardProcessingStartTransactionListener listener, DefaultTransaction transaction) {
		super();
		this.module = module;
		this.listener = listener;
		this.transaction = transaction;
	}

	public Object call() {
		try {
			// An interrupted sleep only prints a trace, so the declined callback still fires.
			Thread.sleep(DefaultMockConfiguration.getInstance().getDelayLong());
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		listener.declined(module.mAccessory, transaction);
		return null;
	}

}
