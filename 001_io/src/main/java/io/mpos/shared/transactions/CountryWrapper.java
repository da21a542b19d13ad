/*
 * Maps a Country value to its ISO number, currency and display name, read from a JSON asset into a
 * static map that all instances share. Every constructor and static lookup calls init first, which
 * fills the map on first use under the class lock, so callers need no setup step. The constructor
 * throws MposRuntimeException for a null country or one absent from the map, so any instance that
 * gets created has metadata. The static helpers turn a country or an ISO numeric code into a
 * Currency, falling back to Currency.UNKNOWN when none is recorded.
 */
package io.mpos.shared.transactions;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.AssetsHandler;
import io.mpos.transactions.Currency;

import java.util.Map;

public class CountryWrapper {
    private static final String COUNTRY_ASSET_REFERENCE = "generic/countries.json";
    /**
     * Stays null until the first init call and is keyed by Country; later lookups from any
     * instance or static helper read this same map.
     */
    private static Map<Country, CountryData> AVAILABLE_COUNTRY_METADATA = null;
    private Country country = null;
    private CountryData countryMetadata;

    public CountryWrapper(Country country) {
        init();

        if (country == null) throw new MposRuntimeException(new DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY, "Trying to create country metdata without valid reference"));
        this.country = country;
        countryMetadata = AVAILABLE_COUNTRY_METADATA.get(country);

        if (countryMetadata == null) throw new MposRuntimeException(new DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY, "No country information available for " + country.name()));
    }

    // loads the country metadata from the assets only once
    static synchronized void init() {
        if (AVAILABLE_COUNTRY_METADATA == null) {
            AVAILABLE_COUNTRY_METADATA = AssetsHandler.getInstance().mapJSONAssetGeneric(COUNTRY_ASSET_REFERENCE, Country.class, CountryData.class);
        }
    }

    public String getIsoCode() {
        return country.name();
    }

    public int getIsoNumber() {
        return countryMetadata.isoNumber;
    }

    public Currency getCurrency() {
        return countryMetadata.currency;
    }

    public String getName() {
        return countryMetadata.name;
    }

    public static Currency currencyForCountry(Country country) {
        init();

        CountryWrapper cw = new CountryWrapper(country);
        Currency r = cw.getCurrency();
        // A country present in the asset but without a currency maps to UNKNOWN, while a country
        // missing from the asset throws from the constructor instead.
        if (r == null) return Currency.UNKNOWN;
        return r;
    }

    public static Currency currencyForCountryIsoNumber(int isoNumber) {
        init();

        // Linear scan that returns the first entry with a matching ISO number, so if two countries
        // share a number the map's iteration order decides the result; no match yields UNKNOWN.
        for (Map.Entry<Country, CountryData> e : AVAILABLE_COUNTRY_METADATA.entrySet()) {
            CountryData cd = e.getValue();
            if (cd.isoNumber == isoNumber) {
                if (cd.currency == null) return Currency.UNKNOWN;
                return cd.currency;
            }
        }

        return Currency.UNKNOWN;
    }

    public static class CountryData {
        public int isoNumber;
        public Currency currency;
        public String name;
    }
}
