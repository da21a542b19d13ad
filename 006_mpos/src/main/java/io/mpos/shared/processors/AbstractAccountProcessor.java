/*
 * Base for a processor that logs a merchant user in and requests password resets. Each call
 * reports to its listener: a login yields the merchant identifier and secret key, a reset yields
 * plain success, and either can fail with an MposError.
 */
package io.mpos.shared.processors;

import io.mpos.shared.processors.listener.AccountProcessorLoginListener;
import io.mpos.shared.processors.listener.AccountProcessorPasswordResetRequestListener;

/**
 * Logs a merchant user in and requests password resets.
 */
public abstract class AbstractAccountProcessor {

    public abstract void login(String username, String password, String merchantIdentifier, AccountProcessorLoginListener listener);

    public abstract void requestPasswordReset(String username, String applicationIdentifier, AccountProcessorPasswordResetRequestListener listener);
}
