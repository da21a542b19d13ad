/*
 * Holds the three string values of a card read and exposes them through the CardData getters.
 * Fields are set only in the constructors, and no setters exist. equals and hashCode both use all
 * three fields, and any of them may be null.
 */
package io.mpos.accessories.components.interaction;

/**
 * Default class to be used by the AskForCardDataListener
 */
public class DefaultCardData implements CardData {

    private String sred;
    private String ksn;
    private String maskedPan;

    /**
     * sred and ksn stay null here, so toString prints them as null, and equals matches them
     * against another instance whose sred and ksn are also null.
     */
    public DefaultCardData(final String maskedPan) {
        this.maskedPan = maskedPan;
    }

    public DefaultCardData(final String sred, final String ksn, final String maskedPan) {
        this.sred = sred;
        this.ksn = ksn;
        this.maskedPan = maskedPan;
    }

    @Override
    public String toString() {
        return "CardData{" +
                "sred='" + sred + '\'' +
                ", ksn='" + ksn + '\'' +
                ", maskedPan='" + maskedPan + '\'' +
                '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof DefaultCardData)) return false;

        DefaultCardData cardData = (DefaultCardData) o;

        // A field matches when both sides are null or when String.equals holds, so no null value
        // throws.
        if (sred != null ? !sred.equals(cardData.sred) : cardData.sred != null) return false;
        if (ksn != null ? !ksn.equals(cardData.ksn) : cardData.ksn != null) return false;
        return !(maskedPan != null ? !maskedPan.equals(cardData.maskedPan) : cardData.maskedPan != null);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields with factor 31, with null adding 0, so instances that are
        // equal also get equal hash codes.
        int result = sred != null ? sred.hashCode() : 0;
        result = 31 * result + (ksn != null ? ksn.hashCode() : 0);
        result = 31 * result + (maskedPan != null ? maskedPan.hashCode() : 0);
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
}
