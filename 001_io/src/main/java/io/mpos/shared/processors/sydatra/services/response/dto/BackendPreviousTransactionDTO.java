/*
 * A BackendTransactionDTO subtype for a previous transaction that adds no fields of its own;
 * Jackson omits its null properties when writing it, and its text form wraps the parent's.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendPreviousTransactionDTO extends BackendTransactionDTO {

    public BackendPreviousTransactionDTO() {
    }

    @Override
    public String toString() {
        return "BackendPreviousTransactionDTO: { " +
        super.toString() +
                " }";
    }
}
