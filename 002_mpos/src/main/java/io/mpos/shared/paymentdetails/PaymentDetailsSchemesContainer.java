/*
 * Serves per-scheme card data for PaymentDetailsScheme values: gateway brand and method, name,
 * AIDs, BIN ranges and magstripe flags. Two static maps, shared by all instances, back it. mData
 * holds records mapped lazily from the generic/schemes.json asset and keyed by string, and
 * mKeyLookupTable is a fixed scheme-to-key table. The constructor and each static public method
 * call init first. An instance resolves its scheme to a key once, and each getter reads that key's
 * record, or returns null, false or an empty array when there is no key.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.shared.helper.AssetsHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaymentDetailsSchemesContainer {
    static final String assetFile = "generic/schemes.json";
    /**
     * Starts as an empty map so that init's size check triggers the first asset load; init then
     * replaces the whole map.
     */
    static Map<String, PaymentDetailsSchemeData> mData = new HashMap<String, PaymentDetailsSchemeData>();
    /**
     * Stays null until init builds it, and that null is what init tests before building.
     */
    static Map<PaymentDetailsScheme, String> mKeyLookupTable;

    /**
     * Null when the constructor's scheme is not in the lookup table; every getter checks it first.
     */
    String mKey;

    public PaymentDetailsSchemesContainer(PaymentDetailsScheme scheme) {
        init();
        if (mKeyLookupTable.containsKey(scheme)) {
            mKey = mKeyLookupTable.get(scheme);
        }
    }

    /**
     * Resolves in two steps, scheme to key and key to record, and returns null if either step
     * finds nothing, for example when a scheme is listed in the table but absent from the asset.
     */
    public static String schemeNameForScheme(PaymentDetailsScheme scheme) {
        init();
        if (!mKeyLookupTable.containsKey(scheme)) {
            return null;
        }
        String key = mKeyLookupTable.get(scheme);
        if (!mData.containsKey(key)) {
            return null;
        }
        return mData.get(key).name;
    }

    /**
     * Scans the table's values in turn; since no two values repeat, at most one scheme matches,
     * and a null or unknown key returns null.
     */
    public static PaymentDetailsScheme schemeForKey(String key) {
        init();
        for (Map.Entry<PaymentDetailsScheme, String> entry : mKeyLookupTable.entrySet()) {
            if (entry.getValue().equals(key)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * The asset is mapped only while mData is empty, so an asset that maps to no entries is mapped
     * again on each call.
     */
    static void init() {
        if (mData.size() == 0) {
            mData = AssetsHandler.getInstance().mapJSONAsset(assetFile, PaymentDetailsSchemeData.class);
        }
        if (mKeyLookupTable == null) {
            initKeyLookupTable();
        }
    }

    /**
     * Returns a fresh list, so changing it leaves the table intact; its order follows HashMap
     * iteration, not the order of the puts.
     */
    public static List<PaymentDetailsScheme> getAllValidSchemes() {
        init();
        return new ArrayList<PaymentDetailsScheme>(mKeyLookupTable.keySet());
    }

    /**
     * Each key string is spelled the same as its enum constant. A new scheme needs an entry here
     * plus a matching record in the asset.
     */
    static void initKeyLookupTable() {
        mKeyLookupTable = new HashMap<PaymentDetailsScheme, String>();
        mKeyLookupTable.put(PaymentDetailsScheme.AMERICAN_EXPRESS, "AMERICAN_EXPRESS");
        mKeyLookupTable.put(PaymentDetailsScheme.DINERS, "DINERS");
        mKeyLookupTable.put(PaymentDetailsScheme.DISCOVER, "DISCOVER");
        mKeyLookupTable.put(PaymentDetailsScheme.JCB, "JCB");
        mKeyLookupTable.put(PaymentDetailsScheme.MAESTRO, "MAESTRO");
        mKeyLookupTable.put(PaymentDetailsScheme.MASTERCARD, "MASTERCARD");
        mKeyLookupTable.put(PaymentDetailsScheme.UNION_PAY, "UNION_PAY");
        mKeyLookupTable.put(PaymentDetailsScheme.VISA, "VISA");
        mKeyLookupTable.put(PaymentDetailsScheme.VISA_ELECTRON, "VISA_ELECTRON");
        mKeyLookupTable.put(PaymentDetailsScheme.VISA_INTERLINK, "VISA_INTERLINK");
        mKeyLookupTable.put(PaymentDetailsScheme.VISA_COMMON_DEBIT, "VISA_COMMON_DEBIT");
        mKeyLookupTable.put(PaymentDetailsScheme.MASTERCARD_COMMON_DEBIT, "MASTERCARD_COMMON_DEBIT");
        mKeyLookupTable.put(PaymentDetailsScheme.DISCOVER_COMMON_DEBIT, "DISCOVER_COMMON_DEBIT");
        mKeyLookupTable.put(PaymentDetailsScheme.GH_LINK, "GH_LINK");
    }


    public String getKey() {
        return mKey;
    }

    /**
     * Requires the asset to hold a record for mKey with a gateway; getMethod reads the same
     * gateway.
     */
    public String getBrand() {
        if (mKey == null) {
            return null;
        }
        return mData.get(mKey).gateway.brand;
    }

    public String getMethod() {
        if (mKey == null) {
            return null;
        }
        return mData.get(mKey).gateway.method;
    }

    public String getSchemeName() {
        if (mKey == null) {
            return null;
        }
        return mData.get(mKey).name;
    }

    public String[] getAids() {
        if (mKey == null) {
            return null;
        }
        return mData.get(mKey).aids;
    }

    public int[][] getBINNumberRanges() {
        if (mKey == null) {
            return null;
        }
        // bins is optional per record, and a record without it yields null rather than an empty
        // array.
        if (mData.get(mKey).bins != null) {
            return mData.get(mKey).bins.included;
        }
        return null;
    }
    public int[][] getBINNumberExcludes() {
        if (mKey == null) {
            return null;
        }

        if (mData.get(mKey).bins != null) {
            return mData.get(mKey).bins.excluded;
        }
        return null;
    }

    public boolean isMagstripeSupported() {
        if (mKey == null) {
            return false;
        }
        return mData.get(mKey).magstripeSupported;
    }

    public boolean isMagstripeLimitServiceCodeChecks() {
        if (mKey == null) {
            return false;
        }
        return mData.get(mKey).magstripeLimitServiceCodeChecks;
    }

    public boolean isMagstripeForcePin() {
        if (mKey == null) {
            return false;
        }
        return mData.get(mKey).magstripeForcePin;
    }

    public boolean isMagstripeAllowPinBypass() {
        if (mKey == null) {
            return false;
        }
        return mData.get(mKey).magstripeAllowPinBypass;
    }

    /**
     * A scheme with no key gets an empty array here, unlike the null returned by the other array
     * getters.
     */
    public int[] getMagstripeCoBrandedBins() {
        if (mKey == null) {
            return new int[0];
        }
        return mData.get(mKey).magstripeCoBrandedBins;
    }

    public static class PaymentDetailsSchemeData {
        public PaymentDetailsSchemeDataGateway gateway;
        public PaymentDetailsSchemeDataBins bins;
        public String[] aids;
        public String name;
        public boolean magstripeSupported;
        public boolean magstripeForcePin;
        public boolean magstripeAllowPinBypass;
        public boolean magstripeLimitServiceCodeChecks;
        public int magstripeCoBrandedBins[];
    }

    public static class PaymentDetailsSchemeDataGateway {
        public String brand;
        public String method;
    }

    public static class PaymentDetailsSchemeDataBins {
        public int included[][];
        public int excluded[][];
    }
}
