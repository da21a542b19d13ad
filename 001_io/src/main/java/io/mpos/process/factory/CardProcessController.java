/*
 * Tracks the status of one card-reading process and reports it to a ReadCardProcessListener. It
 * also offers static tables that turn fine-grained detail states of card, transaction, printing
 * and accessory processes into coarse states and localized prompts. Callers push detail states
 * through updateStateDetails or updateState, or report an error through fail; each rewrites the
 * shared processDetails object, and postStatus then hands a copy to the listener through the
 * EventDispatcher. complete sends the current details the same way without changing them, so the
 * terminal state must already be recorded. The static mappings keep no state, and
 * PrintingProcessController reuses getPrintingPrompt.
 */
package io.mpos.process.factory;

import io.mpos.internal.abort.DisplayLineHelper;
import io.mpos.process.DefaultCardProcessDetails;
import io.mpos.errors.MposError;
import io.mpos.platform.EventDispatcher;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.provider.AbstractProvider;
import io.mpos.transactionprovider.AccessoryProcessDetailsState;
import io.mpos.transactionprovider.AccessoryProcessDetailsStateDetails;
import io.mpos.transactionprovider.CardProcess;
import io.mpos.transactionprovider.CardProcessDetailsState;
import io.mpos.transactionprovider.CardProcessDetailsStateDetails;
import io.mpos.transactionprovider.PrintingProcessDetailsStateDetails;
import io.mpos.transactionprovider.ReadCardProcessListener;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;

import java.util.Arrays;

public class CardProcessController {

    /**
     * Log tag used for every debug line this controller writes.
     */
    private String tag;
    /**
     * Process object passed back unchanged as the first argument of each listener callback,
     * identifying which process an update belongs to.
     */
    private CardProcess process;
    private EventDispatcher eventDispatcher;
    private ReadCardProcessListener listener;
    /**
     * Single mutable details object that every update overwrites; listeners receive copies of it,
     * while getProcessDetails exposes this live instance.
     */
    private DefaultCardProcessDetails processDetails;

    public CardProcessController(String tag, CardProcess process, ReadCardProcessListener listener, EventDispatcher eventDispatcher) {
        this.tag = tag;
        this.process = process;
        this.listener = listener;
        this.eventDispatcher = eventDispatcher;
        this.processDetails = new DefaultCardProcessDetails();
    }

    /**
     * Returns the live details rather than a copy, so a caller that keeps the reference sees later
     * updates in place, unlike the snapshots sent to the listener.
     */
    public final DefaultCardProcessDetails getProcessDetails() {
        return processDetails;
    }

    /**
     * Overwrites all four fields together so no value from an earlier update survives; it notifies
     * no one, and every public caller follows it with postStatus.
     */
    private void updateDetails(CardProcessDetailsState state, CardProcessDetailsStateDetails stateDetails, String[] information, MposError mposError) {
        processDetails.setState(state);
        processDetails.setStateDetails(stateDetails);
        processDetails.setInformation(information);
        processDetails.setError(mposError);
    }

    /**
     * Derives the coarse state from the detail state and posts both with the matching card prompt
     * as display lines. For example, CONNECTING_TO_ACCESSORY_UPDATING becomes state
     * CONNECTING_TO_ACCESSORY with the PROVIDER_ACCESSORY_UPDATING prompt. A null argument makes
     * the switch throw NullPointerException.
     */
    public final void updateStateDetails(CardProcessDetailsStateDetails stateDetails) {
        CardProcessDetailsState state;
        // The four connecting sub-steps collapse into one coarse state; any detail not listed
        // falls back to CREATED.
        switch ( stateDetails) {
            case INITIALIZED:
                state = CardProcessDetailsState.CREATED;
                break;
            case CONNECTING_TO_ACCESSORY_WAITING_FOR_READER:
            case CONNECTING_TO_ACCESSORY:
            case CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE:
            case CONNECTING_TO_ACCESSORY_UPDATING:
                state = CardProcessDetailsState.CONNECTING_TO_ACCESSORY;
                break;
            case WAITING_FOR_CARD_PRESENTATION:
                state = CardProcessDetailsState.WAITING_FOR_CARD_PRESENTATION;
                break;
            case COMPLETED:
                state = CardProcessDetailsState.COMPLETED;
                break;
            case FAILED:
                state = CardProcessDetailsState.FAILED;
                break;
            case ABORTED:
                state = CardProcessDetailsState.ABORTED;
                break;
            default:
                state = CardProcessDetailsState.CREATED;
                break;
        }

        // The prompt decides whether anything happens at all: INITIALIZED and any unlisted detail
        // map to NONE, so such calls leave processDetails untouched and post nothing.
        LocalizationPrompt display = getCardPrompt( stateDetails);
        if (display != null && display != LocalizationPrompt.NONE) {
            // The prompt key is split into display lines and then formatted before being stored as
            // the information shown to the user.
            String[] prompt = DisplayLineHelper.formatLines(DisplayLineHelper.toLines( display.getKey()));
            updateState(state, stateDetails, prompt);
        }
    }

    /**
     * Sets an explicit state, detail and information without any mapping, clears any earlier
     * error, and posts; unlike updateStateDetails it posts whatever information it is given.
     */
    public final void updateState(CardProcessDetailsState state, CardProcessDetailsStateDetails stateDetails, String[] information) {
        updateDetails( state, stateDetails, information, null);
        postStatus();
    }

    /**
     * Records a failure. The FAILED card prompt is joined with the localized error text, and the
     * error is stored with state and detail FAILED, then posted. mposError and its error type must
     * be non-null, because both are dereferenced before anything is stored.
     */
    public final void fail(MposError mposError) {
        // getCardPrompt maps FAILED to LocalizationPrompt.FAILED, so display is not null here.
        LocalizationPrompt display = getCardPrompt( CardProcessDetailsStateDetails.FAILED);
        // The error text is looked up by the error type key in the provider-wide locale and
        // centered for the default system display size, returned as lines.
        String[] errorMessage = LocalizationServer.getInstance().getCenteredLocalizationError(AbstractProvider.sLocale, LocalizationServer.DEFAULT_SYSTEM_DISPLAY_SIZE, mposError.getErrorType().getKey());
        // The prompt key comes first, followed by the error lines, and the joined array is
        // formatted the same way as ordinary prompts.
        String[] information = DisplayLineHelper.joinLines( display.getKey(), errorMessage);
        information = DisplayLineHelper.formatLines(information);

        updateDetails(CardProcessDetailsState.FAILED, CardProcessDetailsStateDetails.FAILED, information, mposError);
        postStatus();
    }

    /**
     * Logs the new state, then hands the listener call to the event dispatcher as a Runnable
     * instead of calling the listener directly.
     */
    private void postStatus() {
        Log.d(tag, "posting new state:" + processDetails.currentState() + "::" + processDetails.currentStateDetails()
                + " error=" + processDetails.getError() + " information=" + Arrays.toString(processDetails.getInformation()));
        // the listener gets a copy so later updates do not change what it sees
        final DefaultCardProcessDetails snapshot = new DefaultCardProcessDetails(processDetails);

        eventDispatcher.fire(new Runnable() {
            @Override
            public void run() {
                listener.onStatusChanged(process, snapshot);
            }
        });
    }

    /**
     * Reports completion with a copy of the current details and does not change them. The terminal
     * state must already have been set through updateStateDetails, updateState or fail; otherwise
     * the listener receives whatever state was last stored.
     */
    public final void complete() {
        Log.d(tag, "completing:" + processDetails.currentState() + "::" + processDetails.currentStateDetails() + " information=" + Arrays.toString(processDetails.getInformation()));

        final DefaultCardProcessDetails snapshot = new DefaultCardProcessDetails(processDetails);
        eventDispatcher.fire(new Runnable() {
            @Override
            public void run() {
                listener.onCompleted(process, snapshot);
            }
        });
    }

    /**
     * Chooses the prompt for a transaction detail state; refund picks the refund wording for the
     * processing steps and for each outcome from APPROVED to INCONCLUSIVE. For example, DECLINED
     * gives PROVIDER_DECLINED_REFUND when refund is true and PROVIDER_DECLINED when it is false.
     * NONE is returned where no prompt applies.
     */
    public static LocalizationPrompt getTransactionPrompt(TransactionProcessDetailsStateDetails stateDetails, boolean refund) {
        switch ( stateDetails) {
            case INITIALIZED:
                return LocalizationPrompt.NONE;
            case PREPARING_TRANSACTION_ASKING_FOR_TIP:
                return LocalizationPrompt.PROVIDER_COMPONENT_TIPPING_ASKING_FOR_TIP;
            case INITIALIZING_TRANSACTION_REGISTERING:
                return LocalizationPrompt.PROVIDER_TRANSACTION_REGISTERING;
            case INITIALIZING_TRANSACTION_QUERYING:
                return LocalizationPrompt.PROVIDER_TRANSACTION_QUERYING;
            case CONNECTING_TO_ACCESSORY:
                return LocalizationPrompt.PROVIDER_ACCESSORY_CONNECTING;
            case CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE:
                return LocalizationPrompt.PROVIDER_ACCESSORY_CHECKING_FOR_UPDATE;
            case CONNECTING_TO_ACCESSORY_UPDATING:
                return LocalizationPrompt.PROVIDER_ACCESSORY_UPDATING;
            case CONNECTING_TO_ACCESSORY_CONFIGURING_COMMUNICATION_LINK:
                return LocalizationPrompt.PROVIDER_ACCESSORY_CONFIGURING_CONNECTION_LINK;
            case CONNECTING_TO_ACCESSORY_WAITING_FOR_READER:
                return LocalizationPrompt.PROVIDER_ACCESSORY_WAITING_FOR_READER;
            // The three processing variants share one prompt, so the display does not change
            // between them.
            case PROCESSING:
            case PROCESSING_COMPLETED:
            case PROCESSING_ACTION_REQUIRED:
                if (refund == true) {
                    return LocalizationPrompt.PROCESSING_REFUND;
                } else {
                    return LocalizationPrompt.PROCESSING_TRANSACTION;
                }
            // Card presentation and PIN entry return NONE, so no provider prompt is produced for
            // these steps.
            case PROCESSING_WAITING_FOR_CARD_PRESENTATION:
            case PROCESSING_WAITING_FOR_PIN:
                return LocalizationPrompt.NONE;
            case PROCESSING_WAITING_FOR_CARD_REMOVAL:
                return LocalizationPrompt.REMOVE_CARD_WITH_STATUS;
            case PROCESSING_WAITING_FOR_PROCESSOR_APPROVAL:
                return LocalizationPrompt.WAITING_FOR_PROCESSOR_APPROVAL;
            case NOT_REFUNDABLE:
                return LocalizationPrompt.PROVIDER_NOT_REFUNDABLE;
            case APPROVED:
                if (refund == true) {
                    return LocalizationPrompt.PROVIDER_APPROVED_REFUND;
                } else {
                    return LocalizationPrompt.PROVIDER_APPROVED;
                }
            case ACCEPTED:
                if (refund == true) {
                    return LocalizationPrompt.PROVIDER_ACCEPTED_REFUND;
                } else {
                    return LocalizationPrompt.PROVIDER_ACCEPTED;
                }
            case DECLINED:
                if (refund == true) {
                    return LocalizationPrompt.PROVIDER_DECLINED_REFUND;
                } else {
                    return LocalizationPrompt.PROVIDER_DECLINED;
                }
            case ABORTED:
                if (refund == true) {
                    return LocalizationPrompt.PROVIDER_ABORTED_REFUND;
                } else {
                    return LocalizationPrompt.PROVIDER_ABORTED;
                }
            case FAILED:
                if (refund == true) {
                    return LocalizationPrompt.PROVIDER_FAILED_REFUND;
                } else {
                    return LocalizationPrompt.PROVIDER_FAILED;
                }
            case INCONCLUSIVE:
                if (refund == true) {
                    return LocalizationPrompt.PROVIDER_INCONCLUSIVE_REFUND;
                } else {
                    return LocalizationPrompt.PROVIDER_INCONCLUSIVE;
                }
            default:
                return LocalizationPrompt.NONE;
        }
    }

    /**
     * Detail values that are not listed fall back to PROCESSING rather than CREATED.
     */
    public static TransactionProcessDetailsState getTransactionState(TransactionProcessDetailsStateDetails stateDetails) {
        // Waiting for card presentation and waiting for card removal each get a state of their
        // own, while waiting for the PIN or for processor approval stays within PROCESSING.
        switch ( stateDetails) {
            case INITIALIZED:
                return TransactionProcessDetailsState.CREATED;
            case PREPARING_TRANSACTION_ASKING_FOR_TIP:
                return TransactionProcessDetailsState.PREPARING;
            case INITIALIZING_TRANSACTION_REGISTERING:
            case INITIALIZING_TRANSACTION_QUERYING:
                return TransactionProcessDetailsState.INITIALIZING_TRANSACTION;
            case CONNECTING_TO_ACCESSORY:
            case CONNECTING_TO_ACCESSORY_WAITING_FOR_READER:
            case CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE:
            case CONNECTING_TO_ACCESSORY_UPDATING:
            case CONNECTING_TO_ACCESSORY_CONFIGURING_COMMUNICATION_LINK:
                return TransactionProcessDetailsState.CONNECTING_TO_ACCESSORY;
            case PROCESSING:
            case PROCESSING_COMPLETED:
            case PROCESSING_ACTION_REQUIRED:
            case PROCESSING_WAITING_FOR_PIN:
            case PROCESSING_WAITING_FOR_PROCESSOR_APPROVAL:
                return TransactionProcessDetailsState.PROCESSING;
            case PROCESSING_WAITING_FOR_CARD_PRESENTATION:
                return TransactionProcessDetailsState.WAITING_FOR_CARD_PRESENTATION;
            case PROCESSING_WAITING_FOR_CARD_REMOVAL:
                return TransactionProcessDetailsState.WAITING_FOR_CARD_REMOVAL;
            case NOT_REFUNDABLE:
                return TransactionProcessDetailsState.NOT_REFUNDABLE;
            case APPROVED:
                return TransactionProcessDetailsState.APPROVED;
            case ACCEPTED:
                return TransactionProcessDetailsState.ACCEPTED;
            case DECLINED:
                return TransactionProcessDetailsState.DECLINED;
            case ABORTED:
                return TransactionProcessDetailsState.ABORTED;
            case FAILED:
                return TransactionProcessDetailsState.FAILED;
            case INCONCLUSIVE:
                return TransactionProcessDetailsState.INCONCLUSIVE;
            default:
                return TransactionProcessDetailsState.PROCESSING;
        }
    }

    /**
     * Chooses the prompt for a printing detail state. The two sending steps share one prompt, and
     * the plain, cover-open and paper low-or-out failures all show the same failed prompt, so
     * which failure occurred survives only in the detail state. INITIALIZED and unlisted details
     * give NONE, which PrintingProcessController treats as nothing to post.
     */
    public static LocalizationPrompt getPrintingPrompt(PrintingProcessDetailsStateDetails stateDetails) {
        switch ( stateDetails) {
            case INITIALIZED:
                return LocalizationPrompt.NONE;
            case FETCHING_TRANSACTION:
                return LocalizationPrompt.PROVIDER_TRANSACTION_QUERYING;
            case CONNECTING_TO_PRINTER:
                return LocalizationPrompt.PROVIDER_ACCESSORY_CONNECTING_PRINTER;
            case CONNECTING_TO_ACCESSORY_WAITING_FOR_PRINTER:
                return LocalizationPrompt.PROVIDER_ACCESSORY_WAITING_FOR_PRINTER;
            case SENDING_TO_PRINTER:
            case SENDING_CHECKING_PRINTER_STATE:
                return LocalizationPrompt.PROVIDER_COMPONENT_PRINTER_SENDING;
            case SENT_TO_PRINTER:
                return LocalizationPrompt.PROVIDER_COMPONENT_PRINTER_SENT;
            case ABORTED:
                return LocalizationPrompt.PROVIDER_COMPONENT_PRINTER_ABORTED;
            case FAILED:
            case FAILED_PRINTER_ERROR_COVER_OPEN:
            case FAILED_PRINTER_ERROR_PAPER_LOW_OR_OUT:
                return LocalizationPrompt.PROVIDER_COMPONENT_PRINTER_FAILED;
            default:
                return LocalizationPrompt.NONE;
        }
    }

    /**
     * Private prompt table for card reading, used by updateStateDetails and fail; unlike
     * getTransactionPrompt it has no refund variants, and waiting for card presentation shows the
     * swipe prompt without an amount.
     */
    private static LocalizationPrompt getCardPrompt(CardProcessDetailsStateDetails stateDetails) {
        switch ( stateDetails) {
            case INITIALIZED:
                return LocalizationPrompt.NONE;
            case CONNECTING_TO_ACCESSORY_WAITING_FOR_READER:
                return LocalizationPrompt.PROVIDER_ACCESSORY_WAITING_FOR_READER;
            case CONNECTING_TO_ACCESSORY:
                return LocalizationPrompt.PROVIDER_ACCESSORY_CONNECTING;
            case CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE:
                return LocalizationPrompt.PROVIDER_ACCESSORY_CHECKING_FOR_UPDATE;
            case CONNECTING_TO_ACCESSORY_UPDATING:
                return LocalizationPrompt.PROVIDER_ACCESSORY_UPDATING;
            case WAITING_FOR_CARD_PRESENTATION:
                return LocalizationPrompt.SWIPE_CARD_WITHOUT_AMOUNT;
            case COMPLETED:
                return LocalizationPrompt.COMPLETED;
            case FAILED:
                return LocalizationPrompt.FAILED;
            case ABORTED:
                return LocalizationPrompt.ABORTED;
            default:
                return LocalizationPrompt.NONE;
        }
    }

    /**
     * Maps accessory detail states to coarse states: checking for an update and provisioning are
     * grouped under UPDATING_ACCESSORY together with the update itself, a retry still counts as
     * connecting, and unlisted values fall back to CREATED.
     */
    public static AccessoryProcessDetailsState getAccessoryState(AccessoryProcessDetailsStateDetails stateDetails) {
        switch ( stateDetails) {
            case INITIALIZED:
                return AccessoryProcessDetailsState.CREATED;
            case CONNECTING_TO_ACCESSORY:
            case CONNECTING_TO_ACCESSORY_RETRYING:
                return AccessoryProcessDetailsState.CONNECTING_TO_ACCESSORY;
            case UPDATING_ACCESSORY:
            case CHECKING_FOR_UPDATE:
            case PROVISIONING_ACCESSORY:
                return AccessoryProcessDetailsState.UPDATING_ACCESSORY;
            case DISCONNECTING_FROM_ACCESSORY:
                return AccessoryProcessDetailsState.DISCONNECTING_FROM_ACCESSORY;
            case COMPLETED:
                return AccessoryProcessDetailsState.COMPLETED;
            case ABORTED:
                return AccessoryProcessDetailsState.ABORTED;
            case FAILED:
                return AccessoryProcessDetailsState.FAILED;
            default:
                return AccessoryProcessDetailsState.CREATED;
        }
    }

    /**
     * Prompts for accessory detail states. A connection retry shows the waiting-for-reader prompt
     * rather than the connecting one, and provisioning shows the same prompt as checking for an
     * update. Within the coarse UPDATING_ACCESSORY state, the display therefore still tells the
     * update itself apart from checking and provisioning.
     */
    public static LocalizationPrompt getAccessoryPrompt(AccessoryProcessDetailsStateDetails stateDetails) {
        switch ( stateDetails) {
            case INITIALIZED:
                return LocalizationPrompt.NONE;
            case CONNECTING_TO_ACCESSORY:
                return LocalizationPrompt.PROVIDER_ACCESSORY_CONNECTING;
            case CONNECTING_TO_ACCESSORY_RETRYING:
                return LocalizationPrompt.PROVIDER_ACCESSORY_WAITING_FOR_READER;
            case CHECKING_FOR_UPDATE:
            case PROVISIONING_ACCESSORY:
                return LocalizationPrompt.PROVIDER_ACCESSORY_CHECKING_FOR_UPDATE;
            case UPDATING_ACCESSORY:
                return LocalizationPrompt.PROVIDER_ACCESSORY_UPDATING;
            case DISCONNECTING_FROM_ACCESSORY:
                return LocalizationPrompt.PROVIDER_ACCESSORY_DISCONNECTING;
            case COMPLETED:
                return LocalizationPrompt.COMPLETED;
            case ABORTED:
                return LocalizationPrompt.ABORTED;
            case FAILED:
                return LocalizationPrompt.FAILED;
            default:
                return LocalizationPrompt.NONE;
        }
    }
}
