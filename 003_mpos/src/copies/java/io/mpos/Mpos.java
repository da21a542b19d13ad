package io.mpos;

import android.content.Context;

import io.mpos.accounts.listeners.LoginListener;
import io.mpos.accounts.listeners.PasswordResetRequestListener;
import io.mpos.errors.MposError;
import io.mpos.internal.account.callback.LoginCallback;
import io.mpos.internal.account.callback.PasswordResetCallback;
import io.mpos.app.platform.AndroidPlatformToolkit;
import io.mpos.app.accessory.ContextUtils;
import io.mpos.cardpresent.TransactionProviderImpl;
import io.mpos.provider.Provider;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.provider.ProviderOptionsFactory;
import io.mpos.shared.MposHelper;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.ProviderHelper;
import io.mpos.transactionprovider.TransactionProvider;
import io.mpos.transactions.TransactionAction;

import java.util.EnumSet;

/**
 * Entry point to the mPOS SDK.
 *
 */
public abstract class Mpos {

    /**
     * Kept apart from BuildConfig.VERSION_NAME, which holds the same text. getVersion reports only
     * this constant, so both must be changed together to stay equal.
     */
    private final static String SDK_VERSION = "2.8.1";

    /**
     * Creates a {@link Provider} instance using given {@link ProviderOptions}. If your app uses a single {@link Provider} instance for the whole lifecycle of your app, then you should use one of the methods
     * {@link #getOrCreateSharedProvider(Context, ProviderOptions)} or {@link #setSharedProvider(Provider)} to avoid the potentially re-creation of the {@link Provider} instance.
     *
     * @param context A {@link Context}.
     * @param options {@link ProviderOptions}.
     * @return New {@link Provider} instance.
     */
    public static Provider createProvider(Context context, ProviderOptions options) {
        // Every entry point passes the unwrapped context, not the caller's, into
        // AndroidPlatformToolkit.
        Context contextToUse = ContextUtils.unwrapContext(context);

        AndroidPlatformToolkit platformToolkit = new AndroidPlatformToolkit(contextToUse);
        // Logged before the mode is checked, so the banner appears even when the call then throws.
        // A null options fails with NullPointerException on the next line.
        Log.i("mPOS", "+++++++++ mPOS version=" + getVersion() + " (" + BuildConfig.VERSION_CODE + ") " + " debug build=" + BuildConfig.DEBUG_BUILD + " +++++++++");

        // Only UNKNOWN is rejected, and every other mode yields a DefaultProvider. A null mode
        // makes the switch itself throw NullPointerException.
        switch (options.getProviderMode()) {
            case UNKNOWN:
                throw new IllegalArgumentException("providerMode must not be UNKNOWN");
            default:
                return new DefaultProvider(platformToolkit, options);
        }
    }

    /**
     * Creates a {@link TransactionProvider} instance using a given {@link ProviderMode} and application credentials.
     *
     * @param context A {@link Context}.
     * @param providerMode The mode.
     * @param identifier The application identifier.
     * @param secret The application secret.
     */
    public static TransactionProvider createTransactionProvider(Context context, ProviderMode providerMode, String identifier, String secret) {
        // The options enable every TransactionAction. Unlike createProvider, this path does not
        // check the mode for UNKNOWN.
        ProviderOptionsFactory providerOptionsFactory = MposHelper.getProviderOptionsFactory();
        ProviderOptions options = providerOptionsFactory.createProviderOptions(providerMode, identifier, secret,
                EnumSet.allOf(TransactionAction.class));

        Context contextToUse = ContextUtils.unwrapContext(context);

        AndroidPlatformToolkit platformToolkit = new AndroidPlatformToolkit(contextToUse);
        return new TransactionProviderImpl(platformToolkit, options);
    }

    /**
     * Returns the version of the mPOS SDK.
     *
     * @return The version of the {@link Mpos} library.
     */
    public static String getVersion() {
        return SDK_VERSION;
    }

    /**
     * Returns an instance of the {@link ProviderOptionsFactory}.
     *
     * @return {@link ProviderOptionsFactory}.
     */
    public static ProviderOptionsFactory getProviderOptionsFactory() {
        return MposHelper.getProviderOptionsFactory();
    }

    /**
     * Returns the current shared {@link Provider} instance managed by SDK. If a shared {@link Provider} was not set, returns <code>null</code>.
     * @return The shared {@link Provider} instance or <code>null</code>.
     */
    public static Provider getSharedProvider() {
        return MposHelper.getSharedProvider();
    }

    /**
     * Returns an existing instance of the shared {@link Provider}, or creates a new {@link Provider} using a provided {@link ProviderOptions}. You probably want to use one instance of the {@link Provider}
     * for the lifecycle of your app. Use this method to get or create a new instance of the {@link Provider}.
     *
     * @param context A {@link Context}.
     * @param options {@link ProviderOptions}.
     *
     * @return Shared {@link Provider} instance.
     *
     * @see #getSharedProvider()
     * @see #setSharedProvider(Provider)
     * @see #clearSharedProvider()
     */
    public static Provider getOrCreateSharedProvider(Context context, ProviderOptions options) {
        // The context and options are used only when no shared provider exists. Otherwise the
        // existing instance is returned and both arguments are ignored.
        if (Mpos.getSharedProvider() == null) {
            Mpos.setSharedProvider(createProvider(ContextUtils.unwrapContext(context), options));
        } else {
            Log.i("MPOS", "Reusing old instance.");
        }
        // Reads the shared provider back instead of returning the created one, so the result is
        // whatever MposHelper holds after the set.
        return Mpos.getSharedProvider();
    }

    /**
     * Allows applications to set a shared {@link Provider} instance to be managed by the SDK.
     * @param provider The shared {@link Provider} instance.
     */
    public static void setSharedProvider(Provider provider) {
        MposHelper.setSharedProvider(provider);
    }

    /**
     * Clears the shared {@link Provider} instance from the SDK.
     */
    public static void clearSharedProvider() {
        MposHelper.clearSharedProvider();
    }

    /**
     * Logs in to the mPOS backend with given credentials.
     *
     * @param context A {@link Context}.
     * @param providerMode The {@link ProviderMode}.
     * @param identifier The application identifier.
     * @param username The username.
     * @param password The password.
     * @param listener The {@link LoginListener}.
     */
    public static void loginWithApplication(Context context, ProviderMode providerMode, final String identifier, final String username, final String password, final LoginListener listener) {
        Context contextToUse = ContextUtils.unwrapContext(context);

        // A new toolkit and account processor are built on every call, and nothing is shared with
        // any Provider.
        AndroidPlatformToolkit platformToolkit = new AndroidPlatformToolkit(contextToUse);
        ProviderHelper.createAccountProcessor(platformToolkit.getDeviceInformation(), platformToolkit.getAssetsLoader(), providerMode)
                .login(identifier, username, password, new LoginCallback() {
                    @Override
                    public void success(String apiSecret, String passwordConfirmationToken) {
                        // Forwards the username captured from the call, together with the secret
                        // and token from the backend. The listener is dereferenced only inside
                        // these callbacks, so a null listener fails only when the result arrives.
                        listener.onLoginSuccessful(username, apiSecret, passwordConfirmationToken);
                    }

                    @Override
                    public void failure(MposError error) {
                        listener.onLoginFailure(username, error);
                    }
                });
    }

    /**
     * Starts a request to reset the password for an account with a given username in a {@link ProviderMode}.
     *
     * @param context A {@link Context}.
     * @param providerMode The {@link ProviderMode}.
     * @param identifier The application identifier.
     * @param username The username of the account for which the password reset request should be made.
     * @param listener The {@link PasswordResetRequestListener}.
     */
    public static void requestPasswordResetForApplication(Context context, ProviderMode providerMode, final String identifier, final String username, final PasswordResetRequestListener listener) {
        Context contextToUse = ContextUtils.unwrapContext(context);

        // Follows the same pattern as loginWithApplication: a fresh toolkit per call, with the
        // result reported under the captured username.
        AndroidPlatformToolkit platformToolkit = new AndroidPlatformToolkit(contextToUse);
        ProviderHelper.createAccountProcessor(platformToolkit.getDeviceInformation(), platformToolkit.getAssetsLoader(), providerMode)
                .requestPasswordReset(identifier, username, new PasswordResetCallback() {
                    @Override
                    public void success() {
                        listener.onPasswordResetRequestSuccessful(username);
                    }

                    @Override
                    public void failure(MposError error) {
                        listener.onPasswordResetRequestFailure(username, error);
                    }
                });
    }
}
