/*
 * Carries the payload of an execute-transaction result, grouping the card-present block, DCC
 * status, workflow type, AVS details, alternative payment method, local time zone, reader data,
 * encrypted data and gift-card data. Each part is set and read through plain accessors with no
 * checks, and any of them may be null. Equality, hashing and the string form each use all nine
 * fields. Nested objects contribute through their own equals, hashCode and toString, so two
 * payloads match only when every nested block matches.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import io.mpos.transactions.TransactionWorkflowType;

public class BackendExecuteTransactionPayloadDTO {
    /**
     * The card-present block's equals ignores its bypassed-methods set, so payloads that differ
     * only there still compare equal.
     */
    private BackendExecuteTransactionCardPresentDTO cardPresent;
    private BackendDccStatusDTO dcc;
    private TransactionWorkflowType workflow;
    private BackendAvsDetailsDTO avs;
    private BackendTransactionAlternativePaymentMethodDTO alternativePaymentMethod;
    /**
     * The time zone is kept as free text; no format is checked here.
     */
    private String localTimeZone;
    private BackendReaderDataDTO reader;
    /**
     * This wrapper carries only SRED data, through BackendEncryptedDataDTO.
     */
    private BackendEncryptedDataDTO encryptedData;
    private BackendGiftCardDataDTO giftCard;

    /**
     * Prints every field in declaration order; localTimeZone is the only one wrapped in quotes.
     */
    @Override
    public String toString() {
        return "BackendExecuteTransactionPayloadDTO{" +
                "cardPresent=" + cardPresent +
                ", dcc=" + dcc +
                ", workflow=" + workflow +
                ", avs=" + avs +
                ", alternativePaymentMethod=" + alternativePaymentMethod +
                ", localTimeZone='" + localTimeZone + '\'' +
                ", reader=" + reader +
                ", encryptedData=" + encryptedData +
                ", giftCard=" + giftCard +
                '}';
    }

    /**
     * Requires the exact same class, then checks the nine fields in turn and stops at the first
     * difference.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackendExecuteTransactionPayloadDTO that = (BackendExecuteTransactionPayloadDTO) o;

        if (cardPresent != null ? !cardPresent.equals(that.cardPresent) : that.cardPresent != null) return false;
        if (dcc != null ? !dcc.equals(that.dcc) : that.dcc != null) return false;
        // workflow is compared with != rather than equals, so two values match only when they are
        // the same instance or both null.
        if (workflow != that.workflow) return false;
        if (avs != null ? !avs.equals(that.avs) : that.avs != null) return false;
        if (alternativePaymentMethod != null ? !alternativePaymentMethod.equals(that.alternativePaymentMethod) : that.alternativePaymentMethod != null)
            return false;
        if (localTimeZone != null ? !localTimeZone.equals(that.localTimeZone) :  that.localTimeZone != null) return false;
        if (reader != null ? !reader.equals(that.reader) : that.reader != null) return false;
        if (encryptedData != null ? !encryptedData.equals(that.encryptedData) : that.encryptedData != null) return false;
        return giftCard != null ? giftCard.equals(that.giftCard) : that.giftCard == null;

    }

    /**
     * Uses the same 31-based fold as the other DTOs, field by field in declaration order with null
     * counted as 0; with every field null the result is 0.
     */
    @Override
    public int hashCode() {
        int result = cardPresent != null ? cardPresent.hashCode() : 0;
        result = 31 * result + (dcc != null ? dcc.hashCode() : 0);
        result = 31 * result + (workflow != null ? workflow.hashCode() : 0);
        result = 31 * result + (avs != null ? avs.hashCode() : 0);
        result = 31 * result + (alternativePaymentMethod != null ? alternativePaymentMethod.hashCode() : 0);
        result = 31 * result + (localTimeZone != null ? localTimeZone.hashCode() : 0);
        result = 31 * result + (reader != null ? reader.hashCode() : 0);
        result = 31 * result + (encryptedData != null ? encryptedData.hashCode() : 0);
        result = 31 * result + (giftCard != null ? giftCard.hashCode() : 0);
        return result;
    }

    /**
     * The accessors from here on store and return the given references unchanged, so nested DTOs
     * are shared with the caller, not copied.
     */
    public BackendEncryptedDataDTO getEncryptedData() {
        return encryptedData;
    }

    public void setEncryptedData(BackendEncryptedDataDTO encryptedData) {
        this.encryptedData = encryptedData;
    }

    public String getLocalTimeZone() {
        return localTimeZone;
    }

    public void setLocalTimeZone(String localTimeZone) {
        this.localTimeZone = localTimeZone;
    }

    public BackendTransactionAlternativePaymentMethodDTO getAlternativePaymentMethod() {
        return alternativePaymentMethod;
    }

    public void setAlternativePaymentMethod(BackendTransactionAlternativePaymentMethodDTO alternativePaymentMethod) {
        this.alternativePaymentMethod = alternativePaymentMethod;
    }

    public BackendExecuteTransactionCardPresentDTO getCardPresent() {
        return cardPresent;
    }

    public void setCardPresent(BackendExecuteTransactionCardPresentDTO cardPresent) {
        this.cardPresent = cardPresent;
    }

    public BackendDccStatusDTO getDcc() {
        return dcc;
    }

    public void setDcc(BackendDccStatusDTO dcc) {
        this.dcc = dcc;
    }

    public BackendAvsDetailsDTO getAvs() {
        return avs;
    }

    public void setAvs(BackendAvsDetailsDTO avs) {
        this.avs = avs;
    }

    public TransactionWorkflowType getWorkflow() {
        return workflow;
    }

    public void setWorkflow(TransactionWorkflowType workflow) {
        this.workflow = workflow;
    }

    public BackendReaderDataDTO getReader() {
        return reader;
    }

    public void setReader(BackendReaderDataDTO reader) {
        this.reader = reader;
    }

    public BackendGiftCardDataDTO getGiftCard() {
        return giftCard;
    }

    public void setGiftCard(BackendGiftCardDataDTO giftCard) {
        this.giftCard = giftCard;
    }
}
