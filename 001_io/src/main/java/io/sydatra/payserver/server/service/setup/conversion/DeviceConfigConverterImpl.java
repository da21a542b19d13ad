/*
 * Turns a parsed DeviceConfig into SDK AccessoryParameters for connecting to the device, or into a
 * DeviceInformation record describing it. The device type picks the accessory family and the
 * comlink picks the builder. Keep-alive and idle texts, plus a secondary port for Bluetooth, are
 * applied only when present. An unsupported type or comlink ends in ServerSetupException.
 */
package io.sydatra.payserver.server.service.setup.conversion;

import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.accessories.parameters.MockBuilder;
import io.mpos.accessories.parameters.SerialPortBuilder;
import io.mpos.accessories.parameters.TcpBuilder;
import io.sydatra.payserver.bridge.model.server.DeviceInformation;
import io.sydatra.payserver.bridge.model.server.DeviceType;
import io.sydatra.payserver.server.exception.ServerSetupException;
import io.sydatra.payserver.server.service.setup.config.model.DeviceConfig;

import java.util.List;

public class DeviceConfigConverterImpl implements DeviceConfigConverter {

    @Override
    public AccessoryParameters toAccessoryParameters(final DeviceConfig deviceConfig) {
        // The family is resolved before the comlink switch, so an unsupported type fails even when
        // the comlink is valid.
        final AccessoryFamily family = deviceTypeToFamily(deviceConfig.getType());

        switch (deviceConfig.getComlink()) {
            case MOCK:
                MockBuilder mockBuilder = new AccessoryParameters.Builder(family).mocked();
                deviceConfig.getKeepAlive().ifPresent(keepAlive -> {
                    mockBuilder.keepAlive(keepAlive);
                });
                deviceConfig.getIdleScreenText().ifPresent(texts -> {
                    mockBuilder.idleText(toStringArray(texts));
                });
                return mockBuilder.build();
            case WIFI:
                // WIFI needs both remote and port. An absent value makes get() throw
                // NoSuchElementException, and a port string that is not a number, such as "80a",
                // makes parseInt throw NumberFormatException.
                TcpBuilder wirelessBuilder = new AccessoryParameters.Builder(family).tcp(deviceConfig.getRemote().get(), Integer.parseInt(deviceConfig.getPort().get()));
                deviceConfig.getKeepAlive().ifPresent(keepAlive -> {
                    wirelessBuilder.keepAlive(keepAlive);
                });
                deviceConfig.getIdleScreenText().ifPresent(texts -> {
                    wirelessBuilder.idleText(toStringArray(texts));
                });
                return wirelessBuilder.build();
            case BLUETOOTH:
                // Bluetooth and USB both open a serial port named by the port string; only
                // Bluetooth also takes a secondary port.
                SerialPortBuilder bluetoothBuilder = new AccessoryParameters.Builder(family).serialPort(deviceConfig.getPort().get());
                deviceConfig.getKeepAlive().ifPresent(keepAlive -> {
                    bluetoothBuilder.keepAlive(keepAlive);
                });
                deviceConfig.getSecondaryPort().ifPresent(secondaryPort -> {
                    bluetoothBuilder.secondaryPort(secondaryPort);
                });
                deviceConfig.getIdleScreenText().ifPresent(texts -> {
                    bluetoothBuilder.idleText(toStringArray(texts));
                });
                return bluetoothBuilder.build();
            case USB:
                SerialPortBuilder usbBuilder = new AccessoryParameters.Builder(family).serialPort(deviceConfig.getPort().get());
                deviceConfig.getKeepAlive().ifPresent(keepAlive -> {
                    usbBuilder.keepAlive(keepAlive);
                });
                deviceConfig.getIdleScreenText().ifPresent(texts -> {
                    usbBuilder.idleText(toStringArray(texts));
                });
                return usbBuilder.build();
            default:
                throw new ServerSetupException("Cannot create SDK AccessoryParameters for device comlink: " + deviceConfig.getComlink());
        }
    }

    @Override
    public DeviceInformation toDeviceInformation(final DeviceConfig deviceConfig) {
        DeviceInformation information = new DeviceInformation();

        // The name is required here, since an empty Optional makes get() throw
        // NoSuchElementException. Identifier, type and comlink are copied as they are.
        information.setName(deviceConfig.getName().get());
        information.setIdentifier(deviceConfig.getIdentifier());
        information.setType(deviceConfig.getType());
        information.setComlink(deviceConfig.getComlink());

        return information;
    }

    /**
     * MOCK, MIURA and VERIFONE map to their SDK families; any other type throws
     * ServerSetupException.
     */
    private AccessoryFamily deviceTypeToFamily(DeviceType type) {
        switch (type) {
            case MOCK:
                return AccessoryFamily.MOCK;
            case MIURA:
                return AccessoryFamily.MIURA_MPI;
            case VERIFONE:
                return AccessoryFamily.VERIFONE_VIPA;
            default:
                throw new ServerSetupException("Cannot create SDK AccessoryFamily for device type: " + type);
        }
    }

    /**
     * A null or empty list gives a zero-length array rather than null. Otherwise the list is
     * copied in order, so ["Welcome","Tap card"] becomes a two-element array.
     */
    private String[] toStringArray(final List<String> list) {
        if (list == null || list.isEmpty()) {
            return new String[0];
        }
        String[] result = new String[list.size()];
        result = list.toArray(result);
        return result;
    }

}
