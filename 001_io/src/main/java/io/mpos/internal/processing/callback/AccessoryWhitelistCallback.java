/*
 * Receives a fetched whitelist set together with a ProcessingOptionsContainer on success, or an
 * MposError on failure.
 */
package io.mpos.internal.processing.callback;

import io.mpos.errors.MposError;
import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.shared.provider.WhitelistAccessory;

import java.util.Set;

public interface AccessoryWhitelistCallback {

    void success(Set<WhitelistAccessory> whitelistSet, ProcessingOptionsContainer optionsContainer);

    void failure(MposError error);
}
