/*
 * Simple card data holder implementing CardData, carrying sred, ksn, masked PAN and optional
 * expiry month and year as strings. Three constructors cover the PAN-only, the sred/ksn/PAN and
 * the full case, with unset fields left null. equals and hashCode compare all five fields
 * null-safely.
 */
package io.mpos.accessories.components.interaction;

public class DefaultCardData implements CardData {
    private String sred;
    private String ksn;
    private String maskedPan;

    private String expiryMonth;
    private String expiryYear;

    /**
     * Only the masked PAN is set; sred, ksn and both expiry fields stay null.
     */
    public DefaultCardData(String maskedPan) {
        this.maskedPan = maskedPan;
    }

    /**
     * Delegates to the full constructor with null expiry month and year.
     */
    public DefaultCardData(String sred, String ksn, String maskedPan) {
        this(sred, ksn, maskedPan, null, null);
    }

    public DefaultCardData(String sred, String ksn, String maskedPan, String expiryMonth, String expiryYear) {
        this.sred = sred;
        this.ksn = ksn;
        this.maskedPan = maskedPan;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
    }

    @Override
    public String toString() {
        return "CardData{" +
                "sred='" + sred + '\'' +
                ", ksn='" + ksn + '\'' +
                ", maskedPan='" + maskedPan + '\'' +
                ", expiryMonth='" + expiryMonth + '\'' +
                ", expiryYear='" + expiryYear + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof rather than a class comparison, so a subclass instance can compare equal
        // to a DefaultCardData with the same fields.
        if (!(o instanceof DefaultCardData)) return false;

        DefaultCardData that = (DefaultCardData) o;

        // Each field is compared null-safely: two nulls match, while a null against a value does
        // not.
        if (sred != null ? !sred.equals(that.sred) : that.sred != null) return false;
        if (ksn != null ? !ksn.equals(that.ksn) : that.ksn != null) return false;
        if (expiryMonth != null ? !expiryMonth.equals(that.expiryMonth) : that.expiryMonth != null) return false;
        if (expiryYear != null ? !expiryYear.equals(that.expiryYear) : that.expiryYear != null) return false;
        return maskedPan != null ? maskedPan.equals(that.maskedPan) : that.maskedPan == null;
    }

    @Override
    public int hashCode() {
        // Combines the same five fields as equals with multiplier 31 and 0 for null, so equal
        // objects get equal hashes.
        int result = sred != null ? sred.hashCode() : 0;
        result = 31 * result + (ksn != null ? ksn.hashCode() : 0);
        result = 31 * result + (maskedPan != null ? maskedPan.hashCode() : 0);
        result = 31 * result + (expiryMonth != null ? expiryMonth.hashCode() : 0);
        result = 31 * result + (expiryYear != null ? expiryYear.hashCode() : 0);
        return result;
    }

    @Override
    public String getSred() {
        return sred;
    }

    @Override
    public String getKsn() {
        return ksn;
    }

    @Override
    public String getMaskedPan() {
        return maskedPan;
    }

    /**
     * Returns null when the instance was built by one of the shorter constructors.
     */
    public String getExpiryMonth() {
        return expiryMonth;
    }

    public String getExpiryYear() {
        return expiryYear;
    }
}
