/*
 * Resolves whitelist entries for an accessory by accessory type alone, without comparing serial
 * numbers. It counts the configuration as ready only when the whitelist, processing options,
 * merchant details and active token are all set. While scanning, it may overwrite the accessory's
 * own type with each entry's type.
 */
package io.mpos.shared.provider.configuration;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.util.Pair;

import java.util.LinkedHashSet;
import java.util.Set;

public class OfflineConfiguration extends AbstractConfiguration {

    private static final String TAG = "OfflineConfig";

    @Override
    public Pair<Set<WhitelistAccessory>, MposError> getWhitelistAccessoryForAccessory(PaymentAccessory accessory) {
        if (getWhitelistAccessories() == null) {
            return Pair.create(null, new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED, "The accessory is not whitelisted"));
        }

        // Keeps matches in whitelist iteration order.
        Set<WhitelistAccessory> foundWhitelistAccessories = new LinkedHashSet<>();

        for (WhitelistAccessory whitelistAccessory : getWhitelistAccessories()) {
            Log.d(TAG, "pre comparing type of item:" + whitelistAccessory.getType() + " to accessory:" + accessory.getType());

            // Runs before the type check, so unless the accessory supplies its own type, its type
            // is set to each entry's type in turn and the check below always passes. Example: an
            // accessory of type A and entries [B active, A deactivated]. The first entry sets the
            // type to B and is kept; the second sets it back to A and is skipped. The result holds
            // the B entry, and the accessory ends with type A.
            conditionallyUpdateAccessory(accessory, whitelistAccessory);

            Log.d(TAG, "post comparing type of item:" + whitelistAccessory.getType() + " to accessory:" + accessory.getType());


            if (whitelistAccessory.getType() != accessory.getType()) {
                Log.d(TAG, "skipping: mismatch in type");
                continue;
            }


            // A deactivated entry is only skipped here, whereas OnlineConfiguration ends the
            // lookup with a deactivation error.
            if (whitelistAccessory.getStatus().equalsIgnoreCase("DEACTIVATED")) {
                Log.e(TAG, "accessory is deactivated.");
                continue;
            }

            Log.d(TAG, "found a match");
            foundWhitelistAccessories.add(whitelistAccessory);
        }

        if (foundWhitelistAccessories.isEmpty()) {
            return Pair.create(null, new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED, "The accessory is not whitelisted"));
        }

        return Pair.create(foundWhitelistAccessories, null);
    }

    /**
     * Changes the caller's accessory object, so after a lookup its type is the type of the last
     * entry compared.
     */
    private void conditionallyUpdateAccessory(PaymentAccessory accessory, WhitelistAccessory whitelistAccessory) {
        // do not update accessories in the case where they are providing their own type
        if (accessory.isTypeProvidedByAccessory()) {
            return;
        }

        if (accessory.getType() != whitelistAccessory.getType()) {
            // apply the configuration to the accessory that is passed in.
            accessory.setType(whitelistAccessory.getType());
            Log.d(TAG, "server indicates different accessory type:" + whitelistAccessory.getType()+ " applying this now");
        }
    }


    @Override
    public boolean isConfigured() {
        if (getWhitelistAccessories() == null
                || getProcessingOptionsContainer() == null
                || getMerchantDetails() == null
                || getActiveToken() == null) {
            return false;
        }
        return true;
    }
}
