/*
 * Contract for one step of a VIPA exchange: the chain calls start when the handler is added, then
 * delivers matched responses and error statuses.
 */
package io.mpos.accessories.vipa.commands;

import io.mpos.accessories.vipa.responses.TlvSpec;
import io.mpos.accessories.vipa.responses.VipaResponse;

import java.util.Collection;

public interface VipaHandler {
    Collection getInitialMessages();
    void start();
    void onMessage(final VipaResponse encryptedResponse, final TlvSpec tagSpec);
    void onError(VipaResponse responseWrapper);
}
