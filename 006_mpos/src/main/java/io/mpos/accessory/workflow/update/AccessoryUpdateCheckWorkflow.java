/*
 * Decides whether a payment accessory needs firmware, software, configuration or security updates
 * and reports the result to an AccessoryUpdateListener. start triggers a chain of asynchronous
 * callbacks: fetch the whitelist from the processor, read the device's system configuration, match
 * the accessory against the whitelist, fill a DefaultAccessoryUpdateRequirement from the server's
 * update status and the device's encryption state, then, if offline processing is enabled, load or
 * refresh the offline configuration. The branches end in notifyCheckSuccess or notifyCheckFailure,
 * both of which return the accessory to IDLE. The fields updateListener, deviceConfigChecked and
 * lastError carry state between the asynchronous steps.
 */
package io.mpos.accessory.workflow.update;

import bolts.Continuation;
import bolts.Task;

import io.mpos.emv.storage.OfflineStorage;
import io.mpos.accessory.workflow.AbstractWorkflow;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.AccessoryUpdateRequirementStatus;
import io.mpos.core.AccessoryProcessor;
import io.mpos.errors.MposError;
import io.mpos.internal.callback.ResultCallback;
import io.mpos.payment.workflow.request.WorkflowFragmentFactory;
import io.mpos.provider.listener.AccessoryUpdateListener;
import io.mpos.shared.accessories.DefaultAccessoryUpdateRequirement;
import io.mpos.shared.accessories.EncryptionDetails;
import io.mpos.shared.accessories.EncryptionDetailsState;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.modules.listener.SystemGetConfigurationListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.internal.abort.ProcessingOption;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.configuration.AbstractConfiguration;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.util.Pair;
import io.mpos.shared.workflows.accessory.ConfigurationItem;
import io.mpos.workflow.magstripe.PaymentWorkflowHelper;
import io.mpos.internal.workflow.sync.OfflineConfigurationFetchWorkflow;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.Callable;

public class AccessoryUpdateCheckWorkflow extends AbstractWorkflow {

	/**
	 * The device being checked; its state, whitelist entry and update requirement are written back
	 * onto it.
	 */
	protected final AbstractPaymentAccessory accessory;
	
	private final AccessoryProcessor service;
	/**
	 * Called only when the offline configuration has to be fetched anew.
	 */
	private final OfflineConfigurationFetchWorkflow offlineConfigHelper;
	protected final OfflineStorage offlineStorage;
	protected final AbstractConfiguration offlineConfiguration;
	protected final AbstractConfiguration whitelistConfiguration;
	/**
	 * Set by start and null-checked before every notification.
	 */
	protected AccessoryUpdateListener updateListener;
	/**
	 * When true, the check runs on a Bolts background thread with a failure continuation.
	 */
	private boolean asyncEnabled = true;
	/**
	 * Set when the server leaves configuration checks to the device; together with lastError it
	 * turns completion into a failure.
	 */
	protected boolean deviceConfigChecked;
	/**
	 * Records a failed system-configuration read; the check continues regardless and consults this
	 * only at completion.
	 */
	protected MposError lastError;
	
	public AccessoryUpdateCheckWorkflow(
			AccessoryProcessor service,
			OfflineStorage offlineStorage, 
			Configuration whitelistConfiguration,
			Configuration offlineConfiguration, 
			OfflineConfigurationFetchWorkflow offlineConfigHelper, 
			AbstractPaymentAccessory accessory, 
			WorkflowFragmentFactory fragmentFactory) {

		super(fragmentFactory);
		this.service = service;
		this.offlineStorage = offlineStorage;
		// Both configurations must be AbstractConfiguration instances; any other Configuration
		// implementation throws ClassCastException here.
		this.whitelistConfiguration = (AbstractConfiguration) whitelistConfiguration;
		this.offlineConfiguration = (AbstractConfiguration) offlineConfiguration;
		this.offlineConfigHelper = offlineConfigHelper;
		this.accessory = accessory;
	}

	// public API
	public void start(final AccessoryUpdateListener updateListener) {
		Log.t(AccessoryUpdateCheckWorkflow.class.getSimpleName(), "start");

		// Stored before any work starts because every callback path reads it when notifying.
		this.updateListener = updateListener;
		Callable<Void> callable = new Callable<Void>(){
			@Override
			public Void call() {
				performUpdate();
				return null;
			}
		};

		// Task.call runs the callable immediately on the caller's thread.
		if (!asyncEnabled) {
			Task.call(callable);
		} else {

			// The continuation reports an exception escaping performUpdate on the background
			// thread, or a cancelled task, as a check failure.
			Task.callInBackground(callable).continueWith(new Continuation<Void, Object>() {

				@Override
				public Object then(Task<Void> task) {
					if (task.isCancelled() || task.isFaulted()) {
						notifyCheckFailure(new DefaultMposError(task.getError()));
					}
					return null;
				}
			});
		}
	}
	
	// internal logic
	protected void performUpdate() {
		// The accessory stays UPDATING until one of the notify methods sets IDLE.
		accessory.propagateAccessoryState(AccessoryState.UPDATING);
		fetchWhitelist();
	}

	/**
	 * On success the whitelist is stored in whitelistConfiguration, which
	 * checkWhitelistedAccessory reads next; on failure the check ends right away.
	 */
	private void fetchWhitelist() {
		service.fetchWhitelistedAccessories(new GenericOperationSuccessFailureListener<AccessoryProcessor, Set<WhitelistAccessory>>() {

			@Override
			public void onOperationSuccess(AccessoryProcessor provider, Set<WhitelistAccessory> whitelistAccessories) {
				whitelistConfiguration.setWhitelistAccessories(whitelistAccessories);
				fetchSystemConfiguration();
			}

			@Override
			public void onOperationFailure(AccessoryProcessor provider, MposError error) {
				notifyCheckFailure(error);
			}
		});
	}

	/**
	 * Both outcomes continue to checkWhitelistedAccessory; a failure is only stored in lastError,
	 * so it affects the result only later in completeUpdateCheck.
	 */
	protected void fetchSystemConfiguration() {
		accessory.getSystemModule().getConfiguration(new SystemGetConfigurationListener() {
			@Override
			public void success(Accessory accessory, Set<ConfigurationItem> configuration) {
				// The outer class name is needed because the callback parameter shadows the
				// accessory field.
				AccessoryUpdateCheckWorkflow.this.accessory.setCurrentConfiguration(configuration);
				checkWhitelistedAccessory();
			}

			@Override
			public void failure(Accessory accessory, MposError error) {
				AccessoryUpdateCheckWorkflow.this.lastError = error;
				checkWhitelistedAccessory();
			}
		});
	}

	/**
	 * A non-null second value in the pair means the accessory did not match the whitelist; the
	 * ACCESSORY_NOT_WHITELISTED prompt is shown and the same matching error is reported whether or
	 * not the prompt could be displayed.
	 */
	protected void checkWhitelistedAccessory() {
		final Pair<Set<WhitelistAccessory>, MposError> pair = whitelistConfiguration.getWhitelistAccessoryForAccessory(accessory);
		if (pair.getSecond() != null) {
			PaymentWorkflowHelper.displayPrompt(accessory,  new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {

				@Override
				public void onOperationSuccess(Accessory accessory, LocalizationPrompt caller) {
					notifyCheckFailure(pair.getSecond());
				}

				@Override
				public void onOperationFailure(Accessory accessory, MposError error) {
					notifyCheckFailure(pair.getSecond());
				}
			}, LocalizationPrompt.ACCESSORY_NOT_WHITELISTED);
		} else {
			// Without an error, the first entry the match set's iterator yields is taken as this
			// accessory's whitelist entry.
			WhitelistAccessory  whitelistAccessory = pair.getFirst().iterator().next();
			getProfiler().setAccessoryIdentifier(whitelistAccessory.getIdentifier());
			// The requirement starts as NO_UPDATE_AVAILABLE with no components; later steps only
			// add components and raise the status to UPDATE_AVAILABLE_AND_REQUIRED.
			DefaultAccessoryUpdateRequirement requirement = new DefaultAccessoryUpdateRequirement(
					AccessoryUpdateRequirementStatus.NO_UPDATE_AVAILABLE, EnumSet.noneOf(AccessoryUpdateRequirementComponent.class));
			// With update checks disabled locally, the empty requirement is reported as success
			// and the offline configuration step is skipped too.
			if (!DefaultProvider.getProviderLocalConfiguration().isAccessoryUpdatedCheckEnabled()) {
				Log.t(AccessoryUpdateCheckWorkflow.class.getSimpleName(), "Skipping update check.");
				notifyCheckSuccess(
						whitelistAccessory, 
						requirement);
				
				return;
			}
			// Must run before the offline step, because evaluateOfflineConfiguration branches on
			// the status this sets.
			applyUpdateStatus(requirement, whitelistAccessory);

			if (whitelistConfiguration.getProcessingOptionsContainer().hasFeature(ProcessingOption.Feature.OFFLINE_TRANSACTION_PROCESSING)) {
				Log.i(AccessoryUpdateCheckWorkflow.class.getSimpleName(), "offline transactions are enabled. evaluating offline configuration");
				evaluateOfflineConfiguration(requirement, whitelistAccessory);
			} else {
				Log.i(AccessoryUpdateCheckWorkflow.class.getSimpleName(), "offline transactions are not enabled. completing update check");
				completeUpdateCheck(requirement, whitelistAccessory);
			}
		}
	}

	/**
	 * OK means no update, INVALID means an update is required for the components the device itself
	 * reports, and any other status lets the device compare its own state. Example: INVALID with
	 * the device reporting FIRMWARE gives UPDATE_AVAILABLE_AND_REQUIRED with FIRMWARE, and the
	 * encryption check may then add SECURITY.
	 */
	protected void applyUpdateStatus(final DefaultAccessoryUpdateRequirement requirement, final WhitelistAccessory whitelistAccessory) {
		switch (whitelistAccessory.getUpdateStatus()) {
		case OK:
			Log.t(AccessoryUpdateCheckWorkflow.class.getSimpleName(),
					"response from server indicated that we don't need to update");
			requirement.setAccessoryUpdateRequirementStatus(AccessoryUpdateRequirementStatus.NO_UPDATE_AVAILABLE);
			checkEncryptionRequirements(requirement, whitelistAccessory);
			break;
		case INVALID:
			Log.t(AccessoryUpdateCheckWorkflow.class.getSimpleName(),
					"response from server indicated that we have to update - device says to update the following components: " + accessory.getComponentsToUpdate());
			requirement.setAccessoryUpdateRequirementStatus(AccessoryUpdateRequirementStatus.UPDATE_AVAILABLE_AND_REQUIRED);
			for (AccessoryUpdateRequirementComponent component : accessory
					.getComponentsToUpdate()) {
				requirement.addRequiredComponent(component);
			}
			checkEncryptionRequirements(requirement, whitelistAccessory);
			break;
		default:
			Log.t(AccessoryUpdateCheckWorkflow.class.getSimpleName(),
					"device checks configuration itself");
			// Lets completeUpdateCheck report lastError, since the device-side comparison depends
			// on the configuration that failed to load.
			deviceConfigChecked = true;
			// After a failed system-configuration read the component and encryption checks are
			// skipped, the requirement stays as built, and completeUpdateCheck later reports
			// lastError.
			if (lastError != null) {
				return;
			}
			checkComponentUpdates(requirement, whitelistAccessory);
			checkEncryptionRequirements(requirement, whitelistAccessory);
			break;
		}
	}

	/**
	 * Adds nothing when the device cannot update keys. Otherwise a non-OK server encryption status
	 * forces SECURITY; else each of SRED, PIN and GENERIC that the device supports, is not READY
	 * and is required by the server adds SECURITY.
	 */
	private void checkEncryptionRequirements(
			DefaultAccessoryUpdateRequirement requirement,
			WhitelistAccessory whitelistAccessory) {

		EncryptionDetails details = accessory.getEncryptionDetails();
		
		if (details.getKeyUpdates() == EncryptionDetailsState.NOT_AVAILABLE) {
			Log.t(AccessoryUpdateCheckWorkflow.class.getSimpleName(), "This accessory cannot update it's keys");
			return;
		}
		
		Log.t(AccessoryUpdateCheckWorkflow.class.getSimpleName(), 
				"encryption details generic="+details.getGenericState()+" sred="+details.getSredState()+" pin="+details.getPinState());
		
		// A null encryption status is not treated as a failure and falls through to the per-key
		// checks.
		if (whitelistAccessory != null && 
			whitelistAccessory.getEncryptionStatus() != null &&
			!whitelistAccessory.getEncryptionStatus().equals(WhitelistAccessory.EncryptionStatus.OK)) {
			
			Log.d(AccessoryUpdateCheckWorkflow.class.getSimpleName(), "check resulted in a required security update");
			requirement.addRequiredComponent(AccessoryUpdateRequirementComponent.SECURITY);
			requirement
					.setAccessoryUpdateRequirementStatus(AccessoryUpdateRequirementStatus.UPDATE_AVAILABLE_AND_REQUIRED);
		} else {
		
			// Example: SRED state not READY with requiredEncryption {SRED} adds SECURITY; the same
			// SRED state with requiredEncryption {PIN} adds nothing from the SRED block.
			EnumSet<WhitelistAccessory.RequiredEncryption> requiredEncryption = whitelistAccessory.getRequiredEncryption();
			Log.t(AccessoryUpdateCheckWorkflow.class.getSimpleName(), "Required encryption from server="+requiredEncryption);
			
			if (details.getSredState() != EncryptionDetailsState.NOT_AVAILABLE) {
				if (details.getSredState() != EncryptionDetailsState.READY && requiredEncryption.contains(WhitelistAccessory.RequiredEncryption.SRED)) {
					Log.d(AccessoryUpdateCheckWorkflow.class.getSimpleName(), "check resulted in a required security update (sred)");
					requirement.addRequiredComponent(AccessoryUpdateRequirementComponent.SECURITY);
					requirement.setAccessoryUpdateRequirementStatus(AccessoryUpdateRequirementStatus.UPDATE_AVAILABLE_AND_REQUIRED);
				} else {
					Log.t(AccessoryUpdateCheckWorkflow.class.getSimpleName(), "Encryption (sred) is up to date.");
				}
			}
			
			if (details.getPinState() != EncryptionDetailsState.NOT_AVAILABLE) {
				if (details.getPinState() != EncryptionDetailsState.READY && requiredEncryption.contains(WhitelistAccessory.RequiredEncryption.PIN)) {
					Log.d(AccessoryUpdateCheckWorkflow.class.getSimpleName(), "check resulted in a required security update (pin)");
					requirement.addRequiredComponent(AccessoryUpdateRequirementComponent.SECURITY);
					requirement.setAccessoryUpdateRequirementStatus(AccessoryUpdateRequirementStatus.UPDATE_AVAILABLE_AND_REQUIRED);
				} else {
					Log.t(AccessoryUpdateCheckWorkflow.class.getSimpleName(), "Encryption (pin) is up to date.");
				}
			}
			
			if (details.getGenericState() != EncryptionDetailsState.NOT_AVAILABLE) {		
				if (details.getGenericState() != EncryptionDetailsState.READY && requiredEncryption.contains(WhitelistAccessory.RequiredEncryption.GENERIC)) {
					Log.d(AccessoryUpdateCheckWorkflow.class.getSimpleName(), "check resulted in a required security update (generic)");
					requirement.addRequiredComponent(AccessoryUpdateRequirementComponent.SECURITY);
					requirement.setAccessoryUpdateRequirementStatus(AccessoryUpdateRequirementStatus.UPDATE_AVAILABLE_AND_REQUIRED);
				} else {
					Log.t(AccessoryUpdateCheckWorkflow.class.getSimpleName(), "Encryption (generic) is up to date.");
				}
			}
		}
		
	}

	/**
	 * The parameter named accessory is the WhitelistAccessory, while this.accessory is the device.
	 * A firmware update also requires software and configuration, and a software update also
	 * requires configuration; for example, outdated software alone yields SOFTWARE and
	 * CONFIGURATION.
	 */
	private void checkComponentUpdates(
			DefaultAccessoryUpdateRequirement requirement,
			WhitelistAccessory accessory) {
		if (this.accessory.firmwareUpdateRequired(accessory)) {
			Log.d(AccessoryUpdateCheckWorkflow.class.getSimpleName(),
					"check resulted in a required firmware update");
			requirement
					.addRequiredComponent(AccessoryUpdateRequirementComponent.FIRMWARE);
			requirement
					.addRequiredComponent(AccessoryUpdateRequirementComponent.SOFTWARE);
			requirement
					.addRequiredComponent(AccessoryUpdateRequirementComponent.CONFIGURATION);
			requirement
					.setAccessoryUpdateRequirementStatus(AccessoryUpdateRequirementStatus.UPDATE_AVAILABLE_AND_REQUIRED);
		} else {
			Log.t(AccessoryUpdateCheckWorkflow.class.getSimpleName(),
					"firmware is up to date");
		}
		if (this.accessory.softwareUpdateRequired(accessory)) {
			Log.d(AccessoryUpdateCheckWorkflow.class.getSimpleName(),
					"check resulted in a required software update");
			requirement
					.addRequiredComponent(AccessoryUpdateRequirementComponent.SOFTWARE);
			requirement
					.addRequiredComponent(AccessoryUpdateRequirementComponent.CONFIGURATION);
			requirement
					.setAccessoryUpdateRequirementStatus(AccessoryUpdateRequirementStatus.UPDATE_AVAILABLE_AND_REQUIRED);
		} else {
			Log.t(AccessoryUpdateCheckWorkflow.class.getSimpleName(),
					"software is up to date");
		}
		if (this.accessory.configurationUpdateRequired(accessory)) {
			Log.d(AccessoryUpdateCheckWorkflow.class.getSimpleName(),
					"check resulted in a required configuration update");
			requirement
					.addRequiredComponent(AccessoryUpdateRequirementComponent.CONFIGURATION);
			requirement
					.setAccessoryUpdateRequirementStatus(AccessoryUpdateRequirementStatus.UPDATE_AVAILABLE_AND_REQUIRED);
		} else {
			Log.t(AccessoryUpdateCheckWorkflow.class.getSimpleName(),
					"config is up to date");
		}
	}

	/**
	 * With no offline configuration in memory it is loaded from storage; if one is present, a
	 * pending update of any kind triggers a fresh fetch, and otherwise the check completes.
	 */
	private void evaluateOfflineConfiguration(
			final DefaultAccessoryUpdateRequirement requirement,
			final WhitelistAccessory whitelistAccessory) {
		Log.d(AccessoryUpdateCheckWorkflow.class.getSimpleName(),
				"evaluating offline configuration");
		if (!offlineConfiguration.isConfigured()) {
			loadOfflineConfiguration(requirement, whitelistAccessory);
		} else {
			if (requirement.getUpdateRequirementStatus() == AccessoryUpdateRequirementStatus.NO_UPDATE_AVAILABLE) {
				Log.t(AccessoryUpdateCheckWorkflow.class.getSimpleName(),
						"offline configuration is up to date");
				completeUpdateCheck(requirement, whitelistAccessory);
			} else {
				updateOfflineConfiguration(requirement, whitelistAccessory);
			}
		}
	}

	/**
	 * If storage is unavailable the check completes without an offline configuration. A successful
	 * load is copied into offlineConfiguration; a failed load is treated as a missing
	 * configuration and triggers a fetch.
	 */
	private void loadOfflineConfiguration(
			final DefaultAccessoryUpdateRequirement requirement,
			final WhitelistAccessory whitelistAccessory) {

		Log.d(AccessoryUpdateCheckWorkflow.class.getSimpleName(), "loading offline configuration from storage");
		if (!offlineStorage.isAvailable()) {
			Log.i(AccessoryUpdateCheckWorkflow.class.getSimpleName(), 
					"Storage unavailable. Not downloading/updating offline config");
			completeUpdateCheck(requirement, whitelistAccessory);
			return;
		}

		offlineStorage.getConfigurationStorage().loadConfiguration(new ResultCallback() {

			// Not a callback override; reached only through onSuccess, which casts the result to
			// Configuration.
			public void onConfigurationLoaded(Configuration configuration) {
				offlineConfiguration.setWith(configuration);
				if (requirement.getUpdateRequirementStatus() == AccessoryUpdateRequirementStatus.NO_UPDATE_AVAILABLE) {
					Log.t(AccessoryUpdateCheckWorkflow.class.getSimpleName(),
							"offline configuration is up to date");
					completeUpdateCheck(requirement, whitelistAccessory);
				} else {
					Log.t(AccessoryUpdateCheckWorkflow.class.getSimpleName(),
							"check resulted in offline configuration update");
					updateOfflineConfiguration(requirement, whitelistAccessory);
				}
			}
			
			@Override
			public void onFailure(MposError error) {
				Log.t(AccessoryUpdateCheckWorkflow.class.getSimpleName(), "offline configuration not present. check resulted in offline configuration update");
				updateOfflineConfiguration(requirement, whitelistAccessory);
			}

			@Override
			public void onSuccess(Object result) {
				onConfigurationLoaded((Configuration) result);			
			}
		});
	}

	/**
	 * The fetch result does not change the outcome: success and failure both go on to
	 * completeUpdateCheck with the same requirement.
	 */
	private void updateOfflineConfiguration(
			final DefaultAccessoryUpdateRequirement requirement,
			final WhitelistAccessory whitelistAccessory) {
		Log.t(AccessoryUpdateCheckWorkflow.class.getSimpleName(),
				"check resulted in offline configuration update");
		offlineConfigHelper.fetchConfiguration(new ResultCallback() {
			
			public void onConfigurationUpdated(Configuration configuration) {
				Log.t(AccessoryUpdateCheckWorkflow.class.getSimpleName(),
						"offline configuration updated");
				completeUpdateCheck(requirement, whitelistAccessory);
			}
			
			@Override
			public void onFailure(MposError error) {
				Log.t(AccessoryUpdateCheckWorkflow.class.getSimpleName(),
						"offline configuration update failed");
				completeUpdateCheck(requirement, whitelistAccessory);
			}
			
			@Override
			public void onSuccess(Object result) {
				onConfigurationUpdated((Configuration) result);				
			}
		});
	}

	/**
	 * Fails only when the device checked its own configuration and the system-configuration read
	 * failed; with an OK or INVALID status the same read failure still ends in success.
	 */
	private void completeUpdateCheck(
			DefaultAccessoryUpdateRequirement requirement,
			WhitelistAccessory whitelistAccessory) {
		if (deviceConfigChecked && lastError != null) {
			notifyCheckFailure(lastError);
		} else {
			Log.t(AccessoryUpdateCheckWorkflow.class.getSimpleName(), "update requirements="+requirement);
			notifyCheckSuccess(whitelistAccessory,
					requirement);
		}
	}

	/**
	 * The whitelist entry and requirement are stored on the accessory before it turns IDLE, so
	 * they are in place when the listener runs.
	 */
	protected void notifyCheckSuccess(
			WhitelistAccessory whitelistAccessory,
			DefaultAccessoryUpdateRequirement requirement){
		getProfiler().setAccessoryIdentifier(whitelistAccessory.getIdentifier());
		accessory.setWhitelistAccessory(whitelistAccessory);
		accessory.setUpdateRequirement(requirement);
		
		accessory.propagateAccessoryState(AccessoryState.IDLE);
		if (updateListener != null) {
			updateListener.onAccessoryCheckUpdateSuccess(accessory,
					requirement);
		}
	}

	/**
	 * The accessory returns to IDLE without any update requirement being stored.
	 */
	protected void notifyCheckFailure(MposError error) {
		accessory.propagateAccessoryState(AccessoryState.IDLE);
		if (updateListener != null) {
			updateListener.onAccessoryCheckUpdateFailure(accessory, error);
		}
	}
}
