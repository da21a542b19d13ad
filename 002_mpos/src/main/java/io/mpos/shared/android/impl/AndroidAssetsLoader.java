package io.mpos.shared.android.impl;

import android.content.Context;

import io.mpos.platform.AssetsLoader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the SDK's resources from the assets of the Android application.
 */
public class AndroidAssetsLoader implements AssetsLoader {

    private final Context context;

    public AndroidAssetsLoader(Context context) {
        this.context = context;
    }

    @Override
    public InputStream getResourceAsInputStream(String resourcePath) throws IOException {
        return context.getAssets().open(resourcePath);
    }
}
