/*
 * Background task that detects a card on the magstripe interface. After the configuration's long
 * delay it builds magstripe information from fixed strings picked by the configured payment
 * scheme. It then hands that information to the detect-card listener as a successful MAGSTRIPE
 * detection.
 */
package io.mpos.mock.accessory.cardprocessing;

import io.mpos.mock.MockConfiguration;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingDetectCardListener;
import io.mpos.shared.paymentdetails.MagstripeInformation;

import java.util.concurrent.Callable;

final class DetectMagstripeCardTask implements Callable {
	private MockCardProcessingModule module;
	private MockConfiguration configuration;
	private CardProcessingDetectCardListener listener;

	DetectMagstripeCardTask(MockCardProcessingModule module, MockConfiguration configuration, CardProcessingDetectCardListener listener) {
		this.module = module;
		this.configuration = configuration;
		this.listener = listener;
	}

	@Override
	public Object call() throws InterruptedException {
		// An interrupt during this sleep propagates out of call, so no success callback is made.
		Thread.sleep(configuration.getDelayLong());
		MagstripeInformation info = null;
		PaymentDetailsScheme scheme = configuration.getPaymentDetailsScheme();
		// MASTERCARD selects the first fixed set and any other scheme gets the second; the values
		// are the same as in the alternative-magstripe task.
		if (scheme == PaymentDetailsScheme.MASTERCARD) {
			info = new MagstripeInformation(";510000*********0069=1412101085130111?<");
			info.setSredData("bb1380f00f839e062bfa1c47c0e9bb790ba11520bb29b0cd04acff8a6078dc1dbee66ddcefb2308caa8ff0812d864d9d");
			info.setSredKSN("ffff0203d1daa400000d");
		} else {
			info = new MagstripeInformation(";476173XXXXXX0671=15121011350607689?6");
			info.setSredData("9ad308d38b76c96276e5630d4031c4fe51bebe68621100aa7cb7e684aa0d559c5b4c3e3edbe66635");
			info.setSredKSN("ffff0203d1daa4000009");
		}
		listener.success(module.mAccessory, AbstractCardProcessingModule.CardType.MAGSTRIPE, info);
		return null;
	}

}
