/*
 * Assembles the set of whitelisted accessories for a mock provider. It starts with three fixed
 * entries, one each for three accessory types, then adds one entry per accessory registered
 * through addAccessory. With INCLUDE_CONNECTED it also adds one entry per accessory the provider
 * reports. Every entry is ACTIVE and carries the same fixed string as its third argument.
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

public final class MockWhitelistFactory {

    private Provider provider;

    /**
     * Holds accessories registered via addAccessory. They are kept across calls and never removed,
     * so every later whitelist includes them.
     */
    private Set<Accessory> accessories = new HashSet<>();

    public MockWhitelistFactory(Provider provider) {
        this.provider = provider;
    }

    public final void addAccessory(Accessory accessory) {
        accessories.add(accessory);
    }

    public final Set<WhitelistAccessory> getWhitelistAccessories(MockConfiguration.WhitelistBehavior whitelistBehavior) {
        Set<WhitelistAccessory> returnList = new HashSet<>();

        returnList.add(new WhitelistAccessory("06045370",
                "ACTIVE",
                "05987746-d78f-4e42-9876-618e57157ca7",
                AccessoryType.MOCK,
                "06045370",
                null
        ));
        returnList.add(new WhitelistAccessory("06045371",
                "ACTIVE",
                "05987746-d78f-4e42-9876-618e57157ca7",
                AccessoryType.MIURA_SHUTTLE,
                "06045371",
                null
        ));
        returnList.add(new WhitelistAccessory("06045372",
                "ACTIVE",
                "05987746-d78f-4e42-9876-618e57157ca7",
                AccessoryType.VERIFONE_E105,
                "06045372",
                null
        ));

        for (Accessory accessory : accessories) {
            returnList.add(createWhitelistAccessory(accessory));
        }

        // Any other behavior ignores the accessories the provider reports.
        if (whitelistBehavior == MockConfiguration.WhitelistBehavior.INCLUDE_CONNECTED) {
            for (Accessory accessory : provider.getAccessories()) {
                returnList.add(createWhitelistAccessory(accessory));
            }
        }
        return returnList;
    }

    /**
     * The accessory's serial number fills both the first and fifth arguments, matching the layout
     * of the fixed entries.
     */
    private static WhitelistAccessory createWhitelistAccessory(Accessory accessory) {

        AccessoryDetails accessoryDetails = accessory.getAccessoryDetails();

        WhitelistAccessory whitelistAccessory = new WhitelistAccessory(accessoryDetails.getSerialNumber(),
                "ACTIVE",
                "05987746-d78f-4e42-9876-618e57157ca7",
                accessory.getType(),
                accessoryDetails.getSerialNumber(),
                null
        );

        // MOCK accessories get DEVICE_PERFORMS_CHECK. All others get OK, with no required
        // configuration, software or firmware and an empty set of required encryption.
        if (accessory.getType() == AccessoryType.MOCK) {
            whitelistAccessory.setUpdateStatus(WhitelistAccessory.UpdateStatus.DEVICE_PERFORMS_CHECK);
        } else {
            whitelistAccessory.setUpdateStatus(WhitelistAccessory.UpdateStatus.OK);
            whitelistAccessory.setRequiredConfiguration(null);
            whitelistAccessory.setRequiredSoftware(null);
            whitelistAccessory.setRequiredFirmware(null);
            whitelistAccessory.setRequiredEncryption(EnumSet.noneOf(WhitelistAccessory.RequiredEncryption.class));
        }
        return whitelistAccessory;
    }

}
