/*
 * Loads bundled SDK resources through the platform AssetsLoader and rejects any whose SHA-256
 * digest differs from the expected one. init must run before getInstance returns non-null;
 * construction seeds the digest for checksums.json, then reads and verifies that file to fill the
 * table of digests for all other assets. Readers go through resolveAndCheckAsset, which hashes one
 * stream and returns a fresh one, and names that pass are remembered so later calls skip hashing.
 * On top sit helpers that read an asset as text or parse it as a JSON map with the Jackson mapper.
 */
package io.mpos.shared.helper;

import com.fasterxml.jackson.databind.ObjectMapper;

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
	/**
	 * Expected lowercase hex SHA-256 of checksums.json itself; it anchors the table, since every
	 * other expected digest is read from that file.
	 */
	private static final String CHECKSUMS_FILE_SHA256 = "05647d0badcb42e0032808c3f7494b369c9edebf6ba8e714357c33554dd04dc9";
	/**
	 * Asset name to expected lowercase hex digest; an asset missing from this map cannot be read
	 * through the checked path.
	 */
	private final Map<String, String> mChecksums;
	/**
	 * Names already verified by this instance; later checks of them return without reading the
	 * stream.
	 */
	private final Set<String> mChecked;
	private MessageDigest mMessageDigest;
	private final AssetsLoader mAssetsLoader;
	static ObjectMapper mMapper = new BackendObjectMapper();
	/**
	 * Null until init runs; volatile makes the instance set under init's lock visible to
	 * getInstance callers on other threads.
	 */
	static volatile AssetsHandler INSTANCE;
	
	public static AssetsHandler getInstance() {
		return INSTANCE;
	}

	public static synchronized void init(AssetsLoader assetsLoader) {
		if (INSTANCE == null) {
			INSTANCE  = new AssetsHandler(assetsLoader);
		}
	}

	private AssetsHandler(AssetsLoader assetsLoader) {
		mChecksums = new HashMap<>();
		mChecked = new HashSet<>();
		mAssetsLoader = assetsLoader;
		try {
			mMessageDigest = MessageDigest.getInstance("SHA-256");
			// If SHA-256 is unavailable, the exception skips this call, the table stays empty, and
			// every checked read then fails as not found.
			initChecksums();
		} catch (NoSuchAlgorithmException ignore) {
		}
	}

	protected final void checkIntegrity(String filename, BufferedInputStream input) {
		// A null stream and a name without an expected digest are both reported as a missing
		// resource.
		if (null == input || !mChecksums.containsKey(filename)) {
			throw new MposRuntimeException(new DefaultMposError(ErrorType.SDK_RESOURCES_NOT_FOUND, "resource not found=" + filename));
		}
		if (mChecked.contains(filename)) {
			return;
		}
		try {
			int bytesRead;
			byte[] buffer = new byte[1024];
			// digest() below returns the hash and resets the shared MessageDigest, so each check
			// starts from a fresh state.
			while ((bytesRead = input.read(buffer)) != -1) {
				mMessageDigest.update(buffer, 0, bytesRead);
			}
			// get the expected hash
			String expected = mChecksums.get(filename);
			String actual = ByteHelper.toHexShortString(mMessageDigest.digest()).toLowerCase();
			boolean isValidSignature = expected.equals(actual);
			if (!isValidSignature) {
				Log.e(TAG, "checksum mismatch. asset=" + filename + " expected=" + expected + " actual=" + actual);
				throw new MposRuntimeException(new DefaultMposError(ErrorType.SDK_RESOURCES_MODIFIED, "checksum mismatch resource=" + filename));
			}
			mChecked.add(filename);
			input.close();
		} catch (IOException e) {
			Log.e(TAG, "can't open/read given asset=" + filename, e);
			throw new MposRuntimeException(new DefaultMposError(ErrorType.SDK_RESOURCES_NOT_FOUND, "missing or malformed resource=" + filename));
		}
	}

	private void initChecksums() {
		// add the checksums file, needs to be in the checksum database as well
		mChecksums.put("checksums.json", CHECKSUMS_FILE_SHA256);
		// loading the checksums file is verified against the entry above
		Map<String, String> checksums = mapJSONAsset("checksums.json", String.class);
		// If checksums.json lists its own name, its value replaces the seeded digest here.
		mChecksums.putAll(checksums);
	}

	/**
	 * The first stream is used up by hashing, so after the check it is closed and a second, unread
	 * stream is opened and returned; the caller must close it.
	 */
	public final BufferedInputStream resolveAndCheckAsset(String filename) {
		BufferedInputStream input = resolveAsset(filename);
		try {
			checkIntegrity(filename, input);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException ignore) {
				}
			}
		}
		return resolveAsset(filename);
	}

	private BufferedInputStream resolveAsset(String filename) {
		if (filename == null)
			return null;

		InputStream inputStream = null;
		try {
			inputStream = mAssetsLoader.getResourceAsInputStream(filename);
		} catch (IOException x) {
			Log.e(TAG, "Resource not found: " + filename);
		}

		// A null name and a loader IOException both yield null, which checkIntegrity turns into a
		// not-found error.
		return inputStream != null ? new BufferedInputStream(inputStream) : null;
	}

	/**
	 * Only tests that the loader can open the asset; no digest is checked.
	 */
	public final boolean isAssetPresent(String filename) {
		InputStream stream = resolveAsset(filename);
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException ignore) {
			}
			return true;
		}
		return false;
	}

	private String readStreamIntoString(InputStream input) {
		// The delimiter matches only at the start of input, so next() returns the whole stream as
		// one token; an empty stream gives an empty string.
		Scanner s = new Scanner(input, "UTF-8").useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}
	
	public final String readAssetIntoString(String filename) {
		BufferedInputStream is = resolveAndCheckAsset(filename);
		// resolveAndCheckAsset already throws for missing or altered assets; null arrives here
		// only if the reopened stream cannot be obtained.
		if (null == is) {
			return null;
		}
		
		try {
			return readStreamIntoString(is);
		} finally {
			try {
				is.close();
			} catch (IOException ignore) {
			}
		}
	}

	private String getStringFromInputStream(BufferedInputStream inputStream) throws IOException {
		char[] buffer = new char[1 << 12]; /* 4Kb */
		InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
		StringWriter writer = new StringWriter();

		int n;
		while (-1 != (n = reader.read(buffer))) {
			writer.write(buffer, 0, n);
		}
		return writer.toString();
	}

	@SuppressWarnings("unchecked")
	public final <S, T> Map<S, T> mapJSONAssetGeneric(String filename, Class<S> keyClass, Class<T> valueClass) {
		BufferedInputStream input = this.resolveAndCheckAsset(filename);
		Map<S, T> map = null;
		
		String value = null;
		try {
			value = getStringFromInputStream(input);
		} catch (IOException readException) {
			Log.e(TAG, "can't read given asset=" + filename, readException);
			throw new MposRuntimeException(new DefaultMposError(ErrorType.SDK_RESOURCES_NOT_FOUND, "missing or malformed resource=" + filename));
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException ignore) {
				}
			}
		}
		
		try {
			// Jackson builds a Map type from the two classes, for example String to String for
			// checksums.json, and converts each JSON key and value to them; invalid JSON or values
			// raise INTERNAL_INCONSISTENCY.
			map = mMapper.readValue(value, mMapper.getTypeFactory().constructMapType(Map.class, keyClass, valueClass));
		} catch (IOException e) {
			Log.e(TAG, "failed to read map JSON from resource=" + filename, e);
			throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "failed to read payment schemes resource. reason=" + e.getLocalizedMessage());
		}
		return map;
	}

	public final <T> Map<String, T> mapJSONAsset(String filename, Class<T> valueClass) {
		return mapJSONAssetGeneric(filename, String.class, valueClass);
	}
}
