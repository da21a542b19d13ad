/*
 * Lists the prompts that can be shown, and binds each one to the string key under which its
 * localized lines are stored in the JSON assets that LocalizationServer loads. A caller passes a
 * constant to getCenteredLocalizationArray, which reads the key through getKey and looks it up
 * case-sensitively in the cache for one display size and locale. Only that key string has to match
 * an entry in the asset file, so the key text is what ties a constant to its lines.
 */
package io.mpos.shared.localization;

public enum LocalizationPrompt {

    /**
     * The empty key makes promptExists return false and getLocalizationArray return null before
     * any cache lookup or asset load, so NONE never yields lines.
     */
    NONE(""),

    IDLE("Idle"),
    IDLE_KEEP_ALIVE("IdleKeepAlive"),
    PRESENT_CARD("PresentCard"),
    INSERT_OR_SWIPE_CARD("InsertOrSwipeCard"),
    INSERT_OR_SWIPE_CARD_ACTIVATE_NFC("InsertOrSwipeCardActivateNfc"),
    CARD_NOT_SUPPORTED_ICC_MAGSTRIPE("CardNotSupportedIccMagstripe"),
    CARD_NOT_SUPPORTED_NFC("CardNotSupportedNfc"),
    /**
     * As for every constant, if the stored lines hold a $...$ variable, the parameters given to
     * getCenteredLocalizationArray fill it, each parameter replacing the variable in the first
     * line still holding a '$'.
     */
    COMPLETED_WITH_STATUS("CompletedWithStatus"),
    INSERT_CARD("InsertCard"),
    SWIPE_CARD("SwipeCard"),
    SWIPE_CARD_WITHOUT_AMOUNT("SwipeCardWithoutAmount"),
    READING_EMV_CARD("ReadingEMVCard"),
    REMOVE_CARD_WITH_STATUS("RemoveCardWithStatus"),
    REMOVE_CARD("RemoveCard"),
    REMOVE_CARD_WITH_SIGNATURE("RemoveCardWithSignature"),
    REMOVE_CARD_WITH_IDENTIFICATION("RemoveCardWithIdentification"),
    REMOVE_CARD_WITH_PROCESSING("RemoveCardWithProcessing"),
    REMOVE_CARD_WITH_PROCESSING_REFUND("RemoveCardWithProcessingRefund"),
    PROVIDE_SIGNATURE("ProvideSignature"),
    PROVIDE_IDENTIFICATION("ProvideIdentification"),
    PROCESSING_TRANSACTION("ProcessingTransaction"),
    AUTHORIZING_TRANSACTION("AuthorizingTransaction"),
    COMPLETING_TRANSACTION("CompletingTransaction"),
    WAITING_FOR_PROCESSOR_APPROVAL("WaitingForProcessorApproval"),
    TRANSACTION_ABORTING("TransactionAborting"),
    PROCESSING_REFUND("ProcessingRefund"),
    AUTHORIZING_REFUND("AuthorizingRefund"),
    COMPLETING_REFUND("CompletingRefund"),
    REFUND_ABORTING("RefundAborting"),
    GENERIC_ERROR("GenericError"),
    PIN_STATUS("PINStatus"),
    PIN_LAST_TRY("PINLastTry"),
    PIN_INCORRECT("PINIncorrect"),
    PIN_OK("PINOk"),
    ASKING_FOR_TIP_CONFIRMATION("AskingForTipConfirmation"),
    UPDATING_DEVICE_KEY_INJECTION("UpdatingDeviceKeyInjection"),
    UPDATING_DEVICE_FIRMWARE_UPDATE("UpdatingDeviceFirmwareUpdate"),
    UPDATING_DEVICE_CONFIGURATION_UPDATE("UpdatingDeviceConfigurationUpdate"),
    UPDATING_DEVICE_SOFTWARE_UPDATE("UpdatingDeviceSoftwareUpdate"),
    UPDATING_DEVICE("UpdatingDevice"),
    APPLICATION_SELECTION("ApplicationSelection"),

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

    /**
     * The refund outcomes below have their own keys, and lookup by key never falls back from a
     * ...Refund key to the plain one, so each needs its own entry in the asset file.
     */
    PROVIDER_APPROVED("ProviderApproved"),
    PROVIDER_ACCEPTED("ProviderAccepted"),
    PROVIDER_DECLINED("ProviderDeclined"),
    PROVIDER_ABORTED("ProviderAborted"),
    PROVIDER_FAILED("ProviderFailed"),
    PROVIDER_INCONCLUSIVE("ProviderInconclusive"),
    PROVIDER_APPROVED_REFUND("ProviderApprovedRefund"),
    PROVIDER_ACCEPTED_REFUND("ProviderAcceptedRefund"),
    PROVIDER_DECLINED_REFUND("ProviderDeclinedRefund"),
    PROVIDER_ABORTED_REFUND("ProviderAbortedRefund"),
    PROVIDER_FAILED_REFUND("ProviderFailedRefund"),
    PROVIDER_INCONCLUSIVE_REFUND("ProviderInconclusiveRefund"),

    COMPLETED("Completed"),
    FAILED("Failed"),
    ABORTED("Aborted"),

    PROVIDER_COMPONENT_PRINTER_SENDING("ProviderComponentPrinterSending"),
    PROVIDER_COMPONENT_PRINTER_SENT("ProviderComponentPrinterSent"),
    PROVIDER_COMPONENT_PRINTER_ABORTED("ProviderComponentPrinterAborted"),
    PROVIDER_COMPONENT_PRINTER_FAILED("ProviderComponentPrinterFailed"),

    PROVIDER_COMPONENT_TIPPING_ASKING_FOR_TIP("ProviderComponentTippingAskingForTip"),
    ACCESSORY_NOT_WHITELISTED("AccessoryNotWhitelisted"),
    ASKING_FOR_CARD_DATA_INPUT("AskingForCardDataInput"),
    CARD_NOT_SUPPORTED_MAGSTRIPE("CardNotSupportedMagstripe"),
    SCAN_CODE("ScanCode"),
    /**
     * The key here is VerificationResultAddress, so the assets must define exactly that key for
     * this constant to resolve.
     */
    VERIFICATION_RESULT_ADDRESS_NUMBER("VerificationResultAddress"),
    VERIFICATION_RESULT_CVV("VerificationResultCvv"),
    VERIFICATION_RESULT_NOT_CHECKED("VerificationResultNotChecked"),
    VERIFICATION_RESULT_NOT_PASSED("VerificationResultNotPassed"),
    VERIFICATION_RESULT_POSTAL_CODE("VerificationResultPostalCode"),
    WAITING_FOR_CREDIT_DEBIT_SELECTION("WaitingForCreditDebitSelection"),
    ASK_FOR_MOTO_RESULT_CONFIRMATION_ALL_MATCH("AskForMotoResultConfirmationAllMatch"),
    ASK_FOR_MOTO_RESULT_CONFIRMATION_CVV_MATCH_ONLY("AskForMotoResultConfirmationCvvMatchOnly"),
    ASK_FOR_MOTO_RESULT_CONFIRMATION_ADDRESS_MATCH_ONLY("AskForMotoResultConfirmationAddressMatchOnly"),
    ASK_FOR_MOTO_RESULT_CONFIRMATION_NO_DATA_MATCHES("AskForMotoResultConfirmationNoDataMatches"),
    /**
     * Changing a key value stops it from resolving against asset files that still use the old key.
     */
    ASK_FOR_MOTO_RESULT_CONFIRMATION_DATA_NOT_CHECKED("AskForMotoResultConfirmationDataNotChecked");

    /**
     * Set once by the constructor and never changed, so each constant keeps one fixed key.
     */
    private final String mKey;

    LocalizationPrompt(String key) {
        mKey = key;
    }

    /**
     * Returns the stored key as is, which is the empty string for NONE.
     */
    public final String getKey() {
        return mKey;
    }
}
