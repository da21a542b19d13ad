/*
 * Mutable Jackson bean combining a transaction identifier, registration parameters, an alternative
 * payment method, a workflow type, a local time zone and reader data. NON_NULL drops unset fields
 * when it is written. equals and hashCode cover all six fields and toString prints them all.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.mpos.transactions.TransactionWorkflowType;

/**
 * All six fields are references, so any that was never set is left out of the written JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendRegisterAndExecuteTransactionDTO {

    private String identifier;

    private BackendTransactionRegistrationDTO parameters;

    private BackendTransactionAlternativePaymentMethodDTO alternativePaymentMethod;

    /**
     * Enum field; equals compares it by identity, which handles null on either side.
     */
    private TransactionWorkflowType workflowType;

    /**
     * Kept as a plain string; nothing in this class checks its format.
     */
    private String localTimeZone;

    private BackendReaderDataDTO reader;

    /**
     * Prints reader before workflowType, not in declaration order; string fields appear in single
     * quotes, so null shows as 'null'.
     */
    @Override
    public String toString() {
        return "BackendRegisterAndExecuteTransactionDTO{" +
                "identifier='" + identifier + '\'' +
                ", parameters=" + parameters +
                ", alternativePaymentMethod=" + alternativePaymentMethod +
                ", reader=" + reader +
                ", workflowType=" + workflowType +
                ", localTimeZone='" + localTimeZone + '\'' +
                '}';
    }

    /**
     * Requires the exact runtime class and compares each reference field null-safely; nested DTOs
     * decide equality through their own equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BackendRegisterAndExecuteTransactionDTO that = (BackendRegisterAndExecuteTransactionDTO) o;

        if (identifier != null ? !identifier.equals(that.identifier) : that.identifier != null) {
            return false;
        }
        if (parameters != null ? !parameters.equals(that.parameters) : that.parameters != null) {
            return false;
        }
        if (alternativePaymentMethod != null ? !alternativePaymentMethod.equals(that.alternativePaymentMethod) : that.alternativePaymentMethod != null) {
            return false;
        }
        if (reader != null ? !reader.equals(that.reader) : that.reader != null) {
            return false;
        }
        // Identity comparison is enough for enum constants and is true when both sides are null.
        if (workflowType != that.workflowType) {
            return false;
        }
        return localTimeZone != null ? localTimeZone.equals(that.localTimeZone) : that.localTimeZone == null;
    }

    /**
     * Same six fields as equals, each null contributing 0, so an instance with every field null
     * hashes to 0.
     */
    @Override
    public int hashCode() {
        int result = identifier != null ? identifier.hashCode() : 0;
        result = 31 * result + (parameters != null ? parameters.hashCode() : 0);
        result = 31 * result + (alternativePaymentMethod != null ? alternativePaymentMethod.hashCode() : 0);
        result = 31 * result + (reader != null ? reader.hashCode() : 0);
        // Enum hashCode is identity-based, so this value can differ between JVM runs and is only
        // meaningful within one process.
        result = 31 * result + (workflowType != null ? workflowType.hashCode() : 0);
        result = 31 * result + (localTimeZone != null ? localTimeZone.hashCode() : 0);
        return result;
    }

    public TransactionWorkflowType getWorkflowType() {
        return workflowType;
    }

    public void setWorkflowType(TransactionWorkflowType workflowType) {
        this.workflowType = workflowType;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public BackendTransactionRegistrationDTO getParameters() {
        return parameters;
    }

    public void setParameters(BackendTransactionRegistrationDTO parameters) {
        this.parameters = parameters;
    }

    public BackendTransactionAlternativePaymentMethodDTO getAlternativePaymentMethod() {
        return alternativePaymentMethod;
    }

    public void setAlternativePaymentMethod(BackendTransactionAlternativePaymentMethodDTO alternativePaymentMethod) {
        this.alternativePaymentMethod = alternativePaymentMethod;
    }

    public String getLocalTimeZone() {
        return localTimeZone;
    }

    public void setLocalTimeZone(String localTimeZone) {
        this.localTimeZone = localTimeZone;
    }

    public BackendReaderDataDTO getReader() {
        return reader;
    }

    public void setReader(BackendReaderDataDTO reader) {
        this.reader = reader;
    }
}
