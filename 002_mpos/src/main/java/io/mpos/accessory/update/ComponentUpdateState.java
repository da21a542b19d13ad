/*
 * Holds one component's result for the update report: a done flag, a version and the items sent to
 * the server. The update workflow fills it; all fields stay at their defaults until set.
 */
package io.mpos.accessory.update;

import io.mpos.shared.workflows.accessory.ConfigurationItem;

public class ComponentUpdateState {
    private boolean done;
    private String version;
    /**
     * Null until a step or the server report sets it; the update workflow treats null as "fill
     * from the device's reported version".
     */
    private ConfigurationItem[] items;

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public ConfigurationItem[] getItems() {
        return items;
    }

    public void setItems(ConfigurationItem[] items) {
        this.items = items;
    }
}
