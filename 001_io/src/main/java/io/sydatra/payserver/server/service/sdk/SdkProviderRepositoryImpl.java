/*
 * Keeps SdkProvider instances in a map keyed by device identifier, with one extra entry under a
 * fixed internal key for the default provider. Lookups return a provider only if it exists and
 * reports isInitialized, so a provider that is registered but not initialized looks the same as a
 * missing one.
 */
package io.sydatra.payserver.server.service.sdk;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Simple repository - default and provider for a terminal device
 */
public class SdkProviderRepositoryImpl implements SdkProviderRepository {

    /**
     * Map key reserved for the default provider; addDefault and getInitializedDefault both use it.
     */
    private static final String DEFAULT_KEY = "ee956e31-6e75-42a8-8c46-42806dc428dc";
    private Map<String, SdkProvider> sdkProviderMap;

    public SdkProviderRepositoryImpl() {
        this.sdkProviderMap = new HashMap<>();
    }

    @Override
    public Collection<SdkProvider> getAll() {
        // Returns the map's live values view, which includes uninitialized providers and the
        // default entry.
        return sdkProviderMap.values();
    }

    @Override
    public Optional<SdkProvider> getInitializedForDevice(String deviceIdentifier) {
        return Optional.ofNullable(sdkProviderMap.get(deviceIdentifier))
                .filter(SdkProvider::isInitialized);
    }

    @Override
    public Optional<SdkProvider> getInitializedDefault() {
        return Optional.ofNullable(sdkProviderMap.get(DEFAULT_KEY))
                .filter(SdkProvider::isInitialized);
    }

    @Override
    public void add(String deviceIdentifier, SdkProvider sdkProvider) {
        // Replaces any provider already stored for this identifier.
        sdkProviderMap.put(deviceIdentifier, sdkProvider);
    }

    @Override
    public void addDefault(SdkProvider sdkProvider) {
        sdkProviderMap.put(DEFAULT_KEY, sdkProvider);
    }


}
