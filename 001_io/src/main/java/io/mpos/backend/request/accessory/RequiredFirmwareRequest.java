/*
 * Fetches the list of firmware a reader requires from readers/<accessoryId>/requiredFirmware.
 * Without a file cache it is a plain JSON GET. With a cache, execute() opens the HTTPS connection
 * itself and copyFirmwareStream splits the body as it arrives: the large data value goes into a
 * temp file in the cache directory, the rest into memory, where it is parsed into a
 * BackendAccessoryServicesResponseDTO. The temp file is registered in CacheHelper under a matching
 * file key and the caller's callback gets the DTO or an error.
 */
package io.mpos.backend.request.accessory;

import io.mpos.backend.request.ApiRequest;
import io.mpos.backend.request.MerchantAuthRequest;
import io.mpos.backend.request.ResponseCallback;
import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.CacheHelper;
import io.mpos.shared.helper.Log;
import io.mpos.shared.processors.sydatra.services.response.BackendObjectMapper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendAccessoryFileDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendAccessoryServicesResponseDTO;
import io.mpos.specs.helper.ByteHelper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Query the list of required firmware for the reader.
 * <p>
 * If a file cache is required, the firmware file is streamed into the cache directory.
 * </p>
 */
public final class RequiredFirmwareRequest extends MerchantAuthRequest implements ResponseCallback {

    /**
     * Holds the caller's callback in the cache path, because the inherited callback field is
     * pointed at this object during execute().
     */
    private ResponseCallback<BackendAccessoryServicesResponseDTO> responseCallback;

    /**
     * Kept to read the cache flag and cache directory when execute() runs.
     */
    private DeviceInformation deviceInformation;

    public RequiredFirmwareRequest(final DeviceInformation deviceInformation, ProviderEndpoints endpoints, final ResponseCallback<BackendAccessoryServicesResponseDTO> responseCallback, final ProviderMode providerMode, final ProviderOptions providerOptions, final String accessoryId) {
        super(deviceInformation, endpoints, responseCallback, providerMode, providerOptions);

        StringBuilder path = new StringBuilder();
        path.append("readers");
        path.append("/");
        path.append(accessoryId);
        path.append("/");
        path.append("requiredFirmware");
        setPath(path.toString());

        this.accessoryId = accessoryId;

        this.deviceInformation = deviceInformation;
    }

    @Override
    public final void execute() {
        if (this.deviceInformation.isFileCacheRequired()) {
            // if we have the cache enabled, we need to download the file with a stream
            try {
                // The original callback is saved before the inherited field is replaced with this
                // object, whose callback methods do nothing; results go to responseCallback
                // directly.
                this.responseCallback = this.callback;
                this.callback = this;
                final String requestName = getRequestName();

                // The cast requires an https URL; any other connection type throws, which the
                // catch below reports as SERVER_INVALID_RESPONSE.
                final URL url = new URL(requestName);
                final HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                // The request bypasses getJson, so the headers from getHeaders() are copied onto
                // the connection by hand.
                final Map<String, String> headers = this.getHeaders();
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    urlConnection.setRequestProperty(header.getKey(), header.getValue());
                }

                urlConnection.setDoInput(true);
                urlConnection.connect();

                final InputStream inputStream = urlConnection.getInputStream();

                File outputFile = null;
                // Collects only the JSON around the data value, so it stays small; 10000 is just
                // the starting capacity and the stream grows as needed.
                final ByteArrayOutputStream resultOutputStream = new ByteArrayOutputStream(10000);
                boolean copied = false;
                try {
                    // A null suffix makes Java use ".tmp"; the file lives in the device's cache
                    // directory.
                    outputFile = File.createTempFile("firmware_base64", null, this.deviceInformation.getCacheDirectory());

                    final FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
                    final BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                    try {
                        copyFirmwareStream(inputStream, bufferedOutputStream, resultOutputStream);
                    } finally {
                        // Closing the buffered stream flushes it and closes the file stream
                        // underneath, even when the copy throws.
                        bufferedOutputStream.close();
                    }
                    // Set only after the copy and the close both succeed, so the finally block
                    // below can tell a failed copy apart.
                    copied = true;
                } finally {
                    // A failed copy leaves no partial file and no open connection behind.
                    if (!copied) {
                        if (outputFile != null) {
                            outputFile.delete();
                        }
                        urlConnection.disconnect();
                    }
                    // The input stream is closed on both success and failure.
                    inputStream.close();
                }

                // Decoded with the platform default charset.
                final String result = resultOutputStream.toString();

                final BackendObjectMapper backendObjectMapper = new BackendObjectMapper();
                final BackendAccessoryServicesResponseDTO dto = backendObjectMapper.readValue(result, BackendAccessoryServicesResponseDTO.class);
                // now we need to get the name of the firmware file

                final Map<String, BackendAccessoryFileDTO> files = dto.getData().getFiles();
                // Only the first key whose lowercase form contains "os-v" gets the temp file,
                // because of the break; if no key matches, the file is not registered.
                for (Map.Entry<String, BackendAccessoryFileDTO> file : files.entrySet()) {
                    if (file.getKey().toLowerCase().contains("os-v")) {
                        CacheHelper.getInstance().addCachedFile(file.getKey(), outputFile);
                        break;
                    }
                }
                // Success goes to the saved caller callback, not to this object.
                this.responseCallback.onSuccess(this, dto);
            } catch (Exception e) {
                // Any exception here, whether I/O, parsing or a missing data object, is logged and
                // reported as SERVER_INVALID_RESPONSE with its message.
                Log.e("GetFirmwareAccessoryService", "required firmware failure", e);
                this.responseCallback.onFailure(this, new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, e.getLocalizedMessage()));
            }
        } else {
            // Without a cache the original callback is left in place and getJson handles the whole
            // exchange.
            final String requestName = getRequestName();
            getJson(requestName, BackendAccessoryServicesResponseDTO.class);
        }
    }

    /**
     * Splits the response: the value following the "data": key after the OS-V marker goes to the file stream,
     * everything else goes to the byte stream.
     */
    private static void copyFirmwareStream(final InputStream inputStream, final OutputStream fileOutputStream, final OutputStream byteOutputStream) throws IOException {

        final byte OS = (byte) 0x4F;
        final byte DASH = (byte) 0x2D;
        final byte CAP_V = (byte) 0x56;
        final byte DOUBLE_QUOTE = (byte) 0x22;
        // SEARCH_PATTERN1 must be seen before SEARCH_PATTERN2 is searched for; the value ends at
        // the next DOUBLE_QUOTE.
        final byte[] SEARCH_PATTERN1 = {OS, 0x53, DASH, CAP_V};

        final byte[] SEARCH_PATTERN2 = {DOUBLE_QUOTE, 0x64, 0x61, 0x74, 0x61, DOUBLE_QUOTE, 0x3a};

        // Three states in order: start means SEARCH_PATTERN1 was found, searchForData means
        // SEARCH_PATTERN2 was found and file output has begun, done means the closing quote was
        // found.
        boolean start = false;
        boolean searchForData = false;

        int searchIndex = 0;
        boolean done = false;

        int bytesRead = -1;
        final byte[] buffer = new byte[1024];
        // Number of bytes from the previous read kept at the front of the buffer; the next read
        // fills the buffer after them.
        int carry = 0;

        while ((bytesRead = inputStream.read(buffer, carry, buffer.length - carry)) != -1) {
            // Adding carry makes bytesRead the count of valid bytes in the buffer, carried ones
            // included.
            bytesRead += carry;
            carry = 0;

            searchIndex = 0;

            if (!start && !searchForData) {
                // A match is accepted only if the whole pattern lies inside the valid bytes.
                searchIndex = ByteHelper.find(buffer, SEARCH_PATTERN1, 0);
                if (searchIndex >= 0 && searchIndex + SEARCH_PATTERN1.length <= bytesRead) {
                    start = true;
                }

            }

            if (start && !searchForData) {
                // Searching starts at the SEARCH_PATTERN1 position when both appear in the same
                // chunk. One byte must follow the pattern (the opening quote): for a match at 100
                // with length 7, startingDoubleQuote is 107, bytes 0..107 go to the JSON stream
                // and 108 onward go to the file.
                searchIndex = ByteHelper.find(buffer, SEARCH_PATTERN2, searchIndex);
                if (searchIndex >= 0 && searchIndex + SEARCH_PATTERN2.length + 1 <= bytesRead) {
                    searchForData = true;
                    int startingDoubleQuote = searchIndex + SEARCH_PATTERN2.length;

                    byteOutputStream.write(buffer, 0, startingDoubleQuote + 1);

                    fileOutputStream.write(buffer, startingDoubleQuote + 1, bytesRead - startingDoubleQuote - 1);
                    continue;
                }

            }

            if (start && searchForData && !done) {
                // searchIndex was reset to 0, so this finds the first quote in the chunk: bytes
                // before it go to the file, the quote and the rest to the JSON stream; with no
                // quote the whole chunk goes to the file.
                searchIndex = ByteHelper.find(buffer, DOUBLE_QUOTE, searchIndex);
                if (searchIndex >= 0 && searchIndex < bytesRead) {
                    byteOutputStream.write(buffer, searchIndex, bytesRead - searchIndex);
                    fileOutputStream.write(buffer, 0, searchIndex);
                    done = true;
                } else {
                    fileOutputStream.write(buffer, 0, bytesRead);
                }
                continue;
            }

            if (!searchForData) {
                // Bytes before the data value go to the JSON stream; the tail is kept for the next
                // read so a marker split across reads is still found.
                carry = Math.min(bytesRead, SEARCH_PATTERN2.length);
                byteOutputStream.write(buffer, 0, bytesRead - carry);
                System.arraycopy(buffer, bytesRead - carry, buffer, 0, carry);
                continue;
            }

            // Bytes after the closing quote go to the JSON stream unchanged.
            byteOutputStream.write(buffer, 0, bytesRead);
        }
        // At end of stream any still-carried bytes are flushed to the JSON stream; carry is
        // non-zero only if the last chunk took the carry branch.
        byteOutputStream.write(buffer, 0, carry);

    }

    /**
     * Called only while this object is the installed callback, which happens only in the cache
     * path, where execute() reports results itself.
     */
    @Override
    public final void onSuccess(final ApiRequest request, final Object result) {
        // this isn't needed here as we get an input stream instead
    }

    @Override
    public final void onFailure(final ApiRequest request, final MposError error) {
        // this isn't needed here as we get an input stream instead
    }
}
