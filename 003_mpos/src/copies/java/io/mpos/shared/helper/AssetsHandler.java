/*
 * Loads bundled resource files through the platform AssetsLoader and checks each one against a
 * SHA-256 checksum before handing it out. The process-wide instance is created once by init, which
 * also loads checksums.json into a map from file name to hex digest; checksums.json is itself
 * verified against a fixed hash. resolveAndCheckAsset hashes a first stream of the asset in
 * checkIntegrity and remembers names that matched, then opens a second stream for the caller.
 * readAssetIntoString and mapJSONAsset build on it to return text or a JSON map. Missing,
 * unlisted, unreadable or altered resources surface as MposRuntimeException.
 */
package io.mpos.shared.helper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapType;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.platform.AssetsLoader;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.processors.sydatra.services.response.BackendObjectMapper;
import io.mpos.specs.helper.ByteHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

public final class AssetsHandler {
    private static final String TAG = "AssetsHandler";
    private static final String CHECKSUMS_FILE = "checksums.json";
    /**
     * Hash of checksums.json itself; it is seeded into mChecksums so that the checksum list is
     * verified before any of its entries are trusted.
     */
    private static final String CHECKSUMS_FILE_SHA256 = "f59ff19441c8643ac860d341a4d71d78504aecad57ad5b9a6ef9556aa188ee73";
    private final AssetsLoader mAssetsLoader;
    /**
     * Shared by all calls to checkIntegrity, which resets it in its finally block so each asset
     * starts from an empty digest.
     */
    private MessageDigest mMessageDigest; // reusable instance
    private final Map<String, String> mChecksums = new HashMap<>();
    /**
     * Names whose checksum already matched; later checks of the same name skip hashing and only
     * close the stream.
     */
    private final Set<String> mChecked = new HashSet<>();

    /**
     * Returns null until init has run.
     */
    public static AssetsHandler getInstance() {
        return INSTANCE;
    }

    static ObjectMapper mMapper = new BackendObjectMapper();
    static volatile AssetsHandler INSTANCE;

    /**
     * Synchronized so only the first call builds the instance; later calls return without effect
     * and their loader is ignored. If loading checksums.json fails, the runtime exception from
     * initChecksums propagates and INSTANCE stays null.
     */
    public static synchronized void init(AssetsLoader assetsLoader) {
        if (INSTANCE != null) {
            return;
        }
        INSTANCE = new AssetsHandler(assetsLoader);
    }

    private AssetsHandler(AssetsLoader assetsLoader) {
        mAssetsLoader = assetsLoader;
        try {
            // Without SHA-256 no checksums are loaded, so mChecksums stays empty and every later
            // resolveAndCheckAsset throws SDK_RESOURCES_NOT_FOUND, whether or not the file exists.
            mMessageDigest = MessageDigest.getInstance("SHA-256");
            initChecksums();
        } catch (NoSuchAlgorithmException e) {
            //no message digest, no checksums are loaded.
        }
    }

    protected void checkIntegrity(String fileName, BufferedInputStream inputStream) {
        // no input stream
        if (inputStream == null) {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.SDK_RESOURCES_NOT_FOUND, "resource not found=" + fileName));
        }

        // no checksum data
        if (!mChecksums.containsKey(fileName)) {
            // Only listed names pass: an asset that exists but has no checksum entry is reported
            // as not found rather than handed out.
            throw new MposRuntimeException(new DefaultMposError(ErrorType.SDK_RESOURCES_NOT_FOUND, "resource not found=" + fileName));
        }

        if (mChecked.contains(fileName)) {
            closeQuietly(inputStream);
            return;
        }

        // check the checksum
        try {
            // Feeds the whole stream into the digest in 1024-byte blocks; read returns -1 at end
            // of stream.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                mMessageDigest.update(buffer, 0, length);
            }

            String expected = mChecksums.get(fileName);
            // The digest bytes are rendered as hex and lowercased to match the form of stored
            // values such as CHECKSUMS_FILE_SHA256.
            String actual = ByteHelper.toHexShortString(mMessageDigest.digest()).toLowerCase();
            if (!expected.equals(actual)) {
                Log.e(TAG, "checksum mismatch. asset=" + fileName + " expected=" + expected + " actual=" + actual);
                throw new MposRuntimeException(new DefaultMposError(ErrorType.SDK_RESOURCES_MODIFIED, "checksum mismatch resource=" + fileName));
            } else {
                mChecked.add(fileName);
            }
        } catch (IOException e) {
            Log.e(TAG, "can't open/read given asset=" + fileName, e);
            throw new MposRuntimeException(new DefaultMposError(ErrorType.SDK_RESOURCES_NOT_FOUND, "missing or malformed resource=" + fileName));
        } finally {
            // Reset even after a mismatch or read error, so a partial digest never carries into
            // the next asset's check.
            mMessageDigest.reset();
            closeQuietly(inputStream);
        }

    }

    private static void closeQuietly(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
        }
    }

    /**
     * The checksums file's own hash must be put first: mapJSONAsset reads checksums.json through
     * resolveAndCheckAsset, which would throw for a name with no entry. Entries read from the file
     * then extend the map, and they overwrite its own key if the file lists it.
     */
    private void initChecksums() {
        mChecksums.put(CHECKSUMS_FILE, CHECKSUMS_FILE_SHA256);
        Map<String, String> checksumFile = mapJSONAsset(CHECKSUMS_FILE, String.class);
        mChecksums.putAll(checksumFile);
    }

    public BufferedInputStream resolveAndCheckAsset(String fileName) {
        // checkIntegrity consumes and closes the stream it hashes, so a fresh stream is opened and
        // returned; the caller owns it and must close it.
        checkIntegrity(fileName, resolveAsset(fileName));
        return resolveAsset(fileName);
    }

    private BufferedInputStream resolveAsset(String fileName) {
        if (fileName == null) {
            return null;
        }
        InputStream inputStream = null;
        try {
            // An IOException from the loader is printed and treated like a missing asset, giving
            // null.
            inputStream = mAssetsLoader.getResourceAsInputStream(fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (inputStream != null) {
            return new BufferedInputStream(inputStream);
        }

        return null;
    }

    /**
     * Only opens and closes the asset; no checksum is checked, so an unlisted or altered file
     * still counts as present.
     */
    public boolean isAssetPresent(String fileName) {
        InputStream inputStream = resolveAsset(fileName);
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
            return true;
        }
        return false;
    }

    private String readStreamIntoString(InputStream is) {
        // The \A delimiter matches only at the start of input, so next() returns the whole stream
        // as one token, and an empty stream gives "". The Scanner decodes with the platform
        // default charset, and closing it also closes the stream.
        java.util.Scanner s = new Scanner(is).useDelimiter("\\A");
        try {
            return s.hasNext() ? s.next() : "";
        } finally {
            s.close();
        }
    }

    public String readAssetIntoString(String fileName) {
        BufferedInputStream bufferedInputStream = resolveAndCheckAsset(fileName);
        if (bufferedInputStream != null) {
            return readStreamIntoString(bufferedInputStream);
        }
        return null;
    }

    private String getStringFromInputStream(BufferedInputStream inputStream) throws IOException {
        final char[] buffer = new char[4096];
        StringWriter out = new StringWriter();
        Reader in = new InputStreamReader(inputStream, "UTF8");
        int read;
        // Copies in 4096-char blocks until read returns -1; a read of 0 keeps looping.
        do {
            read = in.read(buffer, 0, buffer.length);
            if (read > 0) {
                out.write(buffer, 0, read);
            }
        } while (read >= 0);
        return out.toString();
    }

    public <T> Map<String, T> mapJSONAsset(String fileName, Class<T> valueClazz) {
        BufferedInputStream bufferedInputStream = resolveAndCheckAsset(fileName);
        String json = null;
        try {
            json = getStringFromInputStream(bufferedInputStream);
        } catch (IOException e) {
            Log.e(TAG, "can't read given asset=" + fileName, e);
            throw new MposRuntimeException(new DefaultMposError(ErrorType.SDK_RESOURCES_NOT_FOUND, "missing or malformed resource=" + fileName));
        } finally {
            closeQuietly(bufferedInputStream);
        }
        try {
            // Builds the runtime type Map<String, valueClazz> so Jackson converts each value to
            // the requested class; a parse failure is reported as INTERNAL_INCONSISTENCY.
            MapType mapType = mMapper.getTypeFactory().constructMapType(
                    Map.class, String.class, valueClazz);
            return (Map<String, T>) mMapper.readValue(json, mapType);
        } catch (IOException e) {
            Log.e(TAG, "failed to read map JSON from resource=" + fileName, e);
            throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "failed to read payment schemes resource. reason=" + e.getLocalizedMessage());
        }
    }
}
