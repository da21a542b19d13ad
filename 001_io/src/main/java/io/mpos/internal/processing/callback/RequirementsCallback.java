/*
 * Receives the list of whitelist accessory requirements, or an MposError; it has the same shape as
 * WhitelistRequirementsCallback.
 */
package io.mpos.internal.processing.callback;

import io.mpos.errors.MposError;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;

import java.util.List;

public interface RequirementsCallback {
    void success(List<WhitelistAccessoryRequirement> requirementsInfo);

    void failure(MposError error);
}
