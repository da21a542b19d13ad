/*
 * Builds the accessory workflows, handing each one the single WorkflowFragmentFactory given to the
 * constructor, so every workflow made here shares it. Callers pass the per-call collaborators,
 * such as the processor, configurations, storage and accessory, and the factory keeps no other
 * state. createPaymentWorkflow needs an AccessoryUpdateCheckWorkflow as input, which
 * createUpdateCheckWorkflow or createOfflineUpdateWorkflow can supply.
 */
package io.mpos.accessory.workflow;

import io.mpos.emv.storage.OfflineStorage;
import io.mpos.accessory.workflow.update.AccessoryCheckWorkflow;
import io.mpos.accessory.workflow.update.AccessoryUpdateCheckWorkflow;
import io.mpos.accessory.workflow.update.AuthenticationWorkflow;
import io.mpos.accessory.workflow.update.PaymentWorkflow;
import io.mpos.core.AccessoryProcessor;
import io.mpos.core.TransactionService;
import io.mpos.payment.workflow.request.WorkflowFragmentFactory;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.cache.WhitelistCache;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.workflow.offline.OfflineConfigHelper;
import io.mpos.workflow.offline.OfflineUpdateCheckWorkflow;

import java.util.Locale;

public class WorkflowFactory {

	/**
	 * The shared fragment factory; it is passed unchanged into every workflow created below.
	 */
	private WorkflowFragmentFactory factory;

	public WorkflowFactory(WorkflowFragmentFactory fragmentFactory) {
		this.factory = fragmentFactory;
	}

	public AuthenticationWorkflow createAuthenticationWorkflow(AccessoryProcessor accessoryProcessor, AbstractPaymentAccessory accessory) { 
		return new AuthenticationWorkflow(accessoryProcessor, accessory, factory);
	}
	
	public PaymentWorkflow createPaymentWorkflow(AccessoryProcessor accessoryProcessor, Configuration configuration, WhitelistCache whitelistCache, ProviderOptions options, AbstractPaymentAccessory accessory, AccessoryUpdateCheckWorkflow accessoryUpdateCheckWorkflow) {
		return new PaymentWorkflow(accessoryProcessor, configuration, whitelistCache, options, accessory, accessoryUpdateCheckWorkflow, factory);
	}
	
	/**
	 * The offline configuration, storage, locale, transaction service and processor are wrapped in
	 * a new OfflineConfigHelper, which the workflow calls only when it must fetch a fresh offline
	 * configuration. The whitelist and offline configurations stay separate objects.
	 */
	public AccessoryUpdateCheckWorkflow createUpdateCheckWorkflow(AccessoryProcessor accessoryProcessor, TransactionService transactionService, OfflineStorage offlineStorage, Configuration whitelistConfiguration, Configuration offlineConfiguration, Locale locale, AbstractPaymentAccessory accessory) {
		OfflineConfigHelper offlineConfigHelper = new OfflineConfigHelper(offlineConfiguration, offlineStorage, locale, transactionService, accessoryProcessor);
		return new AccessoryUpdateCheckWorkflow(accessoryProcessor, offlineStorage, whitelistConfiguration, offlineConfiguration, offlineConfigHelper, accessory, factory);
	}
	
	/**
	 * Returns the OfflineUpdateCheckWorkflow subclass, built only from the whitelist configuration
	 * and accessory, without a processor, storage or offline configuration.
	 */
	public AccessoryUpdateCheckWorkflow createOfflineUpdateWorkflow(Configuration whitelistConfiguration, AbstractPaymentAccessory accessory) {
		return new OfflineUpdateCheckWorkflow(whitelistConfiguration, accessory, factory);
	}
	
	public AccessoryCheckWorkflow createAccessoryCheckWorkflow(AbstractPaymentAccessory accessory) {
		return new AccessoryCheckWorkflow(accessory, factory);
	}
}
