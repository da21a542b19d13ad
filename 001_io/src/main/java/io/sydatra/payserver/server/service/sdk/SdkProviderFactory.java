package io.sydatra.payserver.server.service.sdk;

/**
 * Creates SDK providers that are not logged in yet.
 */
public interface SdkProviderFactory {
    SdkProvider create();
}
