/*
 * Receives the outcome of an accessory key fetch: the keys on success or an MposError.
 */
package io.mpos.internal.processing.callback;

import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.AccessoryKeys;

public interface AccessoryKeysCallback {
    void success(AccessoryKeys accessoryKeys);

    void failure(MposError error);
}
