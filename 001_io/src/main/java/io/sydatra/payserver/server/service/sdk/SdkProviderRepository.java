package io.sydatra.payserver.server.service.sdk;

import java.util.Collection;
import java.util.Optional;

/**
 * The SDK providers of one connection: a default one and one per device.
 */
public interface SdkProviderRepository {
    Collection<SdkProvider> getAll();

    Optional<SdkProvider> getInitializedForDevice(String deviceIdentifier);

    Optional<SdkProvider> getInitializedDefault();

    void add(String deviceIdentifier, SdkProvider sdkProvider);

    void addDefault(SdkProvider sdkProvider);
}
