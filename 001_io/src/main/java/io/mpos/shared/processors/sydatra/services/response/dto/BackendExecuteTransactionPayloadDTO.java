/*
 * Groups the card-present details and the DCC status of an executed transaction into one payload
 * object. Either part may be null; equals, hashCode and toString treat null as a value of its own
 * and otherwise hand off to the nested DTOs.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

public class BackendExecuteTransactionPayloadDTO {

    private BackendExecuteTransactionCardPresentDTO cardPresent;
    private BackendDccStatusDTO dcc;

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

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) { return false; }

        BackendExecuteTransactionPayloadDTO other = (BackendExecuteTransactionPayloadDTO) obj;

        // Here dcc is checked before cardPresent, while hashCode folds cardPresent first; the
        // order does not change the outcome, because both parts must match.
        if (dcc != null ? !dcc.equals(other.dcc) : other.dcc != null) { return false; }
        if (cardPresent != null ? !cardPresent.equals(other.cardPresent) : other.cardPresent != null) { return false; }

        return true;
    }

    @Override
    public int hashCode() {
        int result = 0;
        result = 31 * result + (cardPresent != null ? cardPresent.hashCode() : 0);
        result = 31 * result + (dcc != null ? dcc.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "BackendExecuteTransactionPayloadDTO{" +
                "cardPresent=" + cardPresent +
                "dcc=" + dcc +
                '}';
    }
}
