package io.mpos.emv.network.sydatra.backend.metrics.keys;

import io.mpos.offline.transaction.UuidHelper;

/**
 * Hands out fresh identifiers: a storage key for each metrics record and a request id for each
 * batch submission. Every call returns a new random value.
 */
public class MetricsKeys {

    public String getKey() {
        return UuidHelper.generate();
    }

    public String getRequestId() {
        return UuidHelper.generate();
    }
}
