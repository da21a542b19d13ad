/*
 * Maps accessory parameters to accessory options by calling the factory method that fits the
 * accessory family and, for most families, its connection type. resolveOptions picks the kind of
 * options from both fields, then applies the idle screen text and an optional locale.
 * resolveOptionsForFamily picks it from the family alone and applies neither. Both return null
 * when no case matches, and neither keeps state, so they can be called in any order.
 */
package io.mpos.app.accessory;

import io.mpos.accessories.AccessoryConnectionType;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.AccessoryOptions;
import io.mpos.accessories.AccessoryOptionsFactory;
import io.mpos.accessories.parameters.AccessoryParameters;

/**
 * Resolves {@link AccessoryParameters} to an {@link AccessoryOptions} instance.
 * Depending on the family and connection type of the parameters, the concrete type of the result will vary.
 */
public class AccessoryOptionsResolver {

    /**
     * Returns null for any family/connection pair not handled below, e.g. MIURA_MPI over
     * AUDIO_JACK or BBPOS_WISEPAD over TCP, so callers must check the result. Idle text and locale
     * are applied only to a non-null result.
     */
    public static AccessoryOptions resolveOptions(AccessoryOptionsFactory accessoryOptionsFactory, AccessoryParameters parameters) {
        AccessoryOptions result = null;
        AccessoryFamily family = parameters.getAccessoryFamily();
        AccessoryConnectionType connectionType = parameters.getAccessoryConnectionType();
        // Switching on the enum throws NullPointerException if getAccessoryFamily() returned null.
        switch (family) {
            case MIURA_MPI:
                if (connectionType == AccessoryConnectionType.EXTERNAL_ACCESSORY) {
                    // External-accessory connections become Bluetooth options, filtered by the
                    // name and address prefixes taken from the parameters.
                    result = accessoryOptionsFactory.createBluetoothOptions(parameters.getBluetoothNamePrefix(), parameters.getBluetoothAddressPrefix(), family);
                } else if (connectionType == AccessoryConnectionType.TCP) {
                    // TCP options use the remote and port carried in the parameters.
                    result = accessoryOptionsFactory.createTcpOptions(parameters.getAccessoryFamily(), parameters.getTcpRemote(), parameters.getTcpPort());
                }
                break;
            case BBPOS_CHIPPER:
            case VERIFONE_E105:
                if (connectionType == AccessoryConnectionType.AUDIO_JACK) {
                    result = accessoryOptionsFactory.createAudioJackOptions(family);
                }
                break;
            case BBPOS_WISEPAD:
            case SEWOO:
                if (connectionType == AccessoryConnectionType.EXTERNAL_ACCESSORY) {
                    result = accessoryOptionsFactory.createBluetoothOptions(parameters.getBluetoothNamePrefix(), parameters.getBluetoothAddressPrefix(), family);
                }
                break;
            case MOCK:
                // MOCK ignores the connection type, so any mock parameters produce mock options.
                result = accessoryOptionsFactory.createMockOptions();
                break;

        }

        // common and optional parameters
        if (result != null) {
            // The idle text is set even when it is null, unlike the locale below.
            result.setIdleScreenText(parameters.getIdleText());
            // The locale is applied only when one is given; otherwise the options keep whatever
            // locale the factory gave them.
            if (parameters.getLocale() != null) {
                result.setLocale(parameters.getLocale());
            }
        }

        return result;
    }

    /**
     * Family-only variant with no name or address prefixes, no TCP, no idle text and no locale.
     * MIURA_MPI, BBPOS_WISEPAD and SEWOO all get Bluetooth options, and any family without a case
     * returns null.
     */
    @Deprecated
    public static AccessoryOptions resolveOptionsForFamily(AccessoryOptionsFactory accessoryOptionsFactory, AccessoryFamily family) {
        AccessoryOptions result = null;
        switch (family) {
            case MIURA_MPI:
            case BBPOS_WISEPAD:
                result = accessoryOptionsFactory.createBluetoothOptions(null, null, family);
                break;
            case VERIFONE_E105:
            case BBPOS_CHIPPER:
                result = accessoryOptionsFactory.createAudioJackOptions(family);
                break;
            case SEWOO:
                result = accessoryOptionsFactory.createBluetoothOptions(null, null, family);
                break;
            case MOCK:
                result = accessoryOptionsFactory.createMockOptions();
                break;
        }

        return result;
    }

}
