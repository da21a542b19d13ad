/*
 * Tracks one printing process's status and reports it to a PrintingProcessListener through an
 * EventDispatcher. updateStateDetails maps a detail state to a coarse state and a prompt from
 * CardProcessController.getPrintingPrompt, and fail stores an error with the failed prompt; both
 * rewrite the shared details object and post a copy to the listener. The methods that change
 * details or post them are synchronized on the controller, and complete forwards the live details
 * without changing them.
 */
package io.mpos.process.factory;

import io.mpos.internal.abort.DisplayLineHelper;
import io.mpos.process.DefaultPrintingProcessDetails;
import io.mpos.errors.MposError;
import io.mpos.platform.EventDispatcher;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.provider.AbstractProvider;
import io.mpos.transactionprovider.PrintingProcess;
import io.mpos.transactionprovider.PrintingProcessDetails;
import io.mpos.transactionprovider.PrintingProcessDetailsState;
import io.mpos.transactionprovider.PrintingProcessDetailsStateDetails;
import io.mpos.transactionprovider.PrintingProcessListener;

import java.util.Arrays;

public final class PrintingProcessController {

    private PrintingProcess process;
    private EventDispatcher eventDispatcher;
    private PrintingProcessListener listener;
    /**
     * Mutable details that start at INITIALIZED and are changed only inside synchronized methods;
     * getDetails exposes this same instance.
     */
    private DefaultPrintingProcessDetails details;
    private String tag;

    public PrintingProcessController(String tag, PrintingProcess process, EventDispatcher eventDispatcher, PrintingProcessListener listener) {
        this.tag = tag;
        this.process = process;
        this.listener = listener;
        this.eventDispatcher = eventDispatcher;
        this.details = new DefaultPrintingProcessDetails(PrintingProcessDetailsStateDetails.INITIALIZED);
    }

    /**
     * Returns the live object rather than a copy, so later updates show through it.
     */
    public final PrintingProcessDetails getDetails() {
        return this.details;
    }

    /**
     * Not synchronized itself; the lock is taken in updateState, so the mapping runs unlocked but
     * the store-and-post does not. INITIALIZED and unlisted details map to a NONE prompt and
     * change nothing. For example, FAILED_PRINTER_ERROR_COVER_OPEN becomes state FAILED with the
     * printer-failed prompt, while the detail keeps the cover-open reason.
     */
    public final void updateStateDetails(PrintingProcessDetailsStateDetails stateDetails) {
        PrintingProcessDetailsState state;
        switch ( stateDetails) {
            case INITIALIZED:
                state = PrintingProcessDetailsState.CREATED;
                break;
            case FETCHING_TRANSACTION:
                state = PrintingProcessDetailsState.FETCHING_TRANSACTION;
                break;
            case CONNECTING_TO_PRINTER:
            case CONNECTING_TO_ACCESSORY_WAITING_FOR_PRINTER:
                state = PrintingProcessDetailsState.CONNECTING_TO_PRINTER;
                break;
            case SENDING_TO_PRINTER:
            case SENDING_CHECKING_PRINTER_STATE:
                state = PrintingProcessDetailsState.SENDING_TO_PRINTER;
                break;
            case SENT_TO_PRINTER:
                state = PrintingProcessDetailsState.SENT_TO_PRINTER;
                break;
            case ABORTED:
                state = PrintingProcessDetailsState.ABORTED;
                break;
            case FAILED:
            case FAILED_PRINTER_ERROR_COVER_OPEN:
            case FAILED_PRINTER_ERROR_PAPER_LOW_OR_OUT:
                state = PrintingProcessDetailsState.FAILED;
                break;
            default:
                state = PrintingProcessDetailsState.CREATED;
                break;
        }

        LocalizationPrompt display = CardProcessController.getPrintingPrompt( stateDetails);
        if (display != null && display != LocalizationPrompt.NONE) {
            String[] prompt = DisplayLineHelper.formatLines(DisplayLineHelper.toLines( display.getKey()));

            updateState(state, stateDetails, prompt);
        }
    }

    /**
     * Unlike fail, this leaves any previously stored error in place.
     */
    private synchronized void updateState(PrintingProcessDetailsState state, PrintingProcessDetailsStateDetails stateDetails, String[] information) {
        this.details.setState(state);
        this.details.setStateDetails(stateDetails);
        this.details.setInformation(information);
        postStatus();
    }

    /**
     * mposError must be a DefaultMposError whose info is non-null, since it is cast and its info
     * is trimmed in place, which also changes the caller's error object. State and detail become
     * FAILED, and the information combines the printer-failed prompt with the localized, centered
     * error text.
     */
    public final synchronized void fail(MposError mposError) {
        ((DefaultMposError)mposError).setInfo(mposError.getInfo().trim());
        this.details.setError(mposError);
        this.details.setStateDetails(PrintingProcessDetailsStateDetails.FAILED);
        this.details.setState(PrintingProcessDetailsState.FAILED);

        LocalizationPrompt display = CardProcessController.getPrintingPrompt( PrintingProcessDetailsStateDetails.FAILED);
        String[] errorMessage = LocalizationServer.getInstance().getCenteredLocalizationError(AbstractProvider.sLocale, LocalizationServer.DEFAULT_SYSTEM_DISPLAY_SIZE, mposError.getErrorType().getKey());
        String[] information = DisplayLineHelper.joinLines( display.getKey(), errorMessage);
        information = DisplayLineHelper.formatLines( information);
        this.details.setInformation(information);

        postStatus();
    }

    /**
     * Sends the live details rather than a snapshot, so the listener reads whatever the details
     * hold when the Runnable runs, including changes made after this call.
     */
    public final synchronized void complete() {
        Log.d(tag, "completing:" + this.details.getState() + "::" + this.details.getStateDetails() + " information=" + Arrays.toString(this.details.getInformation()));

        eventDispatcher.fire(new Runnable() {
            @Override
            public void run() {
                listener.onCompleted(process, details);
            }
        });
    }

    private void postStatus() {
        Log.d(tag, "posting new state:" + details.getState() + "::" + details.getStateDetails()
                + " error=" + details.getError() + " information=" + Arrays.toString(details.getInformation()));
        // The snapshot is built field by field from the current details, so the listener sees this
        // posting's values even if details changes before the Runnable runs. postStatus is called
        // only from synchronized methods, so the copy is taken under the lock.
        final DefaultPrintingProcessDetails snapshot = new DefaultPrintingProcessDetails(details.getStateDetails());
        snapshot.setState(details.getState());
        snapshot.setInformation(details.getInformation());
        snapshot.setError(details.getError());
        eventDispatcher.fire(new Runnable() {
            @Override
            public void run() {
                listener.onStatusChanged(process, snapshot);
            }
        });
    }
}
