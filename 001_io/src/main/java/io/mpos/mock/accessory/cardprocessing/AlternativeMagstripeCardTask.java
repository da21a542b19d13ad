/*
 * Background task that waits the configuration's long delay and builds magstripe information from
 * fixed strings chosen by the configured payment scheme. It then reports that information to the
 * start-transaction listener as an alternative MAGSTRIPE card for the given transaction.
 */
package io.mpos.mock.accessory.cardprocessing;

import io.mpos.mock.MockConfiguration;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.transactions.DefaultTransaction;

import java.util.concurrent.Callable;

final class AlternativeMagstripeCardTask implements Callable {
	private MockCardProcessingModule module;
	private MockConfiguration configuration;
	private CardProcessingStartTransactionListener listener;
	private DefaultTransaction transaction;

	AlternativeMagstripeCardTask (MockCardProcessingModule module, MockConfiguration configuration, CardProcessingStartTransactionListener listener, DefaultTransaction transaction) {
		this.module = module;
		this.configuration = configuration;
		this.listener = listener;
		this.transaction = transaction;
	}

	@Override
	public Object call() throws InterruptedException {
		// An interrupt here propagates out of call, so the alternativeCard callback is skipped.
		Thread.sleep(configuration.getDelayLong());
		MagstripeInformation info = null;
		PaymentDetailsScheme scheme = configuration.getPaymentDetailsScheme();
		// Only MASTERCARD gets the first fixed set; every other scheme value, VISA or not, falls
		// through to the second set.
		if (scheme == PaymentDetailsScheme.MASTERCARD) {
			info = new MagstripeInformation(";510000*********0069=1412101085130111?<");
			info.setSredData("bb1380f00f839e062bfa1c47c0e9bb790ba11520bb29b0cd04acff8a6078dc1dbee66ddcefb2308caa8ff0812d864d9d");
			info.setSredKSN("ffff0203d1daa400000d");
		} else {
			info = new MagstripeInformation(";476173XXXXXX0671=15121011350607689?6");
			info.setSredData("9ad308d38b76c96276e5630d4031c4fe51bebe68621100aa7cb7e684aa0d559c5b4c3e3edbe66635");
			info.setSredKSN("ffff0203d1daa4000009");
		}
		// The result reaches the caller only through this callback, and call always returns null.
		listener.alternativeCard(module.mAccessory, transaction, AbstractCardProcessingModule.CardType.MAGSTRIPE, info);
		return null;
	}

}
