/*
 * Sets up and tears down one connection's SDK providers. initialize fills the given repository
 * with a default provider and one fresh provider per device in the device repository. finalize
 * collects the accessory module providers behind the repository's providers, then disconnects each
 * connected device whose connection uses one of them.
 */
package io.sydatra.payserver.server.session;

import io.sydatra.payserver.server.service.resource.DeviceRepository;
import io.sydatra.payserver.server.service.sdk.SdkAccessoryModuleProvider;
import io.sydatra.payserver.server.service.sdk.SdkProvider;
import io.sydatra.payserver.server.service.sdk.SdkProviderFactory;
import io.sydatra.payserver.server.service.sdk.SdkProviderRepository;

import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives a connection one default provider and one provider per configured device, none of them
 * logged in yet.
 */
public class PayServerSessionImpl implements PayServerSession {

    private static final Logger logger = LoggerFactory.getLogger(PayServerSessionImpl.class);

    private SdkProviderFactory sdkProviderFactory;
    private DeviceRepository deviceRepository;

    @Inject
    public PayServerSessionImpl(SdkProviderFactory sdkProviderFactory, DeviceRepository deviceRepository) {
        this.sdkProviderFactory = sdkProviderFactory;
        this.deviceRepository = deviceRepository;
    }

    @Override
    public void initialize(SdkProviderRepository sdkProviderRepository) {
        sdkProviderRepository.addDefault(sdkProviderFactory.create());
        // Each device gets its own new provider, keyed by the device's information identifier.
        deviceRepository.getAll().forEach(device -> sdkProviderRepository.add(device.getInformation().getIdentifier(), sdkProviderFactory.create()));
    }

    /**
     * Devices left connected through this connection's providers are disconnected.
     */
    @Override
    public void finalize(SdkProviderRepository sdkProviderRepository) {
        // Collected into a set, so the per-device filter below is a membership test.
        Set<SdkAccessoryModuleProvider> moduleProviders = sdkProviderRepository.getAll().stream()
                .map(SdkProvider::getSdkAccessoryModuleProvider)
                .collect(Collectors.toSet());
        deviceRepository.getAll().stream()
                .filter(device -> device.getDeviceConnection().isConnected()
                        && moduleProviders.contains(device.getDeviceConnection().getSdkAccessoryModuleProvider()))
                .forEach(device -> {
                    // A failed disconnect is only logged through the callback; it does not stop
                    // the loop.
                    device.getDeviceConnection().getSdkAccessoryModuleProvider().disconnectDevice(error -> {
                        if (error != null) {
                            logger.error("An error occured when trying to disconnect", error);
                        }
                    });
                    // The device is marked disconnected whether or not the callback reports an
                    // error.
                    device.getDeviceConnection().setDisconnected();
                });
    }
}
