package io.sydatra.payserver.bridge.model.message.action;

/**
 * What the client is asked to do during a transaction.
 */
public enum ActionType {
    SIGNATURE
}
