package io.mpos.shared.accessories;

/**
 * Accessory capabilities that a transaction lookup reports along with the transaction. Callers
 * build it from a single flag (the mock backends always pass false) and no caller reads it yet.
 */
public class AdditionalAccessoryCapabilities {

    private final boolean capable;

    public AdditionalAccessoryCapabilities(boolean capable) {
        this.capable = capable;
    }
}
