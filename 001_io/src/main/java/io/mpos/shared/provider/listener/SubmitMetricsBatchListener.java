package io.mpos.shared.provider.listener;

import io.mpos.errors.MposError;

/**
 * The outcome of submitting the stored metrics to the backend.
 */
public interface SubmitMetricsBatchListener {

    /**
     * @param error the error that ended the submission, or null
     */
    void onSubmitMetricsBatchCompleted(MposError error);
}
