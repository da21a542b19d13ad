/*
 * Serves per-scheme settings loaded from the JSON asset generic/schemes.json. Two static tables
 * are shared by all callers: mData maps a key name to its settings, and mKeyLookupTable maps each
 * supported PaymentDetailsScheme to that key. Every static entry point and the constructor call
 * init first, which fills both tables lazily. An instance binds to one scheme's key, and its
 * getters read that key's entry, returning null, false or an empty array when the scheme had no
 * key.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.shared.helper.AssetsHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaymentDetailsSchemesContainer {

    public static class PaymentDetailsSchemeDataGateway {
        public String brand;
        public String method;
    }

    public static class PaymentDetailsSchemeDataBins {
        public int[][] included;
        public int[][] excluded;
    }

    /**
     * Shape of one entry in the asset, as filled by AssetsHandler.mapJSONAsset in init.
     */
    public static class PaymentDetailsSchemeData {
        public String name;
        public PaymentDetailsSchemeDataGateway gateway;
        public PaymentDetailsSchemeDataBins bins;
        public String[] aids;
        public boolean magstripeSupported;
        public boolean magstripeAllowPinBypass;
        public boolean magstripeForcePin;
        public boolean magstripeLimitServiceCodeChecks;
        public int[] magstripeCoBrandedBins;
    }

    final static String assetFile = "generic/schemes.json";

    /**
     * Starts empty so that the first init call loads the asset; init loads again whenever the map
     * is still empty.
     */
    static Map<String, PaymentDetailsSchemeData> mData = new HashMap<>();
    /**
     * Null until initKeyLookupTable builds it on the first init call.
     */
    static Map<PaymentDetailsScheme, String> mKeyLookupTable;

    /**
     * Stays null for a scheme missing from mKeyLookupTable, such as UNKNOWN; every instance getter
     * checks this first.
     */
    String mKey;

    public PaymentDetailsSchemesContainer(PaymentDetailsScheme scheme) {

        init();

        if (mKeyLookupTable.containsKey(scheme)) {
            mKey = mKeyLookupTable.get(scheme);
        }
    }

    public static String schemeNameForScheme(PaymentDetailsScheme scheme) {
        init();

        // Returns null both for a scheme without a key and for a key with no entry in the loaded
        // data.
        if (mKeyLookupTable.containsKey(scheme) == false) return null;
        String key = mKeyLookupTable.get(scheme);

        if (mData.containsKey(key) == false) return null;

        return mData.get(key).name;
    }

    public static PaymentDetailsScheme schemeForKey(String key) {
        init();

        // Linear search of the values; each key string is used once in the table, so at most one
        // scheme matches. An unknown key returns null.
        for (Map.Entry<PaymentDetailsScheme, String> entry : mKeyLookupTable.entrySet()) {
            if (entry.getValue().equals(key)) {
                return entry.getKey();
            }
        }

        return null;
    }

    static void init() {
        if (mData.size() == 0) {
            mData = AssetsHandler.getInstance().mapJSONAsset(assetFile, PaymentDetailsSchemeData.class);
        }

        if (mKeyLookupTable == null) {
            initKeyLookupTable();
        }
    }

    /**
     * Returns a new list, so callers can change it without touching the table; its order follows
     * the HashMap and is not fixed.
     */
    public static List<PaymentDetailsScheme> getAllValidSchemes() {
        init();
        return new ArrayList<>(mKeyLookupTable.keySet());
    }

    /**
     * Each key equals the enum constant's name, and these are the names looked up in mData.
     * UNKNOWN has no entry here.
     */
    static void initKeyLookupTable() {
        mKeyLookupTable = new HashMap<>();
        mKeyLookupTable.put(PaymentDetailsScheme.AMERICAN_EXPRESS, "AMERICAN_EXPRESS");
        mKeyLookupTable.put(PaymentDetailsScheme.DINERS, "DINERS");
        mKeyLookupTable.put(PaymentDetailsScheme.DISCOVER, "DISCOVER");
        mKeyLookupTable.put(PaymentDetailsScheme.JCB, "JCB");
        mKeyLookupTable.put(PaymentDetailsScheme.MAESTRO, "MAESTRO");
        mKeyLookupTable.put(PaymentDetailsScheme.MASTERCARD, "MASTERCARD");
        mKeyLookupTable.put(PaymentDetailsScheme.UNION_PAY, "UNION_PAY");
        mKeyLookupTable.put(PaymentDetailsScheme.UNION_PAY_COMMON_DEBIT, "UNION_PAY_COMMON_DEBIT");
        mKeyLookupTable.put(PaymentDetailsScheme.VISA, "VISA");
        mKeyLookupTable.put(PaymentDetailsScheme.VISA_ELECTRON, "VISA_ELECTRON");
        mKeyLookupTable.put(PaymentDetailsScheme.VISA_INTERLINK, "VISA_INTERLINK");
        mKeyLookupTable.put(PaymentDetailsScheme.VISA_COMMON_DEBIT, "VISA_COMMON_DEBIT");
        mKeyLookupTable.put(PaymentDetailsScheme.MASTERCARD_COMMON_DEBIT, "MASTERCARD_COMMON_DEBIT");
        mKeyLookupTable.put(PaymentDetailsScheme.DISCOVER_COMMON_DEBIT, "DISCOVER_COMMON_DEBIT");
        mKeyLookupTable.put(PaymentDetailsScheme.GH_LINK, "GH_LINK");
        mKeyLookupTable.put(PaymentDetailsScheme.ALIPAY, "ALIPAY");
        mKeyLookupTable.put(PaymentDetailsScheme.CYBERSOURCE_TOKEN, "CYBERSOURCE_TOKEN");
    }

    public String getKey() {
        return mKey;
    }

    public String getBrand() {
        if (mKey == null) return null;
        return mData.get(mKey).gateway.brand;
    }

    public String getMethod() {
        if (mKey == null) return null;
        return mData.get(mKey).gateway.method;
    }

    public String getSchemeName() {
        if (mKey == null) return null;
        return mData.get(mKey).name;
    }

    public String[] getAids() {
        if (mKey == null) return null;
        return mData.get(mKey).aids;
    }

    /**
     * Returns null when the entry has no bins block, as well as when the instance is unbound.
     */
    public int[][] getBINNumberRanges() {
        if (mKey == null) return null;
        if (mData.get(mKey).bins != null) {
            return mData.get(mKey).bins.included;
        }
        return null;
    }

    public int[][] getBINNumberExcludes() {
        if (mKey == null) return null;
        if (mData.get(mKey).bins != null) {
            return mData.get(mKey).bins.excluded;
        }
        return null;
    }

    public boolean isMagstripeSupported() {
        if (mKey == null) return false;
        return mData.get(mKey).magstripeSupported;
    }

    public boolean isMagstripeLimitServiceCodeChecks() {
        if (mKey == null) return false;
        return mData.get(mKey).magstripeLimitServiceCodeChecks;
    }

    public boolean isMagstripeForcePin() {
        if (mKey == null) return false;
        return mData.get(mKey).magstripeForcePin;
    }

    public boolean isMagstripeAllowPinBypass() {
        if (mKey == null) return false;
        return mData.get(mKey).magstripeAllowPinBypass;
    }

    /**
     * An unbound instance gives an empty array rather than null; a bound one returns the stored
     * array as it is.
     */
    public int[] getMagstripeCoBrandedBins() {
        if (mKey == null) return new int[0];
        return mData.get(mKey).magstripeCoBrandedBins;
    }
}
