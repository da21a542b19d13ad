/*
 * Callbacks for reading the accessory configuration: success hands over a set of
 * ConfigurationItems, failure hands over an MposError.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.workflows.accessory.ConfigurationItem;
import java.util.Set;

/**
 * The configuration read from the accessory.
 */
public interface SystemGetConfigurationListener {

    void success(Accessory accessory, Set<ConfigurationItem> configurationItems);

    void failure(Accessory accessory, MposError error);
}
