package io.mpos.shared.accessories.modules;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.shared.accessories.modules.listener.CardProcessingAbortTransactionListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingContinueTransactionListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingDetectCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingRemoveCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingRequestPINListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.provider.ProcessingOptions;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.evaluator.AidEvaluator;

import java.util.EnumSet;

public abstract class AbstractCardProcessingModule extends AbstractModule {

	/**
	 * This is static but not final, so it can be reassigned for every module. 5_000 ms is 5
	 * seconds.
	 */
	protected static int CARD_REMOVAL_TIMEOUT_MILLISECONDS = 5_000;

	public AbstractCardProcessingModule(PaymentAccessory accessory) {
		super(accessory);
	}

	/**
	 * This method is deprecated in favor of the other with {@link CardProcessingTrait}
	 * Tries to detect a card on the requested interfaces. If no interface is given, it is tried to detect a card on all
	 * interfaces.
	 * 
	 * @param interfaces
	 *            The interfaces on which a card should be detected.
	 * @param optOutEnabled
	 *            Indicates whether the opt-out is enabled at some later point.
	 * @param listener
	 *            The {@link CardProcessingDetectCardListener} listener
	 * @deprecated
	 */
	@Deprecated
	public void detectCardOnInterface(EnumSet<ActiveInterface> interfaces, boolean optOutEnabled,
									CardProcessingDetectCardListener listener) {
		// Start from an empty set rather than null, so that with opt-out disabled the trait-based
		// overload still gets a usable set.
		EnumSet<CardProcessingTrait> traits = EnumSet.noneOf(CardProcessingTrait.class);

		if(optOutEnabled) {
			traits.add(CardProcessingTrait.OPT_OUT_AVAILABLE);
		}

		// Delegating means subclasses only implement the trait-based overload.
		detectCardOnInterface(interfaces, traits, listener);
	}

	/**
	 * 
	 * Tries to detect a card on the requested interfaces. If no interface is given, it is tried to detect a card on all
	 * interfaces.
	 *
	 * @param interfaces
	 * 		The interfaces on which a card should be detected.
	 * @param traits
	 * 		traits {@link CardProcessingTrait}
	 * @param listener
	 * 		The {@link CardProcessingDetectCardListener} listener
	 */

	public abstract void detectCardOnInterface(EnumSet<ActiveInterface> interfaces, EnumSet<CardProcessingTrait> traits,
											   CardProcessingDetectCardListener listener);

	/**
	 * Tries to detect a removal of the previously detected card.
	 * 
	 * @param listener
	 *            The listener that is called when card removal is successful
	 * @param sendLeds
	 *            Indicates whether to send the lights to the device after a successful operation or not
	 */
	public abstract void detectCardRemoval(CardProcessingRemoveCardListener listener, boolean sendLeds);

    /**
     * Starts a Transaction as soon as a card was found.
     */
    public abstract void startTransaction(DefaultTransaction aTransaction, boolean shouldDetectApplicationIdentifiers, AidEvaluator aidEvaluator, CardProcessingStartTransactionListener listener, Integer timeoutSeconds);

	public abstract void startNFCTransaction(DefaultTransaction transaction, EnumSet<ProcessingOptions.Behavior> behaviors, EnumSet<ActiveInterface> activeInterfaces, CardProcessingStartTransactionListener listener);

	/**
     * Continues the Transaction with an online authorization.
     * 
     * @param transaction
     *            the transaction for which authorization is requested
     * @param allowFallback
     *            if true a fallback is allowed
     * @param listener
     *            the {@link CardProcessingContinueTransactionListener}
     */
    public abstract void continueTransactionWithOnlineAuthorization(final DefaultTransaction transaction, boolean allowFallback,
                                                                    CardProcessingContinueTransactionListener listener);

    /**
     * Continues the Transaction with a selected dcc. Does nothing by default.
     *
     * @param transaction
     *            the transaction for which authorization is requested
     * @param listener
     *            the {@link CardProcessingContinueTransactionListener}
     */
    public void continueTransactionWithDccSelection(final DefaultTransaction transaction,
                                                                    CardProcessingContinueTransactionListener listener) { }

	/**
	 * Does nothing by default, so the listener is never called unless a subclass overrides this. A
	 * caller waiting on the listener gets no answer.
	 */
	public void continueTransactionWithAppSelection(final DefaultTransaction transaction,
			final ApplicationInformation applicationInfo,
			final GenericOperationSuccessFailureListener<PaymentAccessory, DefaultTransaction> listener) { }
	
    /**
     * Aborts a Transaction to cancel or properly deregister the present transaction.
     */
    public abstract void abortTransaction(DefaultTransaction aCurrentTransaction, CardProcessingAbortTransactionListener listener);

    public abstract void setNewTransaction(DefaultTransaction defaultTransaction);
    
    public abstract void requestPIN(final DefaultTransaction transaction, final boolean isOnline,
									final CardProcessingRequestPINListener listener);

	/**
	 * The deprecated detection overload only ever sets OPT_OUT_AVAILABLE.
	 * CONSUMER_CHOICE_AVAILABLE has to be passed through the trait-based overload.
	 */
	public enum CardProcessingTrait {
		OPT_OUT_AVAILABLE,
		CONSUMER_CHOICE_AVAILABLE,
	}

	/**
	 * Used in EnumSets. An empty set passed to card detection stands for all of these interfaces.
	 */
	public enum ActiveInterface {
		MAGSTRIPE, ICC, NFC
	}

	public enum CancelReason {
		UNKNOWN, CARD_REMOVED, PIN_TIMED_OUT, USER_CANCELED, USER_OPTED_OUT, NFC_TIMED_OUT, CONSUMER_CHOICE_SELECTED,
	}

	public enum EmvErrorType {
		UNKNOWN, CARD_NOT_RESPONDING, CARD_ICC_ERROR, CARD_NOT_SUPPORTED, INTERFACE_DISABLED, INTERFACE_SWITCH_TO_ICC_MSR_REQUIRED, INTERFACE_SWITCH_TO_ICC_REQUIRED,
	}

	public enum FallbackStatus {
		UNKNOWN, ALLOWED, NOT_ALLOWED
	}

	/**
	 * Defines which type the card has
	 */
	public enum CardType {
		UNKNOWN, MAGSTRIPE, ICC, EMV
	}
}
