package io.mpos.internal.callback;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 for signature images and other binary data. The flags follow the platform's Base64
 * flags: 0 wraps lines at 76 characters, 2 (NO_WRAP) writes one line.
 */
public final class SignatureImageHelper {

    public static final int DEFAULT = 0;
    public static final int NO_WRAP = 2;

    private SignatureImageHelper() {
    }

    public static byte[] decode(String data, int flags) {
        return Base64.getMimeDecoder().decode(data);
    }

    public static String encode(byte[] data, int flags) {
        if ((flags & NO_WRAP) != 0) {
            return Base64.getEncoder().encodeToString(data);
        }
        return new String(Base64.getMimeEncoder(76, "\n".getBytes(StandardCharsets.US_ASCII)).encode(data), StandardCharsets.US_ASCII) + "\n";
    }

    public static String encodeSignature(byte[] signature, int flags) {
        return encode(signature, flags);
    }

    public static String encodeSignatureImage(byte[] signature, int flags) {
        return encode(signature, flags);
    }
}
