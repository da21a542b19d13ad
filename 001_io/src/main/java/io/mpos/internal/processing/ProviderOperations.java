/*
 * Base for groups of provider-backed operations; it keeps the Provider given at construction in a
 * protected field for subclasses.
 */
package io.mpos.internal.processing;

import io.mpos.provider.Provider;

public abstract class ProviderOperations {

    protected Provider provider;

    public ProviderOperations(Provider provider) {
        this.provider = provider;
    }
}
