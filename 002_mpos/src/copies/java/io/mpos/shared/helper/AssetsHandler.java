/*
 * Loads SDK assets through an AssetsLoader and checks each against a SHA-256 digest listed in
 * checksums.json, whose own digest is fixed in code, before handing out its stream. init creates
 * the single instance, whose constructor loads the checksum table. resolveAndCheckAsset,
 * readAssetIntoString and mapJSONAsset then verify an asset and return a fresh stream, its text or
 * its parsed map. Each asset is hashed only once per instance.
 */
package io.mpos.shared.helper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapType;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.cache.JsonMapper;
import io.mpos.operations.ProviderUrls;
import io.mpos.platform.AssetsLoader;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.specs.helper.ByteHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

/**
 * A tiny helper to locate SDK-internal assets.
 */
public final class AssetsHandler {

    private static final String TAG = "AssetsHandler";

    /**
     * Expected digest of checksums.json as lowercase hex, compared against the computed digest of
     * that file.
     */
    private static final String CHECKSUMS_FILE_SHA256 = "6e287ec63834e1b02a811a65e698ae0be4123093f6998e0c7e73f73391b31205";

    private final AssetsLoader mAssetsLoader;
    private MessageDigest mMessageDigest;

    /**
     * Maps asset name to expected lowercase hex digest; an asset absent here cannot be opened
     * through the checked paths.
     */
    private final Map<String, String> mChecksums = new HashMap<String, String>();
    /**
     * Assets whose digest already matched; they are not hashed again.
     */
    private final Set<String> mChecked = new HashSet<String>();

    static ObjectMapper mMapper;

    static volatile AssetsHandler INSTANCE;

    public static AssetsHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized together with the null check, so only the first call builds the instance;
     * loaders passed to later calls are ignored.
     */
    public static synchronized void init(AssetsLoader assetsLoader) {
        if (null == INSTANCE) {
            new ProviderUrls().getCtpeUrl(ProviderMode.JUNGLE);

            INSTANCE = new AssetsHandler(assetsLoader);
        }
    }

    private AssetsHandler(AssetsLoader mAssetsLoader) {
        this.mAssetsLoader = mAssetsLoader;

        // If SHA-256 is unavailable the checksum table stays empty, so every checked asset then
        // fails as not found before the digest is ever used.
        try {
            mMessageDigest = MessageDigest.getInstance("SHA-256");

            initChecksums();
        } catch (NoSuchAlgorithmException e) {
            // no SHA-256, checksums stay unset
        }
    }

    /**
     * Verifies the SHA-256 checksum of the given asset once per asset.
     * Throws if the asset is unknown, unreadable or modified.
     */
    protected void checkIntegrity(String asset, BufferedInputStream bufferedInputStream) {
        // A missing stream and an asset without a listed checksum fail alike with
        // SDK_RESOURCES_NOT_FOUND.
        if (null == bufferedInputStream || !mChecksums.containsKey(asset)) {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.SDK_RESOURCES_NOT_FOUND, "resource not found=" + asset));
        }
        // The stream is still closed on this path, because the caller opens a fresh one
        // afterwards.
        if (mChecked.contains(asset)) {
            closeQuietly(bufferedInputStream);
            return;
        }

        try {
            byte[] buf = new byte[1024];

            int size = 0;

            // The one shared digest is reset first so leftover data from an earlier hash cannot
            // change the result; the stream is then read in 1024-byte chunks.
            mMessageDigest.reset();
            while ((size = bufferedInputStream.read(buf)) != -1) {
                mMessageDigest.update(buf, 0, size);
            }

            String expectedChecksum = mChecksums.get(asset);
            String actualChecksum = ByteHelper.toHexShortString(mMessageDigest.digest()).toLowerCase();

            // A mismatch throws SDK_RESOURCES_MODIFIED and the asset is not recorded, so the next
            // call hashes it again.
            if(!expectedChecksum.equals(actualChecksum)) {
                Log.e(TAG, "checksum mismatch. asset=" + asset +
                        " expected=" + expectedChecksum + " actual=" + actualChecksum);
                throw new MposRuntimeException(new DefaultMposError(ErrorType.SDK_RESOURCES_MODIFIED, "checksum mismatch resource=" + asset));
            }

            mChecked.add(asset);
            bufferedInputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "can't open/read given asset=" + asset, e);
            throw new MposRuntimeException(new DefaultMposError(ErrorType.SDK_RESOURCES_NOT_FOUND, "missing or malformed resource=" + asset));
        } finally {
            // Runs on every path, including the throws, so the stream is closed whenever the
            // method exits.
            closeQuietly(bufferedInputStream);
        }
    }

    private static void closeQuietly(InputStream stream) {
        try {
            stream.close();
        } catch (IOException e) {
            // nothing left to do
        }
    }

    private void initChecksums() {
        // The digest of checksums.json is registered before the file is read, because mapJSONAsset
        // checks that file through this same table.
        mChecksums.put("checksums.json", CHECKSUMS_FILE_SHA256);
        Map<String, String> map = mapJSONAsset("checksums.json", String.class);
        mChecksums.putAll(map);
    }

    /**
    * search for a particular given asset and perform integrity check on it if found
    * @param asset the asset name
    * @return a fresh input stream of the asset; throws if it is missing or modified
    */
    public BufferedInputStream resolveAndCheckAsset(String asset) {
        // Hashing reads the first stream to its end and closes it, so a second stream is opened
        // for the caller.
        this.checkIntegrity(asset,resolveAsset(asset));
        return resolveAsset(asset);
    }

    private BufferedInputStream resolveAsset(String asset) {
        // Returns null for a null name, for a loader that gives no stream, or for an IOException
        // from the loader.
        if (asset == null) {
            return null;
        }

        InputStream inputStream = null;

        try {
            if (false) {
                throw (IOException) null;
            }
            inputStream = mAssetsLoader.getResourceAsInputStream(asset);
        } catch (IOException e) {
            e.printStackTrace();        // we don't care
        }

        if (null != inputStream) {
            return new BufferedInputStream(inputStream);
        }

        return null;
    }

    /**
     * Only tests that the asset can be opened; no checksum is verified.
     */
    public boolean isAssetPresent(String asset) {
        InputStream stream = resolveAsset(asset);
        if (null != stream) {
            try {
                stream.close();
            } catch (IOException e) {
                // no one cares at this point
            }

            return true;
        }

        return false;
    }

    private String readStreamIntoString(InputStream stream) {
        // The \A delimiter matches only at the start of input, so next returns the whole stream as
        // one token; an empty stream gives an empty string.
        Scanner scanner = new Scanner(stream, "UTF-8").useDelimiter("\\A");

        try {
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            scanner.close();
        }
    }

    public String readAssetIntoString(String asset) {
        BufferedInputStream stream = resolveAndCheckAsset(asset);
        if (null == stream) {
            return null;
        }

        return readStreamIntoString(stream);
    }

	/**
	 * converts the content of an input stream to a String.
	 * @param inputStream The InputStream to read data from.
	 * @return String of the contents of InputStream
	 */
	private String getStringFromInputStream(final BufferedInputStream inputStream) throws IOException {

		int n = 0;
		// Decodes as UTF-8 in 4096-char chunks and closes the reader, and with it the asset
		// stream, when done.
		char[] buffer = new char[1024 * 4];
		InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
		StringWriter stringWriter = new StringWriter();
		try {
			while (-1 != (n = inputStreamReader.read(buffer))) {
				stringWriter.write(buffer, 0, n);
			}
		} finally {
			inputStreamReader.close();
		}
		return stringWriter.toString();
	}

	/**
    * parses a JSON asset as object dictionary
    * @param asset the asset name
    * @return the dictionary; throws if the asset is missing, modified or malformed
    */
    @SuppressWarnings("unchecked")
    public <T> Map<String, T> mapJSONAsset(String asset, Class<T> tClass) {
        // A new JsonMapper is made on every call and stored in the static field.
        mMapper = new JsonMapper();

        BufferedInputStream bufferedInputStream = resolveAndCheckAsset(asset);
        String json = null;

        try {
            json = getStringFromInputStream(bufferedInputStream);
        } catch (IOException e) {
            e.printStackTrace();
            throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "failed to read resource=" + asset + " reason=" + e.getLocalizedMessage());
        }

        try {
            // Builds the type Map<String, T> so values are converted to tClass; checksums.json,
            // for example, is read with String values.
            MapType mapType = mMapper.getTypeFactory().constructMapType(Map.class, String.class, tClass);

            return (Map) mMapper.readValue(json, mapType);
        } catch (IOException e) {
            Log.e(TAG, "failed to read map JSON from resource=" + asset, e);
            throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "failed to read payment schemes resource. reason=" + e.getLocalizedMessage());
        }
    }
}
