package io.mpos.transactions;

import java.util.Map;

/**
 * Processing data of a transaction: session identifier, identifier, timestamp and further
 * information.
 */
public interface ProcessingDetails {

	String getSessionIdentifier();

	String getIdentifier();

	String getTimestamp();

	Map<String, Object> getAdditionalInformation();
}
