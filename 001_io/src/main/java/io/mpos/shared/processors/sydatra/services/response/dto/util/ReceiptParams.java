/*
 * Groups the locale, region and timezone strings used as receipt parameters. The values are set
 * once in the constructor and have no setters, so an instance never changes and can serve as a map
 * key.
 */
package io.mpos.shared.processors.sydatra.services.response.dto.util;

public class ReceiptParams {
    private String locale;
    private String region;
    private String timezone;

    /**
     * The constructor does no null check, but equals and hashCode call methods on all three
     * fields. A null argument therefore makes those calls throw NullPointerException.
     */
    public ReceiptParams(String locale, String region, String timezone) {
        this.locale = locale;
        this.region = region;
        this.timezone = timezone;
    }

    public String getLocale() {
        return locale;
    }

    public String getRegion() {
        return region;
    }

    public String getTimezone() {
        return timezone;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReceiptParams that = (ReceiptParams) o;

        if (!locale.equals(that.locale)) return false;
        if (!region.equals(that.region)) return false;
        return timezone.equals(that.timezone);
    }

    /**
     * This folds locale, region and timezone with the factor 31, in the same field order that
     * equals compares them.
     */
    @Override
    public int hashCode() {
        int result = locale.hashCode();
        result = 31 * result + region.hashCode();
        result = 31 * result + timezone.hashCode();
        return result;
    }
}
