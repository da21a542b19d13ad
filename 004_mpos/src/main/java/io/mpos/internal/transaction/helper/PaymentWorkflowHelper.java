/*
 * Static helpers for a payment accessory workflow. The prompt methods localize a prompt, show it
 * on the accessory, post the shown text as a bus event, and then report success to the caller's
 * listener after a 50 ms delay. Status prompts first localize the serialized transaction status
 * codes and pass the resulting lines as arguments to the main prompt. Other helpers read the
 * transaction's payment details to decide on PIN, signature and online PIN verification, fill
 * receipt data from EMV TLV objects, check PIN encryption readiness, and add a default TVR tag to
 * the ARQC of contactless Visa-family payments. The public display methods are synchronized on the
 * class, so only one of them builds and sends prompt text at a time.
 */
package io.mpos.internal.transaction.helper;

import bolts.Continuation;
import bolts.Task;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.receipt.impl.EmvTransactionData;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.shared.accessories.EncryptionDetailsState;
import io.mpos.shared.accessories.displayupdate.DefaultDisplayUpdateSupport;
import io.mpos.shared.accessories.displayupdate.DefaultPINDisplayUpdateSupport;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.providercomponent.AccessoryDisplayedTextUpdateBusEvent;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationPromptParameters;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.DefaultPinInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.processors.sydatra.services.response.dto.serialization.TransactionStatusDetailsCodesSerializer;
import io.mpos.shared.provider.AbstractProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.emv.TagAuthorisationResponseCode;
import io.mpos.specs.emv.TagTerminalVerificationResults;
import io.mpos.specs.emv.TagTransactionStatusInformation;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;

import java.util.Arrays;

public class PaymentWorkflowHelper {

    /**
     * Passes no transaction type and no workflow type, so no sub-prompt is chosen from them. With
     * a null accessory nothing is shown, no event is posted and the listener is never called.
     */
    public static synchronized void displayPrompt(final PaymentAccessory paymentAccessory, final GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> listener, final LocalizationPrompt prompt, final String... args) {
        displayPromptAndNotify(paymentAccessory, null, null, listener, prompt, args);
    }

    public static synchronized void displayPromptForType(final PaymentAccessory paymentAccessory, final GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> listener, final LocalizationPrompt prompt, final TransactionType type, final String... args) {
        displayPromptAndNotify(paymentAccessory, type, null, listener, prompt, args);
    }

    /**
     * Same as displayPromptForType, but the workflow type also takes part in choosing the
     * sub-prompt for the shown text and for the bus event.
     */
    public static synchronized void displayPromptForWorkflow(final PaymentAccessory paymentAccessory, final GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> listener, final LocalizationPrompt prompt, final TransactionType type, final TransactionWorkflowType workflowType, final String... args) {
        displayPromptAndNotify(paymentAccessory, type, workflowType, listener, prompt, args);
    }

    /**
     * Takes no arguments, so showStatusPrompt gets an empty varargs array and the codes are
     * localized without substitutions.
     */
    public static synchronized void displayStatusPrompt(final PaymentAccessory paymentAccessory, final GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> listener, final LocalizationPrompt prompt, final TransactionStatusDetailsCodes codes, final TransactionType type, final TransactionWorkflowType workflowType) {
        showStatusPrompt(paymentAccessory, listener, prompt, codes, type, workflowType);
    }

    public static synchronized void displayStatusPromptWithArgs(final PaymentAccessory paymentAccessory, final GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> listener, final LocalizationPrompt prompt, final TransactionStatusDetailsCodes codes, final TransactionType type, final TransactionWorkflowType workflowType, final String... args) {
        showStatusPrompt(paymentAccessory, listener, prompt, codes, type, workflowType, args);
    }

    /**
     * Localizes in two stages. The serialized codes are localized with the accessory's settings
     * and the type and workflow sub-prompt. The resulting lines become the arguments of the main
     * prompt, so the prompt's placeholders receive the codes' text rather than the caller's args.
     * A null accessory returns at once and never calls the listener.
     */
    private static void showStatusPrompt(final PaymentAccessory paymentAccessory, final GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> listener, final LocalizationPrompt prompt, final TransactionStatusDetailsCodes codes, final TransactionType type, final TransactionWorkflowType workflowType, final String... args) {
        if (paymentAccessory == null) {
            return;
        }

        final LocalizationServer localizationServer = LocalizationServer.getInstance();
        // The serialized codes are used as the prompt key of a LocalizationPromptParameters
        // builder, both here and again in the success callback.
        String codesAsString = TransactionStatusDetailsCodesSerializer.getInstance().serialize(codes);

        LocalizationPromptParameters codesParams = new LocalizationPromptParameters.Builder(codesAsString).initFromPaymentAccessory(paymentAccessory).subPromptFromTransactionTypeAndWorkflowType(type, workflowType).arguments(args).build();


        String[] codesTexts = localizationServer.getCenteredLocalizationArray(codesParams);
        // The main prompt gets the accessory's settings but no type or workflow sub-prompt. Only
        // the codes text is chosen by type and workflow.
        String[] promptTextsCentered = localizationServer.getCenteredLocalizationArray(new LocalizationPromptParameters.Builder(prompt).initFromPaymentAccessory(paymentAccessory).arguments(codesTexts).build());
        Log.d("PaymentWorkflowHelper", "Displaying Accessory Text: " + Arrays.toString(promptTextsCentered));
        paymentAccessory.displayText(new GenericOperationSuccessFailureListener<Accessory, String[]>() {
            @Override
            public void onOperationSuccess(Accessory sender, final String[] result) {
                // This builds the text for the bus event separately from the accessory text. It
                // localizes only the codes, for the transaction type and workflow type, and
                // leaves out accessory settings, so observers get the codes text rather than the
                // full prompt.
                String[] localizedCodesAsString = localizationServer.getCenteredLocalizationArray(new LocalizationPromptParameters.Builder(codesAsString).subPromptFromTransactionTypeAndWorkflowType(type, workflowType).arguments(args).build());
                postPromptEvent(paymentAccessory, prompt, workflowType, type, localizedCodesAsString);
                // The event is posted before the delay starts, and the listener is called
                // afterwards on a Bolts task, so the caller hears of success only after the text
                // has been both displayed and announced.
                Task.delay(50).continueWith(new Continuation<Void, Object>() {
                    @Override
                    public Object then(Task<Void> task) throws Exception {
                        Log.d("PaymentWorkflowHelper", "Triggering final listener");
                        // The listener receives the prompt object rather than the displayed lines.
                        // The result array from the accessory is not used.
                        listener.onOperationSuccess(sender, prompt);
                        return null;
                    }
                });
            }

            @Override
            public void onOperationFailure(Accessory object, final MposError mposError) {
                // A failure is forwarded at once, with no bus event and no delay.
                listener.onOperationFailure(object, mposError);
            }
        }, promptTextsCentered);
    }

    /**
     * Localizes without initFromPaymentAccessory, so accessory-specific settings do not shape the
     * event text. The accessory is used only to build the display update support attached to the
     * event.
     */
    public static void postPromptEvent(PaymentAccessory paymentAccessory, LocalizationPrompt prompt, TransactionWorkflowType workflowType, TransactionType type, String... args) {
        LocalizationServer localizationServer = LocalizationServer.getInstance();

        LocalizationPromptParameters.Builder promptParamsBuilder =
                new LocalizationPromptParameters.Builder(prompt).subPromptFromTransactionTypeAndWorkflowType(type, workflowType).arguments(args);

        String[] promptTexts = localizationServer.getCenteredLocalizationArray(promptParamsBuilder.build());
        BusProvider.getInstance().post(
                new AccessoryDisplayedTextUpdateBusEvent(promptTexts, DisplayUpdateType.TEXT, new DefaultDisplayUpdateSupport(paymentAccessory)));
    }

    public static void displayPinEntry(PaymentAccessory paymentAccessory, PinInformation pinDetails) {
        // Builds PIN entry lines from the PIN details at a width of 40, in the provider-wide
        // locale. Those lines only go out as a PIN-type bus event; nothing is sent to the
        // accessory here.
        String[] pinPromptTexts = DefaultPinInformation.constructPINEntryText(pinDetails, 40, AbstractProvider.sLocale);
        BusProvider.getInstance().post(new AccessoryDisplayedTextUpdateBusEvent(pinPromptTexts, DisplayUpdateType.PIN, new DefaultPINDisplayUpdateSupport(paymentAccessory, pinDetails)));
    }

    /**
     * Reads the detailed verification method. Only PIN_ONLINE yields true, and any other value,
     * including one not listed, falls through to false. The cast throws if the payment details are
     * not a DefaultPaymentDetails.
     */
    public static boolean isOnlinePinVerified(DefaultTransaction transaction) {
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        switch (paymentDetails.getCustomerVerificationDetailed()) {
            case PIN_ONLINE: {
                return true;
            }
            case CUSTOMER_DEVICE:
            case UNKNOWN:
            case SIGNATURE:
            case PIN_OFFLINE_PLAINTEXT:
            case PIN_OFFLINE_PLAINTEXT_AND_SIGNATURE:
            case PIN_OFFLINE_ENCIPHERED:
            case PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE:
            case NONE: {
                return false;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Uses the coarse verification value. PIN and PIN_AND_SIGNATURE yield true, so a
     * PIN_AND_SIGNATURE transaction also makes requiresSignature true.
     */
    public static boolean requiresPin(DefaultTransaction transaction) {
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        switch (paymentDetails.getCustomerVerification()) {
            case PIN_AND_SIGNATURE:
            case PIN:
                return true;
            default:
                return false;
        }
    }

    /**
     * SIGNATURE and PIN_AND_SIGNATURE yield true. Every other verification value, including PIN
     * alone, yields false.
     */
    public static boolean requiresSignature(DefaultTransaction transaction) {
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        switch (paymentDetails.getCustomerVerification()) {
            case SIGNATURE:
            case PIN_AND_SIGNATURE:
                return true;
            default:
                return false;
        }
    }

    public static boolean isIdentificationRequired(DefaultTransaction transaction) {
        return transaction.isCustomerIdentificationRequired();
    }

    /**
     * A null array returns before the receipt is touched, so the application label and identifier
     * are not set either. An empty array still sets them.
     */
    public static void populateReceiptFromTlvs(Object[] tlvs, DefaultTransaction transaction) {
        if (tlvs == null) {
            return;
        }

        EmvTransactionData details = transaction.getReceiptDetails();
        for (Object tlv : tlvs) {
            // Entries that are not PrimitiveTlv are skipped. Each entry matches at most one of the
            // three tags, and if a tag occurs twice, the later value overwrites the earlier one.
            if (tlv instanceof PrimitiveTlv) {
                PrimitiveTlv tlvObj = (PrimitiveTlv) tlv;
                if (tlvObj.hasThisTag(TagTransactionStatusInformation.TAG_BYTES)) {
                    details.setTransactionStatusInformation(TagTransactionStatusInformation.wrap(tlvObj).getValueAsString());
                } else if (tlvObj.hasThisTag(TagTerminalVerificationResults.TAG_BYTES)) {
                    details.setTerminalVerificationResult(TagTerminalVerificationResults.wrap(tlvObj).getValueAsString());
                } else if (tlvObj.hasThisTag(TagAuthorisationResponseCode.TAG_BYTES)) {
                    details.setAuthorizationCode(TagAuthorisationResponseCode.wrap(tlvObj).getValueAsString());
                }
            }
        }
        // Label and AID come from the card data in the payment details, not from the TLV array,
        // and are set on every non-null call. The AID bytes are written as a hex string.
        PaymentDetailsIccWrapper paymentDetails = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());
        details.setApplicationLabel(paymentDetails.getApplicationName());
        details.setApplicationId(ByteHelper.toHexShortString(paymentDetails.getApplicationIdentifier()));
    }

    public static boolean isPinReady(final PaymentAccessory paymentAccessory) {
        // The cast requires an AbstractPaymentAccessory. Any PIN state other than READY yields
        // false.
        EncryptionDetailsState pinState = ((AbstractPaymentAccessory) paymentAccessory).getEncryptionDetails().getPinState();
        return pinState == EncryptionDetailsState.READY;
    }

    public static void addDefaultTvrToArqc(PaymentDetails paymentDetails) {
        // Only contactless sources (NFC_ICC or NFC_MAGSTRIPE) are handled. Every other source
        // leaves the payment details unchanged.
        if (paymentDetails.getSource() != PaymentDetailsSource.NFC_ICC && paymentDetails.getSource() != PaymentDetailsSource.NFC_MAGSTRIPE) {
            return;
        }
        // A null scheme or a non-Visa-family scheme also leaves the ARQC untouched.
        if (paymentDetails.getScheme() != null && paymentDetails.getScheme().isVisaFamily()) {
            PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper(paymentDetails);
            if (TLVHelper.findFirstItemInArray(TagTerminalVerificationResults.TAG_BYTES, paymentDetailsIccWrapper.getDataArqc()) != null) {
                return; //we already have a tvr tag in the arqc
            }
            // The hex string parses to five zero bytes, which become the value of the added TVR
            // tag.
            byte[] defaultTvr = ByteHelper.fromHexString("0000000000");
            PrimitiveTlv tag = new PrimitiveTlv(TagTerminalVerificationResults.TAG_BYTES, defaultTvr);
            // The extended array is written back through the wrapper. For example, an ARQC with no
            // TVR tag ends with an added TVR TLV holding those five zero bytes, while an ARQC that
            // already has one returned above unchanged.
            paymentDetailsIccWrapper.setDataArqc(TLVHelper.getExtendedWithTlvObject(paymentDetailsIccWrapper.getDataArqc(), tag));
        }
    }

    /**
     * Unlike the status path, the bus event here uses the same args as the accessory text, so both
     * show the same substituted prompt. The event text omits only the accessory settings.
     */
    private static void displayPromptAndNotify(final PaymentAccessory paymentAccessory, final TransactionType type, final TransactionWorkflowType workflowType, final GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> listener, final LocalizationPrompt prompt, final String... args) {
        if (paymentAccessory == null) {
            return;
        }

        String[] promptTexts = LocalizationServer.getInstance().getCenteredLocalizationArray(new LocalizationPromptParameters.Builder(prompt).initFromPaymentAccessory(paymentAccessory).arguments(args).subPromptFromTransactionTypeAndWorkflowType(type, workflowType).build());
        Log.d("PaymentWorkflowHelper", "Displaying Accessory Text: " + Arrays.toString(promptTexts));
        paymentAccessory.displayText(new GenericOperationSuccessFailureListener<Accessory, String[]>() {
            @Override
            public void onOperationSuccess(final Accessory sender, final String[] result) {
                postPromptEvent(paymentAccessory, prompt, workflowType, type, args);
                Task.delay(50).continueWith(new Continuation<Void, Object>() {
                    @Override
                    public Object then(Task<Void> task) throws Exception {
                        listener.onOperationSuccess(sender, prompt);
                        return null;
                    }
                });
            }

            @Override
            public void onOperationFailure(Accessory object, final MposError mposError) {
                listener.onOperationFailure(object, mposError);
            }
        }, promptTexts);
    }

}
