/*
 * Request payload that pairs a BackendDccCardDTO with a local time zone string. Equality and
 * hashing cover both fields null-safely.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

public class BackendDccRequestDTO {

    private BackendDccCardDTO cardPresent;

    private String localTimeZone;

    public BackendDccRequestDTO() {
        super();
    }

    @Override
    public String toString() {
        // The card part prints through BackendDccCardDTO.toString, which quotes each of its
        // fields.
        return "BackendDccRequestDTO{" +
                "cardPresent=" + cardPresent +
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

        BackendDccRequestDTO dto = (BackendDccRequestDTO) o;

        if (cardPresent != null ? !cardPresent.equals(dto.cardPresent) : dto.cardPresent != null) {
            return false;
        }
        if (localTimeZone != null ? !localTimeZone.equals(dto.localTimeZone) : dto.localTimeZone != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // With cardPresent null the result is just the time zone's hash, and with both fields null
        // it is 0.
        int result = cardPresent != null ? cardPresent.hashCode() : 0;
        result = 31 * result + (localTimeZone != null ? localTimeZone.hashCode() : 0);
        return result;
    }

    public String getLocalTimeZone() {
        return localTimeZone;
    }

    public void setLocalTimeZone(final String localTimeZone) {
        this.localTimeZone = localTimeZone;
    }

    public BackendDccCardDTO getCardPresent() {
        return cardPresent;
    }

    public void setCardPresent(BackendDccCardDTO cardPresent) {
        this.cardPresent = cardPresent;
    }
}
