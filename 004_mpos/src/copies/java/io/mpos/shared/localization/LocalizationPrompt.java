package io.mpos.shared.localization;

/**
 * Enumeration of localization prompts to be displayed on the accessory
 */
public enum LocalizationPrompt {

    /**
     * The empty key never resolves: the server returns false or null for an empty main prompt and
     * builds no lookup variants for it.
     */
    NONE(""),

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
     * Some keys keep upper-case acronyms ("ReadingEMVCard", "PINStatus") while others do not
     * ("Nfc", "Dcc"). Keys therefore cannot be derived from constant names by a casing rule.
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

    PIN_STATUS("PINStatus"),

    PIN_LAST_TRY("PINLastTry"),

    PIN_INCORRECT("PINIncorrect"),

    PIN_OK("PINOk"),

    ASKING_FOR_TIP_CONFIRMATION("AskingForTipConfirmation"),

    //Card used in MOTO transaction supports AVS and it was checked and both ZIP code and address matches record held by the issuer
    ASK_FOR_MOTO_RESULT_CONFIRMATION_ALL_MATCH("AskForMotoResultConfirmationAllMatch"),

    //Card used in MOTO transaction supports AVS and it was checked and only the CVV matches record held by the issuer
    ASK_FOR_MOTO_RESULT_CONFIRMATION_CVV_MATCH_ONLY("AskForMotoResultConfirmationCvvMatchOnly"),

    //Card used in MOTO transaction supports AVS and it was checked and only the address matches record held by the issuer
    ASK_FOR_MOTO_RESULT_CONFIRMATION_ADDRESS_MATCH_ONLY("AskForMotoResultConfirmationAddressMatchOnly"),

    //Card used in MOTO transaction supports AVS but it was not checked
    ASK_FOR_MOTO_RESULT_CONFIRMATION_DATA_NOT_CHECKED("AskForMotoResultConfirmationDataNotChecked"),

    //Card used in MOTO transaction supports AVS and it was checked and both ZIP code and address does not matches record held by the issuer
    ASK_FOR_MOTO_RESULT_CONFIRMATION_NO_DATA_MATCHES("AskForMotoResultConfirmationNoDataMatches"),

    ASKING_FOR_TOTAL_AMOUNT_CONFIRMATION("AskingForTotalAmountConfirmation"),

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

    PROVIDER_APPROVED("ProviderApproved"),

    PROVIDER_APPROVED_PARTIALLY("ProviderApprovedPartially"),

    PROVIDER_ACCEPTED("ProviderAccepted"),

    PROVIDER_DECLINED("ProviderDeclined"),

    PROVIDER_ABORTED("ProviderAborted"),

    PROVIDER_FAILED("ProviderFailed"),

    PROVIDER_INCONCLUSIVE("ProviderInconclusive"),

    COMPLETED("Completed"),

    FAILED("Failed"),

    ABORTED("Aborted"),

    BARCODE_SCANNER_ACTIVE("BarcodeScannerActive"),

    SCAN_CODE("ScanCode"),

    PROVIDER_COMPONENT_PRINTER_SENDING("ProviderComponentPrinterSending"),

    PROVIDER_COMPONENT_PRINTER_SENT("ProviderComponentPrinterSent"),

    PROVIDER_COMPONENT_PRINTER_ABORTED("ProviderComponentPrinterAborted"),

    PROVIDER_COMPONENT_PRINTER_FAILED("ProviderComponentPrinterFailed"),

    PROVIDER_COMPONENT_TIPPING_ASKING_FOR_TIP("ProviderComponentTippingAskingForTip"),

    DCC_CURRENCY_SELECTION_TITLE("DccCurrencySelectionTitle"),

    CREDIT_DEBIT_SELECTION_TITLE("CreditDebitSelectionTitle"),

    CREDIT_DEBIT_SELECTION_CREDIT("CreditDebitSelectionCredit"),

    CREDIT_DEBIT_SELECTION_DEBIT("CreditDebitSelectionDebit"),

    WAITING_FOR_CREDIT_DEBIT_SELECTION("WaitingForCreditDebitSelection");

    private final String mKey;

    /**
     * Each key is looked up verbatim, case included, in the "localization" object of the JSON
     * asset files. Renaming a key loses its text unless the assets change too. The server may try
     * the key with ".<type>" and "#<workflow>" suffixes before the bare key.
     */
    LocalizationPrompt(String key) {
        mKey = key;
    }

    /**
     * Returns the asset lookup key rather than display text. Parameters store and compare this
     * string, not the constant.
     */
    public String getKey() {
        return mKey;
    }
}
