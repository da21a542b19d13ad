/*
 * Background task that waits the configuration's long delay and then tells a start-transaction
 * listener that an ICC card was presented instead, passing the module's accessory, the transaction
 * and no magstripe data.
 */
package io.mpos.mock.accessory.cardprocessing;

import io.mpos.mock.MockConfiguration;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.transactions.DefaultTransaction;

import java.util.concurrent.Callable;

final class AlternativeIccCardTask implements Callable {
	private MockCardProcessingModule module;
	private MockConfiguration configuration;
	private CardProcessingStartTransactionListener listener;
	private DefaultTransaction transaction;

	AlternativeIccCardTask (MockCardProcessingModule module, MockConfiguration configuration, CardProcessingStartTransactionListener listener, DefaultTransaction transaction) {
		this.module = module;
		this.configuration = configuration;
		this.listener = listener;
		this.transaction = transaction;
	}

	@Override
	public Object call() throws InterruptedException {
		// This sleep blocks the background thread, and an interrupt ends the task with
		// InterruptedException before the listener is called.
		Thread.sleep(configuration.getDelayLong());
		listener.alternativeCard(module.mAccessory, transaction, AbstractCardProcessingModule.CardType.ICC, null);
		return null;
	}

}
