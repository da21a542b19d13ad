/*
 * Fetches the required firmware description for one reader from
 * readers/<readerId>/requiredFirmware. When the device needs a file cache, execute opens the HTTPS
 * connection itself, using the base request's URL and headers. copyFirmwareStream then splits the
 * body: once OS-V has been seen, the bytes of the "data" string value go to a temp file in the
 * cache directory and all other bytes stay in memory as JSON. That reduced JSON is parsed, the
 * temp file is registered in CacheHelper under the first file key containing "os-v", and the saved
 * callback gets the DTO. Without a file cache, the base class's get handles the whole request.
 */
package io.mpos.accessory.services;

import io.mpos.shared.processors.sydatra.services.response.BackendObjectMapper;
import io.mpos.operations.ProviderUrls;
import io.mpos.network.request.AbstractRequest;
import io.mpos.network.request.BaseTransactionRequest;
import io.mpos.network.request.ResponseCallback;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.CacheHelper;
import io.mpos.shared.helper.Log;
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
 * This class is responsible to get the required firmware of a reader. When a file cache is required,
 * the firmware data of the response is streamed into a cache file.
 */

public class FirmwareAccessoryService extends BaseTransactionRequest implements ResponseCallback<String>{

    /**
     * The caller's callback, captured in downloadFirmware before the base field is pointed at this
     * service, so results bypass the no-op handlers below.
     */
    private ResponseCallback<BackendAccessoryServicesResponseDTO> callback;
    /**
     * Chooses between the streaming and plain paths and supplies the directory for the temp file.
     */
    private DeviceInformation deviceInformation;

    /**
     * The search for the data marker only starts after this marker has been seen in the stream.
     */
    private static final byte[] OS_DATA_PATTERN = new byte[]{'O', 'S', '-', 'V'};
    /**
     * The byte right after the colon is taken as the opening quote and kept in the JSON; the file
     * body starts after it.
     */
    private static final byte[] DATA_STRING_PATTERN = new byte[]{'"', 'd', 'a', 't', 'a', '"', ':'};
    /**
     * Ends the data value; this byte and everything after it go back into the JSON.
     */
    private static final byte QUOTATION_MARK = '"';

    public FirmwareAccessoryService(DeviceInformation deviceInformation,
                                    ProviderUrls providerUrls,
                                    ResponseCallback<BackendAccessoryServicesResponseDTO> callback,
                                    ProviderMode providerMode,
                                    ProviderOptions options,
                                    String readerId) {
        super(deviceInformation, providerUrls, callback, providerMode, options);

        setPath("readers/" + readerId + "/requiredFirmware");
        this.readerId = readerId;
        this.deviceInformation = deviceInformation;
    }

    @Override
    public void execute() {
        // Any exception from downloadFirmware is reported as SERVER_INVALID_RESPONSE, including a
        // parse failure or an exception thrown inside callback.onSuccess.
        if(deviceInformation.isFileCacheRequired()) {
            try{
                downloadFirmware();
            } catch (Exception e) {
                Log.e("GetFirmwareAccessoryService", "required firmware failure", e);
                callback.onError(this, new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, e.getLocalizedMessage()));
            }
        } else {
            get(getUrl(), BackendAccessoryServicesResponseDTO.class);
        }
    }

    private void downloadFirmware() throws Exception {
        // The order matters: the original callback must be read before super.callback is replaced,
        // or it would be lost.
        callback = super.callback;
        super.callback = this;
        String urlString = getUrl();

        URL url = new URL(urlString);
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
        // Copies the base class's headers, so this hand-made connection carries the same headers
        // as the base class's requests.
        for(Map.Entry<String, String> entry : getHeaders().entrySet()) {
            urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
        }
        urlConnection.setDoInput(true);
        urlConnection.connect();

        InputStream inputStream = urlConnection.getInputStream();

        File cacheFile = null;
        // Holds only the JSON outside the data value; 10000 is just the initial capacity and the
        // buffer grows as needed.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(10000);
        boolean copied = false;
        try {
            cacheFile = File.createTempFile("firmware_base64", null, deviceInformation.getCacheDirectory());
            FileOutputStream fileOutputStream = new FileOutputStream(cacheFile);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            try {
                copyFirmwareStream(inputStream, bufferedOutputStream, byteArrayOutputStream);
            } finally {
                // Closing flushes the buffered bytes to the file before copied is set, so the
                // cached file is complete once copied is true.
                bufferedOutputStream.close();
            }
            copied = true;
        } finally {
            // On failure the partial temp file is deleted and the connection dropped; the input
            // stream is closed in both cases.
            if (!copied) {
                if (cacheFile != null) {
                    cacheFile.delete();
                }
                urlConnection.disconnect();
            }
            inputStream.close();
        }

        // The data value is now an empty string, so only the small metadata JSON reaches the
        // mapper.
        String jsonString = byteArrayOutputStream.toString();

        BackendAccessoryServicesResponseDTO urlResponse = new BackendObjectMapper().readValue(jsonString, BackendAccessoryServicesResponseDTO.class);
        for(Map.Entry<String, ?> mapEntry : urlResponse.getData().getFiles().entrySet()) {
            // Lower-casing matches the OS-V marker in any case; if no key matches, the temp file
            // is written but never registered.
            if(mapEntry.getKey().toLowerCase().contains("os-v")) {
                CacheHelper.getInstance().addCachedFile(mapEntry.getKey(), cacheFile);
                break;
            }
        }
        callback.onSuccess(this, urlResponse);
    }

    /**
     * Worked example: reads `..OS-V.."data":"AB` then `CD"}`. Pass one finds both markers, writes
     * the prefix up to and including the opening quote to headerStream and AB to fileStream. Pass
     * two finds the quote at index 2, writes CD to the file and `"}` to the JSON. The JSON keeps
     * `"data":""`.
     */
    private void copyFirmwareStream(InputStream inputStream, OutputStream bufferedOutputStream, OutputStream byteArrayOutputStream) throws IOException {
        OutputStream fileStream = bufferedOutputStream;
        OutputStream headerStream = byteArrayOutputStream;
        boolean containsOsV = false;
        int totalRead = 0;
        boolean startQuotationFound = false;
        boolean endQuotationFound = false;

        byte[] buf = new byte[1024];
        int read = 0;
        // Count of bytes kept at the front of buf from the previous pass; new reads are placed
        // after them.
        int carry = 0;
        while ((read = inputStream.read(buf, carry, buf.length - carry)) != -1) {
            totalRead +=read;
            // From here read counts every valid byte in buf, carried ones included.
            read += carry;
            carry = 0;
            int currentIndex = 0;
            if(!containsOsV && !startQuotationFound) {
                currentIndex = ByteHelper.find(buf, OS_DATA_PATTERN, currentIndex);
                // find is given no length, so a match at or beyond read would come from stale
                // bytes left by an earlier pass; this check rejects it.
                if (currentIndex > -1 && currentIndex + OS_DATA_PATTERN.length <= read) {
                    containsOsV = true;
                }
            }
            if(containsOsV && !startQuotationFound) {
                // search for DATA STRING and mark start of quotation
                currentIndex = ByteHelper.find(buf, DATA_STRING_PATTERN, currentIndex);
                // The +1 requires that the opening quote itself has already been read.
                if(currentIndex > -1 && currentIndex + DATA_STRING_PATTERN.length + 1 <= read) {
                    startQuotationFound = true;
                    headerStream.write(buf, 0, currentIndex + DATA_STRING_PATTERN.length + 1);
                    fileStream.write(buf, currentIndex + DATA_STRING_PATTERN.length + 1, read - currentIndex - DATA_STRING_PATTERN.length - 1);
                    currentIndex +=DATA_STRING_PATTERN.length + 10;
                    // The rest of this chunk has already been written to the file, so the loop
                    // goes straight to the next read with carry at 0.
                    continue;
                }
            }
            if(containsOsV && startQuotationFound && !endQuotationFound) {
                // search for the quotation mark in the buffer starting from current index
                currentIndex = ByteHelper.find(buf, QUOTATION_MARK, currentIndex);
                // Bytes before the closing quote finish the file; the quote and the rest of the
                // chunk return to the JSON.
                if (currentIndex > -1 && currentIndex < read) {
                    fileStream.write(buf, 0, currentIndex);
                    headerStream.write(buf, currentIndex, read-currentIndex);
                    endQuotationFound = true;
                }
                // No closing quote yet, so the whole chunk is part of the data value.
                if(!endQuotationFound) {
                    currentIndex = 1;
                    fileStream.write(buf, 0, read);
                }
            } else if (!startQuotationFound) {
                // Bytes before the data value stay in the JSON; the tail is kept for the next
                // read so a marker split across reads is still found.
                carry = Math.min(read, DATA_STRING_PATTERN.length);
                headerStream.write(buf, 0, read - carry);
                System.arraycopy(buf, read - carry, buf, 0, carry);
            } else {
                // All bytes after the closing quote stay in the JSON.
                headerStream.write(buf, 0, read);
            }
        }
        // Writes the bytes still carried when the stream ends before a data value was found; after
        // a data value is found, carry is always 0.
        headerStream.write(buf, 0, carry);

    }

    /**
     * Receives results only because downloadFirmware points the base callback here; the real
     * outcome goes to the saved callback.
     */
    @Override
    public void onSuccess(AbstractRequest request, String result) {
        //not used
    }

    @Override
    public void onError(AbstractRequest request, MposError error) {
        //not used
    }
}
