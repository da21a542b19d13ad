/*
 * Builds an OfflineConfiguration holding one whitelisted MOCK reader with a software, a firmware
 * and a configuration version, each with a requirement. It converts the configuration with
 * ConfigurationToConfigurationDtoConverter and checks that the details DTO of the first whitelist
 * reader keeps all three versions.
 */
package io.mpos.shared.offline;

import static org.junit.Assert.assertEquals;

import io.mpos.accessories.AccessoryType;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendWhiteListReaderDetailsDTO;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;
import io.mpos.shared.provider.configuration.OfflineConfiguration;

import java.util.Collections;

import org.junit.Test;

public class ConfigurationToConfigurationDtoConverterTest {

    @Test
    public void whitelistedReaderKeepsItsRequirements() {
        WhitelistAccessory accessory = new WhitelistAccessory("serial", "ACTIVE", "reader", AccessoryType.MOCK, null, null);
        accessory.setSoftwareVersion("1.0");
        accessory.addSoftwareRequirement(new WhitelistAccessoryRequirement("software"));
        accessory.setFirmwareVersion("2.0");
        accessory.addFirmwareRequirement(new WhitelistAccessoryRequirement("firmware"));
        accessory.setConfigurationVersion("3.0");
        accessory.addConfigRequirement(new WhitelistAccessoryRequirement("configuration"));
        OfflineConfiguration configuration = new OfflineConfiguration();
        // A single-element set, so get(0) on the converted reader list can only be this reader.
        configuration.setWhitelistAccessories(Collections.singleton(accessory));

        BackendWhiteListReaderDetailsDTO details = new ConfigurationToConfigurationDtoConverter(new DTOConversionHelper())
                .createConfigurationDto(configuration).getWhitelistReaders().get(0).getDetails();

        // The expected values come from the setXxxVersion calls, not from the names given to each
        // WhitelistAccessoryRequirement.
        assertEquals("1.0", details.getRequiredSoftware().getVersion());
        assertEquals("2.0", details.getRequiredFirmware().getVersion());
        assertEquals("3.0", details.getRequiredConfiguration().getVersion());
    }
}
