/*
 * Top-level payload bundling a transaction's card-present data, DCC status, workflow type, AVS
 * details, alternative payment method and local time zone. It nests
 * BackendExecuteTransactionCardPresentDTO and BackendDccStatusDTO, so its equals and hashCode
 * descend through their field-by-field comparisons. All six fields start null and are set through
 * setters.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import io.mpos.transactions.TransactionWorkflowType;

public class BackendExecuteTransactionPayloadDTO {

    private BackendExecuteTransactionCardPresentDTO cardPresent;

    private BackendDccStatusDTO dcc;

    private TransactionWorkflowType workflow;

    private BackendAvsDetailsDTO avs;

    private BackendTransactionAlternativePaymentMethodDTO alternativePaymentMethod;

    private String localTimeZone;

    public BackendExecuteTransactionPayloadDTO() {
        super();
    }

    @Override
    public String toString() {
        // Nested DTOs print through their own toString, so a full payload's output contains the
        // card-present string with its masked fields and encrypted blocks.
        return "BackendExecuteTransactionPayloadDTO{" +
                "cardPresent=" + cardPresent +
                ", dcc=" + dcc +
                ", workflow=" + workflow +
                ", avs=" + avs +
                ", alternativePaymentMethod=" + alternativePaymentMethod +
                ", localTimeZone='" + localTimeZone + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BackendExecuteTransactionPayloadDTO dto = (BackendExecuteTransactionPayloadDTO) o;

        if (cardPresent != null ? !cardPresent.equals(dto.cardPresent) : dto.cardPresent != null) {
            return false;
        }
        if (dcc != null ? !dcc.equals(dto.dcc) : dto.dcc != null) {
            return false;
        }
        // workflow is compared by reference with != rather than equals, so two payloads match here
        // only when both hold the very same TransactionWorkflowType object or both hold null.
        if (workflow != dto.workflow) {
            return false;
        }
        if (avs != null ? !avs.equals(dto.avs) : dto.avs != null) {
            return false;
        }
        if (alternativePaymentMethod != null ? !alternativePaymentMethod.equals(dto.alternativePaymentMethod) : dto.alternativePaymentMethod != null) {
            return false;
        }
        if (localTimeZone != null ? !localTimeZone.equals(dto.localTimeZone) : dto.localTimeZone != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the six fields in the same order as equals, each null counting as 0, with the
        // multiply-by-31 pattern. For a payload with only localTimeZone set, every earlier step
        // yields 0, so the result is just localTimeZone.hashCode().
        int result = cardPresent != null ? cardPresent.hashCode() : 0;
        result = 31 * result + (dcc != null ? dcc.hashCode() : 0);
        result = 31 * result + (workflow != null ? workflow.hashCode() : 0);
        result = 31 * result + (avs != null ? avs.hashCode() : 0);
        result = 31 * result + (alternativePaymentMethod != null ? alternativePaymentMethod.hashCode() : 0);
        result = 31 * result + (localTimeZone != null ? localTimeZone.hashCode() : 0);
        return result;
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
}
