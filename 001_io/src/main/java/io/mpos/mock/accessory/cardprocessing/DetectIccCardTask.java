/*
 * Background task that waits the configuration's long delay and then reports a successful card
 * detection of type EMV, with no magstripe data, to the detect-card listener.
 */
package io.mpos.mock.accessory.cardprocessing;

import io.mpos.mock.MockConfiguration;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingDetectCardListener;

import java.util.concurrent.Callable;

final class DetectIccCardTask implements Callable {
	private MockCardProcessingModule module;
	private MockConfiguration configuration;
	private CardProcessingDetectCardListener listener;

	DetectIccCardTask(MockCardProcessingModule module, MockConfiguration configuration, CardProcessingDetectCardListener listener) {
		this.module = module;
		this.configuration = configuration;
		this.listener = listener;
	}

	@Override
	public Object call() throws InterruptedException {
		Thread.sleep(configuration.getDelayLong());
		// Detection reports EMV here, whereas the alternative-card path reports ICC.
		listener.success(module.mAccessory, AbstractCardProcessingModule.CardType.EMV, null);
		return null;
	}

}
