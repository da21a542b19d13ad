/*
 * Builds AccessoryOptions that pair an accessory family with a connection type and with the locale
 * given to the constructor, and attaches connection filters where needed. Bluetooth options may
 * carry name and address prefix filters, and for MIURA_MPI they also get a fixed set of extra
 * filters. TCP options carry the host and port. Serial port options are refused with an
 * MposRuntimeException. Mock options use connection type UNKNOWN, which AccessoryFactory never
 * reads for the mock family.
 */
package io.mpos.accessories.factory;

import io.mpos.accessories.AccessoryConnectionType;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.AccessoryOptions;
import io.mpos.accessories.AccessoryOptionsFactory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.shared.accessories.BluetoothAccessoryOptionsFilters;
import io.mpos.shared.accessories.DefaultAccessoryOptions;
import io.mpos.shared.accessories.TcpAccessoryOptionsFilters;

import java.util.Collections;
import java.util.Locale;

public class DefaultAccessoryOptionsFactory implements AccessoryOptionsFactory {
    /**
     * Copied into every options object this factory creates. It is package-private and not final,
     * so a change affects only options created afterwards.
     */
    Locale locale;

    public DefaultAccessoryOptionsFactory(Locale locale) {
        this.locale = locale;
    }

    /**
     * Produces the same filters as the prefix-first overload with the arguments in a different
     * order; a null or empty name adds no name filter. accessoryFamily must not be null, because
     * equals is called on it.
     */
    @Override
    public AccessoryOptions createBluetoothOptions(AccessoryFamily accessoryFamily, String deviceAddress, String accessoryName) {
        AccessoryOptions options = new DefaultAccessoryOptions(accessoryFamily, AccessoryConnectionType.EXTERNAL_ACCESSORY, locale);

        BluetoothAccessoryOptionsFilters filters = new BluetoothAccessoryOptionsFilters();

        if (accessoryName != null && accessoryName.length() > 0) {
            filters.setRequiredNamePrefix(accessoryName);
        }

        // A null or empty address adds no address filter.
        if (deviceAddress != null && deviceAddress.length() > 0) {
            filters.setRequiredAddressPrefix(deviceAddress);
        }

        if (accessoryFamily.equals(AccessoryFamily.MIURA_MPI)) {
            applyMiuraFilters(filters);
        }

        options.setFilters(filters);

        return options;
    }

    /**
     * Example: namePrefix "Reader", addressPrefix "" and family MIURA_MPI give a name-prefix
     * filter and no address filter, plus the Miura filters. All Bluetooth options use the
     * EXTERNAL_ACCESSORY connection type.
     */
    @Override
    public AccessoryOptions createBluetoothOptions(String namePrefix, String addressPrefix, AccessoryFamily accessoryFamily) {
        AccessoryOptions options = new DefaultAccessoryOptions(accessoryFamily, AccessoryConnectionType.EXTERNAL_ACCESSORY, locale);

        BluetoothAccessoryOptionsFilters filters = new BluetoothAccessoryOptionsFilters();

        if (namePrefix != null && namePrefix.length() > 0) {
            filters.setRequiredNamePrefix(namePrefix);
        }

        if (addressPrefix != null && addressPrefix.length() > 0) {
            filters.setRequiredAddressPrefix(addressPrefix);
        }

        if (accessoryFamily.equals(AccessoryFamily.MIURA_MPI)) {
            applyMiuraFilters(filters);
        }

        options.setFilters(filters);

        return options;
    }

    @Override
    public AccessoryOptions createBluetoothOptions(AccessoryFamily accessoryFamily) {
        // With both prefixes null, no prefix filter is set, so only a Miura family ends up with
        // any filters at all.
        return createBluetoothOptions(null, null, accessoryFamily);
    }

    @Override
    public AccessoryOptions createAudioJackOptions(AccessoryFamily accessoryFamily) {
        // Audio-jack options get no filters object.
        return new DefaultAccessoryOptions(accessoryFamily, AccessoryConnectionType.AUDIO_JACK, locale);
    }

    @Override
    public AccessoryOptions createSewooOptions() {
        // Because the connection type is EXTERNAL_ACCESSORY, AccessoryFactory reaches the Sewoo
        // module through its SEWOO family check in that case.
        return new DefaultAccessoryOptions(AccessoryFamily.SEWOO, AccessoryConnectionType.EXTERNAL_ACCESSORY, locale);
    }

    @Override
    public AccessoryOptions createSerialPortOptions(AccessoryFamily family, String devicePath) {
        // Throws for every input; neither argument is read.
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Requested accessory options are not available on this platform.");
    }

    @Override
    public AccessoryOptions createTcpOptions(AccessoryFamily accessoryFamily, String ip, int port) {
        AccessoryOptions options = new DefaultAccessoryOptions(accessoryFamily, AccessoryConnectionType.TCP, locale);
        // The IP and port go into the filter unchecked.
        options.setFilters(new TcpAccessoryOptionsFilters(ip, port));
        return options;
    }

    @Override
    public AccessoryOptions createMockOptions() {
        return new DefaultAccessoryOptions(AccessoryFamily.MOCK, AccessoryConnectionType.UNKNOWN, locale);
    }

    // Bluetooth filters for Miura devices: required device class, preferred address prefixes and excluded services
    private void applyMiuraFilters(BluetoothAccessoryOptionsFilters filters) {
        filters.setRequiredDeviceClasses(Collections.singleton(0x518));
        filters.addPreferredAddressPrefix("20:13");
        filters.addPreferredAddressPrefix("5C:F3");
        filters.setPreferredExcludedServices(0xF72000);
    }
}
