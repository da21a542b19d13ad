/*
 * Builds the set of whitelist entries that the mock provider reports as approved accessories. Two
 * fixed ACTIVE entries are always added first, then one entry per accessory registered through
 * addAccessory and, only when the caller asks for INCLUDE_CONNECTED, one per accessory the
 * provider currently lists. Every real accessory is converted by toWhitelistAccessory, so
 * registered and connected accessories get identical entries. Whether the same accessory reached
 * by both routes yields one entry or two depends on WhitelistAccessory's equality.
 */
package io.mpos.mock.support;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryDetails;
import io.mpos.accessories.AccessoryType;
import io.mpos.mock.MockConfiguration;
import io.mpos.provider.Provider;
import io.mpos.shared.provider.WhitelistAccessory;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class AccessoryWhitelistFactory {
    private Provider provider;
    /**
     * Accessories registered before createWhitelist is called; they stay here and are included in
     * every later whitelist.
     */
    private Set<Accessory> accessories = new HashSet<Accessory>();

    public AccessoryWhitelistFactory(Provider provider) {
        this.provider = provider;
    }

    public void addAccessory(Accessory accessory) {
        this.accessories.add(accessory);
    }

    public Set<WhitelistAccessory> createWhitelist(MockConfiguration.WhitelistBehavior whitelistBehavior) {
        Set<WhitelistAccessory> whitelist = new HashSet<WhitelistAccessory>();

        whitelist.add(new WhitelistAccessory("06045370", "ACTIVE", "05987746-d78f-4e42-9876-618e57157ca7", AccessoryType.MOCK, "06045370", null));
        whitelist.add(new WhitelistAccessory("06045371", "ACTIVE", "05987746-d78f-4e42-9876-618e57157ca7", AccessoryType.MIURA_SHUTTLE, "06045371", null));

        for (Accessory current : this.accessories) {
            whitelist.add(toWhitelistAccessory((current)));
        }

        // Any other behavior limits the result to the two fixed entries plus the registered
        // accessories.
        if (whitelistBehavior == MockConfiguration.WhitelistBehavior.INCLUDE_CONNECTED)
            for (Accessory current : provider.getAccessories()) {
                whitelist.add(toWhitelistAccessory((current)));
            }

        return whitelist;

    }

    /**
     * Uses the accessory's serial number for both the first and fifth constructor arguments and
     * keeps its own type, so each entry describes that exact device.
     */
    private WhitelistAccessory toWhitelistAccessory(Accessory value) {
        final AccessoryDetails details = value.getAccessoryDetails();
        WhitelistAccessory whitelistAccessory = new WhitelistAccessory(details.getSerialNumber(),
                "ACTIVE",
                "05987746-d78f-4e42-9876-618e57157ca7",
                value.getType(),
                details.getSerialNumber(),
                null);
        // mock accessories check for updates themselves, all others need none
        if (value.getType() == AccessoryType.MOCK) {
            whitelistAccessory.setUpdateStatus(WhitelistAccessory.UpdateStatus.DEVICE_PERFORMS_CHECK);
        } else {
            // Non-mock devices get status OK with every requirement cleared and an empty
            // encryption set, so nothing is demanded of them before use.
            whitelistAccessory.setUpdateStatus(WhitelistAccessory.UpdateStatus.OK);
            whitelistAccessory.setRequiredConfiguration(null);
            whitelistAccessory.setRequiredSoftware(null);
            whitelistAccessory.setRequiredFirmware(null);
            whitelistAccessory.setRequiredEncryption(EnumSet.noneOf(WhitelistAccessory.RequiredEncryption.class));
        }
        return whitelistAccessory;
    }

}
