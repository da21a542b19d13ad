/*
 * Drives a VIPA-protocol payment terminal over a communication module. It builds one handler chain
 * and one command sender, shares them with every module, and feeds incoming bytes through frame
 * reading and chained-message assembly before dispatching each response to the chain. Connecting
 * has two phases: the communication module's success is ignored, and setup runs only when a
 * CONNECTED state arrives. Setup fetches device information, initializes the device, attaches card
 * and PIN status listeners, probes for a display template and shows the idle screen before the
 * stored connect listener is completed. The connect and disconnect listeners are single-use
 * fields, cleared as they fire.
 */
package io.mpos.accessories.vipa;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryDetails;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.AccessoryType;
import io.mpos.accessories.components.AccessoryComponent;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.events.AccessoryCardEvent;
import io.mpos.accessories.payment.PaymentAccessoryFeatures;
import io.mpos.accessories.vipa.helpers.AccessoryRequirementChecker;
import io.mpos.accessories.vipa.helpers.VipaConfigurationChecker;
import io.mpos.accessories.vipa.modules.VipaCardProcessingModule;
import io.mpos.accessories.vipa.modules.VipaDisplayModule;
import io.mpos.accessories.vipa.modules.VipaInteractionModule;
import io.mpos.accessories.vipa.modules.VipaSecurityModule;
import io.mpos.accessories.vipa.modules.VipaStatusModule;
import io.mpos.accessories.vipa.modules.VipaSystemModule;
import io.mpos.accessories.vipa.commands.VipaHandler;
import io.mpos.accessories.vipa.commands.FileReadStep;
import io.mpos.accessories.vipa.operations.callbacks.CompletionListener;
import io.mpos.accessories.vipa.flow.processing.PinDisplayHandler;
import io.mpos.accessories.vipa.operations.support.CommandFactory;
import io.mpos.accessories.vipa.operations.support.ResponseMatcher;
import io.mpos.accessories.vipa.protocol.BlockFrameEncoder;
import io.mpos.accessories.vipa.responses.VipaResponse;
import io.mpos.accessories.vipa.tagmatch.TagMatcher;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.DefaultAccessoryDetails;
import io.mpos.shared.accessories.EncryptionDetails;
import io.mpos.shared.accessories.EncryptionDetailsState;
import io.mpos.shared.accessories.EncryptionKeyInjectionStrategy;
import io.mpos.shared.accessories.events.AccessoryPinEvent;
import io.mpos.shared.accessories.modules.listener.AccessoryCardStatusUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryPinUpdateListener;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;
import io.mpos.shared.accessories.modules.listener.SystemGetInformationListener;
import io.mpos.shared.accessories.modules.listener.SystemInitializeListener;
import io.mpos.shared.accessories.mpivipa.MpiVipaChainedMessageReader;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.communicationmodules.CommunicationModule;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.specs.helper.IsoBlockFrameReader;
import io.mpos.specs.helper.TagLogHelper;
import io.mpos.specs.iso7816.IsoBlockFrame;

import java.util.EnumSet;
import java.util.concurrent.CountDownLatch;

public class VipaPaymentAccessory extends AbstractPaymentAccessory {

	/**
	 * Both readers are fields, so whatever they keep between chunks survives across
	 * handleQueuedData calls.
	 */
	private IsoBlockFrameReader frameReader;
	private MpiVipaChainedMessageReader chainedReader;

	/**
	 * Shared with all six modules, the configuration checker and the file-read step; every decoded
	 * response is dispatched here, and it is cleared when the link leaves the connected state.
	 */
	VipaAccessoryHandlerChain handlerChain;
	VipaCommandSender commandSender;
	/**
	 * A non-null value means a connect or disconnect is pending; completeConnect and
	 * completeDisconnect take and clear these, so each listener fires at most once.
	 */
	private SuccessFailureListener connectListener;
	private SuccessFailureListener disconnectListener;
	private VipaConfigurationChecker configurationChecker;
	/**
	 * Receives PIN events from the status module for as long as the PIN listener attached during
	 * setup stays registered.
	 */
	PinDisplayHandler pinDisplayHandler;

	private AccessoryRequirementChecker requirementChecker;

	public VipaPaymentAccessory(CommunicationModule communicationModule) {
		super(communicationModule);

		frameReader = new IsoBlockFrameReader();
		chainedReader = new MpiVipaChainedMessageReader();

		handlerChain = new VipaAccessoryHandlerChain(new ResponseMatcher(new TagMatcher()));

		commandSender = new VipaCommandSender(this, new BlockFrameEncoder());
		configurationChecker = new VipaConfigurationChecker(handlerChain, new CommandFactory(commandSender));
		pinDisplayHandler = new PinDisplayHandler(this, BusProvider.getInstance());

		requirementChecker = new AccessoryRequirementChecker();

		mAccessoryFamily = AccessoryFamily.VERIFONE_VIPA;
		// Placeholder details with all values null; setupDevice replaces them with what the device
		// reports, and the software and firmware checks compare against whichever is current.
		mAccessoryDetails = new DefaultAccessoryDetails(null, null, null, null);
		// STYLED_SCREENS is deliberately absent; loadStyledScreens adds it only when the display
		// template can be read.
		mPaymentAccessoryFeatures = EnumSet.of(PaymentAccessoryFeatures.MAGNETIC_STRIPE,
				PaymentAccessoryFeatures.ICC,
				PaymentAccessoryFeatures.NFC,
				PaymentAccessoryFeatures.EMV_KERNEL,
				PaymentAccessoryFeatures.SRED_ENCRYPTION,
				PaymentAccessoryFeatures.KEYPAD,
				PaymentAccessoryFeatures.DISPLAY,
				PaymentAccessoryFeatures.ONLINE_TRANSACTIONS,
				PaymentAccessoryFeatures.OFFLINE_PIN,
				PaymentAccessoryFeatures.REFUND);
		mEncryptionKeyInjectionStrategy = EncryptionKeyInjectionStrategy.KEY_LOADING;
		mSystemModule = new VipaSystemModule(this, handlerChain, commandSender);
		mDisplayModule = new VipaDisplayModule(this, handlerChain, commandSender);
		mCardProcessingModule = new VipaCardProcessingModule(this, handlerChain, commandSender);
		mSecurityModule = new VipaSecurityModule(this, handlerChain, commandSender);
		mInteractionModule = new VipaInteractionModule(this, handlerChain, commandSender);
		mStatusModule = new VipaStatusModule(this, handlerChain, commandSender);
		// The first two states become READY only after a successful initialize; on the
		// requires-update path they stay NOT_INITIALIZED.
		mEncryptionDetails = new EncryptionDetails(EncryptionDetailsState.NOT_INITIALIZED, EncryptionDetailsState.NOT_INITIALIZED, EncryptionDetailsState.NOT_AVAILABLE);
		mTypeProvidedByAccessory = true;
	}

	@Override
	public void modulesShouldAbort() {
	}

	/**
	 * Blocks the calling thread until the configuration checker reports. It returns false when
	 * nothing is required, true when the check fails, and false when it succeeds.
	 */
	@Override
	public boolean configurationUpdateRequired(WhitelistAccessory accessory) {
		if (accessory.getRequiredConfiguration() == null) {
			return false;
		}

		final CountDownLatch latch = new CountDownLatch(1);
		// One-element array so the anonymous listener can write the result; the countDown/await
		// pair makes that write visible to the waiting thread.
		final boolean[] failed = new boolean[1];

		configurationChecker.check(accessory.getRequiredConfiguration(), new SuccessFailureListener() {
			@Override
			public void onSuccess(Object extraInfo) {
				failed[0] = false;
				latch.countDown();
			}

			@Override
			public void onFailure(MposError error) {
				failed[0] = true;
				latch.countDown();
			}
		});

		try {
			latch.await();
		} catch (InterruptedException e) {
			// Restores the interrupt flag and reports that an update is required, because the
			// check never finished.
			Thread.currentThread().interrupt();
			return true;
		}

		return failed[0];
	}

	@Override
	public boolean softwareUpdateRequired(WhitelistAccessory accessory) {
		// Compares against the details from the last setup; before any connect these are the
		// all-null placeholder.
		return requirementChecker.hasMismatchedSoftware(mAccessoryDetails, accessory.getRequiredSoftware());
	}

	@Override
	public boolean firmwareUpdateRequired(WhitelistAccessory accessory) {
		return requirementChecker.hasMismatchedOs(mAccessoryDetails, accessory.getRequiredFirmware());
	}

	@Override
	public void connect(SuccessFailureListener listener) {
		this.connectListener = listener;
		mCommunicationModule.connect(this, new SuccessFailureListener() {
			@Override
			public void onSuccess(Object extraInfo) {
				// do nothing. we wait for the AccessoryConnectionState.CONNECTED event
			}

			@Override
			public void onFailure(MposError error) {
				// A transport failure completes the pending connect at once; on success,
				// completion is left to connectionStateChanged.
				completeConnect(null, error);
			}
		});
	}

	@Override
	public void disconnect(SuccessFailureListener listener) {
		this.disconnectListener = listener;
		// Stops any timed return to the idle screen before the link is dropped.
		mDisplayModule.cancelDisplayIdleScreenAfterTimeout();

		// The disconnect can complete here or through the DISCONNECTED state event; whichever
		// comes second finds the listener null and does nothing.
		mCommunicationModule.disconnect(new SuccessFailureListener() {
			@Override
			public void onSuccess(Object result) {
				completeDisconnect(result, null);
			}

			@Override
			public void onFailure(MposError mposError) {
				completeDisconnect(null, mposError);
			}
		});
	}

	@Override
	public void connectionStateChanged(final AccessoryConnectionState newState) {
		switch (newState) {
			case CONNECTED:
				final SuccessFailureListener setupListener = new SuccessFailureListener() {
					@Override
					public void onSuccess(Object extraInfo) {
						mCommunicationModule.accessorySetupCompleted();
						// CONNECTED is published to the superclass only after setup succeeds, so a
						// failed setup never announces the accessory as connected.
						VipaPaymentAccessory.super.connectionStateChanged(newState);
						completeConnect(extraInfo, null);
					}

					@Override
					public void onFailure(MposError error) {
						completeConnect(null, error);
					}
				};
				setupDevice(setupListener);
				break;
			case DISCONNECTED:
				// A pending disconnect means this event is the expected result; the handlers are
				// cleared and the state published before the disconnect completes.
				if (disconnectListener != null) {
					handlerChain.clearHandlers();
					super.connectionStateChanged(newState);
					completeDisconnect(null, null);
					return;
				} else {
					// No break follows, so execution falls into the next cases: after the connect
					// fails, handlers are still cleared and DISCONNECTED is published.
					completeConnect(null, new DefaultMposError(ErrorType.ACCESSORY_ERROR, "The accessory was disconnected while trying to connect to it"));
				}
			case CONNECTED_BUT_UNAVAILABLE:
			case CONFIGURING_COMMUNICATION_LINK:
			case UNKNOWN:
				// Drops handlers waiting on responses, so no pending command waits on a link that
				// is gone.
				handlerChain.clearHandlers();
				super.connectionStateChanged(newState);
				break;
		}
	}

	/**
	 * Each step starts the next one from its success callback: information, initialize, card
	 * status, PIN status, template read, idle screen. Any failure goes straight to the listener,
	 * except for a requires-update error from initialize.
	 */
	void setupDevice(final SuccessFailureListener listener) {
		Log.i("AbstractAccessory", "setting up device after reconnect");
		mSystemModule.getInformation(new SystemGetInformationListener() {
			@Override
			public void success(Accessory accessory, AccessoryDetails details, AccessoryType type) {
				mAccessoryDetails = details;
				// An UNKNOWN report keeps whatever type was already set, for example through
				// setType.
				if (!AccessoryType.UNKNOWN.equals(type)) {
					mAccessoryType = type;
				}
				((DefaultAccessoryDetails) mAccessoryDetails).setAccessoryType(mAccessoryType);
				mSystemModule.initialize(new SystemInitializeListener() {
					@Override
					public void success(Accessory accessory) {
						mEncryptionDetails.setSredState(EncryptionDetailsState.READY);
						mEncryptionDetails.setPinState(EncryptionDetailsState.READY);
						attachToStatusUpdates(listener);
					}

					@Override
					public void failure(Accessory accessory, MposError error) {
						// an accessory that requires an update is still set up
						if (error.getErrorType() == ErrorType.ACCESSORY_REQUIRES_UPDATE) {
							// Setup continues without marking SRED or PIN ready, so the connect
							// can still succeed and the update can be applied afterwards.
							attachToStatusUpdates(listener);
							return;
						}
						listener.onFailure(error);
					}
				});
			}

			@Override
			public void failure(Accessory accessory, MposError error) {
				listener.onFailure(error);
			}
		});
	}

	private void attachToStatusUpdates(final SuccessFailureListener listener) {
		// The success callback signals that the listener is attached and starts PIN attachment. An
		// update arriving during setup fails it with INTERNAL_INCONSISTENCY. After connect has
		// completed, that failure reaches completeConnect with a null listener and is dropped.
		mStatusModule.attachToCardStatusUpdates(new AccessoryCardStatusUpdateListener() {
			@Override
			public void success(Accessory accessory, AccessoryCardEvent update) {
				mStatusModule.attachToPinUpdates(new AccessoryPinUpdateListener() {
					@Override
					public void success(Accessory accessory) {
						loadStyledScreens(listener);
					}

					@Override
					public void failure(Accessory accessory, MposError error) {
						listener.onFailure(error);
					}

					@Override
					public void update(Accessory accessory, AccessoryPinEvent pinEvent, int currentTry) {
						// Relays each PIN event and its try count to the display handler, which is
						// given the event bus.
						pinDisplayHandler.displayPinStatus(pinEvent, currentTry);
					}
				});
			}

			@Override
			public void failure(Accessory accessory, MposError error) {
				listener.onFailure(error);
			}

			@Override
			public void update(Accessory accessory, AccessoryCardEvent event) {
				listener.onFailure(new DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY));
			}
		});
	}

	// styled screens are only available if the display template can be read from the accessory
	private void loadStyledScreens(final SuccessFailureListener listener) {
		// The step removes its own handler in both outcomes, and a failed read still continues to
		// the idle screen, so a missing template never fails the connect.
		FileReadStep step = new FileReadStep(commandSender, "I:15/www/display_text.html", new CompletionListener() {
			@Override
			public void onSuccess(VipaHandler commandChannel, Object result) {
				handlerChain.removeHandler(commandChannel);
				mPaymentAccessoryFeatures.add(PaymentAccessoryFeatures.STYLED_SCREENS);
				displayIdleScreenAfterSetup(listener);
			}

			@Override
			public void onFailure(VipaHandler commandChannel, MposError error) {
				handlerChain.removeHandler(commandChannel);
				displayIdleScreenAfterSetup(listener);
			}
		});
		// The step must be in the chain so the responses to its commands are dispatched to it.
		handlerChain.addHandler(step);
	}

	private void displayIdleScreenAfterSetup(final SuccessFailureListener listener) {
		mDisplayModule.displayIdleScreen(new DisplayIdleScreenListener() {
			@Override
			public void success(Accessory accessory) {
				// Final step of setup; reaching it completes the connect through the setup
				// listener.
				listener.onSuccess(null);
			}

			@Override
			public void failure(Accessory accessory, MposError error) {
				listener.onFailure(error);
			}
		});
	}

	/**
	 * The listener is cleared before it is called, so a re-entrant call or a later state event
	 * cannot complete the same connect twice. A null error means success.
	 */
	final void completeConnect(Object extraInfo, MposError error) {
		if (connectListener == null) {
			return;
		}

		SuccessFailureListener connect = connectListener;
		connectListener = null;
		if (error == null) {
			connect.onSuccess(extraInfo);
		} else {
			connect.onFailure(error);
		}
	}

	final void completeDisconnect(Object extraInfo, MposError error) {
		if (disconnectListener == null) {
			return;
		}

		SuccessFailureListener disconnect = disconnectListener;
		disconnectListener = null;
		if (error == null) {
			disconnect.onSuccess(extraInfo);
		} else {
			disconnect.onFailure(error);
		}
	}

	@Override
	protected void handleQueuedData() {
		// Frame-reader errors are logged and do not stop the loop below, which still drains every
		// frame the reader reports as complete.
		byte[] queuedData = getCurrentQueuedData();
		try {
			frameReader.process(queuedData);
		} catch (Exception e) {
			Log.e("AbstractAccessory", "FrameReader can't process data", e);
		}
		while (frameReader.hasCompleteFrame()) {
			IsoBlockFrame frame = frameReader.getNextFrame();
			IsoBlockFrame chainedFrame = null;
			try {
				// A chained-reader exception leaves chainedFrame null, and that frame is skipped;
				// a null return likewise dispatches nothing.
				chainedFrame = chainedReader.process(frame);
			} catch (Exception e) {
				Log.e("AbstractAccessory", "FrameReader can't process frame", e);
			}
			if (chainedFrame != null) {
				VipaResponse response = VipaResponse.fromFrame(chainedFrame);
				new StringBuilder("got VIPA response: ").append(response);
				response.serialize();
				TagLogHelper.logFullTlv("AbstractAccessory", response.getTlv());
				// Each handler in the chain receives the response and decides, through the shared
				// ResponseMatcher, whether it applies.
				handlerChain.dispatch(response);
			}
		}
	}

	@Override
	public AccessoryComponent getAccessoryComponent(AccessoryComponentType type) {
		return null;
	}
}
