/*
 * Holds the set of payment schemes supported for DCC. It is compared and hashed as a set, so
 * element order never matters.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import io.mpos.paymentdetails.PaymentDetailsScheme;

import java.util.EnumSet;

public class BackendDccOptionsDTO {

    /**
     * Starts as an empty EnumSet rather than null, so a new instance reports no supported schemes.
     * The setter can still store null, which hashCode and equals both handle.
     */
    EnumSet<PaymentDetailsScheme> supportedSchemes = EnumSet.noneOf(PaymentDetailsScheme.class);

    /**
     * Returns the stored set itself, so changes made by the caller alter this DTO and its hash
     * code.
     */
    public EnumSet<PaymentDetailsScheme> getSupportedSchemes() {
        return supportedSchemes;
    }

    public void setSupportedSchemes(EnumSet<PaymentDetailsScheme> supportedSchemes) {
        this.supportedSchemes = supportedSchemes;
    }

    @Override
    public int hashCode() {
        return supportedSchemes != null ? supportedSchemes.hashCode() : 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BackendDccOptionsDTO dto = (BackendDccOptionsDTO) o;

        if (supportedSchemes != null ? !supportedSchemes.equals(dto.supportedSchemes) : dto.supportedSchemes != null) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        return "BackendDccOptionsDTO{" +
                "supportedSchemes='" + supportedSchemes + '\'' +
                '}';
    }
}
