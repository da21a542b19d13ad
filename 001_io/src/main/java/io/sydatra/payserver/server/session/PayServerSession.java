package io.sydatra.payserver.server.session;

import io.sydatra.payserver.server.service.sdk.SdkProviderRepository;

/**
 * Sets up the SDK providers of a connection when it opens and releases them when it closes.
 */
public interface PayServerSession {
    void initialize(SdkProviderRepository sdkProviderRepository);

    void finalize(SdkProviderRepository sdkProviderRepository);
}
