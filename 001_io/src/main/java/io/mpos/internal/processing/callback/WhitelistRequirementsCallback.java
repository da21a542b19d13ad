/*
 * Receives the whitelist accessory requirements list, or an MposError; RequirementsCallback has
 * the same methods.
 */
package io.mpos.internal.processing.callback;

import io.mpos.errors.MposError;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;

import java.util.List;

public interface WhitelistRequirementsCallback {

    void success(List<WhitelistAccessoryRequirement> requirementsInfo);

    void failure(MposError error);
}
