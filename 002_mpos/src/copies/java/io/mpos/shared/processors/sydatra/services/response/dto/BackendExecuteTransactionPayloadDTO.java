/*
 * Wraps one card-present object and delegates equals, hashCode and toString to it, so payloads
 * compare by that object's content.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

public class BackendExecuteTransactionPayloadDTO {

    /**
     * The only field; it is null until set.
     */
    private BackendExecuteTransactionCardPresentDTO cardPresent;

    public BackendExecuteTransactionCardPresentDTO getCardPresent() {
        return cardPresent;
    }

    public void setCardPresent(BackendExecuteTransactionCardPresentDTO cardPresent) {
        this.cardPresent = cardPresent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackendExecuteTransactionPayloadDTO that = (BackendExecuteTransactionPayloadDTO) o;

        // A payload with a null cardPresent equals only another payload whose cardPresent is also
        // null, and it hashes to 0.
        return cardPresent != null ? cardPresent.equals(that.cardPresent) : that.cardPresent == null;

    }

    @Override
    public int hashCode() {
        return cardPresent != null ? cardPresent.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "BackendExecuteTransactionPayloadDTO{" +
                "cardPresent=" + cardPresent +
                '}';
    }
}
