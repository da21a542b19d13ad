package io.mpos.app.execution.details;

/**
 * Details of a transaction execution that an accessory hands to the backend.
 */
public class ExecutionDetails {
}
