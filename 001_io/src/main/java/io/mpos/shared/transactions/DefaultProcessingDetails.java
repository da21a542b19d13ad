/*
 * Holds backend processing data behind ProcessingDetails: a session identifier, an identifier, a
 * timestamp and a map of extra key-value data. Values come in through the constructors only. The
 * two-argument constructor leaves the session identifier null and starts with an empty map, while
 * the no-argument one leaves every field null.
 */
package io.mpos.shared.transactions;

import io.mpos.transactions.ProcessingDetails;

import java.util.HashMap;
import java.util.Map;

public class DefaultProcessingDetails implements ProcessingDetails {

    private String mSessionIdentifier;
    private String mIdentifier;
    private String mTimestamp;
    private Map<String,Object> mAdditionalInformation;

    public DefaultProcessingDetails() { }

    /**
     * The map is stored by reference, so the caller and this object share it.
     */
    public DefaultProcessingDetails(String sessionIdentifier, String identifier, String timestamp, Map<String, Object> additionalInformation) {
        mSessionIdentifier = sessionIdentifier;
        mIdentifier = identifier;
        mTimestamp = timestamp;
        mAdditionalInformation = additionalInformation;
    }

    public DefaultProcessingDetails(String identifier, String timestamp) {
        mIdentifier = identifier;
        mTimestamp = timestamp;
        mSessionIdentifier = null;
        mAdditionalInformation = new HashMap<>();
    }

    @Override
    public String getSessionIdentifier() {
        return mSessionIdentifier;
    }

    @Override
    public String getIdentifier() {
        return mIdentifier;
    }

    @Override
    public String getTimestamp() {
        return mTimestamp;
    }

    @Override
    public Map<String, Object> getAdditionalInformation() {
        return mAdditionalInformation;
    }

    @Override
    public String toString() {
        return "DefaultProcessingDetails{" +
                "mSessionIdentifier='" + mSessionIdentifier + '\'' +
                ", mIdentifier='" + mIdentifier + '\'' +
                ", mTimestamp=" + mTimestamp +
                ", mAdditionalInformation=" + mAdditionalInformation +
                '}';
    }

    /**
     * Only a non-null session identifier or identifier from the other details replaces the current
     * value; the timestamp and the extra map keep their current values.
     */
    public void mergeWithProcessingDetails(ProcessingDetails processingDetails, boolean isCallback) {
        if(processingDetails.getSessionIdentifier() != null) {
            mSessionIdentifier = processingDetails.getSessionIdentifier();
        }
        if(processingDetails.getIdentifier() != null) {
            mIdentifier = processingDetails.getIdentifier();
        }
    }
}
