/*
 * Card-processing module whose detection, transaction start, PIN entry, authorization and removal
 * steps are decided by the DefaultMockConfiguration singleton: the configured source, scheme,
 * behavior and options pick which listener callbacks fire and with what fixed data. Detection and
 * alternative-card reports run as background tasks after configured delays. startTransaction,
 * startNFCTransaction and app selection lead into startMockTransaction, which fills in payment
 * details, can play a PIN sequence, and then asynchronously asks the listener whether to go
 * online. The start listener is kept in transactionListener and reused by the later continue
 * calls, so a start call must come first.
 */
package io.mpos.mock.accessory.cardprocessing;

import bolts.Continuation;
import bolts.Task;

import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.mock.MockConfiguration;
import io.mpos.mock.MockConfiguration.PaymentAccessoryBehavior;
import io.mpos.mock.MockConfiguration.PaymentAccessoryOptions;
import io.mpos.mock.MockConfiguration.PaymentAccessorySource;
import io.mpos.mock.MockConfiguration.ProcessingWorkflowBehavior;
import io.mpos.mock.accessories.DefaultMockConfiguration;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.paymentdetails.PinInformationStatus;
import io.mpos.shared.accessories.displayupdate.DefaultPINDisplayUpdateSupport;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingAbortTransactionListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingContinueTransactionListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingDetectCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingRemoveCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingRequestPINListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.providercomponent.AccessoryDisplayedTextUpdateBusEvent;
import io.mpos.shared.paymentdetails.DefaultApplicationInformation;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.DefaultPinInformation;
import io.mpos.shared.paymentdetails.IccInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.transactions.DefaultDccDetails;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.DefaultTransactionStatusDetails;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;
import io.mpos.transactions.DccStatusDetails;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;

public final class MockCardProcessingModule extends AbstractCardProcessingModule {
	
	/**
	 * Listener from the most recent startTransaction or startNFCTransaction call; background steps
	 * and the authorization and DCC continuations report through it, and it is null until one of
	 * those start calls runs.
	 */
	CardProcessingStartTransactionListener transactionListener;

	public MockCardProcessingModule(PaymentAccessory accessory) {
		super(accessory);
	}

	/**
	 * Only the MAGSTRIPE source is detected as magstripe; every other source is detected as an ICC
	 * card. If the matching interface is not in activeInterfaces, the method returns with no
	 * callback at all.
	 */
	@Override
	public final void detectCardOnInterface(EnumSet<ActiveInterface> activeInterfaces, boolean alternativeMethods, CardProcessingDetectCardListener listener) {
		final MockConfiguration configuration = DefaultMockConfiguration.getInstance();
		if (configuration.getPaymentAccessorySource() == PaymentAccessorySource.MAGSTRIPE) {
			if (!activeInterfaces.contains(ActiveInterface.MAGSTRIPE)) {
				return;
			}
			
			// The task runs on a bolts background thread, so this method returns before detection
			// is reported.
			Task.callInBackground(new DetectMagstripeCardTask(this, configuration, listener));
		} else {
			if (!activeInterfaces.contains(ActiveInterface.ICC)) {
				return;
			}
			Task.callInBackground(new DetectIccCardTask(this, configuration, listener));
		}
	}

	/**
	 * With ICC_WITH_MULTIPLE_APPS the listener gets two fixed applications for the configured
	 * scheme, and the flow resumes in continueTransactionWithAppSelection; any other source starts
	 * the ICC transaction at once with online PIN requested.
	 */
	@Override
	public final void startTransaction(final DefaultTransaction transaction, final CardProcessingStartTransactionListener listener, Integer amountToBeAuthorised) {
		transactionListener = listener;
		
		final MockConfiguration configuration = DefaultMockConfiguration.getInstance();
		if (configuration.getPaymentAccessorySource() == PaymentAccessorySource.ICC_WITH_MULTIPLE_APPS) {
			List<ApplicationInformation> appList = new ArrayList<>();
			if (configuration.getPaymentDetailsScheme() == PaymentDetailsScheme.MASTERCARD) {
				appList.add(new DefaultApplicationInformation(0, "Mocked MasterCard", "a000000004101001"));
				appList.add(new DefaultApplicationInformation(1, "Mocked MasterCard Checkings", "a000000004101002"));
			} else {
				appList.add(new DefaultApplicationInformation(0, "Mocked VISA", "A000000003101001"));
				appList.add(new DefaultApplicationInformation(1, "Mocked VISA DEBIT", "A000000003101002"));
			}
			// Called synchronously on the caller's thread before this method returns.
			transactionListener.appSelection(mAccessory, transaction, appList);
		} else {
			startMockTransaction(transaction, PaymentDetailsSource.ICC, true);
		}
	}
	
	/**
	 * The source decides the route: MAGSTRIPE or an ICC source reports an alternative card after a
	 * delay if its interface is active, and any remaining source runs as an NFC_MAGSTRIPE
	 * transaction.
	 */
	@Override
	public final void startNFCTransaction(final DefaultTransaction transaction, EnumSet<ActiveInterface> activeInterfaces, CardProcessingStartTransactionListener listener) {
		transactionListener = listener;
		
		final MockConfiguration configuration = DefaultMockConfiguration.getInstance();

		if (configuration.getPaymentAccessorySource() == PaymentAccessorySource.MAGSTRIPE) {
			if (!activeInterfaces.contains(ActiveInterface.MAGSTRIPE)) {
				return;
			}
			
			Task.callInBackground(new AlternativeMagstripeCardTask(this, configuration, listener, transaction));
		} else if (configuration.getPaymentAccessorySource() == PaymentAccessorySource.ICC ||
				configuration.getPaymentAccessorySource() == PaymentAccessorySource.ICC_WITH_MULTIPLE_APPS) {
			// As with magstripe, an inactive interface means a silent return, though the listener
			// has already been stored.
			if (!activeInterfaces.contains(ActiveInterface.ICC)) {
				return;
			}

			Task.callInBackground(new AlternativeIccCardTask(this, configuration, listener, transaction));
		} else { // NFC magstripe
			// For example, options containing ONLINE_PIN make onlinePinRequested true, which sends
			// startMockTransaction into its PIN sequence with verification PIN_ONLINE.
			startMockTransaction(transaction, PaymentDetailsSource.NFC_MAGSTRIPE, configuration.getPaymentAccessoryOptions().contains(PaymentAccessoryOptions.ONLINE_PIN));
		}
	}
	
	/**
	 * Success is reported from a background task while startMockTransaction begins on the caller's
	 * thread, so that callback has no fixed order relative to the first PIN updates.
	 */
	@Override
	public final void continueTransactionWithAppSelection(final DefaultTransaction transaction, ApplicationInformation selectedApp, final GenericOperationSuccessFailureListener<PaymentAccessory, DefaultTransaction> listener) {
		Task.callInBackground(new Callable<Object>() {
			public Object call() {
				if (listener != null) {
					listener.onOperationSuccess(mAccessory, null);
				}
				return null; 
			}
		});
		startMockTransaction(transaction, PaymentDetailsSource.ICC, true);
	}
	
	/**
	 * Attaches fixed ICC payment details for the configured scheme to the transaction and can play
	 * a PIN sequence synchronously. Unless that sequence ends the flow, it then schedules the
	 * identification step in the background. The PIN part reports through transactionListener, so
	 * a start call must have set it.
	 */
	private void startMockTransaction(final DefaultTransaction transaction, PaymentDetailsSource source, boolean onlinePinRequested) {
		final DefaultPaymentDetails details = new DefaultPaymentDetails();
		details.setSource(source);

		// The card sequence number and expiry are the same fixed values for both schemes.
		IccInformation iccInfo = new IccInformation();
		iccInfo.setCardSequenceNumber("2");
		iccInfo.setExpirationDate("200606");
		
		// The application name, identifier and ARQC data are set through this wrapper around
		// details rather than on details directly.
		final PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper(details);
		wrapper.setIccInformation(iccInfo);
		
		MockConfiguration config = DefaultMockConfiguration.getInstance();
		if (config.getPaymentDetailsScheme() == PaymentDetailsScheme.MASTERCARD) {
			details.setScheme(PaymentDetailsScheme.MASTERCARD);
			wrapper.setApplicationName("Mocked MasterCard");
			wrapper.setApplicationIdentifier(EnDecodeHelper.toHex("a0000000041010"));
			iccInfo.setMaskedAccountNumber("541333******0045");
			iccInfo.setSredData("0de70cc437d4a3b263af9b3b51203bf7dcf31a37279ee329");
			iccInfo.setSredKSN("ffff9900022222e00265");
			// The ARQC data is a fixed hex string parsed into flat TLV objects; the VISA branch
			// below does the same with its own string.
			wrapper.setDataArqc(TLVHelper.deserializeFlatTlvObjects(ByteHelper.fromHexString("9F2701809F360200199F2608C9963104653807E69F3901059F4104000000515F3401039F10120210A0000F240000420300000000000000FF9F37042B4B2523950500000480009A031405149F21031034319C01005F2A020978820258009F1A0202769F34034203009F3303E040C89F3501229F1E0831323334353637388408A0000000041010029F090200029B02E8009F0607A00000000410109F02060000000010009F03060000000000009F120A4D6173746572436172645F25030401015F280200569F4502DAC09F0E0500000000009F0F05F870A498009F0D05FC50A000009F4005F000F0A0019F160F2020202020202020202020202020205F20104D54495030382D32204D4344203930415F2D06656E646566729F080200025F3601025F300202018E1C0000000000000000410342031E031F00000000000000000000000000")));
		} else {
			details.setScheme(PaymentDetailsScheme.VISA);
			wrapper.setApplicationName("Mocked VISA");
			wrapper.setApplicationIdentifier(EnDecodeHelper.toHex("A0000000031010"));
			iccInfo.setMaskedAccountNumber("476173******0119");
			iccInfo.setSredData("8738ccd2aa71b0766d77a23f833bd9ede284304c68ff91f0");
			iccInfo.setSredKSN("ffff9900022222e0025f");
			wrapper.setDataArqc(TLVHelper.deserializeFlatTlvObjects(ByteHelper.fromHexString("9F2701809F360200729F2608A396CC549D69B3DB9F3901059F41040000004F5F3401019F100706010A03A000009F3704B713B895950500000480009A031405149F21031015039C01005F2A02097882025C009F1A0202769F34030203009F3303E040C89F3501229F1E0831323334353637388407A00000000310109F0902008C9B02E8009F0607A00000000310109F02060000000010009F03060000000000009F120F4352454449544F20444520564953415F25030907015F280208409F4502DAC59F0E0500100000009F0F05F0400098009F0D05F0400088009F4005F000F0A0019F160F2020202020202020202020202020205F201A56495341204143515549524552205445535420434152442030319F0802008C5F3601025F300202018E1C00000000000000001E0302031F000000000000000000000000000000")));
		}

		// Details are attached before any listener call, so the PIN callbacks and the background
		// step both see the source and scheme.
		transaction.setPaymentDetails(details);

		final MockConfiguration configuration = DefaultMockConfiguration.getInstance(); 
		// The PIN block runs only when PIN is requested and at least one of PIN_ASK_OK, PIN_WRONG
		// or ONLINE_PIN is set; otherwise control goes straight to the background step.
		if (onlinePinRequested){
			boolean stop = false;
			EnumSet<PaymentAccessoryOptions> options = DefaultMockConfiguration.getInstance().getPaymentAccessoryOptions();
			if (options.contains(PaymentAccessoryOptions.PIN_ASK_OK)
					|| options.contains(PaymentAccessoryOptions.PIN_WRONG)
					|| options.contains(PaymentAccessoryOptions.ONLINE_PIN)){
				// ONLINE_PIN wins when several options are set, turning cvType into PIN_ONLINE.
				PaymentDetailsCustomerVerificationDetailed cvType = PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_ENCIPHERED;
				if (options.contains(PaymentAccessoryOptions.ONLINE_PIN)){
					cvType = PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE;
				}
				((DefaultPaymentDetails)transaction.getPaymentDetails()).setCustomerVerificationDetailed(cvType);			

				// Each PIN update here is made on the caller's thread, and showPinRetryUpdates
				// sleeps 30 ms per step. For example, 4 retries give updates 0 to 4, about 150 ms,
				// so this method blocks before returning.
				DefaultPinInformation pinInfo = new DefaultPinInformation(PinInformationStatus.STARTED, 0);
				String[] pinTexts = DefaultPinInformation.constructPINEntryText(pinInfo, mAccessory.getDisplayModule().getLineWidth(), mAccessory.getLocale());
				transactionListener.pinUpdate(this.mAccessory, transaction, pinInfo, pinTexts);

				// PIN_LAST_TRY or PIN_RETRY shows a failed first attempt: five digit updates, then
				// status INCORRECT if PIN_RETRY is present, otherwise LAST_TRY.
				if (options.contains(PaymentAccessoryOptions.PIN_LAST_TRY) || options.contains(PaymentAccessoryOptions.PIN_RETRY)){
					showPinRetryUpdates(transaction, transactionListener, 4);

					PinInformationStatus status = PinInformationStatus.LAST_TRY;
					if (options.contains(PaymentAccessoryOptions.PIN_RETRY)){
						status = PinInformationStatus.INCORRECT;
					}

					pinInfo = new DefaultPinInformation(status, 0);
					pinTexts = DefaultPinInformation.constructPINEntryText(pinInfo, mAccessory.getDisplayModule().getLineWidth(), mAccessory.getLocale());
					transactionListener.pinUpdate(this.mAccessory, transaction, pinInfo, pinTexts);
				}

				// check for other behaviors
				if (MockConfiguration.PaymentAccessoryBehavior.ABORT == DefaultMockConfiguration.getInstance().getPaymentAccessoryBehavior()){
					showPinRetryUpdates(transaction, transactionListener, 2);
					transactionListener.cancel(mAccessory, transaction, CancelReason.USER_CANCELED);
					stop = true;
				} else {
					showPinRetryUpdates(transaction, transactionListener, 4);

					// Under ONLINE_PIN no completion update is sent and the flow continues.
					// PIN_ASK_OK takes precedence over PIN_WRONG when both are set.
					if (!options.contains(PaymentAccessoryOptions.ONLINE_PIN)){
						if (options.contains(PaymentAccessoryOptions.PIN_ASK_OK)){
							pinInfo = new DefaultPinInformation(PinInformationStatus.COMPLETED, 4);
							pinTexts = DefaultPinInformation.constructPINEntryText(pinInfo, mAccessory.getDisplayModule().getLineWidth(), mAccessory.getLocale());
							transactionListener.pinUpdate(this.mAccessory, transaction, pinInfo, pinTexts);	
						} else if (options.contains(PaymentAccessoryOptions.PIN_WRONG)){
							pinInfo = new DefaultPinInformation(PinInformationStatus.INCORRECT, 4);
							pinTexts = DefaultPinInformation.constructPINEntryText(pinInfo, mAccessory.getDisplayModule().getLineWidth(), mAccessory.getLocale());
							transactionListener.pinUpdate(this.mAccessory, transaction, pinInfo, pinTexts);
							
							// The transaction is marked declined now, and a separate task tells
							// the listener after the long delay; stop keeps the identification
							// step from also running.
							declineTransaction(transaction, TransactionStatusDetailsCodes.DECLINED_PIN_WRONG);
							Task.callInBackground(new DeclinedNotificationTask(this, transactionListener, transaction));
							stop = true;
						}
					}
				}
			}
			
			if (stop){
				return;				
			}
		}

		// Identification step: after the long delay, the behavior decides between declining
		// offline, cancelling, failing with ACCESSORY_ERROR, or asking the listener whether to
		// continue online.
		Task.callInBackground(new Callable<Object>() {
			public Object call() {
				// transactionListener is read when the task runs, not when it was scheduled, so a
				// later start call that replaces it changes who is notified.
				if (transactionListener == null) {
					return null;
				}
				try {
					Thread.sleep(configuration.getDelayLong());
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if (configuration.getPaymentAccessoryBehavior().equals(PaymentAccessoryBehavior.DECLINE_OFFLINE)) {
					declineTransaction(transaction, TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
					transactionListener.declined(mAccessory, transaction);
				} else if (configuration.getPaymentAccessoryBehavior().equals(PaymentAccessoryBehavior.ABORT)) {
					transactionListener.cancel(mAccessory, transaction, CancelReason.USER_CANCELED);
				} else if (configuration.getPaymentAccessoryBehavior().equals(PaymentAccessoryBehavior.ERROR)) {
					transactionListener.failure(mAccessory, transaction, new DefaultMposError(ErrorType.ACCESSORY_ERROR));
				} else {
					// ASK_SIGNATURE overwrites any PIN verification set earlier with SIGNATURE.
					if (configuration.getPaymentAccessoryOptions().contains(PaymentAccessoryOptions.ASK_SIGNATURE)) {
						((DefaultPaymentDetails)transaction.getPaymentDetails()).setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.SIGNATURE);
					}
					// A false answer means identification only, so the listener gets identified
					// instead of an authorization request.
					if (transactionListener.continueAfterIdentification(mAccessory, transaction)) {
						// With DCC_SUPPORTED, the DCC details are marked APPLIED for VISA and
						// MASTERCARD; getDccDetails must return a DefaultDccDetails here, or the
						// cast throws and the continuation below reports a failure.
						if (configuration.getGatewayOptions().contains(
								MockConfiguration.GatewayOptions.DCC_SUPPORTED)) {
							((DefaultDccDetails) transaction.getDccDetails())
									.setStatusDetails(DccStatusDetails.APPLIED);
							((DefaultDccDetails) transaction.getDccDetails())
									.setSupportedSchemes(EnumSet.of(
											PaymentDetailsScheme.VISA,
											PaymentDetailsScheme.MASTERCARD));
							// Only a false return leads straight to online authorization; on true,
							// the onlineAuthorization call is left to
							// continueTransactionWithDccSelection.
							if (!transactionListener.dccSelection(
										mAccessory, transaction)) {
								transactionListener.onlineAuthorization(
									mAccessory, transaction);
							}
						} else {
							transactionListener.onlineAuthorization(mAccessory,
									transaction);
						}
					} else {
						transactionListener.identified(mAccessory, transaction);
					}
				}
				return null;
			}
		}).continueWith(new Continuation<Object, Object>() {
			// Any exception thrown in the task surfaces here as a faulted task and is reported to
			// the start listener as a failure carrying that error.
			public Object then(Task<Object> task) {
				if (task.isCancelled() || task.isFaulted()) {
					transactionListener.failure(mAccessory, transaction, new DefaultMposError(task.getError()));
				}
				return null;
			}
		});
	}

	/**
	 * The continue listener is told success at once, and the final approved or declined outcome
	 * goes to the stored start listener after the long delay.
	 */
	@Override
	public final void continueTransactionWithOnlineAuthorization(final DefaultTransaction transaction,
			final boolean successful, final CardProcessingContinueTransactionListener listener) {
		Task.callInBackground(new Callable<Object>() {
			public Object call() {
				
				if (listener != null){
					listener.success(mAccessory, transaction);
				}
				
				final MockConfiguration configuration = DefaultMockConfiguration.getInstance(); 

				if (transactionListener == null) {
					return null;
				}
				try {
					Thread.sleep(configuration.getDelayLong());
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// isICC holds only for an OFFLINE-mode transaction whose details came from ICC;
				// for example, an offline NFC_MAGSTRIPE transaction is not declined by this rule.
				// Offline mode also needs payment details to be set, because the source is read
				// only then.
				boolean isICC = transaction.getMode() == TransactionMode.OFFLINE 
						&& transaction.getPaymentDetails().getSource() == PaymentDetailsSource.ICC;
				
				// Any one of DECLINE_ONLINE behavior, the QUICK_CHIP workflow option or isICC
				// declines the transaction; all other cases are approved.
				if ( configuration.getPaymentAccessoryBehavior().equals(PaymentAccessoryBehavior.DECLINE_ONLINE) 
							||
					configuration.getProcessingWorkflowBehaviors().contains(ProcessingWorkflowBehavior.QUICK_CHIP) 
					// offline
							|| (isICC)
					 ) {
					declineTransaction(transaction, TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
					transactionListener.declined(mAccessory, transaction);
				} else {
					transactionListener.approved(mAccessory, transaction);
				}
				return null;
			}
		}).continueWith(new Continuation<Object, Object>() {
			public Object then(Task<Object> task) {
				if (task.isCancelled() || task.isFaulted()) {
					transactionListener.failure(mAccessory, transaction, new DefaultMposError(task.getError()));
				}
				return null;
			}
		});
	}


	/**
	 * Reports a TRANSACTION_ERROR failure to the given listener on the caller's thread; a null
	 * listener means nothing happens, and transactionListener is not notified.
	 */
	@Override
	public final void abortTransaction(DefaultTransaction transaction, CardProcessingAbortTransactionListener listener) {
		if (listener != null) {
			listener.failure(mAccessory, transaction, new DefaultMposError(ErrorType.TRANSACTION_ERROR, "DefaultTransaction aborted"));
		}
	}

	/**
	 * Has no effect in this module.
	 */
	@Override
	public final void setNewTransaction(DefaultTransaction transaction) {
	}

	/**
	 * Reports card removal from a background task after the short delay; an interrupted sleep
	 * still leads to the success callback.
	 */
	@Override
	public final void detectCardRemoval(final CardProcessingRemoveCardListener listener) {
		Task.callInBackground(new Callable<Object>() {
			public Object call() {
				try {
					Thread.sleep(DefaultMockConfiguration.getInstance().getDelayShort());
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (listener != null) {
					listener.success(mAccessory);
				}
				return null; 
			}
		});
	}

	/**
	 * Runs on the caller's thread. ABORT behavior cancels at once. PIN_BYPASS sends one PIN
	 * display update, waits the short delay and reports bypass. Otherwise five digit updates are
	 * shown before success with a fixed KSN and PIN block.
	 */
	@Override
	public final void requestPIN(DefaultTransaction transaction, boolean onlinePinOnly, CardProcessingRequestPINListener listener) {
		EnumSet<PaymentAccessoryOptions> options = DefaultMockConfiguration.getInstance().getPaymentAccessoryOptions();
		if (MockConfiguration.PaymentAccessoryBehavior.ABORT == DefaultMockConfiguration.getInstance().getPaymentAccessoryBehavior()){
			listener.cancel(mAccessory, transaction);
			return;
		}
		if (options.contains(PaymentAccessoryOptions.PIN_BYPASS)){
			DefaultPinInformation pinInfo = new DefaultPinInformation(PinInformationStatus.UPDATED, 0);
			String[] pinTexts = DefaultPinInformation.constructPINEntryText(pinInfo, mAccessory.getDisplayModule().getLineWidth(), mAccessory.getLocale());
			// A null start listener makes sendPinUpdate post this update on the event bus instead.
			sendPinUpdate(transaction, pinInfo, pinTexts, null);
			try {
				Thread.sleep(DefaultMockConfiguration.getInstance().getDelayShort());
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			listener.bypass(mAccessory, transaction);
		} else {
			// The updates again go to the bus, since no start listener is passed here.
			showPinRetryUpdates(transaction, null, 4);
			byte[] ksn = ByteHelper.fromHexString("BD52CFFC08402010");
			byte[] pinBlock = ByteHelper.fromHexString("000101026BDE5C000006");
			listener.success(mAccessory, transaction, ksn, pinBlock, null, null);
		}
	}
	
	/**
	 * Sends retries + 1 UPDATED events counting digits from 0 to retries, 30 ms apart; for
	 * example, retries 2 sends 0, 1 and 2 and blocks for about 90 ms.
	 */
	private void showPinRetryUpdates(Transaction transaction, CardProcessingStartTransactionListener startTransactionListener, int retries) {
		for (int i = 0; i <= retries; i++) {
			DefaultPinInformation pinInfo = new DefaultPinInformation(PinInformationStatus.UPDATED, i);
			String[] pinTexts = DefaultPinInformation.constructPINEntryText(pinInfo, mAccessory.getDisplayModule().getLineWidth(), mAccessory.getLocale());
			sendPinUpdate(transaction, pinInfo, pinTexts, startTransactionListener);
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends a PIN update to the start listener, casting the transaction to DefaultTransaction;
	 * with no listener, it posts a PIN displayed-text event with a null first argument on the bus.
	 */
	private void sendPinUpdate(Transaction transaction,
			PinInformation information, String[] pinTexts, CardProcessingStartTransactionListener startTransactionListener) {
		if (startTransactionListener != null){
			startTransactionListener.pinUpdate(this.mAccessory, (DefaultTransaction) transaction, information, pinTexts);
		} else {
			AccessoryDisplayedTextUpdateBusEvent event = new AccessoryDisplayedTextUpdateBusEvent(null, DisplayUpdateType.PIN, 
					new DefaultPINDisplayUpdateSupport(mAccessory, information));
			BusProvider.getInstance().post(event);
		}
	}

	/**
	 * Marks the transaction DECLINED with the given code and empty texts. It also stores AAC data,
	 * parsed from a fixed TLV hex string, through a wrapper on the transaction's current payment
	 * details.
	 */
	private static void declineTransaction(DefaultTransaction transaction,
			TransactionStatusDetailsCodes errorCode) {
		transaction.setStatus(TransactionStatus.DECLINED);
		transaction.setStatusDetails(new DefaultTransactionStatusDetails(
				errorCode, "", ""));
		new PaymentDetailsIccWrapper(transaction.getPaymentDetails())
				.setDataAac(TLVHelper.deserializeFlatTlvObjects(ByteHelper
						.fromHexString("8a0101")));
	}
	
	/**
	 * After the inherited handling, online authorization is requested on the caller's thread
	 * through the stored start listener. This completes the path left open when dccSelection
	 * returned true.
	 */
	@Override
	public final void continueTransactionWithDccSelection(DefaultTransaction transaction,
			CardProcessingContinueTransactionListener listener) {
		super.continueTransactionWithDccSelection(transaction, listener);
		transactionListener.onlineAuthorization(mAccessory, transaction);
	} 	
}
