/*
 * Keeps one mutable DefaultCardProcessDetails for a card process and reports each change to a
 * ReadCardProcessListener through an EventDispatcher. Callers pass a state detail to applyDetails
 * or applyPrompt, which use StateMapper to get the coarse state and a localized prompt.
 * setStatusAndPost then stores those values and postStatus fires onStatusChanged. fail stores a
 * FAILED state with an error prompt, and complete fires onCompleted with whatever the details hold
 * at that moment. Each event hands the listener a separate DefaultCardProcessDetails built from
 * the current one.
 */
package io.mpos.process.notify;

import io.mpos.internal.abort.DisplayLineHelper;
import io.mpos.errors.MposError;
import io.mpos.platform.EventDispatcher;
import io.mpos.process.DefaultCardProcessDetails;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.provider.AbstractProvider;
import io.mpos.transactionprovider.CardProcess;
import io.mpos.transactionprovider.CardProcessDetailsState;
import io.mpos.transactionprovider.CardProcessDetailsStateDetails;
import io.mpos.transactionprovider.ReadCardProcessListener;

import java.util.Arrays;

/**
 * Helper class to maintain {@link DefaultCardProcessDetails} for a {@link CardProcess} and notify registered listeners.
 */
public class CardProcessNotifier {

	private String logTag;
	private DefaultCardProcessDetails details;
	private CardProcess cardProcess;
	private ReadCardProcessListener listener;
	private EventDispatcher eventDispatcher;

	public CardProcessNotifier(String logTag, CardProcess cardProcess, ReadCardProcessListener listener, EventDispatcher eventDispatcher) {
		this.logTag = logTag;
		this.cardProcess = cardProcess;
		this.listener = listener;
		this.eventDispatcher = eventDispatcher;
		this.details = new DefaultCardProcessDetails();
	}

	public DefaultCardProcessDetails getDetails() {
		return details;
	}

	/**
	 * Only updates the stored details; nothing reaches the listener until postStatus runs via
	 * setStatusAndPost or fail.
	 */
	public void setState(CardProcessDetailsState state, CardProcessDetailsStateDetails details, String[] information, MposError error) {
		this.details.setState(state);
		this.details.setStateDetails(details);
		this.details.setInformation(information);
		this.details.setError(error);
	}

	/**
	 * Example: WAITING_FOR_CARD_PRESENTATION maps to the WAITING_FOR_CARD_PRESENTATION state and
	 * the SWIPE_CARD_WITHOUT_AMOUNT prompt, which are then stored and posted.
	 */
	public void applyDetails(CardProcessDetailsStateDetails stateDetails) {
		applyPrompt(StateMapper.cardState(stateDetails), stateDetails);
	}

	public void applyPrompt(CardProcessDetailsState state, CardProcessDetailsStateDetails prompt) {
		LocalizationPrompt localizationPrompt = StateMapper.cardPrompt(prompt);
		// Details without a prompt, such as INITIALIZED, leave the stored state unchanged and post
		// nothing.
		if (localizationPrompt == null || localizationPrompt == LocalizationPrompt.NONE) {
			return;
		}

		setStatusAndPost(state, prompt, DisplayLineHelper.flatten(DisplayLineHelper.forKey(localizationPrompt.getKey())));
	}

	public void setStatusAndPost(CardProcessDetailsState state, CardProcessDetailsStateDetails details, String[] information) {
		// Passing null here clears any error that an earlier fail stored.
		setState(state, details, information, null);
		postStatus();
	}

	public void fail(MposError error) {
		LocalizationPrompt localizationPrompt = StateMapper.cardPrompt(CardProcessDetailsStateDetails.FAILED);
		// error must be non-null, since its type key selects the centered error lines placed under
		// the FAILED message.
		String[] localizationError = LocalizationServer.getInstance().getCenteredLocalizationError(AbstractProvider.sLocale, LocalizationServer.DEFAULT_SYSTEM_DISPLAY_SIZE, error.getErrorType().getKey());
		String messageKey = localizationPrompt.getKey();

		String[] prompt = DisplayLineHelper.forKeyWithLines(messageKey, localizationError);
		String[] flattenedPrompt = DisplayLineHelper.flatten(prompt);

		setState(CardProcessDetailsState.FAILED, CardProcessDetailsStateDetails.FAILED, flattenedPrompt, error);
		postStatus();
	}

	private void postStatus() {
		Log.d(logTag, "posting new state:" + getDetails().getState() + "::" + getDetails().getStateDetails() + " error=" + getDetails().getError() + " information=" + Arrays.toString(getDetails().getInformation()));

		// The runnable captures this new object, so the listener receives a separate instance
		// rather than the notifier's own details.
		final DefaultCardProcessDetails detailsCopy = new DefaultCardProcessDetails(details);
		eventDispatcher.fire(new Runnable()  {
			@Override
			public void run() {
				listener.onStatusChanged(cardProcess, detailsCopy);
			}
		});
	}

	public void complete() {
		Log.d(logTag, "completing:" + getDetails().getState() + "::" + getDetails().getStateDetails() + " information=" + Arrays.toString(getDetails().getInformation()));
		final DefaultCardProcessDetails detailsCopy = new DefaultCardProcessDetails(details);
		eventDispatcher.fire(new Runnable()  {
			@Override
			public void run() {
				listener.onCompleted(cardProcess, detailsCopy);
			}
		});
	}
}
