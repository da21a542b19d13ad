/*
 * Names every user-facing prompt the payment flow can show, from card presentation, PIN, signature
 * and tip prompts to accessory, update, printer and outcome messages. Each constant carries a
 * fixed string key, which LocalizationPromptParameters takes through getKey as the main prompt
 * text to look up.
 */
package io.mpos.shared.localization;

public enum LocalizationPrompt {
    /**
     * NONE has its own key, distinct from every other constant's key.
     */
    NONE(""),
    /**
     * Keys are mostly the constant name in UpperCamelCase, but not by rule. For example,
     * READING_EMV_CARD maps to "ReadingEMVCard" and PIN_STATUS to "PINStatus", so keys cannot be
     * derived from name() and must be kept as written here.
     */
    IDLE("Idle"),
    IDLE_KEEP_ALIVE("IdleKeepAlive"),
    PRESENT_CARD("PresentCard"),
    INSERT_OR_SWIPE_CARD("InsertOrSwipeCard"),
    INSERT_OR_SWIPE_CARD_ACTIVATE_NFC("InsertOrSwipeCardActivateNfc"),
    CARD_NOT_SUPPORTED_ICC_MAGSTRIPE("CardNotSupportedIccMagstripe"),
    CARD_NOT_SUPPORTED_NFC("CardNotSupportedNfc"),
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
    PROVIDE_SIGNATURE("ProvideSignature"),
    PROVIDE_IDENTIFICATION("ProvideIdentification"),
    PROCESSING_TRANSACTION("ProcessingTransaction"),
    AUTHORIZING_TRANSACTION("AuthorizingTransaction"),
    COMPLETING_TRANSACTION("CompletingTransaction"),
    WAITING_FOR_PROCESSOR_APPROVAL("WaitingForProcessorApproval"),
    TRANSACTION_ABORTING("TransactionAborting"),
    GENERIC_ERROR("GenericError"),
    PIN_STATUS("PINStatus"),

    /**
     * PIN attempt feedback and confirmation prompts for tips, card-not-present (MOTO) check
     * results and total amounts.
     */
    PIN_LAST_TRY("PINLastTry"),
    PIN_INCORRECT("PINIncorrect"),
    PIN_OK("PINOk"),
    ASKING_FOR_TIP_CONFIRMATION("AskingForTipConfirmation"),
    ASK_FOR_MOTO_RESULT_CONFIRMATION_ALL_MATCH("AskForMotoResultConfirmationAllMatch"),
    ASK_FOR_MOTO_RESULT_CONFIRMATION_CVV_MATCH_ONLY("AskForMotoResultConfirmationCvvMatchOnly"),
    ASK_FOR_MOTO_RESULT_CONFIRMATION_ADDRESS_MATCH_ONLY("AskForMotoResultConfirmationAddressMatchOnly"),
    ASK_FOR_MOTO_RESULT_CONFIRMATION_DATA_NOT_CHECKED("AskForMotoResultConfirmationDataNotChecked"),
    ASK_FOR_MOTO_RESULT_CONFIRMATION_NO_DATA_MATCHES("AskForMotoResultConfirmationNoDataMatches"),
    ASKING_FOR_TOTAL_AMOUNT_CONFIRMATION("AskingForTotalAmountConfirmation"),

    /**
     * Progress prompts shown while the device receives keys, firmware, configuration or software.
     */
    UPDATING_DEVICE_KEY_INJECTION("UpdatingDeviceKeyInjection"),
    UPDATING_DEVICE_FIRMWARE_UPDATE("UpdatingDeviceFirmwareUpdate"),
    UPDATING_DEVICE_CONFIGURATION_UPDATE("UpdatingDeviceConfigurationUpdate"),
    UPDATING_DEVICE_SOFTWARE_UPDATE("UpdatingDeviceSoftwareUpdate"),
    UPDATING_DEVICE("UpdatingDevice"),

    APPLICATION_SELECTION("ApplicationSelection"),

    /**
     * Prompts for the provider's accessory handling: connecting, disconnecting, update checks,
     * link setup and waiting for a reader or printer.
     */
    PROVIDER_ACCESSORY_CONNECTING("ProviderAccessoryConnecting"),
    PROVIDER_ACCESSORY_DISCONNECTING("ProviderAccessoryDisconnecting"),
    PROVIDER_ACCESSORY_CHECKING_FOR_UPDATE("ProviderAccessoryCheckingForUpdate"),
    PROVIDER_ACCESSORY_CONFIGURING_CONNECTION_LINK("ProviderAccessoryConfiguringConnectionLink"),
    PROVIDER_ACCESSORY_UPDATING("ProviderAccessoryUpdating"),
    PROVIDER_ACCESSORY_WAITING_FOR_READER("ProviderAccessoryWaitingForReader"),
    PROVIDER_ACCESSORY_CONNECTING_PRINTER("ProviderAccessoryConnectingPrinter"),
    PROVIDER_ACCESSORY_WAITING_FOR_PRINTER("ProviderAccessoryWaitingForPrinter"),

    /**
     * Provider prompts for transaction lookup, registration and refundability, followed by outcome
     * prompts for the final transaction status.
     */
    PROVIDER_TRANSACTION_QUERYING("ProviderTransactionQuerying"),
    PROVIDER_TRANSACTION_REGISTERING("ProviderTransactionRegistering"),
    PROVIDER_NOT_REFUNDABLE("ProviderNotRefundable"),

    PROVIDER_APPROVED("ProviderApproved"),
    PROVIDER_ACCEPTED("ProviderAccepted"),
    PROVIDER_DECLINED("ProviderDeclined"),
    PROVIDER_ABORTED("ProviderAborted"),
    PROVIDER_FAILED("ProviderFailed"),
    PROVIDER_INCONCLUSIVE("ProviderInconclusive"),
    COMPLETED("Completed"),
    FAILED("Failed"),
    ABORTED("Aborted"),

    BARCODE_SCANNER_ACTIVE("BarcodeScannerActive"),

    /**
     * Printer component progress and outcome prompts.
     */
    PROVIDER_COMPONENT_PRINTER_SENDING("ProviderComponentPrinterSending"),
    PROVIDER_COMPONENT_PRINTER_SENT("ProviderComponentPrinterSent"),
    PROVIDER_COMPONENT_PRINTER_ABORTED("ProviderComponentPrinterAborted"),
    PROVIDER_COMPONENT_PRINTER_FAILED("ProviderComponentPrinterFailed"),

    PROVIDER_COMPONENT_TIPPING_ASKING_FOR_TIP("ProviderComponentTippingAskingForTip"),

    /**
     * Titles and choices for currency (DCC) and credit/debit selection.
     */
    DCC_CURRENCY_SELECTION_TITLE("DccCurrencySelectionTitle"),
    CREDIT_DEBIT_SELECTION_TITLE("CreditDebitSelectionTitle"),
    CREDIT_DEBIT_SELECTION_CREDIT("CreditDebitSelectionCredit"),
    CREDIT_DEBIT_SELECTION_DEBIT("CreditDebitSelectionDebit");

    /**
     * Set once per constant in the constructor and never changed.
     */
    private final String mKey;

    LocalizationPrompt(String key) {
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }

}
