/*
 * Pairs each prompt constant with a fixed string key, which getKey returns. The constructor stores
 * the key, and it never changes afterwards. Keys are written out for each constant, not computed
 * from its name, so any code that matches prompts by key must use the declared strings exactly.
 */
package io.mpos.shared.localization;

public enum LocalizationPrompt {
    /**
     * The only constant whose key is empty; every other constant has a non-empty key.
     */
    NONE(""),
    ACCESSORY_NOT_WHITELISTED("AccessoryNotWhitelisted"),
    IDLE("Idle"),
    IDLE_KEEP_ALIVE("IdleKeepAlive"),
    PRESENT_CARD("PresentCard"),
    INSERT_OR_SWIPE_CARD("InsertOrSwipeCard"),
    INSERT_OR_SWIPE_CARD_ACTIVATE_NFC("InsertOrSwipeCardActivateNfc"),
    CARD_NOT_SUPPORTED_ICC_MAGSTRIPE("CardNotSupportedIccMagstripe"),
    CARD_NOT_SUPPORTED_MAGSTRIPE("CardNotSupportedMagstripe"),
    CARD_NOT_SUPPORTED_NFC("CardNotSupportedNfc"),
    COMPLETED_WITH_STATUS("CompletedWithStatus"),
    INSERT_CARD("InsertCard"),
    SWIPE_CARD("SwipeCard"),
    CARD_BALANCE_INQUIRY("CardBalanceInquiry"),
    SWIPE_CARD_WITHOUT_AMOUNT("SwipeCardWithoutAmount"),
    /**
     * Acronyms keep their capitals in the keys, as in ReadingEMVCard and PINStatus, so a key is
     * not a plain camel-case form of its constant name.
     */
    READING_EMV_CARD("ReadingEMVCard"),
    REMOVE_CARD_WITH_STATUS("RemoveCardWithStatus"),
    REMOVE_CARD("RemoveCard"),
    REMOVE_CARD_WITH_SIGNATURE("RemoveCardWithSignature"),
    REMOVE_CARD_WITH_IDENTIFICATION("RemoveCardWithIdentification"),
    REMOVE_CARD_WITH_PROCESSING("RemoveCardWithProcessing"),
    PROVIDE_SIGNATURE("ProvideSignature"),
    PROVIDE_IDENTIFICATION("ProvideIdentification"),
    PROCESSING_TRANSACTION("ProcessingTransaction"),
    AUTHORIZING_TRANSACTION("AuthorizingTransaction"),
    COMPLETING_TRANSACTION("CompletingTransaction"),
    WAITING_FOR_PROCESSOR_APPROVAL("WaitingForProcessorApproval"),
    TRANSACTION_ABORTING("TransactionAborting"),
    GENERIC_ERROR("GenericError"),
    /**
     * The four PIN prompts share the upper-case PIN prefix in their keys.
     */
    PIN_STATUS("PINStatus"),
    PIN_LAST_TRY("PINLastTry"),
    PIN_INCORRECT("PINIncorrect"),
    PIN_OK("PINOk"),
    /**
     * The five MOTO confirmation prompts share one key prefix and differ only in the match outcome
     * named at the end.
     */
    ASK_FOR_MOTO_RESULT_CONFIRMATION_ALL_MATCH("AskForMotoResultConfirmationAllMatch"),
    ASK_FOR_MOTO_RESULT_CONFIRMATION_CVV_MATCH_ONLY("AskForMotoResultConfirmationCvvMatchOnly"),
    ASK_FOR_MOTO_RESULT_CONFIRMATION_ADDRESS_MATCH_ONLY("AskForMotoResultConfirmationAddressMatchOnly"),
    ASK_FOR_MOTO_RESULT_CONFIRMATION_DATA_NOT_CHECKED("AskForMotoResultConfirmationDataNotChecked"),
    ASK_FOR_MOTO_RESULT_CONFIRMATION_NO_DATA_MATCHES("AskForMotoResultConfirmationNoDataMatches"),
    ASKING_FOR_TIP_CONFIRMATION("AskingForTipConfirmation"),
    ASKING_FOR_TOTAL_AMOUNT_CONFIRMATION("AskingForTotalAmountConfirmation"),
    ASKING_FOR_CARD_DATA_INPUT("AskingForCardDataInput"),
    MAXIMUM_TIP_AMOUNT("MaximumTipAmount"),
    MAXIMUM_TOTAL_AMOUNT("MaximumTotalAmount"),
    /**
     * Four specific update prompts come first, followed by the general UPDATING_DEVICE.
     */
    UPDATING_DEVICE_KEY_INJECTION("UpdatingDeviceKeyInjection"),
    UPDATING_DEVICE_FIRMWARE_UPDATE("UpdatingDeviceFirmwareUpdate"),
    UPDATING_DEVICE_CONFIGURATION_UPDATE("UpdatingDeviceConfigurationUpdate"),
    UPDATING_DEVICE_SOFTWARE_UPDATE("UpdatingDeviceSoftwareUpdate"),
    UPDATING_DEVICE("UpdatingDevice"),
    APPLICATION_SELECTION("ApplicationSelection"),
    PAYMENT_OPTIONS("PaymentOptions"),
    /**
     * The provider accessory prompts cover connecting, disconnecting, update checks, link
     * configuration, updating, and waiting for a reader or printer.
     */
    PROVIDER_ACCESSORY_CONNECTING("ProviderAccessoryConnecting"),
    PROVIDER_ACCESSORY_DISCONNECTING("ProviderAccessoryDisconnecting"),
    PROVIDER_ACCESSORY_CHECKING_FOR_UPDATE("ProviderAccessoryCheckingForUpdate"),
    PROVIDER_ACCESSORY_CONFIGURING_CONNECTION_LINK("ProviderAccessoryConfiguringConnectionLink"),
    PROVIDER_ACCESSORY_UPDATING("ProviderAccessoryUpdating"),
    PROVIDER_ACCESSORY_WAITING_FOR_READER("ProviderAccessoryWaitingForReader"),
    PROVIDER_ACCESSORY_CONNECTING_PRINTER("ProviderAccessoryConnectingPrinter"),
    PROVIDER_ACCESSORY_WAITING_FOR_PRINTER("ProviderAccessoryWaitingForPrinter"),
    PROVIDER_TRANSACTION_QUERYING("ProviderTransactionQuerying"),
    PROVIDER_TRANSACTION_REGISTERING("ProviderTransactionRegistering"),
    PROVIDER_NOT_REFUNDABLE("ProviderNotRefundable"),
    PROVIDER_APPROVED("ProviderApproved"),
    PROVIDER_APPROVED_SIGNATURE_REQUIRED("ProviderApprovedSignatureRequired"),
    PROVIDER_APPROVED_PARTIALLY("ProviderApprovedPartially"),
    PROVIDER_ACCEPTED("ProviderAccepted"),
    PROVIDER_ACCEPTED_SIGNATURE_REQUIRED("ProviderAcceptedSignatureRequired"),
    PROVIDER_DECLINED("ProviderDeclined"),
    PROVIDER_ABORTED("ProviderAborted"),
    PROVIDER_FAILED("ProviderFailed"),
    PROVIDER_INCONCLUSIVE("ProviderInconclusive"),
    COMPLETED("Completed"),
    FAILED("Failed"),
    ABORTED("Aborted"),
    BARCODE_SCANNER_ACTIVE("BarcodeScannerActive"),
    SCAN_CODE("ScanCode"),
    /**
     * Printer component prompts come in four states: sending, sent, aborted and failed.
     */
    PROVIDER_COMPONENT_PRINTER_SENDING("ProviderComponentPrinterSending"),
    PROVIDER_COMPONENT_PRINTER_SENT("ProviderComponentPrinterSent"),
    PROVIDER_COMPONENT_PRINTER_ABORTED("ProviderComponentPrinterAborted"),
    PROVIDER_COMPONENT_PRINTER_FAILED("ProviderComponentPrinterFailed"),
    PROVIDER_COMPONENT_TIPPING_ASKING_FOR_TIP("ProviderComponentTippingAskingForTip"),
    DCC_CURRENCY_SELECTION_TITLE("DccCurrencySelectionTitle"),
    CREDIT_DEBIT_SELECTION_TITLE("CreditDebitSelectionTitle"),
    CREDIT_DEBIT_SELECTION_CREDIT("CreditDebitSelectionCredit"),
    CREDIT_DEBIT_SELECTION_DEBIT("CreditDebitSelectionDebit"),
    WAITING_FOR_CREDIT_DEBIT_SELECTION("WaitingForCreditDebitSelection"),
    WAITING_FOR_SHOPPER_SELECTION("WaitingForShopperSelection"),
    VERIFICATION_RESULT_NOT_CHECKED("VerificationResultNotChecked"),
    VERIFICATION_RESULT_NOT_PASSED("VerificationResultNotPassed"),
    VERIFICATION_RESULT_CVV("VerificationResultCvv"),
    /**
     * The key is VerificationResultAddress, which does not follow the constant name, so lookups
     * must use that exact string.
     */
    VERIFICATION_RESULT_ADDRESS_NUMBER("VerificationResultAddress"),
    VERIFICATION_RESULT_POSTAL_CODE("VerificationResultPostalCode"),
    CONTACTLESS_INTERACTION_SEE_PHONE("ContactlessInteractionSeePhone"),
    CONTACTLESS_INTERACTION_ONE_CARD_ONLY("ContactlessInteractionOneCardOnly");

    /**
     * Final, and set once by the constructor.
     */
    private final String mKey;

    LocalizationPrompt(String pKey) {
        mKey = pKey;
    }

    /**
     * Returns the key exactly as declared, with no change of case and no prefix.
     */
    public String getKey() {
        return mKey;
    }
}
