/*
 * Serves scheme data loaded once from a JSON asset into a static map keyed by each scheme's
 * serialized name. Static lookups and per-instance getters all call or rely on init, which fills
 * the map on first use and adds an empty entry for UNKNOWN. An instance stores only the serialized
 * key of one scheme; its getters read that key's entry from the shared map, so every instance sees
 * the same loaded data.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.shared.helper.AssetsHandler;
import io.mpos.shared.processors.sydatra.services.response.dto.serialization.PaymentDetailsSchemeSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps the assets/generic/schemes.json where PaymentDetailsSchemes are defined
 */
public class PaymentDetailsSchemesContainer {
    static final String assetFile = "generic/schemes.json";
    String key;
    /**
     * Shared by all instances and static methods. init replaces this empty map with the loaded
     * one.
     */
    static Map<String, PaymentDetailsSchemeData> data = new HashMap<String, PaymentDetailsSchemeData>();

    /**
     * A null scheme is treated as UNKNOWN, so the key always has an entry after init.
     */
    public PaymentDetailsSchemesContainer(
            PaymentDetailsScheme scheme
    ){
        init();
        if(scheme==null){
            scheme = PaymentDetailsScheme.UNKNOWN;
        }
        key = PaymentDetailsSchemeSerializer.getInstance().serialize(scheme);
    }

    public static String schemeNameForScheme(
            PaymentDetailsScheme scheme
    ){
        init();
        if(scheme==null){
            scheme = PaymentDetailsScheme.UNKNOWN;
        }
        String schemeKey = PaymentDetailsSchemeSerializer.getInstance().serialize(scheme);
        // A scheme missing from the asset file has no name here, like the UNKNOWN entry.
        PaymentDetailsSchemeData d = data.get(schemeKey);
        if(d==null){
            return null; //Scheme is not defined in the asset file
        }
        return d.name;
    }


    /**
     * Returns an empty array when the scheme has no entry. For UNKNOWN the entry exists, but its
     * aids field was never set, so the result is null.
     */
    public static String[] getAidsForScheme(
            PaymentDetailsScheme scheme
    ){
        init();
        if(scheme==null){
            scheme = PaymentDetailsScheme.UNKNOWN;
        }
        String schemeKey = PaymentDetailsSchemeSerializer.getInstance().serialize(scheme);
        PaymentDetailsSchemeData d = data.get(schemeKey);

        if(d==null){
            return new String[0]; //Scheme is not defined in the asset file
        }
        return d.aids;
    }

    /**
     * The map is loaded only while it is empty. Because the UNKNOWN entry is always added
     * afterwards, the map has at least one entry after the first call, and later calls never
     * reload even if the asset gave no schemes.
     */
    static void init(){
        if(data.size()==0){
            data = AssetsHandler.getInstance().mapJSONAsset(assetFile, PaymentDetailsSchemeData.class);
            String key = PaymentDetailsSchemeSerializer.getInstance().serialize(PaymentDetailsScheme.UNKNOWN);
            data.put(key, makeUnknownObj());
        }
    }

    /**
     * Only bins is set, and its included and excluded arrays stay null. The name, aids and
     * co-branded bins are null, and every boolean is false.
     */
    private static PaymentDetailsSchemeData makeUnknownObj(){
        PaymentDetailsSchemeData out = new PaymentDetailsSchemeData();
        out.bins = new PaymentDetailsSchemeDataBins();
        return out;
    }


    /**
     * Lists every enum constant except UNKNOWN, in declaration order, whether or not the asset
     * defines it. With five constants, for example, the list has room for and holds four.
     */
    public static List<PaymentDetailsScheme> getAllValidSchemes(){
        List<PaymentDetailsScheme> schemes = new ArrayList<PaymentDetailsScheme>(PaymentDetailsScheme.values().length-1);
        for(PaymentDetailsScheme scheme : PaymentDetailsScheme.values()){
            if(!scheme.equals(PaymentDetailsScheme.UNKNOWN)){
                schemes.add(scheme);
            }
        }
        return schemes;
    }

    public String getKey(){
        return key;
    }

    /**
     * The per-instance getters read data.get(key) directly, so they expect the scheme to be
     * defined in the asset or to be UNKNOWN.
     */
    public String getSchemeName(){
        return data.get(key).name;
    }

    public String[] getAids(){
        return data.get(key).aids;
    }

    /**
     * Returns null when the entry has no bins object. For UNKNOWN the bins object exists but its
     * arrays are null, so the result is null as well.
     */
    public int[][] getBINNumberRanges(){
        if(data.get(key).bins!=null) {
            return data.get(key).bins.included;
        }
        return null;
    }

    public int[][] getBINNumberExcludes(){
        if(data.get(key).bins!=null) {
            return data.get(key).bins.excluded;
        }
        return null;
    }

    public boolean isMagstripeSupported(){
        return data.get(key).magstripeSupported;
    }

    public boolean isMagstripeLimitServiceCodeChecks(){
        return data.get(key).magstripeLimitServiceCodeChecks;
    }

    public boolean isMagstripeForcePin(){
        return data.get(key).magstripeForcePin;
    }

    public boolean isMagstripeAllowPinBypass(){
        return data.get(key).magstripeAllowPinBypass;
    }

    public int[] getMagstripeCoBrandedBins(){
        return data.get(key).magstripeCoBrandedBins;
    }

    public static class PaymentDetailsSchemeDataBins{
        public int[][] included;
        public int[][] excluded;
    }

    public static class PaymentDetailsSchemeData{
        public String[] aids;
        public PaymentDetailsSchemeDataBins bins;
        public String name;
        public boolean magstripeSupported;
        public boolean magstripeAllowPinBypass;
        public boolean magstripeForcePin;
        public boolean magstripeLimitServiceCodeChecks;
        public int[] magstripeCoBrandedBins;
    }
}
