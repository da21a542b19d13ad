package io.mpos.provider.service.callback;

import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.errors.MposError;
import io.mpos.shared.provider.WhitelistAccessory;
import java.util.Set;

/**
 * The accessories the merchant may use, with the processing options.
 */
public interface WhitelistedAccessoriesListener {

    void success(Set<WhitelistAccessory> accessories, ProcessingOptionsContainer processingOptionsContainer);

    void failure(MposError error);
}
