package io.mpos.internal.abort;

import android.graphics.Bitmap;

import io.mpos.internal.persistence.DocumentStore;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.provider.AbstractProvider;
import io.mpos.storage.StorageException;
import io.mpos.storage.couchbase.OfflineContext;
import io.mpos.storage.couchbase.StoreOwner;

import java.io.ByteArrayOutputStream;

/**
 * Builds the information lines that processes show (localized prompts in the provider's locale,
 * centered to the system display width of 40), turns signature bitmaps into bytes, and, as an
 * instance, creates the storage channels of an offline context.
 */
public final class DisplayLineHelper {

    private static final int LINE_WIDTH = LocalizationServer.DEFAULT_SYSTEM_DISPLAY_SIZE;

    private final OfflineContext offlineContext;

    public DisplayLineHelper(OfflineContext offlineContext) {
        this.offlineContext = offlineContext;
    }

    /**
     * Each call opens a new channel on the document store of the given type.
     */
    public <T> DocumentStore<T> createChannel(Class<T> type) throws StorageException {
        return new StoreOwner<>(offlineContext, type);
    }

    /**
     * The localized lines of a prompt key, or null when the key has no localization.
     */
    public static String[] toLines(String key) {
        return LocalizationServer.getInstance().getCenteredLocalizationArray(AbstractProvider.sLocale, LINE_WIDTH, key);
    }

    public static String[] linesForKey(String key) {
        return toLines(key);
    }

    public static String[] resolve(String key) {
        return toLines(key);
    }

    public static String[] forKey(String key) {
        return toLines(key);
    }

    /**
     * The localized lines of a prompt key whose placeholders are filled with the given lines, in
     * order (for example the prompt of a failure with the lines of its error).
     */
    public static String[] combine(String key, String[] details) {
        return LocalizationServer.getInstance().getCenteredLocalizationArray(AbstractProvider.sLocale, LINE_WIDTH, key, details);
    }

    public static String[] joinLines(String key, String[] details) {
        return combine(key, details);
    }

    public static String[] toLinesWithDetails(String key, String[] details) {
        return combine(key, details);
    }

    public static String[] forKeyWithLines(String key, String[] details) {
        return combine(key, details);
    }

    /**
     * Trims the centering padding from every line, in place, and returns the same array. A null
     * array gives null.
     */
    public static String[] format(String[] lines) {
        if (lines == null) {
            return null;
        }
        for (int i = 0; i < lines.length; i++) {
            if (lines[i] != null) {
                lines[i] = lines[i].trim();
            }
        }
        return lines;
    }

    public static String[] formatLines(String[] lines) {
        return format(lines);
    }

    public static String[] fitLines(String[] lines) {
        return format(lines);
    }

    public static String[] toDisplayLines(String[] lines) {
        return format(lines);
    }

    public static String[] getLines(String[] lines) {
        return format(lines);
    }

    public static String[] toLines(String[] lines) {
        return format(lines);
    }

    public static String[] flatten(String[] lines) {
        return format(lines);
    }

    /**
     * The bitmap as PNG bytes; a null bitmap gives null.
     */
    public static byte[] toByteArray(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    public static byte[] bitmapToBytes(Bitmap bitmap) {
        return toByteArray(bitmap);
    }
}
