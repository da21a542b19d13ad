package io.mpos.shared.transactions;

/**
 * Whether the backend executes a transaction itself (INTERNAL) or hands it to an external
 * processor (EXTERNAL).
 */
public enum TransactionExecuteRoute {
    INTERNAL,
    EXTERNAL
}
