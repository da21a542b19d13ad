/*
 * Uploads a list of files to a Miura terminal one after another and reports a single success or
 * failure to the listener. Files are registered first through the add methods, which add their
 * sizes to a byte total. start() then hands that total to the progress bar and launches a
 * FileUploadChainHandler for the first file. The handler calls back into onFileUploaded or
 * onFileUploadFailed, which remove it from the accessory and then start the next file, report
 * success after the last one, or stop and report the error. All add calls must come before
 * start().
 */
package io.mpos.accessories.miura;

import io.mpos.accessories.miura.chain.ChainHandler;
import io.mpos.accessories.miura.chain.FileUploadChainHandler;
import io.mpos.accessories.miura.chain.callbacks.ChainOperationCallback;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.AccessoryFile;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.CacheHelper;
import io.mpos.shared.helper.Log;
import io.mpos.specs.helper.ByteHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Internal class of Miura accessory used to upload files to Miura terminal.
 */
public final class AccessoryFileUploader implements ChainOperationCallback {
    /**
     * Files in upload order; currentIndex points at the one being uploaded.
     */
    private List files = Collections.synchronizedList(new ArrayList());
    private int bytesTotal = 0;
    private int currentIndex;
    private ProgressBar progressBar;
    private MiuraPaymentAccessory accessory;
    private SuccessFailureListener listener;
    private String[] uploadArgs;
    private boolean registrationFailed;

    public AccessoryFileUploader(MiuraPaymentAccessory accessory, String[] uploadArgs, SuccessFailureListener listener) {
        this.accessory = accessory;
        this.listener = listener;
        this.uploadArgs = uploadArgs;
        // The bar width follows the line width of the accessory's display.
        this.progressBar = new ProgressBar(accessory.getDisplayModule().getLineWidth());
    }

    /**
     * Null text is ignored without reporting anything; otherwise the text is encoded as UTF-8 and
     * registered like raw bytes.
     */
    public final void addFileFromText(String filename, String text, boolean showSummaryOnTerminal) {
        if (text != null) {
            try {
                this.addFileFromBytes(filename, text.getBytes("UTF-8"), showSummaryOnTerminal);
            } catch (UnsupportedEncodingException exception) {
                Log.e("AccessoryFileUploader", new StringBuilder("can't add file: ").append(filename).toString(), exception);
                this.listener.onFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR));
            }
        }

    }

    /**
     * A null payload is ignored; any exception while wrapping or registering is logged and
     * reported to the listener as ACCESSORY_ERROR.
     */
    public final void addFileFromBytes(String filename, byte[] payload, boolean showSummaryOnTerminal) {
        if (payload != null) {
            try {
                this.registerFile(new AccessoryFile(filename, payload), showSummaryOnTerminal);
            } catch (Exception exception) {
                Log.e("AccessoryFileUploader", new StringBuilder("can't add file: ").append(filename).toString(), exception);
                this.listener.onFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR));
            }
        }

    }

    /**
     * Always asks for the MD5 summary; a file without a payload is looked up in the cache instead.
     */
    public final void addFile(AccessoryFile file) {
        this.registerFile(file, true);
    }

    private void registerFile(AccessoryFile file, boolean shortSummary) {
        try {
            // The MD5 is computed only when a summary is requested and the payload is non-empty,
            // and it is stored on the file as a short hex string.
            if (shortSummary) {
                MessageDigest hash = MessageDigest.getInstance("MD5");
                if (file.getPayload()!=null && file.getPayload().length > 0) {
                    byte[] hex = hash.digest(file.getPayload());
                    file.setMD5(ByteHelper.toHexShortString(hex));
                }
            }

            if (file.getPayload() == null) {
                File f;
                if ((f = CacheHelper.getInstance().getLocation(file.getFilename())) != null) {
                    // Without a payload, the size is estimated from the cached file as three
                    // quarters of its length; for example, 4000 bytes on disk count as 3000.
                    long fileSize = f.length() * 3L / 4L;
                    this.bytesTotal = (int)((long)this.bytesTotal + fileSize);
                } else {
                    Log.e("MiuraAccessoryFileUploader", new StringBuilder("file does not exist in cache:").append(file.getFilename()).toString());
                    this.registrationFailed = true;
                    this.listener.onFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR));
                    return;
                }
            } else {
                this.bytesTotal += file.getPayload().length;
            }

            this.files.add(file);
        } catch (Exception exception) {
            Log.e("MiuraAccessoryFileUploader", new StringBuilder("can't add file: ").append(file.getFilename()).toString(), exception);
            listener.onFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR));
        }

    }

    public final void start() {
        // A file missing from the cache was already reported as the failure; nothing is uploaded.
        if (this.registrationFailed) {
            return;
        }
        this.progressBar.setTotal(this.bytesTotal);
        this.uploadCurrentFile();
    }

    /**
     * At least one file must be registered before start(), since this reads
     * files.get(currentIndex).
     */
    private void uploadCurrentFile() {
        FileUploadChainHandler handler = new FileUploadChainHandler(this.accessory, this.uploadArgs, this.progressBar, this, (AccessoryFile)this.files.get(this.currentIndex));
        this.accessory.addAndSetupChainHandler(handler);
    }

    @Override
    public final void onFileUploaded(ChainHandler ch) {
        new StringBuilder("Uploading file was successful ").append(((AccessoryFile)this.files.get(this.currentIndex)).getFilename());
        this.accessory.removeChainHandler(ch);
        // Advancing the index before the size check means the last file's success ends the run
        // with onSuccess(null).
        ++this.currentIndex;
        if (this.currentIndex >= this.files.size()) {
            this.listener.onSuccess(null);
        } else {
            this.uploadCurrentFile();
        }

    }

    @Override
    public final void onFileUploadFailed(ChainHandler ch, MposError error) {
        new StringBuilder("Uploading file failed ").append(((AccessoryFile)this.files.get(this.currentIndex)).getFilename());
        // Later files are not uploaded, and the error goes to the listener as received.
        this.accessory.removeChainHandler(ch);
        this.listener.onFailure(error);
    }
}
