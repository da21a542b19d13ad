/*
 * Holds Bluetooth-specific matching criteria for accessory discovery: a required device class,
 * name prefix and address prefix, plus lists of preferred name and address prefixes and a
 * preferred excluded-services value; it only stores these values and applies none of them itself.
 */
package io.mpos.shared.accessories;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothAccessoryOptionsFilters extends AccessoryOptionsFilters {

    public static final UUID IAP_BLUETOOTH_UUID = UUID.fromString("00000000-deca-fade-deca-deafdecacaff");

    /**
     * Stays at -1 until setRequiredDeviceClass is called.
     */
    private int mRequiredDeviceClass = -1;

    private String mRequiredNamePrefix;
    private String mRequiredAddressPrefix;

    /**
     * The getters return these lists themselves rather than copies, so a caller that modifies a
     * returned list changes the filter.
     */
    private List<String> mPreferredNamePrefixes = new ArrayList<>();

    private List<String> mPreferredAddressPrefixes = new ArrayList<>();
    /**
     * Starts at -1, like the required device class.
     */
    private int mPreferredExcludedServices = -1;

    public int getRequiredDeviceClass() {
        return mRequiredDeviceClass;
    }

    public void setRequiredDeviceClass(int requiredDeviceClass) {
        this.mRequiredDeviceClass = requiredDeviceClass;
    }

    public void setRequiredNamePrefix(String mRequiredNamePrefix) {
        this.mRequiredNamePrefix = mRequiredNamePrefix;
    }

    public String getRequiredNamePrefix() {
        return mRequiredNamePrefix;
    }

    public void setRequiredAddressPrefix(String mRequiredAddressPrefix) {
        this.mRequiredAddressPrefix = mRequiredAddressPrefix;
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

    public void addPreferredNamePrefix(String prefix) {
        mPreferredNamePrefixes.add(prefix);
    }

    public void addPreferredAddressPrefix(String prefix) {
        mPreferredAddressPrefixes.add(prefix);
    }

    public void setPreferredExcludedServices(int preferredExcludedServices) {
        mPreferredExcludedServices = preferredExcludedServices;
    }

    public int getPreferredExcludedServices() {
        return mPreferredExcludedServices;
    }
}
