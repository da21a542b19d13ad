/*
 * Holds Bluetooth-specific settings on top of AccessoryOptionsFilters: a set of required device
 * classes, required name and address prefixes, lists of preferred name and address prefixes, and
 * an int for excluded services. The class stores these values and applies none of them itself.
 */
package io.mpos.shared.accessories;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothAccessoryOptionsFilters extends AccessoryOptionsFilters {

    public static final UUID IAP_BLUETOOTH_UUID = UUID.fromString("00000000-deca-fade-deca-deafdecacaff");

    /**
     * Null until a set is given; the setter keeps the caller's set by reference.
     */
    private Set<Integer> mRequiredDeviceClasses = null;
    private String mRequiredNamePrefix;
    private String mRequiredAddressPrefix;
    /**
     * Both preference lists start empty, and their getters return the live lists, so changes made
     * through a getter change this filter.
     */
    private List<String> mPreferredNamePrefixes = new ArrayList<>();
    private List<String> mPreferredAddressPrefixes = new ArrayList<>();
    /**
     * Holds -1 until setPreferredExcludedServices stores a value.
     */
    private int mPreferredExcludedServices = -1;

    public Set<Integer> getRequiredDeviceClasses() {
        return mRequiredDeviceClasses;
    }

    public void setRequiredDeviceClasses(Set<Integer> requiredDeviceClasses) {
        mRequiredDeviceClasses = requiredDeviceClasses;
    }

    public void setRequiredNamePrefix(String requiredNamePrefix) {
        mRequiredNamePrefix = requiredNamePrefix;
    }

    public String getRequiredNamePrefix() {
        return mRequiredNamePrefix;
    }

    public void setRequiredAddressPrefix(String requiredAddressPrefix) {
        mRequiredAddressPrefix = requiredAddressPrefix;
    }

    public String getRequiredAddressPrefix() {
        return mRequiredAddressPrefix;
    }

    public List<String> getPreferredNamePrefixes() {
        return mPreferredNamePrefixes;
    }

    public List<String> getPreferredAddressPrefixes() {
        return mPreferredAddressPrefixes;
    }

    /**
     * Appends to the end of the list; duplicates and null are kept.
     */
    public void addPreferredNamePrefix(String name) {
        mPreferredNamePrefixes.add(name);
    }

    public void addPreferredAddressPrefix(String address) {
        mPreferredAddressPrefixes.add(address);
    }

    public void setPreferredExcludedServices(int preferredExcludedServices) {
        mPreferredExcludedServices = preferredExcludedServices;
    }

    public int getPreferredExcludedServices() {
        return mPreferredExcludedServices;
    }
}
