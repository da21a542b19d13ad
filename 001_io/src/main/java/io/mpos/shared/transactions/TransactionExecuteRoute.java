package io.mpos.shared.transactions;

/**
 * Whether the backend executes a transaction itself (INTERNAL) or hands it to an external
 * processor (EXTERNAL); UNKNOWN when the backend named no route.
 */
public enum TransactionExecuteRoute {
    UNKNOWN,
    INTERNAL,
    EXTERNAL
}
