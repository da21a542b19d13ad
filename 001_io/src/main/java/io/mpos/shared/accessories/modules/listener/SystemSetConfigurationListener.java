/*
 * Callbacks for a configuration upload: success takes the whitelist requirements that were
 * uploaded together with a finished flag, failure takes an MposError.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;
import java.util.List;

/**
 * The outcome of uploading configuration files to the accessory.
 */
public interface SystemSetConfigurationListener {

    void success(Accessory accessory, List<WhitelistAccessoryRequirement> configuration, boolean finished);

    void failure(Accessory accessory, MposError error);
}
