/*
 * Static entry points that turn an Android context into SDK objects. Each factory method first
 * reduces the given context to its application context and wraps it in an AndroidPlatformToolkit,
 * then builds a DefaultProvider, a DefaultTransactionProvider or an account processor from it. A
 * single shared Provider is stored in MposHelper: getOrCreateSharedProvider creates one only when
 * none is stored, and clearSharedProvider empties the slot so the next call builds a new one. The
 * login and password-reset calls run through the account processor's callbacks and report back to
 * the caller's listener, always passing the applicationName they were given.
 */
package io.mpos;

import android.content.Context;

import io.mpos.android.context.ContextUtils;
import io.mpos.android.platform.AndroidPlatformToolkit;
import io.mpos.accounts.listeners.LoginListener;
import io.mpos.accounts.listeners.PasswordResetRequestListener;
import io.mpos.errors.MposError;
import io.mpos.internal.processing.callback.SimpleCallback;
import io.mpos.internal.processing.callback.StringPairCallback;
import io.mpos.provider.Provider;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.provider.ProviderOptionsFactory;
import io.mpos.shared.MposHelper;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.ProviderHelper;
import io.mpos.shared.transactionprovider.DefaultTransactionProvider;
import io.mpos.transactionprovider.TransactionProvider;
import io.mpos.transactions.TransactionAction;

import java.util.EnumSet;

@SuppressWarnings("unused")
public abstract class Mpos {

    /**
     * Returned by getVersion and logged with BuildConfig.VERSION_CODE when a provider is created,
     * so the logged name comes from here rather than from BuildConfig.VERSION_NAME.
     */
    private static final String SDK_VERSION = "2.18.0";

    public static Provider createProvider(Context context, final ProviderOptions options){
        final Context applicationContext = ContextUtils.toApplicationContext(context);
        final AndroidPlatformToolkit platformToolkit = new AndroidPlatformToolkit(applicationContext);
        Log.i("mPOS", "+++++++++ mPOS version=" + getVersion() + " (" + BuildConfig.VERSION_CODE + ") " + " debug build=" + BuildConfig.DEBUG_BUILD + " +++++++++");
        // Any mode other than UNKNOWN gets the same DefaultProvider, which reads the mode from the
        // options itself.
        switch (options.getProviderMode()) {
            case UNKNOWN:
                throw new IllegalArgumentException("providerMode must not be UNKNOWN");
            default:
                return new DefaultProvider(platformToolkit, options);
        }
    }

    public static TransactionProvider createTransactionProvider(Context context, final ProviderMode providerMode, final String appToken, final String merchantToken) {
        final ProviderOptionsFactory providerOptionsFactory = getProviderOptionsFactory();
        // Every TransactionAction value is enabled, so a provider built this way permits all
        // actions; callers needing a narrower set must build options themselves and use
        // createProvider.
        final ProviderOptions providerOptions = providerOptionsFactory.createProviderOptions(providerMode, appToken, merchantToken,  EnumSet.allOf(TransactionAction.class));

        final Context applicationContext = ContextUtils.toApplicationContext(context);
        final AndroidPlatformToolkit platformToolkit = new AndroidPlatformToolkit(applicationContext);
        return new DefaultTransactionProvider(platformToolkit, providerOptions);
    }

    public static String getVersion() {
        return SDK_VERSION;
    }

    public static ProviderOptionsFactory getProviderOptionsFactory() {
        return MposHelper.getProviderOptionsFactory();
    }

    public static Provider getSharedProvider() {
        return MposHelper.getSharedProvider();
    }

    /**
     * The stored provider is reused even if providerOptions differ from the ones it was built
     * with; call clearSharedProvider first to apply new options.
     */
    public static Provider getOrCreateSharedProvider(Context context, ProviderOptions providerOptions) {
        if (getSharedProvider() == null) {
            Provider provider = createProvider(ContextUtils.toApplicationContext(context), providerOptions);
            setSharedProvider(provider);
        } else {
            Log.i("MPOS", "Reusing old instance.");
        }

        // Re-reads the shared slot rather than returning the local provider, so both branches
        // return whatever MposHelper holds.
        return getSharedProvider();
    }

    public static void setSharedProvider(Provider provider) {
        MposHelper.setSharedProvider(provider);
    }

    public static void clearSharedProvider() {
        MposHelper.clearSharedProvider();
    }

    public static void loginWithApplication(Context context, ProviderMode mode, final String appToken, final String applicationName, final String password, final LoginListener loginListener) {
        final Context applicationContext = ContextUtils.toApplicationContext(context);
        final AndroidPlatformToolkit platformToolkit = new AndroidPlatformToolkit(applicationContext);
        // A new account processor is built for each call, tied only to the given mode; the
        // callback receives the access and refresh tokens, which are forwarded to the listener
        // unchanged.
        ProviderHelper.createAccountProcessor(platformToolkit.getDeviceInformation(), platformToolkit.getAssetsLoader(), mode)
                .requestCredentials(appToken, applicationName, password, new StringPairCallback() {
            @Override
            public void success(String accessToken, String refreshToken) {
                loginListener.onLoginSuccessful((applicationName), accessToken, refreshToken);
            }

            @Override
            public void failure(MposError error) {
                loginListener.onLoginFailure((applicationName), error);
            }
        });
    }

    public static void requestPasswordResetForApplication(Context context, ProviderMode mode, final String appToken, final String applicationName, final PasswordResetRequestListener listener) {
        final Context applicationContext = ContextUtils.toApplicationContext(context);
        final AndroidPlatformToolkit platformToolkit = new AndroidPlatformToolkit(applicationContext);
        // Same pattern as login but with no password; success carries no data, so only
        // applicationName is reported to the listener.
        ProviderHelper.createAccountProcessor(platformToolkit.getDeviceInformation(), platformToolkit.getAssetsLoader(), mode)
                .requestCredentialsSimple(appToken, applicationName, new SimpleCallback() {
            @Override
            public void success() {
                listener.onPasswordResetRequestSuccessful(applicationName);
            }
            @Override
            public void failure(MposError error) {
                listener.onPasswordResetRequestFailure(applicationName, error);
            }
        });
    }
}
