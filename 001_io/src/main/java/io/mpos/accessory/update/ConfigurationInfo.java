/*
 * Mutable holder for one configuration: a validity flag, a version string and its
 * ConfigurationItem array. Fields start as false and null until set, and the getter and setter
 * store and return the array reference without copying it.
 */
package io.mpos.accessory.update;

import io.mpos.shared.workflows.accessory.ConfigurationItem;

public final class ConfigurationInfo {

    private boolean valid;
    private String version;
    private ConfigurationItem[] items;

    public final boolean isValid() {
        return valid;
    }

    public final void setValid(boolean valid) {
        this.valid = valid;
    }

    public final String getVersion() {
        return version;
    }

    public final void setVersion(String version) {
        this.version = version;
    }

    public final ConfigurationItem[] getItems() {
        return items;
    }

    public final void setItems(ConfigurationItem[] items) {
        this.items = items;
    }
}
