/*
 * Reports the result of a reference lookup as only a merchant identifier string.
 */
package io.mpos.app.provider.callbacks;

public interface ReferenceCallback {

    void success(String merchantIdentifier);
}
