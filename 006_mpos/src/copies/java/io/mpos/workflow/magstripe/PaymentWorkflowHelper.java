package io.mpos.workflow.magstripe;

import bolts.Continuation;
import bolts.Task;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.core.displayupdate.ContactlessIndicatorStateSupport;
import io.mpos.core.transactions.receipts.ReceiptDetails;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.ContactlessIndicatorState;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.shared.accessories.EncryptionDetailsState;
import io.mpos.shared.accessories.displayupdate.DefaultContactlessStatusDisplayUpdateSupport;
import io.mpos.shared.accessories.displayupdate.DefaultDisplayUpdateSupport;
import io.mpos.shared.accessories.displayupdate.DefaultPINDisplayUpdateSupport;
import io.mpos.shared.accessories.modules.DisplayHtmlData;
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

/**
 * PaymentWorkflow helper methods
 */
public class PaymentWorkflowHelper {

    /**
     * To show a prompt
     * @param paymentAccessory    paymentAccessory
     * @param listener    callback after prompt displayed
     * @param prompt localizedPrompt for paymentAccessory
     * @param arguments arguments to fill prompt placeholders
     */
    public synchronized static void showPrompt(final PaymentAccessory paymentAccessory, GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> listener, final LocalizationPrompt prompt, final String... arguments) {
        // Null transaction and workflow types mean no sub-prompt is selected, so the base prompt
        // text is used.
        showLocalizedPrompt(null, null, paymentAccessory, prompt, listener, arguments);
    }

    /**
     * To show a prompt with transaction type to handle errors or other events in prompts differently
     * @param paymentAccessory    paymentAccessory
     * @param listener    callback after prompt displayed
     * @param prompt localizedPrompt for paymentAccessory
     * @param transactionType transactionType to handle errors or other events in prompts differently
     * @param arguments arguments to fill prompt placeholders
     */
    public synchronized static void showPromptWithType(final PaymentAccessory paymentAccessory, GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> listener, final LocalizationPrompt prompt, final TransactionType transactionType, final String... arguments) {
        showLocalizedPrompt(transactionType, null, paymentAccessory, prompt, listener, arguments);
    }

    /**
     * To show a prompt with transaction type to handle errors or other events in prompts differently
     * @param paymentAccessory    paymentAccessory
     * @param listener    callback after prompt displayed
     * @param prompt localizedPrompt for paymentAccessory
     * @param transactionType transactionType to handle errors or other events in prompts differently
     * @param transactionWorkflowType transactionWorkflowType to handle errors or other events in prompts differently
     * @param arguments arguments to fill prompt placeholders
     */
    public synchronized static void showPromptWithTypeAndWorkflow(final PaymentAccessory paymentAccessory, GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> listener, final LocalizationPrompt prompt, final TransactionType transactionType, final TransactionWorkflowType transactionWorkflowType, final String... arguments) {
        showLocalizedPrompt(transactionType, transactionWorkflowType, paymentAccessory, prompt, listener, arguments);
    }

    /** Show HTML data on the accessory display
     * @param paymentAccessory the accessory on which the text is displayed
     * @param localizationPrompt the prompt this HTML code was generated for
     * @param html the html code to display
     * @param resources list of resources included in HTML (HTML images)
     * @param listener callback after prompt displayed
     */
    public synchronized static void showHtmlText(final PaymentAccessory paymentAccessory, final LocalizationPrompt localizationPrompt, final DisplayHtmlData html, final String[] resources, final GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> listener) {
        // The synchronized modifier locks the class only while the display is started; completion
        // callbacks run after the lock is released.
        displayHtmlAndNotify(paymentAccessory, localizationPrompt, html, resources, listener);
    }

    /** Show Status Code HTML prompt on the accessory display
     * @param paymentAccessory    paymentAccessory
     * @param listener    callback after prompt displayed
     * @param prompt localizedPrompt for paymentAccessory
     * @param transactionStatusDetailsCodes  statusCodes to display statusCodePrompt
     * @param transactionType transactionType to handle errors or other events in prompts differently
     * @param transactionWorkflowType transactionWorkflowType to handle errors or other events in prompts differently
     */
    public synchronized static void showStatusCodePrompt(
            final PaymentAccessory paymentAccessory, GenericOperationSuccessFailureListener<
            Accessory, LocalizationPrompt> listener, final LocalizationPrompt prompt,
            TransactionStatusDetailsCodes transactionStatusDetailsCodes,
            TransactionType transactionType, TransactionWorkflowType transactionWorkflowType) {
        // Without arguments the varargs array is empty, so placeholders in the status code prompt
        // get no values.
        showStatusCodePromptWithCallback(paymentAccessory, listener, prompt,
                transactionStatusDetailsCodes, transactionType, transactionWorkflowType);
    }

    /** Show Status Code HTML prompt on the accessory display
     * @param paymentAccessory    paymentAccessory
     * @param listener    callback after prompt displayed
     * @param prompt localizedPrompt for paymentAccessory
     * @param transactionStatusDetailsCodes  statusCodes to display statusCodePrompt
     * @param transactionType transactionType to handle errors or other events in prompts differently
     * @param transactionWorkflowType transactionWorkflowType to handle errors or other events in prompts differently
     * @param arguments arguments to fill prompt placeholders
     */
    public synchronized static void showStatusCodePromptWithArgs(
            final PaymentAccessory paymentAccessory, GenericOperationSuccessFailureListener<
            Accessory, LocalizationPrompt> listener, final LocalizationPrompt prompt,
            TransactionStatusDetailsCodes transactionStatusDetailsCodes,
            TransactionType transactionType, TransactionWorkflowType transactionWorkflowType,
            String... arguments) {
        showStatusCodePromptWithCallback(paymentAccessory, listener, prompt,
                transactionStatusDetailsCodes, transactionType, transactionWorkflowType,
                arguments);
    }

    /**
     * Localizes the prompt and shows it on the accessory, posting the localized text afterwards
     */
    private static void showLocalizedPrompt(TransactionType transactionType, TransactionWorkflowType workflowType,
                                            final PaymentAccessory paymentAccessory, final LocalizationPrompt prompt,
                                            final GenericOperationSuccessFailureListener<
                                                    Accessory, LocalizationPrompt> listener,
                                            final String... arguments) {
        // The text posted to the event bus is localized without accessory parameters, while the
        // text actually displayed is localized for the accessory; the two arrays can differ.
        final String[] resources = getLocalizedText(transactionType, workflowType, prompt, arguments);

        // The transaction type and the workflow type together select the sub-prompt for the
        // displayed text.
        final String[] resourcesForAccessory = getLocalizedTextForAccessory(paymentAccessory, transactionType, workflowType, prompt, arguments);

        // The displayed HTML holds only the accessory-localized lines; the bus resources are
        // passed separately.
        DisplayHtmlData displayHtmlData = new DisplayHtmlData.Builder(resourcesForAccessory).build();

        displayHtmlAndNotify(paymentAccessory, prompt, displayHtmlData, resources, listener);
    }

    /**
     * Unlike showLocalizedPrompt, this displays a prompt whose arguments are the localized status
     * code lines, then posts a bus copy built from the outer prompt.
     */
    private static void showStatusCodePromptWithCallback(
            final PaymentAccessory paymentAccessory, final GenericOperationSuccessFailureListener<
            Accessory, LocalizationPrompt> listener, final LocalizationPrompt prompt,
            TransactionStatusDetailsCodes transactionStatusDetailsCodes,
            TransactionType transactionType, TransactionWorkflowType transactionWorkflowType,
            final String... arguments) {
        // Without an accessory this returns at once and the listener is never called, so a caller
        // waiting on the callback gets no success and no failure.
        if (paymentAccessory == null) {
            return;
        }
        final LocalizationServer localizationServer = LocalizationServer.getInstance();

        TransactionStatusDetailsCodesSerializer serializer = TransactionStatusDetailsCodesSerializer.getInstance();
        final String serialized = serializer.serialize(transactionStatusDetailsCodes);

        // Two-stage localization: the serialized status codes serve as their own prompt key, and
        // its localized lines become the arguments of the outer prompt.
        String[] statusCodeArgs = localizationServer.getCenteredLocalizationArray(new LocalizationPromptParameters.Builder(serialized)
                .initFromPaymentAccessory(paymentAccessory)
                .subPromptFromTransactionTypeAndWorkflowType(transactionType, transactionWorkflowType)
                .arguments(arguments)
                .build());
        String[] paymentFailedDisplay = localizationServer
                .getCenteredLocalizationArray(new LocalizationPromptParameters.Builder(prompt)
                        .initFromPaymentAccessory(paymentAccessory)
                        .arguments(statusCodeArgs)
                        .build());

        DisplayHtmlData displayHtmlData = new DisplayHtmlData.Builder(paymentFailedDisplay).build();
        Log.d("PaymentWorkflowHelper", "Displaying Accessory Text: " + Arrays.toString(paymentFailedDisplay));
        paymentAccessory.displayText(displayHtmlData, new GenericOperationSuccessFailureListener<Accessory, String[]> (){

            @Override
            public void onOperationSuccess(final Accessory accessory, String[] text) {
                // The bus copy is localized again without accessory parameters and with the
                // transaction type only, so it can differ from the text sent to the device.
                String[] statusCodeArgs = localizationServer
                            .getCenteredLocalizationArray(new LocalizationPromptParameters
                                    .Builder(serialized)
                                    .subPromptFromTransactionTypeAndWorkflowType(transactionType, null)
                                    .arguments(arguments)
                                    .build());
                postTextUpdate(paymentAccessory, prompt, null, transactionType, statusCodeArgs);
                // The listener fires at least 50 ms after the bus event is posted, so bus
                // subscribers see the text before the workflow moves on.
                Task.delay(50).continueWith(new Continuation<Void, Object>() {
                    @Override
                    public Object then(Task<Void> task) {
                        Log.d("PaymentWorkflowHelper", "Triggering final listener");
                        listener.onOperationSuccess(accessory, prompt);
                        return null;
                    }
                });
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                // On failure nothing goes to the bus and there is no delay; the error is passed
                // straight through.
                listener.onOperationFailure(accessory, error);
            }
        });

    }

    public static void postTextUpdate(final PaymentAccessory paymentAccessory, final LocalizationPrompt prompt, final TransactionWorkflowType transactionWorkflowType, final TransactionType transactionType, final String... arguments) {

        // Localized without accessory parameters, so bus subscribers get the generic text and not
        // the device-specific layout.
        final String[] resources = getLocalizedText(transactionType, transactionWorkflowType, prompt, arguments);

        BusProvider.getInstance().post(new AccessoryDisplayedTextUpdateBusEvent(resources, DisplayUpdateType.TEXT, new DefaultDisplayUpdateSupport(paymentAccessory)));
    }

    /**
     * posts the given PinInformation with the changed PIN information to the event bus
     */
    public static void postPinInformationUpdate(final PaymentAccessory paymentAccessory, final PinInformation pinInformation) {
        // The PIN entry text is built in the provider's static locale, not the accessory's.
        final String[] resources = DefaultPinInformation.constructPINEntryText(pinInformation, 40, AbstractProvider.sLocale);

        Log.t("PaymentWorkflowHelper", "displayPinInformationUpdateAndPropagateEvent: " + pinInformation);

        BusProvider.getInstance().post(new AccessoryDisplayedTextUpdateBusEvent(resources, DisplayUpdateType.PIN, new DefaultPINDisplayUpdateSupport(paymentAccessory, pinInformation)));
    }

    /**
     * posts the given ContactlessIndicatorState update to the event bus
     */
    public static void postContactlessIndicatorUpdate(final PaymentAccessory paymentAccessory, final ContactlessIndicatorState contactlessIndicatorState) {
        final DefaultContactlessStatusDisplayUpdateSupport defaultContactlessStatusDisplayUpdateSupport = new DefaultContactlessStatusDisplayUpdateSupport(paymentAccessory, new ContactlessIndicatorStateSupport(contactlessIndicatorState));

        Log.t("PaymentWorkflowHelper", "displayContactlessIndicatorStateAndPropagateEvent: " + defaultContactlessStatusDisplayUpdateSupport);

        // A lights update carries no text, so the resources are null and the state travels in the
        // support object.
        BusProvider.getInstance().post(new AccessoryDisplayedTextUpdateBusEvent(null, DisplayUpdateType.LIGHTS, defaultContactlessStatusDisplayUpdateSupport));

    }

    /**
     * Checks if the transaction requires Pin verification (online).
     * @param transaction transaction processed
     * @return true if <code>transaction</code> requires Pin verification (online)
     */
    public static boolean isPinOnline(final DefaultTransaction transaction) {
        // The payment details must be a DefaultPaymentDetails or the cast throws. A null
        // verification value makes the enum switch throw a NullPointerException.
        final DefaultPaymentDetails defaultPaymentDetails = ((DefaultPaymentDetails) transaction.getPaymentDetails());
        switch (defaultPaymentDetails.getCustomerVerificationDetailed()) {
            case PIN_ONLINE:
                return true;
            case PIN_OFFLINE_PLAINTEXT_AND_SIGNATURE:
            case PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE:
            case PIN_OFFLINE_ENCIPHERED:
            case PIN_OFFLINE_PLAINTEXT:
            case UNKNOWN:
            case NONE:
            case CUSTOMER_DEVICE:
            case SIGNATURE:
                return false;
        }
        // Reached for any enum constant not listed above, which counts as not PIN online.
        return false;
    }

    /**
     * Checks if customer identification is required for the transaction
     * @param transaction transaction processed
     * @return true if <code>transaction</code> requires customer identification
     */
    public static boolean requiresCustomerIdentification(final DefaultTransaction transaction) {
        return transaction.isCustomerIdentificationRequired();
    }

    /**
     * Fills the receipt details with needed data ( authorization code, application id, etc )
     * from the TLV data received.
     * @param tlvs received tlvs ( can be primitive or constructed, only primitive ones are used )
     * @param transaction transaction from which the receipt details will be filled in
     */
    public static void fillReceiptDetails(final Object[] tlvs, final DefaultTransaction transaction) {
        // A null array returns before the application label and ID are set, so the receipt gets
        // neither.
        if (tlvs == null) {
            return;
        }
        final ReceiptDetails receiptDetails = transaction.getReceiptDetails();
        for (final Object tlvObj : tlvs) {
            // Only top-level primitive TLVs are read; tags nested inside constructed TLVs are not
            // searched. If a tag appears more than once, the last occurrence wins.
            if (tlvObj instanceof PrimitiveTlv) {
                final PrimitiveTlv primitiveTlv = (PrimitiveTlv) tlvObj;
                if (primitiveTlv.hasThisTag(TagTransactionStatusInformation.TAG_BYTES)) {
                    final TagTransactionStatusInformation transactionStatusInformation = TagTransactionStatusInformation.wrap(primitiveTlv);
                    receiptDetails.setTransactionStatusInformation(transactionStatusInformation.getValueAsString());
                } else if (primitiveTlv.hasThisTag(TagTerminalVerificationResults.TAG_BYTES)) {
                    final TagTerminalVerificationResults tagTerminalVerificationResults = TagTerminalVerificationResults.wrap(primitiveTlv);
                    receiptDetails.setTerminalVerificationResult(tagTerminalVerificationResults.getValueAsString());
                } else if (primitiveTlv.hasThisTag(TagAuthorisationResponseCode.TAG_BYTES)) {
                    final TagAuthorisationResponseCode tagAuthorisationResponseCode = TagAuthorisationResponseCode.wrap(primitiveTlv);
                    receiptDetails.setAuthorizationCode(tagAuthorisationResponseCode.getValueAsString());
                }
            }
        }

        // Label and application ID always come from the payment details, whatever the TLV array
        // contains.
        final PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());
        receiptDetails.setApplicationLabel(paymentDetailsIccWrapper.getApplicationName());
        receiptDetails.setApplicationId(ByteHelper.toHexShortString(paymentDetailsIccWrapper.getApplicationIdentifier()));
    }

    /**
     * @return true if the PIN encryption state of the accessory is ready
     */
    public static boolean isPinReady(final PaymentAccessory paymentAccessory) {
        // The accessory must be an AbstractPaymentAccessory or the cast throws. Any PIN state
        // other than READY gives false.
        return ((AbstractPaymentAccessory) paymentAccessory)
                .getEncryptionDetails()
                .getPinState() == EncryptionDetailsState.READY;
    }

    /**
     * For contactless Visa family payments, adds an empty tvr to the ARQC tlv data if it is not found
     */
    public static void addVisaTerminalVerificationTag(final PaymentDetails paymentDetails) {

        // Only contactless sources are handled; contact and swiped cards return unchanged.
        if(paymentDetails.getSource() != PaymentDetailsSource.NFC_ICC && paymentDetails.getSource() != PaymentDetailsSource.NFC_MAGSTRIPE){
            return;
        }
        if(paymentDetails.getScheme() != null && paymentDetails.getScheme().isVisaFamily()) {

            final PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper(paymentDetails);
            // An existing TVR in the ARQC data is kept as is, so calling this more than once adds
            // no second tag.
            final PrimitiveTlv firstArqcTvr = TLVHelper.findFirstItemInArray(TagTerminalVerificationResults.TAG_BYTES, paymentDetailsIccWrapper.getDataArqc());
            if (firstArqcTvr != null) {
                return;
            }
            // fill in empty tvr
            final byte[] tvrValue = ByteHelper.fromHexString("0000000000");
            final PrimitiveTlv tvr = new PrimitiveTlv(TagTerminalVerificationResults.TAG_BYTES, tvrValue);
            // The new TVR is appended to the end of the ARQC data, and the extended array replaces
            // the old one through the wrapper.
            paymentDetailsIccWrapper.setDataArqc(TLVHelper.getExtendedWithTlvObject(paymentDetailsIccWrapper.getDataArqc(), tvr));
        }
    }

    /**
     * Show HTML data on the accessory display and notify the listener with the prompt
     */
    private static void displayHtmlAndNotify(final PaymentAccessory paymentAccessory, final LocalizationPrompt localizationPrompt, final DisplayHtmlData html, final String[] resources, final GenericOperationSuccessFailureListener<
            Accessory, LocalizationPrompt> listener) {
        // A null accessory ends the call silently and the listener is never notified.
        if (paymentAccessory == null) {
            return;
        }

        Log.d("PaymentWorkflowHelper", "Displaying Accessory Text: " + Arrays.toString(html.getText()));
        displayHtmlWithCallback(paymentAccessory, html, resources, new GenericOperationSuccessFailureListener<Accessory, String[]>() {
            @Override
            public void onOperationSuccess(final Accessory accessory, final String[] html) {
                // Reports the accessory passed in, not the one from the callback, and the prompt
                // instead of the displayed text.
                listener.onOperationSuccess(paymentAccessory, localizationPrompt);
            }

            @Override
            public void onOperationFailure(final Accessory accessory, final MposError mposError) {
                listener.onOperationFailure(paymentAccessory, mposError);
            }
        });
    }


    /**
     * Not tied to an accessory; this is the form posted to the event bus.
     */
    public static String[] getLocalizedText(TransactionType transactionType, TransactionWorkflowType workflowType, LocalizationPrompt prompt, final String... arguments) {
        return LocalizationServer.getInstance().getCenteredLocalizationArray(new LocalizationPromptParameters.Builder(prompt)
                .subPromptFromTransactionTypeAndWorkflowType(transactionType, workflowType)
                .arguments(arguments)
                .build());
    }

    /**
     * Unlike getLocalizedText, the parameters are initialized from the accessory, so the result
     * fits that device's display.
     */
    public static String[] getLocalizedTextForAccessory(PaymentAccessory paymentAccessory, TransactionType transactionType, TransactionWorkflowType workflowType, LocalizationPrompt prompt, final String... arguments) {
        return LocalizationServer.getInstance().getCenteredLocalizationArray(new LocalizationPromptParameters.Builder(prompt)
                .initFromPaymentAccessory(paymentAccessory)
                .arguments(arguments)
                .subPromptFromTransactionTypeAndWorkflowType(transactionType, workflowType)
                .build());
    }

    public static void displayHtmlWithCallback(final PaymentAccessory paymentAccessory, final DisplayHtmlData displayHtml, final String[] resources, final GenericOperationSuccessFailureListener<Accessory, String[]> listener) {
        Log.d("PaymentWorkflowHelper", "Displaying Accessory Text: " + Arrays.toString(displayHtml.getText()));
        // The accessory must not be null here; unlike displayHtmlAndNotify, this method has no
        // null check.
        paymentAccessory.displayText(displayHtml, new GenericOperationSuccessFailureListener<Accessory, String[]>() {
            @Override
            public void onOperationSuccess(final Accessory accessory, final String[] text) {
                // The bus event is posted only after the device confirms the display, using the
                // caller's resources rather than the displayed text.
                BusProvider.getInstance().post(new AccessoryDisplayedTextUpdateBusEvent(resources, DisplayUpdateType.TEXT, new DefaultDisplayUpdateSupport(paymentAccessory)));

                // The caller's listener runs at least 50 ms after the TEXT bus event, never before
                // it.
                Task.delay(50).continueWith(new Continuation<Void, Object>() {
                    @Override
                    public Object then(Task<Void> task) {
                        listener.onOperationSuccess(accessory, text);
                        return null;
                    }
                });
            }

            @Override
            public void onOperationFailure(final Accessory accessory, final MposError mposError) {
                // Failures are forwarded without a bus event and without the delay.
                listener.onOperationFailure(accessory, mposError);
            }
        });
    }
}
