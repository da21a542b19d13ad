/*
 * Static entry point that builds providers and runs account requests, with each call creating its
 * own DefaultPlatformToolkit. Provider creation rejects an UNKNOWN mode and otherwise wraps the
 * caller's options in a DefaultProvider. A transaction provider instead gets options built from an
 * identifier and key with all TransactionAction values enabled. One shared provider is held
 * through MposHelper, and getOrCreateSharedProvider fills it only when it is empty. Login and
 * password reset build an account processor for the given mode and forward its callback results,
 * tagged with the username, to the caller's listener.
 */
package io.mpos.java;

import io.mpos.platform.android.DefaultPlatformToolkit;
import io.mpos.internal.processing.CredentialOperations;
import io.mpos.internal.processing.callback.SimpleCallback;
import io.mpos.internal.processing.callback.StringPairCallback;
import io.mpos.accounts.listeners.LoginListener;
import io.mpos.accounts.listeners.PasswordResetRequestListener;
import io.mpos.errors.MposError;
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

public class Mpos {
	/**
	 * Read from BuildConfig.VERSION when the class initializes; getVersion returns it unchanged.
	 */
	private static final String SDK_VERSION = BuildConfig.VERSION;

	public static Provider createProvider(final ProviderOptions providerOptions) {
		DefaultPlatformToolkit defaultPlatformToolkit = new DefaultPlatformToolkit();

		// Only UNKNOWN is singled out, so every other mode falls to default and gets a
		// DefaultProvider. A null providerOptions throws NullPointerException here, before any
		// check.
		switch (providerOptions.getProviderMode()) {
			case UNKNOWN:
				throw new IllegalArgumentException("providerMode must not be UNKNOWN");
			default:
				return new DefaultProvider(defaultPlatformToolkit, providerOptions);
		}
	}

	public static TransactionProvider createTransactionProvider(final ProviderMode mode, final String identifier, final String key) {
		// EnumSet.allOf turns on every TransactionAction, whereas createProvider passes the
		// caller's options through as given.
		ProviderOptions options = MposHelper.getProviderOptionsFactory().createProviderOptions(mode, identifier, key, EnumSet.allOf(TransactionAction.class));

		DefaultPlatformToolkit defaultPlatformToolkit = new DefaultPlatformToolkit();

		return new DefaultTransactionProvider(defaultPlatformToolkit, options);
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
	 * If a shared provider already exists, providerOptions is ignored and that instance is
	 * returned, even when it was made with another mode. The result is always read back from
	 * MposHelper, not from the local variable.
	 */
	public static Provider getOrCreateSharedProvider(final ProviderOptions providerOptions) {
		if (getSharedProvider() == null) {
			Provider provider = createProvider(providerOptions);
			setSharedProvider(provider);
		} else {
			Log.i("MPOS", "Reusing old instance.");
		}

		return getSharedProvider();
	}

	public static void setSharedProvider(final Provider provider) {
		MposHelper.setSharedProvider(provider);
	}

	public static void clearSharedProvider() {
		MposHelper.clearSharedProvider();
	}

	public static void loginWithApplication(final ProviderMode mode, final String applicationIdentifier, final String username, final String password, final LoginListener listener) {
		DefaultPlatformToolkit defaultPlatformToolkit = new DefaultPlatformToolkit();

		// Built from the toolkit's device information and assets loader plus the mode; no Provider
		// is passed, so login does not need one to exist.
		CredentialOperations accountProcessor = ProviderHelper.createAccountProcessor(defaultPlatformToolkit.getDeviceInformation(), defaultPlatformToolkit.getAssetsLoader(), mode);
		accountProcessor.requestCredentials(applicationIdentifier, username, password, new StringPairCallback() {
			@Override
			public void success(final String identifier, final String key) {
				// The listener gets back the username the caller passed in, together with the
				// identifier and key, which fit the parameters of createTransactionProvider.
				listener.onLoginSuccessful(username, identifier, key);
			}

			@Override
			public void failure(final MposError error) {
				listener.onLoginFailure(username, error);
			}
		});
	}

	public static void requestPasswordResetForApplication(final ProviderMode mode, final String applicationIdentifier, final String username, final PasswordResetRequestListener listener) {
		DefaultPlatformToolkit defaultPlatformToolkit = new DefaultPlatformToolkit();

		CredentialOperations accountProcessor = ProviderHelper.createAccountProcessor(defaultPlatformToolkit.getDeviceInformation(), defaultPlatformToolkit.getAssetsLoader(), mode);
		// Reset uses the single-result callback: success carries no data, and both outcomes again
		// echo the caller's username.
		accountProcessor.requestCredentialsSimple(applicationIdentifier, username, new SimpleCallback() {
			@Override
			public void success() {
				listener.onPasswordResetRequestSuccessful(username);
			}

			@Override
			public void failure(final MposError error) {
				listener.onPasswordResetRequestFailure(username, error);
			}
		});
	}
}
