package io.mpos.accessory.callback;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;

import java.util.List;

/**
 * Callback interface for requests to fetch {@link WhitelistAccessoryRequirement}
 * for a general {@link Accessory}.
 */
public interface AccessoryRequirementsCallback {
    /**
     * Callback to indicate that the requirements were successfully fetched
     * 
     * @param accessory
     *            the {@link Accessory} that the requirements were fetched for
     * @param requirements
     *            the backend response
     */
    void deliverRequirements(Accessory accessory,
            List<WhitelistAccessoryRequirement> requirements);

    /**
     * Callback to indicate that fetching requirements was not successful
     * 
     * @param accessory
     *            the {@link Accessory} related to this request
     * @param error
     *            the {@link MposError} that occurred
     */
    void deliverError(Accessory accessory, MposError error);
}
