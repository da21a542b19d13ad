package io.mpos.accessory.callback;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.AccessoryKeys;

/**
 * Callback interface for requests to obtain a set of
 * {@link AccessoryKeys}.
 */
public interface AccessoryKeysCallback {
    /**
     * Callback to indicate that the keys were successfully fetched
     * 
     * @param accessory
     *            the {@link Accessory} that the keys were fetched for
     * @param generatedKeys
     *            the {@link AccessoryKeys}
     */
    void deliverKeys(Accessory accessory, AccessoryKeys generatedKeys);

    /**
     * Callback to indicate that fetching keys was not successful
     * 
     * @param accessory
     *            the {@link Accessory} related to this request
     * @param mposError
     *            the {@link MposError} describing the occurred error.
     */
    void deliverError(Accessory accessory, MposError mposError);
}
