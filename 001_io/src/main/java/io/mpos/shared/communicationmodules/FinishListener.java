package io.mpos.shared.communicationmodules;

/**
 * Listener for an operation that only reports that it finished.
 */
public interface FinishListener {

    /**
     * @param result extra information about the finish, may be null
     */
    void onFinished(Object result);
}
