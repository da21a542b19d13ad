/*
 * Checks an accessory for a firmware update requirement and, when one is available and online mode
 * allows it, runs the update, reporting each step to a client listener through the event
 * dispatcher. start confirms the accessory is connected and then calls checkForUpdate, which
 * registers a provider callback and requests the requirement online or offline. The callbacks
 * finish the process, start the update, or provision the accessory and check again. The details
 * field holds the latest state snapshot. abortRequested is only a flag, read at a few checkpoints.
 * Abort, failure and success each end in notifyCompleted.
 */
package io.mpos.process;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryUpdateRequirement;
import io.mpos.accessories.AccessoryUpdateRequirementStatus;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.abort.DisplayLineHelper;
import io.mpos.process.factory.CardProcessController;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.AccessoryProvisionListener;
import io.mpos.provider.listener.AccessoryUpdateListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactionprovider.DefaultAccessoryModule;
import io.mpos.shared.transactionprovider.StartableAccessoryProcess;
import io.mpos.transactionprovider.AccessoryProcessDetails;
import io.mpos.transactionprovider.AccessoryProcessDetailsState;
import io.mpos.transactionprovider.AccessoryProcessDetailsStateDetails;
import io.mpos.transactions.TransactionMode;

public final class AccessoryUpdateProcess implements StartableAccessoryProcess {

	/**
	 * Set to null after onCompleted has been delivered, so later status changes are dropped by the
	 * null check in notifyStatusChanged.
	 */
	io.mpos.transactionprovider.AccessoryUpdateListener listener;
	/**
	 * Replaced in start by the module's connected accessory, and that instance is passed to every
	 * later provider call.
	 */
	Accessory accessory;

	private final DefaultProvider provider;
	private final EventDispatcher eventDispatcher;
	private final DefaultAccessoryModule accessoryModule;

	private AccessoryProcessDetails details;
	/**
	 * Setting this does not stop provider work already running. It is read before a check starts,
	 * before an update starts and before provisioning.
	 */
	private boolean abortRequested;
	private TransactionMode transactionMode = TransactionMode.ONLINE;

	public AccessoryUpdateProcess(Provider provider, TransactionMode transactionMode, EventDispatcher eventDispatcher, DefaultAccessoryModule accessoryModule, Accessory accessory, io.mpos.transactionprovider.AccessoryUpdateListener listener) {
		if (provider == null) {
			throw new IllegalStateException("no provider to work with. You have to create a TransactionProvider first.");
		}
		// The provider must be a DefaultProvider, otherwise this cast throws ClassCastException.
		this.provider = (DefaultProvider) provider;
		this.transactionMode = transactionMode;
		this.eventDispatcher = eventDispatcher;
		this.accessoryModule = accessoryModule;
		this.accessory = accessory;
		this.listener = listener;

		// Starts in INITIALIZED, so getDetails returns a snapshot even before start is called.
		this.details = createDetails(AccessoryProcessDetailsStateDetails.INITIALIZED, null);
	}

	@Override
	public boolean requestAbort() {
		// Returns false on a second request as well, because canBeAborted is false once the flag
		// is set.
		if (!canBeAborted()) {
			Log.i("UpdateAccessoryProcess", "Cannot be aborted");
			return false;
		}

		Log.i("UpdateAccessoryProcess", "Abort requested");
		abortRequested = true;
		return true;
	}

	@Override
	public boolean canBeAborted() {
		if (abortRequested) {
			return false;
		}
		// Abortable only if no abort was requested, the state is not terminal and the state
		// details are not UPDATING_ACCESSORY. For example, details PROVISIONING_ACCESSORY give
		// true, while details UPDATING_ACCESSORY give false even though that state is not
		// terminal.
		boolean completed;
		if (details != null) {
			AccessoryProcessDetailsState state = details.getState();
			switch (state) {
			case CREATED:
			case CONNECTING_TO_ACCESSORY:
			case UPDATING_ACCESSORY:
				completed = false;
				break;
			case COMPLETED:
			case ABORTED:
			case FAILED:
				completed = true;
				break;
			// States other than the six listed count as not completed, so they stay abortable.
			default:
				completed = false;
			}
		} else {
			completed = false;
		}
		if (!completed) {
			if (details == null || details.getStateDetails() != AccessoryProcessDetailsStateDetails.UPDATING_ACCESSORY) {
				return true;
			}
		}
		return false;
	}

	@Override
	public AccessoryProcessDetails getDetails() {
		return details;
	}

	@Override
	public void start() {
		Log.i("UpdateAccessoryProcess", "Requesting accessory update");
		// Is this accessory currently connected? Update only works on connected device currently
		if (!accessoryModule.isConnected(accessory)) {
			// we can't update if we are no longer connected with the accessory
			this.fail(new DefaultMposError(ErrorType.ACCESSORY_NOT_CONNECTED, "no accessory connected to update"));
			return;
		}

		// Uses the module's current connected instance from here on, not the one passed to the
		// constructor.
		accessory = accessoryModule.getConnectedAccessory();
		checkForUpdate();
	}

	private void checkForUpdate() {

		// An abort requested before the first check, or during provisioning, is honoured here
		// before any new provider request is made.
		if (abortRequested) {
			abort();
			return;
		}

		Log.i("UpdateAccessoryProcess", "checking for accessory update");
		// Results of both the check and the update come back through this callback, so it must be
		// registered before either request is made.
		provider.addAccessoryUpdateListener(this.accessoryUpdateListener);
		notifyStatusChanged(AccessoryProcessDetailsStateDetails.CHECKING_FOR_UPDATE);
		// In offline mode a found update is not installed. onAccessoryCheckUpdateSuccess turns it
		// into an ACCESSORY_REQUIRES_UPDATE failure.
		if (this.transactionMode==TransactionMode.ONLINE) {
			provider.checkUpdateRequirementForAccessory(accessory);
		}
		else {
			provider.checkUpdateRequirementForAccessoryOffline(accessory);

		}
	}

	private void abort() {
		AccessoryProcessDetails details = this.createDetails(AccessoryProcessDetailsStateDetails.ABORTED, null);
		this.details = details;
		notifyCompleted(details);
	}

	private void fail(MposError error) {
		AccessoryProcessDetails details = this.createDetails(AccessoryProcessDetailsStateDetails.FAILED, error);
		this.details = details;
		notifyCompleted(details);
	}

	/**
	 * this.details changes at once, while the client sees the captured snapshot later on the
	 * dispatcher, so getDetails can be ahead of the last callback.
	 */
	private void notifyStatusChanged(AccessoryProcessDetailsStateDetails stateDetails) {
		final AccessoryProcessDetails details = this.createDetails(stateDetails, null);
		this.details = details;

		Log.d("UpdateAccessoryProcess","accessory update status changed: "+details);

		if (listener != null) {
			eventDispatcher.fire(new Runnable() {

				@Override
				public void run() {
					listener.onStatusChanged(AccessoryUpdateProcess.this, accessory, details);
				}
			});

		}
	}

	/**
	 * The coarse state and the prompt both come from stateDetails. The prompt key selects the
	 * display lines, which are then formatted.
	 */
	private static AccessoryProcessDetails createDetails(AccessoryProcessDetailsStateDetails stateDetails, MposError error) {
		final AccessoryProcessDetailsState state = CardProcessController.getAccessoryState(stateDetails);
		LocalizationPrompt prompt = CardProcessController.getAccessoryPrompt(stateDetails);
		String[] information = DisplayLineHelper.linesForKey(prompt.getKey());
		information = DisplayLineHelper.formatLines(information);

		return new AccessoryProcessDetailsImpl(state, stateDetails, information, error);
	}

	/**
	 * Removes the provider callback so no further results reach this process. The client then gets
	 * a final onStatusChanged and onCompleted in one runnable, in that order.
	 */
	private void notifyCompleted(final AccessoryProcessDetails details) {
		Log.d("UpdateAccessoryProcess","accessory update completed: "+details);
		provider.removeAccessoryUpdateListener(accessoryUpdateListener);

		eventDispatcher.fire(new Runnable() {

			@Override
			public void run() {
				listener.onStatusChanged(AccessoryUpdateProcess.this, accessory, details);
				listener.onCompleted(AccessoryUpdateProcess.this, accessory, details);
				AccessoryUpdateProcess.this.listener = null;
			}
		});
	}

	/**
	 * Receives provider results for both the requirement check and the update itself.
	 */
	private AccessoryUpdateListener accessoryUpdateListener = new AccessoryUpdateListener() {

		@Override
		public void onAccessoryUpdateSuccess(Accessory accessory) {
			Log.i("UpdateAccessoryProcess","accessory update success");

			final AccessoryProcessDetails details = createDetails(AccessoryProcessDetailsStateDetails.COMPLETED, null);
			AccessoryUpdateProcess.this.details = details;
			notifyCompleted(details);
		}

		@Override
		public void onAccessoryUpdateFailure(Accessory accessory, MposError error) {
			Log.i("UpdateAccessoryProcess","accessory update failure"+error);

			AccessoryUpdateProcess.this.fail(error);
		}

		@Override
		public void onAccessoryCheckUpdateSuccess(Accessory accessory, AccessoryUpdateRequirement requirement) {
			Log.i("UpdateAccessoryProcess","acc update check success");


			AccessoryUpdateRequirementStatus updateRequirementStatus = requirement.getUpdateRequirementStatus();

			// NO_UPDATE_AVAILABLE reuses the success path, so the process completes with COMPLETED
			// without running an update.
			switch (updateRequirementStatus) {
			case NO_UPDATE_AVAILABLE:
				// no updates available -> return success
				onAccessoryUpdateSuccess(accessory);
				break;
			case UPDATE_AVAILABLE_AND_REQUIRED:
			case UPDATE_AVAILABLE_BUT_IN_GRACE_PERIOD:
				if (abortRequested) {
					AccessoryUpdateProcess.this.abort();
					return;
				}
				// Offline mode can detect a pending update but cannot install one, so the process
				// fails here.
				if (AccessoryUpdateProcess.this.transactionMode==TransactionMode.OFFLINE) {
					AccessoryUpdateProcess.this.fail(new DefaultMposError(ErrorType.ACCESSORY_REQUIRES_UPDATE,"The accessory requires an update. Accessory cannot be updated offline"));
					return;
				}

				Log.i("UpdateAccessoryProcess","updating accessory ");
				notifyStatusChanged(AccessoryProcessDetailsStateDetails.UPDATING_ACCESSORY);
				// The outcome arrives later through onAccessoryUpdateSuccess or
				// onAccessoryUpdateFailure.
				provider.updateAccessory(AccessoryUpdateProcess.this.accessory);
				break;
			default:
				break;
			}
		}

		@Override
		public void onAccessoryCheckUpdateFailure(Accessory accessory, MposError error) {
			Log.i("UpdateAccessoryProcess","acc update check failure "+error);

			// Only online mode tries provisioning. An offline not-whitelisted error falls through
			// to the plain failure branch.
			if (error.getErrorType() == ErrorType.ACCESSORY_NOT_WHITELISTED && 
				AccessoryUpdateProcess.this.transactionMode == TransactionMode.ONLINE) {
				// it can be that this device is not yet whitelisted
				// if that is the case we must first "provision" this accessory!
				provider.removeAccessoryUpdateListener(accessoryUpdateListener);
				if (abortRequested) {
					AccessoryUpdateProcess.this.abort();
					return;
				}
				// if we aren't yet provisioned, provision now which (if successful) triggers
				// a new update check request again (accessoryUpdateListener -> onAccessoryCheckUpdateSuccess)
				Log.i("UpdateAccessoryProcess","provisioning accessory ");
				// The update callback was removed first because checkForUpdate adds it again once
				// provisioning succeeds.
				provider.addAccessoryProvisionListener(accessoryProvisionListener);
				notifyStatusChanged(AccessoryProcessDetailsStateDetails.PROVISIONING_ACCESSORY);
				provider.provisionAccessory(AccessoryUpdateProcess.this.accessory);
				return;
			} else {
				Log.i("UpdateAccessoryProcess","accessory checkupdate failure="+error);
				// Logs the exception the error carries, along with the error itself.
				Log.e("UpdateAccessoryProcess","the error:",error.getException());
				AccessoryUpdateProcess.this.fail(error);
			}
		}
	};

	private AccessoryProvisionListener accessoryProvisionListener = new AccessoryProvisionListener() {

		@Override
		public void onAccessoryProvisionSuccess(Accessory accessory) {
			Log.i("UpdateAccessoryProcess","accessory provision successful");

			// Removed before checking again, so a later provisioning round registers this callback
			// only once.
			provider.removeAccessoryProvisionListener(accessoryProvisionListener);

			// now we are "provisioned", check for a possible update:
			checkForUpdate();
		}

		@Override
		public void onAccessoryProvisionFailure(Accessory accessory, MposError error) {
			Log.i("UpdateAccessoryProcess","accessory provision failed"+error);
			provider.removeAccessoryProvisionListener(accessoryProvisionListener);

			// we have to transform the error code: a disabled feature is reported as a not whitelisted accessory
			if (error.getErrorType() == ErrorType.SDK_FEATURE_NOT_ENABLED) {

				// The developer info is kept, but the error type becomes
				// ACCESSORY_NOT_WHITELISTED.
				error = new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED,error.getDeveloperInfo());
			}

			AccessoryUpdateProcess.this.fail(error);
		}
	};

}
