/*
 * Translates fine-grained process state details into the coarse state shown to listeners and into
 * the LocalizationPrompt shown to the user, for transaction, printing, card and accessory
 * processes. Each process kind has a state method and a prompt method switched on the same details
 * enum. The card and printing notifiers call both for one detail, storing the state and turning
 * the prompt into display lines. Several details collapse into one state or one prompt, and
 * details without a case fall back to a default. All methods are static and hold no state, and
 * they throw NullPointerException on a null detail because a Java switch on an enum dereferences
 * it.
 */
package io.mpos.process.notify;

import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.transactionprovider.AccessoryProcessDetailsState;
import io.mpos.transactionprovider.AccessoryProcessDetailsStateDetails;
import io.mpos.transactionprovider.CardProcessDetailsState;
import io.mpos.transactionprovider.CardProcessDetailsStateDetails;
import io.mpos.transactionprovider.PrintingProcessDetailsState;
import io.mpos.transactionprovider.PrintingProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;

/**
 * Helper class to provide general methods that take process state details and generate according
 * prompts and translate to current state.
 */
public class StateMapper {

	/***************************************/
	/* SPECIFIC METHODS FOR TRANSACTIONS   */
	/***************************************/

	public static LocalizationPrompt transactionPrompt(TransactionProcessDetailsStateDetails stateDetails) {
		// INITIALIZED and the details for waiting on card presentation and PIN yield NONE, as does
		// the default, so a caller that skips NONE, as the notifiers do, shows no new prompt for
		// them.
		switch (stateDetails) {
			case INITIALIZED:
				return LocalizationPrompt.NONE;

			// Each terminal detail has a distinct PROVIDER_ prompt, so the final screen tells
			// approved, declined, aborted, failed, inconclusive and not refundable apart.
			case APPROVED: return  LocalizationPrompt.PROVIDER_APPROVED;
			case DECLINED: return LocalizationPrompt.PROVIDER_DECLINED;
			case ABORTED: return LocalizationPrompt.PROVIDER_ABORTED;
			case FAILED: return LocalizationPrompt.PROVIDER_FAILED;
			case INCONCLUSIVE: return LocalizationPrompt.PROVIDER_INCONCLUSIVE;
			case NOT_REFUNDABLE: return LocalizationPrompt.PROVIDER_NOT_REFUNDABLE;

			// Tipping, registering and querying get prompts of their own, while transactionState
			// groups them into PREPARING and INITIALIZING_TRANSACTION.
			case PREPARING_TRANSACTION_ASKING_FOR_TIP: return LocalizationPrompt.PROVIDER_COMPONENT_TIPPING_ASKING_FOR_TIP;

			case INITIALIZING_TRANSACTION_REGISTERING: return LocalizationPrompt.PROVIDER_TRANSACTION_REGISTERING;
			case INITIALIZING_TRANSACTION_QUERYING: return LocalizationPrompt.PROVIDER_TRANSACTION_QUERYING;

			// Each connecting detail has its own prompt, even though transactionState collapses
			// all five into CONNECTING_TO_ACCESSORY.
			case CONNECTING_TO_ACCESSORY: return LocalizationPrompt.PROVIDER_ACCESSORY_CONNECTING;
			case CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE: return LocalizationPrompt.PROVIDER_ACCESSORY_CHECKING_FOR_UPDATE;
			case CONNECTING_TO_ACCESSORY_CONFIGURING_COMMUNICATION_LINK: return LocalizationPrompt.PROVIDER_ACCESSORY_CONFIGURING_CONNECTION_LINK;
			case CONNECTING_TO_ACCESSORY_UPDATING: return LocalizationPrompt.PROVIDER_ACCESSORY_UPDATING;
			case CONNECTING_TO_ACCESSORY_WAITING_FOR_READER: return LocalizationPrompt.PROVIDER_ACCESSORY_WAITING_FOR_READER;

			// The three PROCESSING details share one prompt, so moving between them shows the same
			// text.
			case PROCESSING:
			case PROCESSING_ACTION_REQUIRED:
			case PROCESSING_COMPLETED:
				return LocalizationPrompt.PROCESSING_TRANSACTION;
			case PROCESSING_WAITING_FOR_CARD_PRESENTATION: return LocalizationPrompt.NONE;
			case PROCESSING_WAITING_FOR_PIN: return LocalizationPrompt.NONE;
			// Card removal is the one waiting detail that carries a prompt.
			case PROCESSING_WAITING_FOR_CARD_REMOVAL: return LocalizationPrompt.REMOVE_CARD_WITH_STATUS;

			default:
				return LocalizationPrompt.NONE;
		}
	}

	/**
	 * Keep this in step with transactionPrompt, since each new detail needs a case in both.
	 * INCONCLUSIVE has a prompt and a case here.
	 */
	public static TransactionProcessDetailsState transactionState(TransactionProcessDetailsStateDetails stateDetails) {
		// Several details collapse into each state: all five CONNECTING_TO_ACCESSORY details give
		// CONNECTING_TO_ACCESSORY, and the two INITIALIZING_TRANSACTION details give
		// INITIALIZING_TRANSACTION.
		switch (stateDetails) {
			case INITIALIZED:
				return TransactionProcessDetailsState.CREATED;

			case CONNECTING_TO_ACCESSORY:
			case CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE:
			case CONNECTING_TO_ACCESSORY_CONFIGURING_COMMUNICATION_LINK:
			case CONNECTING_TO_ACCESSORY_UPDATING:
			case CONNECTING_TO_ACCESSORY_WAITING_FOR_READER:
				return TransactionProcessDetailsState.CONNECTING_TO_ACCESSORY;

			case PREPARING_TRANSACTION_ASKING_FOR_TIP:
				return TransactionProcessDetailsState.PREPARING;

			case INITIALIZING_TRANSACTION_REGISTERING:
			case INITIALIZING_TRANSACTION_QUERYING:
				return TransactionProcessDetailsState.INITIALIZING_TRANSACTION;

			case PROCESSING:
			case PROCESSING_ACTION_REQUIRED:
			case PROCESSING_COMPLETED:
				return TransactionProcessDetailsState.PROCESSING;

			case PROCESSING_WAITING_FOR_CARD_PRESENTATION:
				return TransactionProcessDetailsState.WAITING_FOR_CARD_PRESENTATION;

			case PROCESSING_WAITING_FOR_CARD_REMOVAL:
				return TransactionProcessDetailsState.WAITING_FOR_CARD_REMOVAL;

			// Waiting for a PIN is reported as plain PROCESSING rather than a waiting state, while
			// card presentation and card removal each have their own state.
			case PROCESSING_WAITING_FOR_PIN:
				return TransactionProcessDetailsState.PROCESSING;

			// Terminal details map one to one onto states of the same name.
			case ABORTED:
				return TransactionProcessDetailsState.ABORTED;

			case FAILED:
				return TransactionProcessDetailsState.FAILED;

			case NOT_REFUNDABLE:
				return TransactionProcessDetailsState.NOT_REFUNDABLE;

			case APPROVED:
				return TransactionProcessDetailsState.APPROVED;

			case DECLINED:
				return TransactionProcessDetailsState.DECLINED;

			case INCONCLUSIVE:
				return TransactionProcessDetailsState.INCONCLUSIVE;
		}

		// This is reached by any detail without a case.
		return TransactionProcessDetailsState.PROCESSING;
	}

	/***************************************/
	/*    SPECIFIC METHODS FOR PRINTING    */
	/***************************************/

	public static LocalizationPrompt printingPrompt(PrintingProcessDetailsStateDetails stateDetails) {
		// Sending and checking the printer state share one prompt, and the three FAILED details
		// share PROVIDER_COMPONENT_PRINTER_FAILED, so the prompt alone does not tell cover-open
		// from paper-out.
		switch (stateDetails) {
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

	public static PrintingProcessDetailsState printingState(PrintingProcessDetailsStateDetails stateDetails) {
		// Follows printingPrompt's grouping: waiting for the printer counts as
		// CONNECTING_TO_PRINTER, and any detail without a case gives CREATED.
		switch (stateDetails) {
			case INITIALIZED:
				return PrintingProcessDetailsState.CREATED;

			case FETCHING_TRANSACTION:
				return PrintingProcessDetailsState.FETCHING_TRANSACTION;

			case CONNECTING_TO_PRINTER:
			case CONNECTING_TO_ACCESSORY_WAITING_FOR_PRINTER:
				return PrintingProcessDetailsState.CONNECTING_TO_PRINTER;

			case SENDING_TO_PRINTER:
			case SENDING_CHECKING_PRINTER_STATE:
				return PrintingProcessDetailsState.SENDING_TO_PRINTER;

			case SENT_TO_PRINTER:
				return PrintingProcessDetailsState.SENT_TO_PRINTER;

			case ABORTED:
				return PrintingProcessDetailsState.ABORTED;

			// All three failure details give FAILED, so the particular cause is kept only in the
			// details value.
			case FAILED:
			case FAILED_PRINTER_ERROR_COVER_OPEN:
			case FAILED_PRINTER_ERROR_PAPER_LOW_OR_OUT:
				return PrintingProcessDetailsState.FAILED;

			default:
				return PrintingProcessDetailsState.CREATED;
		}
	}

	/***************************************/
	/*       SPECIFIC METHODS FOR CARDS    */
	/***************************************/

	public static CardProcessDetailsState cardState(CardProcessDetailsStateDetails stateDetails) {
		// The four CONNECTING_TO_ACCESSORY details listed collapse into CONNECTING_TO_ACCESSORY,
		// and a detail without a case falls through to CREATED.
		switch (stateDetails) {
			case INITIALIZED:
				return CardProcessDetailsState.CREATED;

			case CONNECTING_TO_ACCESSORY_WAITING_FOR_READER:
			case CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE:
			case CONNECTING_TO_ACCESSORY_UPDATING:
			case CONNECTING_TO_ACCESSORY:
				return CardProcessDetailsState.CONNECTING_TO_ACCESSORY;

			case WAITING_FOR_CARD_PRESENTATION:
				return CardProcessDetailsState.WAITING_FOR_CARD_PRESENTATION;

			case FAILED:
				return CardProcessDetailsState.FAILED;

			case COMPLETED:
				return CardProcessDetailsState.COMPLETED;

			case ABORTED:
				return CardProcessDetailsState.ABORTED;
		}

		return CardProcessDetailsState.CREATED;
	}

	/**
	 * WAITING_FOR_CARD_PRESENTATION asks for a swipe without an amount; an unlisted detail gives
	 * NONE, which CardProcessNotifier.applyPrompt treats as nothing to post.
	 */
	public static LocalizationPrompt cardPrompt(CardProcessDetailsStateDetails stateDetails) {
		switch (stateDetails) {
			case INITIALIZED:
				return LocalizationPrompt.NONE;

			case CONNECTING_TO_ACCESSORY_WAITING_FOR_READER: return LocalizationPrompt.PROVIDER_ACCESSORY_WAITING_FOR_READER;
			case CONNECTING_TO_ACCESSORY: return LocalizationPrompt.PROVIDER_ACCESSORY_CONNECTING;
			case CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE: return LocalizationPrompt.PROVIDER_ACCESSORY_CHECKING_FOR_UPDATE;
			case CONNECTING_TO_ACCESSORY_UPDATING: return LocalizationPrompt.PROVIDER_ACCESSORY_UPDATING;

			case WAITING_FOR_CARD_PRESENTATION:
				return LocalizationPrompt.SWIPE_CARD_WITHOUT_AMOUNT;

			// Terminal details use the general FAILED, COMPLETED and ABORTED prompts rather than
			// PROVIDER_ ones.
			case FAILED: return LocalizationPrompt.FAILED;
			case COMPLETED: return LocalizationPrompt.COMPLETED;
			case ABORTED: return LocalizationPrompt.ABORTED;
		}

		return LocalizationPrompt.NONE;
	}

	/***************************************/
	/*    SPECIFIC METHODS FOR ACCESSORIES */
	/***************************************/
	public static AccessoryProcessDetailsState accessoryState(AccessoryProcessDetailsStateDetails stateDetails) {
		// Checking for an update and provisioning count as UPDATING_ACCESSORY, a retried
		// connection stays CONNECTING_TO_ACCESSORY, and unlisted details give CREATED.
		switch (stateDetails) {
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
		}

		return AccessoryProcessDetailsState.CREATED;
	}

	/**
	 * The grouping differs from accessoryState: CHECKING_FOR_UPDATE and PROVISIONING_ACCESSORY
	 * show the checking prompt although their state is UPDATING_ACCESSORY, and a retry shows the
	 * waiting-for-reader prompt.
	 */
	public static LocalizationPrompt accessoryPrompt(AccessoryProcessDetailsStateDetails stateDetails) {
		switch (stateDetails) {
			case INITIALIZED:
				return LocalizationPrompt.NONE;

			case CONNECTING_TO_ACCESSORY:
				return LocalizationPrompt.PROVIDER_ACCESSORY_CONNECTING;

			case CONNECTING_TO_ACCESSORY_RETRYING:
				return LocalizationPrompt.PROVIDER_ACCESSORY_WAITING_FOR_READER;

			case UPDATING_ACCESSORY:
				return LocalizationPrompt.PROVIDER_ACCESSORY_UPDATING;

			case CHECKING_FOR_UPDATE:
			case PROVISIONING_ACCESSORY:
				return LocalizationPrompt.PROVIDER_ACCESSORY_CHECKING_FOR_UPDATE;

			case DISCONNECTING_FROM_ACCESSORY:
				return LocalizationPrompt.PROVIDER_ACCESSORY_DISCONNECTING;

			// As in cardPrompt, terminal details use the general prompts, so a card failure and an
			// accessory failure show the same prompt key.
			case FAILED: return LocalizationPrompt.FAILED;
			case COMPLETED: return LocalizationPrompt.COMPLETED;
			case ABORTED: return LocalizationPrompt.ABORTED;
		}

		return LocalizationPrompt.NONE;
	}
}
