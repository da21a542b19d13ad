/*
 * Tracks the state of a printing process in one DefaultPrintingProcessDetails, starting at
 * INITIALIZED, and reports each change to a PrintingProcessListener through an EventDispatcher.
 * applyDetails and applyPrompt use StateMapper to get the coarse state and a localized prompt and
 * pass them to setState, which stores them and posts at once. fail stores an error with a FAILED
 * state and an error prompt, and complete fires onCompleted. The public mutators are synchronized
 * on the notifier, and postStatus is reached only from them.
 */
package io.mpos.process.notify;

import io.mpos.internal.abort.DisplayLineHelper;
import io.mpos.errors.MposError;
import io.mpos.platform.EventDispatcher;
import io.mpos.process.DefaultPrintingProcessDetails;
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

/**
 * Helper class to maintain {@link DefaultPrintingProcessDetails} for a {@link PrintingProcess} and notify registered listeners.
 */
public class PrintingProcessNotifier {

    private String logTag;
    private DefaultPrintingProcessDetails details;
    private PrintingProcess process;
    private PrintingProcessListener listener;
    private EventDispatcher eventDispatcher;

    /**
     * Note the argument order: the dispatcher comes before the listener, the reverse of
     * CardProcessNotifier's constructor.
     */
    public PrintingProcessNotifier(String logTag, PrintingProcess process, EventDispatcher eventDispatcher, PrintingProcessListener listener) {
        this.logTag = logTag;
        this.process = process;
        this.listener = listener;
        this.eventDispatcher = eventDispatcher;
        this.details = new DefaultPrintingProcessDetails(PrintingProcessDetailsStateDetails.INITIALIZED);
    }

    public PrintingProcessDetails getDetails() {
        return details;
    }

    public void applyDetails(PrintingProcessDetailsStateDetails detailsStateDetails) {
        applyPrompt(StateMapper.printingState(detailsStateDetails), detailsStateDetails);
    }

    public void applyPrompt(PrintingProcessDetailsState state, PrintingProcessDetailsStateDetails prompt) {
        LocalizationPrompt localizationPrompt = StateMapper.printingPrompt(prompt);
        // Details without a prompt, such as INITIALIZED, change nothing and post nothing, even
        // when their mapped state would differ.
        if (localizationPrompt == null || localizationPrompt == LocalizationPrompt.NONE) {
            return;
        }

        setState(state, prompt, DisplayLineHelper.flatten(DisplayLineHelper.forKey(localizationPrompt.getKey())));
    }

    /**
     * Unlike CardProcessNotifier.setState, this posts every change; the stored error is left as it
     * is.
     */
    public synchronized void setState(PrintingProcessDetailsState state, PrintingProcessDetailsStateDetails details, String[] information) {
        this.details.setState(state);
        this.details.setStateDetails(details);
        this.details.setInformation(information);
        postStatus();
    }

    /**
     * error must be a DefaultMposError with non-null info, or the cast or the trim throws; its
     * info is trimmed in place before it is stored.
     */
    public synchronized void fail(MposError error) {
        ((DefaultMposError)error).setInfo(error.getInfo().trim());

        details.setError(error);
        details.setStateDetails(PrintingProcessDetailsStateDetails.FAILED);
        details.setState(PrintingProcessDetailsState.FAILED);

        // The state fields are set first and the information lines last, and postStatus runs only
        // once, so listeners see a single FAILED event that carries both the error and its lines.
        LocalizationPrompt localizationPrompt = StateMapper.printingPrompt(PrintingProcessDetailsStateDetails.FAILED);
        String[] localizationError = LocalizationServer.getInstance().getCenteredLocalizationError(AbstractProvider.sLocale, LocalizationServer.DEFAULT_SYSTEM_DISPLAY_SIZE, error.getErrorType().getKey());
        String messageKey = localizationPrompt.getKey();

        String[] prompt = DisplayLineHelper.forKeyWithLines(messageKey, localizationError);
        String[] flattenedPrompt = DisplayLineHelper.flatten(prompt);
        details.setInformation(flattenedPrompt);
        postStatus();
    }

    /**
     * Fires onCompleted with the notifier's details object and posts no status change of its own.
     */
    public synchronized void complete() {
        Log.d(logTag, "completing:" + getDetails().getState() + "::" + getDetails().getStateDetails() + " information=" + Arrays.toString(getDetails().getInformation()));

        eventDispatcher.fire(new Runnable()  {
            @Override
            public void run() {
                listener.onCompleted(process, details);
            }
        });
    }

    private void postStatus() {
        Log.d(logTag, "posting new state:" + getDetails().getState() + "::" + getDetails().getStateDetails() + " error=" + getDetails().getError() + " information=" + Arrays.toString(getDetails().getInformation()));

        // The snapshot takes all four fields from details, so state changes made after this call
        // do not alter the object the listener later receives on the dispatcher.
        final DefaultPrintingProcessDetails snapshot = new DefaultPrintingProcessDetails(details.getStateDetails());
        snapshot.setState(details.getState());
        snapshot.setStateDetails(details.getStateDetails());
        snapshot.setInformation(details.getInformation());
        snapshot.setError(details.getError());

        eventDispatcher.fire(new Runnable()  {
            @Override
            public void run() {
                listener.onStatusChanged(process, snapshot);
            }
        });
    }
}
