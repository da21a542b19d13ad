/*
 * Callbacks for an APDU-exchanging handler: onResponse carries a request with its response bytes,
 * and the other methods report the outcome.
 */
package io.mpos.accessories.vipa.operations.callbacks;

import io.mpos.accessories.vipa.commands.VipaHandler;
import io.mpos.errors.MposError;

public interface ApduListener {
    void onResponse(VipaHandler commandHandler, byte[] request, byte[] response);

    void onSuccess(VipaHandler commandHandler);

    void onContinue(VipaHandler commandHandler);

    void onFailure(VipaHandler commandHandler, MposError error);
}
