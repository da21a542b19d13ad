/*
 * Resolves whitelist entries for an accessory by serial number suffix and then by type. It counts
 * the configuration as ready once the whitelist and processing options are set. Each entry whose
 * serial matches may overwrite the accessory's type before the type check, and a matching entry
 * marked deactivated ends the lookup with its own error.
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

public class OnlineConfiguration extends AbstractConfiguration {

    private static final String TAG = "OnlineConfig";

    @Override
    public Pair<Set<WhitelistAccessory>, MposError> getWhitelistAccessoryForAccessory(PaymentAccessory accessory) {
        if (getWhitelistAccessories() == null) {
            return Pair.create(null, new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED, "The accessory is not whitelisted"));
        }

        final Set<WhitelistAccessory> foundWhitelistAccessories = new LinkedHashSet<>();
        for (final WhitelistAccessory whitelistAccessory : getWhitelistAccessories()) {
            // Entries without a serial number can never match and are skipped before any type
            // change.
            if (whitelistAccessory.getSerialNumber() == null) {
                Log.d(TAG, "skipping: whitelist serial number is null");
                continue;
            }

            Log.d(TAG, "comparing serial of item:" + whitelistAccessory.getSerialNumber() + " to accessory:" + accessory.getAccessoryDetails().getSerialNumber());

            // Suffix match: an entry serial "00123456" matches an accessory serial "123456", but
            // not the reverse. A null accessory serial makes endsWith throw NullPointerException.
            if (!whitelistAccessory.getSerialNumber().endsWith(accessory.getAccessoryDetails().getSerialNumber())) {
                Log.d(TAG, "skipping: mismatch in serial number");
                continue;
            }

            Log.d(TAG, "pre comparing type of item:" + whitelistAccessory.getType() + " to accessory:" + accessory.getType());

            // Only serial-matched entries reach this point, so only they can rewrite the
            // accessory's type. A type mismatch below can then only arise when the accessory
            // supplies its own type.
            conditionallyUpdateAccessory(accessory, whitelistAccessory);

            Log.d(TAG, "post comparing type of item:" + whitelistAccessory.getType() + " to accessory:" + accessory.getType());

            if (whitelistAccessory.getType() == accessory.getType()) {
                if (whitelistAccessory.getStatus().equalsIgnoreCase("DEACTIVATED")) {
                    Log.e(TAG, "accessory is deactivated.");
                    // Returns at the first deactivated match and drops any matches already
                    // gathered, so a deactivated entry wins over active ones found earlier in the
                    // set.
                    return Pair.create(null, new DefaultMposError(ErrorType.ACCESSORY_DEACTIVATED, "The accessory is deactivated"));
                }

                Log.d(TAG, "found a match");
                foundWhitelistAccessories.add(whitelistAccessory);
            } else {
                Log.d(TAG, "skipping: mismatch in type");
            }
        }

        if (foundWhitelistAccessories.isEmpty()) {
            return Pair.create(null, new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED, "The accessory is not whitelisted"));
        }
        return Pair.create(foundWhitelistAccessories, null);
    }

    private void conditionallyUpdateAccessory(PaymentAccessory accessory, WhitelistAccessory whitelistAccessory) {
        // do not update accessories in the case where they are providing their own type
        if (accessory.isTypeProvidedByAccessory()){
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
                || getProcessingOptionsContainer() == null) {
            return false;
        }
        return true;
    }
}
