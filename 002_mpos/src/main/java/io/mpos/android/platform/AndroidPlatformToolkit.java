/*
 * Bundles the Android implementations the platform layer needs and hands them out through getters.
 * Every collaborator is built once in the constructor from the same context and kept for the
 * toolkit's lifetime. Only accessories are created fresh on each request.
 */
package io.mpos.android.platform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.mpos.accessory.factory.AccessoryFactory;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.localization.LocaleFormatter;
import io.mpos.platform.AssetsLoader;
import io.mpos.platform.DeviceInformation;
import io.mpos.platform.EventDispatcher;
import io.mpos.platform.MposLogger;
import io.mpos.platform.PlatformToolkit;
import io.mpos.shared.android.impl.AndroidAssetsLoader;

import java.util.Locale;

public class AndroidPlatformToolkit implements PlatformToolkit {
	private Context context;
	private DeviceInformation deviceInformation;
	private EventDispatcher eventDispatcher;
	private AssetsLoader assetsLoader;
	private LocaleFormatter localizationToolbox;
	private MposLogger logger;
	
	public AndroidPlatformToolkit(final Context context) {
		this.context = context;
		this.assetsLoader = new AndroidAssetsLoader(context);
		this.deviceInformation = new AndroidDeviceInformation(context);
		// The dispatcher gets a Handler bound to the main looper, whatever thread builds the
		// toolkit.
		Handler uiHandler = new Handler(Looper.getMainLooper());
		this.eventDispatcher = new AndroidEventDispatcher(uiHandler);
		this.localizationToolbox = new AndroidLocalizationToolbox(context);
		this.logger = new LogcatLogger();
	}
	
	@Override
	public DeviceInformation getDeviceInformation() {
		return this.deviceInformation;
	}

	@Override
	public AssetsLoader getAssetsLoader() {
		return this.assetsLoader;
	}

	/**
	 * Builds a new factory on each call from the localization toolbox's current locale, so a
	 * locale changed through setLocale applies to accessories created afterwards. The factory
	 * first makes the communication module from the context, then wraps the accessory around it.
	 */
	@Override
	public Accessory createAccessory(final AccessoryParameters parameters) {
		Locale locale = this.localizationToolbox.getLocale();
		AccessoryFactory accessoryFactory = new AccessoryFactory(locale, parameters);
		return accessoryFactory.createAccessory(accessoryFactory.createCommunicationModule(this.context));
	}

	@Override
	public EventDispatcher getEventDispatcher() {
		return this.eventDispatcher;
	}

	@Override
	public LocaleFormatter getLocalizationToolbox() {
		return this.localizationToolbox;
	}

	@Override
	public MposLogger getLogger() {
		return this.logger;
	}

	@Override
	public boolean isDebugBuild() {
		return false;
	}

}
