/*
 * Drives the signature-verification result back into a PaymentWorkflow, and collects static
 * helpers for accessory displays and card data. One instance is given to the signature fragment,
 * and its success(boolean) continues the payment or aborts it. The display methods each render a
 * prompt twice: once for the system locale and display size, posted on the event bus, and once for
 * the accessory's locale and line width, sent to the device. Device display results reach the
 * caller's listener paired with the prompt. Other helpers read the customer verification method,
 * copy ICC tag values into receipt details, check PIN encryption readiness and complete
 * contactless Visa ARQC data.
 */
package io.mpos.workflow.magstripe;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.receipt.impl.EmvTransactionData;
import io.mpos.shared.accessories.EncryptionDetailsState;
import io.mpos.shared.accessories.displayupdate.DefaultDisplayUpdateSupport;
import io.mpos.shared.accessories.displayupdate.DefaultPINDisplayUpdateSupport;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.providercomponent.AccessoryDisplayedTextUpdateBusEvent;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationPromptParameters;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.DefaultPinInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.provider.AbstractProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagAuthorisationResponseCode;
import io.mpos.specs.emv.TagTerminalVerificationResults;
import io.mpos.specs.emv.TagTransactionStatusInformation;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;
import io.mpos.workflow.callbacks.BooleanSuccessCallback;

import java.util.Arrays;

public class PaymentWorkflowHelper implements BooleanSuccessCallback {
	/**
	 * Back-reference used to call the package-private step5_identification and abortTransaction.
	 */
	private PaymentWorkflow workflow;

	PaymentWorkflowHelper(PaymentWorkflow workflow) {
		super();
		this.workflow = workflow;
	}

	@Override
	public void success(boolean signatureVerified) {
		// A verified signature continues to identification. Otherwise the error is stored first,
		// so the abort fragment's success reports it through returnFailure. If the workflow is
		// already in ABORT, abortTransaction returns and only the error is stored.
		if (signatureVerified) {
			Log.d("PaymentWorkflow", "signature verified, we continue now");
			this.workflow.step5_identification();
		} else {
			Log.d("PaymentWorkflow", "signature was NOT verified, aborting now");
			this.workflow.transaction.setError(new DefaultMposError(ErrorType.TRANSACTION_ABORTED, "transaction aborted by merchant"));
			workflow.abortTransaction(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
		}
	}

    /**
     * The static synchronized methods share one class lock, so display calls from different
     * threads run one after another. A null accessory returns with no display and no listener
     * call.
     */
    public static synchronized void displayPrompt(PaymentAccessory accessory, final GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> listener, final LocalizationPrompt prompt, String ... contextParams) {
        if (accessory == null) {
            return;
        }

        // This copy is for the event bus and uses the global locale and system display size. The
        // copy sent to the device is rendered again below for the accessory's own locale and line
        // width.
        String readerDependent[] = LocalizationServer.getInstance().getCenteredLocalizationArray(AbstractProvider.sLocale, LocalizationServer.DEFAULT_SYSTEM_DISPLAY_SIZE, prompt, contextParams);
        BusProvider.getInstance().post(new AccessoryDisplayedTextUpdateBusEvent(readerDependent, DisplayUpdateType.TEXT, new DefaultDisplayUpdateSupport(accessory)));

        String textLines[] = LocalizationServer.getInstance().getCenteredLocalizationArray(accessory.getLocale(), accessory.getDisplayModule().getLineWidth(), prompt, contextParams);
        Log.d("PaymentWorkflowHelper", "Displaying Accessory Text: " + Arrays.toString(textLines));
        // The raw listener casts the sender to Accessory and reports the prompt instead of the
        // displayed lines.
        accessory.displayText(new GenericOperationSuccessFailureListener() {

            @Override
            public void onOperationSuccess(Object sender, Object dataObject) {
                Accessory accessory = (Accessory) sender;

                listener.onOperationSuccess(accessory, prompt);
            }

            @Override
            public void onOperationFailure(Object sender, MposError error) {
                Accessory accessory = (Accessory) sender;
                listener.onOperationFailure(accessory, error);
            }
        }, textLines);
    }

    /**
     * As displayPrompt, but a text written for the transaction type wins over the generic one.
     */
    public static synchronized void displayPrompt(PaymentAccessory accessory, final GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> listener, final LocalizationPrompt prompt, TransactionType transactionType, String ... contextParams) {
        if (accessory == null) {
            return;
        }
        // The bus copy passes a null workflow type, so only the transaction type selects a
        // sub-prompt.
        postTextUpdate(accessory, prompt, null, transactionType, contextParams);
        // The device copy takes its locale and size from the accessory, and the same
        // transaction-type sub-prompt.
        String textLines[] = LocalizationServer.getInstance().getCenteredLocalizationArray(new LocalizationPromptParameters.Builder(prompt)
                .initFromPaymentAccessory(accessory)
                .subPromptFromTransactionTypeAndWorkflowType(transactionType, null)
                .arguments(contextParams)
                .build());
        displayLines(accessory, listener, prompt, textLines);
    }

    /**
     * Shows the prompt with the status code's text as its arguments; the status text written for
     * the transaction type and workflow wins over the generic one.
     */
    public static synchronized void displayPrompt(PaymentAccessory accessory, final GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> listener, final LocalizationPrompt prompt, TransactionStatusDetailsCodes code, TransactionType transactionType, TransactionWorkflowType workflowType) {
        if (accessory == null) {
            return;
        }
        LocalizationServer server = LocalizationServer.getInstance();
        // The status code becomes a localization key, and its text fills the prompt's arguments.
        String key = new DTOConversionHelper().createTransactionStatusDetailsCodeString(code);

        // Rendered without accessory settings, this status text fills the prompt posted on the
        // bus.
        String statusLines[] = server.getCenteredLocalizationArray(new LocalizationPromptParameters.Builder(key)
                .subPromptFromTransactionTypeAndWorkflowType(transactionType, workflowType)
                .build());
        postTextUpdate(accessory, prompt, null, null, statusLines);

        // Rendered again with the accessory's settings, this status text fills the prompt shown on
        // the device.
        statusLines = server.getCenteredLocalizationArray(new LocalizationPromptParameters.Builder(key)
                .initFromPaymentAccessory(accessory)
                .subPromptFromTransactionTypeAndWorkflowType(transactionType, workflowType)
                .build());
        String textLines[] = server.getCenteredLocalizationArray(new LocalizationPromptParameters.Builder(prompt)
                .initFromPaymentAccessory(accessory)
                .arguments(statusLines)
                .build());
        displayLines(accessory, listener, prompt, textLines);
    }

    /**
     * Shared device path for the typed displayPrompt overloads. A success reports the prompt, not
     * the lines shown.
     */
    private static void displayLines(PaymentAccessory accessory, final GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> listener, final LocalizationPrompt prompt, String[] textLines) {
        Log.d("PaymentWorkflowHelper", "Displaying Accessory Text: " + Arrays.toString(textLines));
        accessory.displayText(new GenericOperationSuccessFailureListener<Accessory, String[]>() {

            @Override
            public void onOperationSuccess(Accessory accessory, String[] lines) {
                listener.onOperationSuccess(accessory, prompt);
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                listener.onOperationFailure(accessory, error);
            }
        }, textLines);
    }

	public static synchronized void displayStatusCode(PaymentAccessory accessory, final GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> listener, final LocalizationPrompt prompt, TransactionStatusDetailsCodes code, boolean refund) {
		if (accessory == null) {
			return;
		}

        LocalizationServer server = LocalizationServer.getInstance();

        DTOConversionHelper helper = new DTOConversionHelper();
        String key = helper.createTransactionStatusDetailsCodeString(code);

        // For refunds, the key with _REFUND appended replaces the plain key only if that prompt
        // exists for the global locale and system display size. The accessory rendering then uses
        // whichever key was chosen.
        if (refund) {
            String keyForRefund = key + "_REFUND";
            if (server.promptExists(keyForRefund, AbstractProvider.sLocale, LocalizationServer.DEFAULT_SYSTEM_DISPLAY_SIZE)) {
                key = keyForRefund;
            }
        }

        // Two stages: the status text is rendered first, then inserted as the arguments of the
        // prompt.
        String readerDependent[] = server.getCenteredLocalizationArray(AbstractProvider.sLocale, LocalizationServer.DEFAULT_SYSTEM_DISPLAY_SIZE, key);
        readerDependent = server.getCenteredLocalizationArray(AbstractProvider.sLocale, LocalizationServer.DEFAULT_SYSTEM_DISPLAY_SIZE, prompt, readerDependent);
        BusProvider.getInstance().post(new AccessoryDisplayedTextUpdateBusEvent(readerDependent, DisplayUpdateType.TEXT, new DefaultDisplayUpdateSupport(accessory)));

        String textLines[] = server.getCenteredLocalizationArray(accessory.getLocale(), accessory.getDisplayModule().getLineWidth(), key);
        textLines = server.getCenteredLocalizationArray(accessory.getLocale(), accessory.getDisplayModule().getLineWidth(), prompt, textLines);
        Log.d("PaymentWorkflowHelper", "Displaying Accessory Text: " + Arrays.toString(textLines));
        accessory.displayText(new GenericOperationSuccessFailureListener() {

            @Override
            public void onOperationSuccess(Object sender, Object dataObject) {
                Accessory accessory = (Accessory) sender;

                listener.onOperationSuccess(accessory, prompt);
            }

            @Override
            public void onOperationFailure(Object sender, MposError error) {
                Accessory accessory = (Accessory) sender;

                listener.onOperationFailure(accessory, error);
            }
        }, textLines);
	}

    /**
     * The workflow type comes before the transaction type here, while getLocalizedText takes the
     * transaction type first.
     */
    public static void postTextUpdate(final PaymentAccessory paymentAccessory, final LocalizationPrompt prompt, final TransactionWorkflowType transactionWorkflowType, final TransactionType transactionType, final String... arguments) {

        final String[] resources = getLocalizedText(transactionType, transactionWorkflowType, prompt, arguments);

        BusProvider.getInstance().post(new AccessoryDisplayedTextUpdateBusEvent(resources, DisplayUpdateType.TEXT, new DefaultDisplayUpdateSupport(paymentAccessory)));
    }

    public static String[] getLocalizedText(TransactionType transactionType, TransactionWorkflowType workflowType, LocalizationPrompt prompt, final String... arguments) {
        return LocalizationServer.getInstance().getCenteredLocalizationArray(new LocalizationPromptParameters.Builder(prompt)
                .subPromptFromTransactionTypeAndWorkflowType(transactionType, workflowType)
                .arguments(arguments)
                .build());
    }

	/**
	 * Only posts a PIN-type update on the event bus. Nothing is sent to the accessory here.
	 */
	public static void displayPinEntry(PaymentAccessory accessory, PinInformation pinInformation) {

        String[] text = DefaultPinInformation.constructPINEntryText(pinInformation, LocalizationServer.DEFAULT_SYSTEM_DISPLAY_SIZE, AbstractProvider.sLocale);

        BusProvider.getInstance().post(new AccessoryDisplayedTextUpdateBusEvent(text, DisplayUpdateType.PIN, new DefaultPINDisplayUpdateSupport(accessory, pinInformation)));
	}

	public static boolean isPinRequired(DefaultTransaction transaction) {
		DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction
				.getPaymentDetails();
		// PIN and PIN_AND_SIGNATURE require a PIN. Every other verification, including SIGNATURE,
		// does not.
		switch (paymentDetails.getCustomerVerification()) {
		case PIN_AND_SIGNATURE:
		case PIN:
			return true;
		default:
			return false;
		}
	}

	public static boolean isSignatureRequired(DefaultTransaction transaction) {
		DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction
				.getPaymentDetails();
		switch (paymentDetails.getCustomerVerification()) {
		case PIN_AND_SIGNATURE:
		case SIGNATURE:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Null tags return before anything is set, including the application label and identifier.
	 * Entries that are not PrimitiveTlv are skipped, and a later tag overwrites the value of an
	 * earlier one with the same tag.
	 */
	public static void applyIccTags(Object[] tags, DefaultTransaction transaction) {
		if (tags == null) {
			return;
		}
		EmvTransactionData details = transaction.getReceiptDetails();

		for (Object iccTag : tags) {
			if (iccTag instanceof PrimitiveTlv) {
				PrimitiveTlv tlv = (PrimitiveTlv) iccTag;
				if (tlv.hasThisTag(TagTransactionStatusInformation.TAG_BYTES)) {
					TagTransactionStatusInformation tagTransactionStatusInformation = TagTransactionStatusInformation.wrap(tlv);
					String value = tagTransactionStatusInformation.getValueAsString();
					details.setTransactionStatusInformation(value);
				}
				else if (tlv.hasThisTag(TagTerminalVerificationResults.TAG_BYTES)) {
					TagTerminalVerificationResults tagTerminalVerificationResults = TagTerminalVerificationResults.wrap(tlv);
					String value = tagTerminalVerificationResults.getValueAsString();
					details.setTerminalVerificationResult(value);
				}
				else if (tlv.hasThisTag(TagAuthorisationResponseCode.TAG_BYTES)) {
					TagAuthorisationResponseCode authResponseCode = TagAuthorisationResponseCode.wrap(tlv);
					String value = authResponseCode.getValueAsString();
					details.setAuthorizationCode(value);
				}
			}
		}

        // The application label and identifier always come from the payment details, whatever tags
        // were passed, and the identifier is stored as hex.
        PaymentDetailsIccWrapper detailsIccWrapper = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());
        details.setApplicationLabel(detailsIccWrapper.getApplicationName());
        details.setApplicationId(ByteHelper.toHexShortString(detailsIccWrapper.getApplicationIdentifier()));
	}


    public static boolean isEncryptionReady(PaymentAccessory accessory) {
        // The cast assumes an AbstractPaymentAccessory. Any other accessory throws
        // ClassCastException.
        AbstractPaymentAccessory accessoryToRead = (AbstractPaymentAccessory) accessory;
        return accessoryToRead.getEncryptionDetails().getPinState() == EncryptionDetailsState.READY;
    }

    /**
     * Readies contactless payment details for online authorization (as PaymentNFCChargeWorkflow
     * does inline): for Visa family cards, a zeroed TVR is added to the ARQC data if the reader did
     * not provide one.
     */
    public static void prepareOnlineDetails(PaymentDetails paymentDetails) {
        // Only NFC ICC and NFC magstripe sources are touched. A null scheme or a scheme outside
        // the Visa family leaves the details unchanged.
        if (paymentDetails.getSource() == PaymentDetailsSource.NFC_ICC || paymentDetails.getSource() == PaymentDetailsSource.NFC_MAGSTRIPE) {
            if (paymentDetails.getScheme() != null && paymentDetails.getScheme().isVisaFamily()) {
                PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper(paymentDetails);

                final TlvObject tvr = TLVHelper.findFirstItemInArray(TagTerminalVerificationResults.TAG_BYTES, wrapper.getDataArqc());
                // A TVR already present in the ARQC data is kept. Only a missing one is appended,
                // as a zeroed value.
                if (tvr == null) {
                    byte[] zeroedTvr = ByteHelper.fromHexString("0000000000");
                    PrimitiveTlv newTvr = new PrimitiveTlv(TagTerminalVerificationResults.TAG_BYTES, zeroedTvr);

                    wrapper.setDataArqc(TLVHelper.getExtendedWithTlvObject(wrapper.getDataArqc(), newTvr));
                }
            }
        }
    }
}
