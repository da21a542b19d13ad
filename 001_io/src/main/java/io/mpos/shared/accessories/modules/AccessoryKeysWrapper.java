package io.mpos.shared.accessories.modules;

import java.util.Map;

/**
 * Reads the certificates and the IKSN out of the data an accessory returned when its encryption
 * was initialized, to request keys for it.
 */
public class AccessoryKeysWrapper {

    public static final String PRODUCT_SIGNING = "productSigning";
    public static final String TERMINAL = "terminal";
    public static final String TEMPORARY_KEY_LOADING = "temporaryKeyLoading";
    public static final String IKSN = "iksn";

    private final Map<String, Object> mData;

    public AccessoryKeysWrapper(Map<String, Object> data) {
        mData = data;
    }

    public String getProductSigning() {
        return (String) mData.get(PRODUCT_SIGNING);
    }

    public String getTerminal() {
        return (String) mData.get(TERMINAL);
    }

    public String getTemporaryKeyLoading() {
        return (String) mData.get(TEMPORARY_KEY_LOADING);
    }

    public String getIksn() {
        return (String) mData.get(IKSN);
    }
}
