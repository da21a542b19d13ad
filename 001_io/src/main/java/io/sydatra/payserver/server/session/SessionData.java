package io.sydatra.payserver.server.session;

import io.sydatra.payserver.server.service.sdk.SdkProviderRepository;
import io.sydatra.payserver.server.service.sdk.SdkProviderRepositoryImpl;

/**
 * State of one client connection: the SDK providers it logs in and uses.
 */
public class SessionData {
    private final SdkProviderRepository sdkProviderRepository = new SdkProviderRepositoryImpl();

    public SdkProviderRepository getSdkProviderRepository() {
        return sdkProviderRepository;
    }
}
