/*
 * Runs a barcode-based alternative payment (WeChat Pay or Alipay) from accessory connection
 * through to the final prompt on the accessory. Control moves through chained callbacks: start
 * connects, the connect listener starts an accessory update, a background callable shows the scan
 * prompt, the scanner's callback builds account parameters and runs the transaction, and the
 * provider's transaction listener shows the result. The fields accessory, accessoryProcess,
 * transaction, scanning and abortRequested are shared across these callbacks and are read by
 * canBeAborted and requestAbort. start increments the non-card process counter, and the ending
 * paths decrement it in releaseResources, either directly or after disconnectAccessory.
 */
package io.mpos.process;

import bolts.Continuation;
import bolts.Task;

import io.mpos.internal.abort.DisplayLineHelper;
import io.mpos.utils.LocalizationUtils;
import io.mpos.processes.TransactionTypeResolver;
import io.mpos.processes.TransactionProcessStateNotifier;
import io.mpos.processes.StatusMapper;
import io.mpos.workflow.magstripe.PaymentWorkflowHelper;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.barcode.BarcodeAccessoryComponent;
import io.mpos.accessories.components.barcode.BarcodeDetails;
import io.mpos.accessories.components.barcode.BarcodeScanMode;
import io.mpos.accessories.components.barcode.BarcodeScanTriggerType;
import io.mpos.accessories.components.barcode.StartScanListener;
import io.mpos.accessories.components.barcode.StartScanParameters;
import io.mpos.accessories.displayupdate.DisplayUpdateSupport;
import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.listener.AbortTransactionListener;
import io.mpos.provider.listener.ProviderComponentListener;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.processors.sydatra.services.response.dto.serialization.TransactionStatusDetailsCodesSerializer;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.TransactionLocalRegistrationService;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.util.Pair;
import io.mpos.transactionprovider.AccessoryConnectListener;
import io.mpos.transactionprovider.AccessoryDisconnectListener2;
import io.mpos.transactionprovider.AccessoryModule;
import io.mpos.transactionprovider.AccessoryProcess;
import io.mpos.transactionprovider.AccessoryProcessDetails;
import io.mpos.transactionprovider.AccessoryProcessDetailsState;
import io.mpos.transactionprovider.AccessoryProcessDetailsStateDetails;
import io.mpos.transactionprovider.AccessoryUpdateListener;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactions.AbortReason;
import io.mpos.transactions.Currency;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.actionsupport.TransactionActionSupport;
import io.mpos.transactions.parameters.TransactionParameters;

import java.math.BigDecimal;
import java.util.concurrent.Callable;

public class BarcodeScannerTransactionProcess extends AbstractUnsupportedProcess {

	/**
	 * Fixed at construction from the transaction parameters when they exist, otherwise from the
	 * existing transaction, and used for the scan prompt and the waiting-for-scan message.
	 */
	private final BigDecimal amount;
	private final Currency currency;
	/**
	 * Null while a process built from parameters waits for its scan; processScannedBarcode then
	 * replaces it with the transaction registered from those parameters.
	 */
	private DefaultTransaction transaction;
    private TransactionLocalRegistrationService registrationService;
	private TransactionParameters transactionParameters;
	private DefaultProvider provider;
	private AccessoryParameters accessoryParameters;
	private AccessoryModule accessoryModule;
	private TransactionProcessStateNotifier stateReporter;
	private TransactionProcessListener processListener;
	private EventDispatcher eventDispatcher;
	private AccountParameters accountParameters;
	private ProcessTracker processTracker;
	/**
	 * Reassigned by the connect call, by its CONNECTING status and again by the update call, so
	 * canBeAborted and requestAbort always see the latest accessory step.
	 */
	private AccessoryProcess accessoryProcess;
	/**
	 * True only between the scanner's ready callback and its scan, aborted or failure callback.
	 */
	private boolean scanning;
	/**
	 * Set only by the first branch of requestAbort and never cleared, so once set, requestAbort
	 * can only succeed through the pending-transaction branch.
	 */
	private boolean abortRequested;
	private TransactionType transactionType;
	private Accessory accessory;
	private BarcodeAccessoryComponent barcodeScanner;
	/**
	 * Receives the provider's answer to abortTransaction; it is added just before each abort
	 * request and removed on the failure path or in completeAbort.
	 */
	private AbortTransactionListener voidingAbortListener;

	public BarcodeScannerTransactionProcess(Transaction transaction,
            TransactionParameters transactionParameters, AccessoryParameters accessoryParameters,
            AccessoryModule accessoryModule, DefaultProvider provider, ProcessTracker processTracker, TransactionLocalRegistrationService registrationService, TransactionProcessListener processListener) {
		this.transaction = (DefaultTransaction) transaction;
		this.transactionParameters = transactionParameters;
        this.registrationService = registrationService;
		this.accessoryParameters = accessoryParameters;
		this.accessoryModule = accessoryModule;
		this.provider = provider;
		this.processListener = processListener;
		this.eventDispatcher = provider.getPlatformToolkit().getEventDispatcher();
		this.processTracker = processTracker;

		this.scanning = false;
		this.abortRequested = false;

		// With null parameters, type, amount and currency are all read from the transaction, so a
		// non-null transaction is required in that case.
		this.transactionType = transactionParameters != null ?
				TransactionTypeResolver.resolve(transactionParameters) : this.transaction.getType();
		this.amount = transactionParameters != null ? transactionParameters.getAmount() : this.transaction.getAmount();
		this.currency = transactionParameters != null ? transactionParameters.getCurrency() : this.transaction.getCurrency();
		this.stateReporter = new TransactionProcessStateNotifier("BarcodeScannerTransactionProcess", this, this.eventDispatcher,
				this.processListener);
		
		// On success the merchant-aborted status is shown and completeAbort runs whatever the
		// prompt result; on failure the error is posted and the accessory is disconnected or, with
		// keep-alive, released and returned to idle.
		voidingAbortListener = new AbortTransactionListener() {
			
			@Override
			public void onTransactionAbortSuccess() {
				stateReporter.postState(TransactionProcessDetailsState.PROCESSING, TransactionProcessDetailsStateDetails.PROCESSING_COMPLETED);
				PaymentWorkflowHelper.showStatusCodePrompt((PaymentAccessory) accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {

					@Override
					public void onOperationSuccess(Accessory voidResult, LocalizationPrompt prompt) {
						completeAbort();
					}

					@Override
					public void onOperationFailure(Accessory resultAccessory, MposError error) {
						completeAbort();
					}
				}, LocalizationPrompt.TRANSACTION_ABORTING, TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED, transactionType, DefaultTransaction.getWorkflowOrNull(BarcodeScannerTransactionProcess.this.transaction));
			}
			
			@Override
			public void onTransactionAbortFailure(MposError abortError) {
				stateReporter.postError(abortError, false, transactionType);
				// The listener is removed here because completeAbort, which removes it on the
				// success path, is not reached after a failed abort.
				provider.removeTransactionVoidingListener(voidingAbortListener);
                PaymentWorkflowHelper.displayPrompt((PaymentAccessory) accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                    @Override
                    public void onOperationSuccess(Accessory voidResult, LocalizationPrompt prompt) {
                        if (!accessoryParameters.isKeepAlive()) {
                            disconnectAccessory((PaymentAccessory) accessory);
                        } else {
                            releaseResources();
                            ((PaymentAccessory) accessory).getDisplayModule().displayIdleScreenAfterTimeout();
                        }
                    }
                    @Override
                    public void onOperationFailure(Accessory resultAccessory, MposError error) {
                        if (!accessoryParameters.isKeepAlive()) {
                            disconnectAccessory((PaymentAccessory) accessory);
                        } else {
                            releaseResources();
                            ((PaymentAccessory) accessory).getDisplayModule().displayIdleScreenAfterTimeout();
                        }
                    }
                }, LocalizationPrompt.GENERIC_ERROR);
			}
		};
		// Posted from the constructor, so the listener passed in here sees INITIALIZED before
		// start is called.
		stateReporter.postDetailsWithType(TransactionProcessDetailsStateDetails.INITIALIZED, transactionType);
	}

	@Override
	public void start() {
		// Listeners are added before connecting so provider events are not missed; this also
		// increments the counter that releaseResources later decrements.
		registerListeners();
        accessoryProcess = accessoryModule.connectToAccessory(accessoryParameters, new AccessoryConnectListener() {
            @Override
            public void onStatusChanged(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                if (AccessoryProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY.equals(details.getStateDetails())) {
                    accessoryProcess = process;
                    stateReporter.postLocalizedState(TransactionProcessDetailsState.CONNECTING_TO_ACCESSORY, TransactionProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY,
                            transactionType, workflowType());
                } else if (AccessoryProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_RETRYING.equals(details.getStateDetails())) {
                    // A retrying connect is reported as waiting for the reader, with the
                    // accessory's information text passed through.
                    stateReporter.postDetailsWithInformation(TransactionProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_WAITING_FOR_READER, details.getInformation());
                }
            }

            @Override
            public void onCompleted(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                // The accessory is stored before branching, because every later prompt, scan and
                // disconnect casts and uses this field.
                BarcodeScannerTransactionProcess.this.accessory = accessory;
                if (AccessoryProcessDetailsState.COMPLETED.equals(details.getState())) {
                    // Only a completed connection continues to the update check; aborted and
                    // failed connections end the process here.
                    startAccessoryUpdate();
                } else if (AccessoryProcessDetailsState.ABORTED.equals(details.getState())) {
                    stateReporter.postLocalizedState(TransactionProcessDetailsState.ABORTED,
                            TransactionProcessDetailsStateDetails.ABORTED, transactionType, workflowType());
                    releaseResources();
                } else if (AccessoryProcessDetailsState.FAILED.equals(details.getState())) {
                    stateReporter.postErrorWithWorkflow(details.getError(), false, transactionType, workflowType());
                    releaseResources();
                }
            }
        });
	}

	@Override
	public Transaction getTransaction() {
		return transaction;
	}

	@Override
	public Accessory getAccessory() {
		return accessory;
	}

	@Override
	public TransactionProcessDetails getDetails() {
		return stateReporter.getDetails();
	}
	
	@Override
	public boolean canBeAborted() {
		// True if any of three steps can still stop: an abortable accessory step, a running scan,
		// or a pending transaction. For example, with no accessory process, no scan and status
		// PENDING, the result is true.
		boolean accessoryCanBeAborted = accessoryProcess != null
                && accessoryProcess.canBeAborted();
		boolean pendingTransaction = transaction != null && transaction.getStatus() == TransactionStatus.PENDING;
		return  accessoryCanBeAborted || scanning
				|| pendingTransaction;
	}

	@Override
	public boolean requestAbort() {
		// four possible cases...
		// accessory ongoing, barcode scanning ongoing, connection ongoing, everything completed

		// if accessory connection initialized, request abort
		if (!abortRequested && accessoryProcess != null && accessoryProcess.canBeAborted()) {
			abortRequested = true;
			if(barcodeScanner != null) {
				barcodeScanner.abort();
			}
			accessoryProcess.requestAbort();
			return true;
		} else if (scanning && !abortRequested) { // if barcode scanning ongoing, dismiss operation
			barcodeScanner.abort();
			return true;
		// if we have an ongoing transaction, abort it
		} else if (transaction != null && transaction.getStatus() == TransactionStatus.PENDING) {
			DisplayLineHelper.setAbortReason(AbortReason.MERCHANT_ABORTED, transaction);
			abortTransaction();
			return true;
		}
		// False after completion, or when an abort was already requested and no transaction is
		// pending.
		return false;
	}
	
	@Override
	public void removeTransactionProcessListener() {
		this.stateReporter.setListener(null);
	}

	@Override
	public void setTransactionProcessListener(TransactionProcessListener listener) {
		this.stateReporter.setListener(listener);
	}

	/**
	 * Shows the generic error prompt and then finishes with null, so no status state or message is
	 * posted, only the disconnect or release.
	 */
	private void finishAfterError() {
        PaymentWorkflowHelper.displayPrompt((PaymentAccessory) accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationSuccess(Accessory voidResult, LocalizationPrompt prompt) {
                finishTransaction(null);
            }
            @Override
            public void onOperationFailure(Accessory resultAccessory, MposError error) {
                finishTransaction(null);
            }
        }, LocalizationPrompt.GENERIC_ERROR);

	}

	private void showTransactionResult(final Transaction transaction) {
        // The result prompt uses the transaction's own status code, type and workflow, and the
        // process finishes with that transaction whether or not the prompt succeeded.
        PaymentWorkflowHelper.showStatusCodePrompt((PaymentAccessory) accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {

            @Override
            public void onOperationSuccess(Accessory voidResult, LocalizationPrompt prompt) {
                finishTransaction(transaction);
            }

            @Override
            public void onOperationFailure(Accessory resultAccessory, MposError error) {
                finishTransaction(transaction);
            }
        }, LocalizationPrompt.COMPLETED_WITH_STATUS, transaction.getStatusDetails().getCode(), transaction.getType(), DefaultTransaction.getWorkflowOrNull(transaction));
	}

	private void finishTransaction(Transaction transaction) {
		// Only transactions with a non-null, non-ERROR status get a mapped state and status
		// message; errors and null transactions go straight to the accessory cleanup.
		if(transaction != null && transaction.getStatus() != null
					&& transaction.getStatus() != TransactionStatus.ERROR){
			// The status code is serialized to a string so it can be sent as the message text with
			// postMessage.
			String statusCode = TransactionStatusDetailsCodesSerializer.getInstance().serialize(transaction.getStatusDetails().getCode());
			Pair<TransactionProcessDetailsState, TransactionProcessDetailsStateDetails> stateTransform = StatusMapper
					.map(transaction.getStatus());
			stateReporter.postState(stateTransform.getFirst(), stateTransform.getSecond());
			stateReporter.postMessage(transactionType, statusCode);
		}
        // Without keep-alive the accessory is disconnected, and releaseResources then runs from
        // the disconnect callback; with keep-alive the resources are released at once.
        if (!accessoryParameters.isKeepAlive()) {
            disconnectAccessory((PaymentAccessory) accessory);
        } else {
            releaseResources();
        }
	}

	/**
	 * Undoes registerListeners: removes both provider listeners, decrements the counter and tells
	 * the state reporter the process is complete.
	 */
	private void releaseResources() {
		this.provider.removeTransactionListener(transactionListener);
		this.provider.removeProviderComponentListener(providerComponentListener);

		this.processTracker.decrementNonCardProcessOngoing();

		this.stateReporter.notifyCompleted();
	}


	/**
	 * A single scan started by the accessory's button, with a beep on success.
	 */
	private StartScanParameters buildScanParameters() {
		return new StartScanParameters.Builder()
				.triggerType(BarcodeScanTriggerType.BUTTON_PRESSED)
				.mode(BarcodeScanMode.SINGLE)
				.beep(true)
				.build();
	}

	private AccountParameters createAccountParameters(String scannedString, PaymentDetailsScheme paymentDetailsScheme) {
        Log.d("BarcodeScannerTransactionProcess", "Creating account parameters for " + paymentDetailsScheme);

        // WECHAT_PAY selects WeChat Pay; any other scheme, null included, falls through to Alipay,
        // and either way the scanned string becomes the shopper identifier with the barcode as its
        // source.
        if (paymentDetailsScheme == PaymentDetailsScheme.WECHAT_PAY) {
			return new AccountParameters.Builder()
					.alternativePaymentMethod()
					.weChatPay()
					.shopperAccountIdentifier(PaymentDetailsSource.BARCODE, scannedString)
					.build();
		} else {
			return new AccountParameters.Builder()
					.alternativePaymentMethod()
					.alipay()
					.shopperAccountIdentifier(PaymentDetailsSource.BARCODE, scannedString)
					.build();
		}
	}

	/**
	 * Reacts only when valuesEqual accepts the pair of this process's transaction and the event's
	 * transaction; the abort and action-required callbacks do nothing, since abort results come
	 * through voidingAbortListener.
	 */
	private TransactionListener transactionListener = new TransactionListener() {

		@Override
		public void onTransactionApproved(Transaction transactionParam) {
			if (valuesEqual(transaction, transactionParam)) {
				// The state reporter takes the provider's copy of the transaction before the
				// result prompt, so the posted details carry the final status.
				stateReporter.setTransaction(transactionParam);
				showTransactionResult(transactionParam);
			}
		}

		@Override
		public void onTransactionDeclined(Transaction transactionParam) {
			if (valuesEqual(transaction, transactionParam)) {
				stateReporter.setTransaction(transactionParam);
				showTransactionResult(transactionParam);
			}
		}

		@Override
		public void onTransactionAborted(Transaction transactionParam) {
		}

		@Override
		public void onTransactionFailure(Transaction transactionParam, MposError error) {
			if (valuesEqual(transaction, transactionParam)) {
				// Marks the error as inconclusive when the transaction status is INCONCLUSIVE, and
				// still shows the result prompt so the accessory is finished afterward.
				stateReporter.postError(error, transactionParam.getStatus() == TransactionStatus.INCONCLUSIVE, transactionType);
                showTransactionResult(transactionParam);
			}
		}

		@Override
		public void onTransactionActionRequired(Transaction transaction, TransactionAction transactionAction, TransactionActionSupport actionSupport) {

		}

        @Override
        public void onTransactionAbortSuccess(Transaction transaction) {

        }

        @Override
        public void onTransactionAbortFailure(Transaction transaction, MposError abortError) {

        }
    };
	private void registerListeners() {
		processTracker.incrementNonCardProcessOngoing();
		this.provider.addTransactionListener(transactionListener);
		this.provider.addProviderComponentListener(providerComponentListener);
	}

    /**
     * Reports the update check and the update as connecting states; a failed or aborted update
     * ends the process, and only a completed update leads on to the scan prompt.
     */
    private void startAccessoryUpdate() {
        accessoryProcess = accessoryModule.updateAccessory(accessory, new AccessoryUpdateListener() {
            @Override
            public void onStatusChanged(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                switch (details.getStateDetails()) {
                    case CHECKING_FOR_UPDATE:
                        stateReporter.postStateWithType(TransactionProcessDetailsState.CONNECTING_TO_ACCESSORY, TransactionProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE, transactionType);
                        break;
                    case UPDATING_ACCESSORY:
                        stateReporter.postStateWithType(TransactionProcessDetailsState.CONNECTING_TO_ACCESSORY, TransactionProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_UPDATING, transactionType);
                        break;
                    default: {}
                }
            }

            @Override
            public void onCompleted(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                switch (details.getStateDetails()) {
                    case FAILED:
                        // Falls back to a generic accessory error when the update reports failure
                        // without an error object.
                        MposError error = details.getError() != null ? details.getError() : new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Accessory update failed");
                        stateReporter.postErrorWithWorkflow(error, false, transactionType, workflowType());
                        releaseResources();
                        break;
                    case ABORTED:
                        stateReporter.postLocalizedState(TransactionProcessDetailsState.ABORTED,
                                TransactionProcessDetailsStateDetails.ABORTED, transactionType, workflowType());
                        releaseResources();
                        break;
                    case COMPLETED:
                        // The scan prompt runs on a bolts background thread rather than inside
                        // this completion callback.
                        Task.callInBackground(createScanPromptCallable(currency, amount));
                        break;
                    default: {}
                }
            }
        });
    }

    private void startBarcodeScan(Accessory accessory) {
        final StartScanParameters scanParams = buildScanParameters();
        // The accessory must provide a barcode scanner component; the cast assumes it does.
        this.barcodeScanner = (BarcodeAccessoryComponent) accessory.getAccessoryComponent(AccessoryComponentType.BARCODE_SCANNER);
        this.barcodeScanner.startScanner(scanParams, new StartScanListener() {
            @Override
            public void ready() {
                scanning = true;
				// The waiting-for-scan message carries the amount formatted with the currency and
				// the provider's locale.
				CurrencyWrapper currencyWrapper = new CurrencyWrapper(currency, provider.getLocale());
				String formattedAmount = currencyWrapper.formatAmountAndCurrency(amount);
                stateReporter.postStateWithMessage(TransactionProcessDetailsState.WAITING_FOR_SCAN,
						TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_SCAN, formattedAmount);
            }

            @Override
            public void scan(BarcodeDetails barcodeDetails) {
                scanning = false;
                // Passes the field transaction, which is null for a process started from
                // parameters, so processScannedBarcode decides whether to register a new one.
                processScannedBarcode(barcodeDetails.getBarcode(), transaction, transactionParameters);
            }

            @Override
            public void aborted() {
                scanning = false;
                // With a transaction already present it must be voided through the provider;
                // without one there is nothing to void, so the abort completes directly.
                if (BarcodeScannerTransactionProcess.this.transaction != null) {
					DisplayLineHelper.setAbortReason(AbortReason.MERCHANT_ABORTED, transaction);
				    stateReporter.setTransaction(BarcodeScannerTransactionProcess.this.transaction);
					abortTransaction();
				} else {
                	stateReporter.postState(TransactionProcessDetailsState.PROCESSING, TransactionProcessDetailsStateDetails.PROCESSING_COMPLETED);

					completeAbort();
				}
            }

            @Override
            public void failure(MposError error) {
                stateReporter.postError(error, false, transactionType);
                // The error is posted before the error prompt; finishing then runs with a null
                // transaction, so no status state follows it.
                finishAfterError();
                scanning = false;
            }
        });
    }

	private void abortTransaction() {
		// The voiding listener is added before the abort call so its result is not missed; the
		// call reads the transaction's session identifier, so the transaction must be non-null.
		provider.addTransactionVoidingListener(voidingAbortListener);
		provider.abortTransaction(transaction.getSessionIdentifier(), AbortReason.MERCHANT_ABORTED);
	}

    /**
     * The SCAN_CODE prompt shows the formatted amount, and the scanner is started only once that
     * prompt succeeds; if it fails, the error is posted and the accessory from the failure
     * callback is disconnected.
     */
    private Callable<Void> createScanPromptCallable(final Currency currency, final BigDecimal amount) {
        return new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                PaymentWorkflowHelper.displayPrompt((PaymentAccessory) accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                    @Override
                    public void onOperationSuccess(Accessory voidResult, LocalizationPrompt prompt) {
                        startBarcodeScan(accessory);
                    }

                    @Override
                    public void onOperationFailure(Accessory resultAccessory, MposError error) {
                        stateReporter.postError(error, false, transactionType);
                        disconnectAccessory((PaymentAccessory) resultAccessory);
                    }
                }, LocalizationPrompt.SCAN_CODE, new CurrencyWrapper(currency, provider.getLocale()).formatAmountAndCurrency(amount));

                return null;
            }
        };

    }

    private void proceedToExecution() {
		// PROCESSING is posted before the accessory prompt so listeners see it even while the
		// prompt is still showing.
		stateReporter.postDetailsWithType(TransactionProcessDetailsStateDetails.PROCESSING, transactionType);

		executeTransaction();
	}

	private void executeTransaction() {
		// The transaction is executed whether or not the processing prompt could be shown; its
		// outcome comes back through transactionListener.
		PaymentWorkflowHelper.displayPrompt((PaymentAccessory) accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
			@Override
			public void onOperationSuccess(Accessory voidResult, LocalizationPrompt prompt) {
				provider.executeTransaction(transaction, accountParameters);
			}

			@Override
			public void onOperationFailure(Accessory resultAccessory, MposError error) {
				provider.executeTransaction(transaction, accountParameters);
			}
		}, LocalizationPrompt.PROCESSING_TRANSACTION);
	}

	private ProviderComponentListener providerComponentListener = new ProviderComponentListener() {

		@Override
		public void onTransactionStateChange(Transaction transactionParam,
				TransactionState newTransactionState, boolean aborting) {
			// When the provider reports AWAITING_COMPLETION for this transaction, the process
			// moves to waiting for processor approval, with the type resolved from the transaction
			// parameters.
			if (newTransactionState == TransactionState.AWAITING_COMPLETION && valuesEqual(transaction, transactionParam)) {
				stateReporter.postDetailsWithType(TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_PROCESSOR_APPROVAL, TransactionTypeResolver
						.resolve(transactionParameters));
			}
		}

		@Override
		public void onAccessoryStateChange(Accessory accessoryParam, AccessoryState newAccessoryState) {
		}

		@Override
		public void onDisplayUpdate(String[] lines, DisplayUpdateType updateType, DisplayUpdateSupport updateSupport) {
			// The first display update during approval moves the state to PROCESSING_COMPLETED
			// with trimmed lines; further updates in that state repost the raw lines, and updates
			// in any other state are ignored.
			if (stateReporter
					.getDetails()
					.getStateDetails() == TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_PROCESSOR_APPROVAL) {
				stateReporter.postDetailsWithInformation(TransactionProcessDetailsStateDetails.PROCESSING_COMPLETED,
						LocalizationUtils.trimAll(lines));
			} else if (stateReporter.getDetails().getStateDetails()
					.equals(TransactionProcessDetailsStateDetails.PROCESSING_COMPLETED)) {
				stateReporter.postDetailsWithInformation(stateReporter.getDetails().getStateDetails(), lines);
			}
		}
	};

	/**
	 * The workflow from the transaction parameters, or from the existing transaction when the
	 * process was built without parameters.
	 */
	private TransactionWorkflowType workflowType() {
		return transactionParameters != null ? transactionParameters.getWorkflow() : DefaultTransaction.getWorkflowOrNull(transaction);
	}

	private void completeAbort() {
		// Waits 400 ms, then shows the merchant-aborted status; either prompt outcome posts
		// ABORTED and, when a transaction exists, removes the voiding listener that
		// abortTransaction added.
		Task.delay(400).continueWith(new Continuation<Void, Object>() {

			@Override
			public Object then(Task<Void> task) throws Exception {
				PaymentWorkflowHelper.showStatusCodePrompt((PaymentAccessory) accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {

					@Override
					public void onOperationSuccess(Accessory voidResult, LocalizationPrompt prompt) {
                        stateReporter.postStateWithType(TransactionProcessDetailsState.ABORTED, TransactionProcessDetailsStateDetails.ABORTED, transactionType);
                        // Keep-alive controls the cleanup only on the success path; with
                        // keep-alive the accessory is released and sent back to its idle screen.
                        if (!accessoryParameters.isKeepAlive()) {
                            disconnectAccessory((PaymentAccessory) accessory);
                        } else {
                            releaseResources();
                            ((PaymentAccessory) accessory).getDisplayModule().displayIdleScreenAfterTimeout();
                        }
						if (transaction != null) {
							provider.removeTransactionVoidingListener(voidingAbortListener);
						}
					}

					@Override
					public void onOperationFailure(Accessory resultAccessory, MposError error) {
                        stateReporter.postState(TransactionProcessDetailsState.ABORTED, TransactionProcessDetailsStateDetails.ABORTED);
						if (transaction != null) {
							provider.removeTransactionVoidingListener(voidingAbortListener);
						}
						// When the status prompt fails, the error is posted after ABORTED and the
						// accessory is disconnected even with keep-alive set.
						stateReporter.postError(error, false, transactionType);
						disconnectAccessory((PaymentAccessory) accessory);
					}
				}, LocalizationPrompt.COMPLETED_WITH_STATUS, TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED, transactionType, DefaultTransaction.getWorkflowOrNull(transaction));
				return null;
			}
		});
	}

    void disconnectAccessory(final PaymentAccessory accessory) {
        // Waits 2000 ms before disconnecting; releaseResources then runs from the disconnect
        // callback whether or not the disconnect reported an error, which is only logged.
        Task.delay(2000).continueWith(new Continuation<Void, Object>() {
            @Override
            public Object then(Task<Void> task) throws Exception {
                accessoryModule.disconnectFromAccessory(accessory, new AccessoryDisconnectListener2() {
                    @Override
                    public void onStatusChanged(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {

                    }

                    @Override
                    public void onCompleted(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                        if (details.getError() != null) {
                            Log.i("BarcodeScannerTransactionProcess", "accessory disconnect failure: " + details.getError());
                        } else {
                            Log.i("BarcodeScannerTransactionProcess", "accessory disconnect success");
                        }
                        releaseResources();
                    }
                });
                return null;
            }
        });
    }

	private void processScannedBarcode(String result, final DefaultTransaction transaction, TransactionParameters transactionParameters) {
        // A new process builds account parameters from the scheme in the parameters and registers
        // a new transaction; an existing transaction supplies its own scheme and is kept. The
        // parameter named transaction hides the field here.
        if (transaction == null) {
            accountParameters = createAccountParameters(result, transactionParameters.getScheme());
            this.transaction = registrationService.createFromTransactionParametersAndAccountParameters(transactionParameters, accountParameters);
        } else {
            accountParameters = createAccountParameters(result, transaction.getPaymentDetails().getScheme());
            this.transaction = transaction;
        }
        // The state reporter is given the resulting transaction before execution, so the
        // PROCESSING details already refer to it.
        stateReporter.setTransaction(this.transaction);
		proceedToExecution();
	}

}
