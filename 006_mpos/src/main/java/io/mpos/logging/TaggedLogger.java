/*
 * Prefixes every log call with the one tag given at construction and forwards it to Log at info,
 * debug or trace level. The variants that take a transaction or error add the transaction status
 * and the error's info in a suffix, so call sites need no null checks of their own.
 */
package io.mpos.logging;

import io.mpos.errors.MposError;
import io.mpos.shared.helper.Log;
import io.mpos.transactions.Transaction;

/**
 * Wrapper to the {@link Log} class. It automatically adds a predefined tag to every message.
 *
 * Example usage in a class:
 *
 *    TaggedLogger logger = new TaggedLogger("SomeTag");
 *    logger.info("action started")
 */
public class TaggedLogger {
    private final String tag;

    public TaggedLogger(String tag) {
        this.tag = tag;
    }

    public void info(String text) {
        Log.i(tag, text);
    }

    public void infoWithTransaction(String text, Transaction transaction) {
        // An absent transaction or status yields an empty status, e.g. text "paid" with a null
        // transaction logs "paid (Transaction status: )".
        String status = transaction != null && transaction.getStatus() != null ? transaction.getStatus().toString() : "";
        Log.i(tag, String.format("%s (Transaction status: %s)", text, status));
    }

    public void infoWithError(String text, MposError error) {
        // A missing error prints the literal word null rather than leaving the field empty.
        String info = error != null ? error.getInfo() : "null";
        Log.i(tag, String.format("%s (Error: %s)", text, info));
    }

    public void infoWithTransactionAndError(String text, Transaction transaction, MposError error) {
        String status = transaction != null && transaction.getStatus() != null ? transaction.getStatus().toString() : "";
        String info = error != null ? error.getInfo() : "null";
        Log.i(tag, String.format("%s (Transaction status: %s, error: '%s')", text, status, info));
    }


    public void debug(String text) {
        Log.d(tag, text);
    }

    public void trace(String text) {
        Log.t(tag, text);
    }

    public void traceWithTransaction(String text, Transaction transaction) {
        String status = transaction != null && transaction.getStatus() != null ? transaction.getStatus().toString() : "";
        Log.t(tag, String.format("%s (Transaction status: %s)", text, status));
    }

    public void traceWithTransactionAndError(String text, Transaction transaction, MposError error) {
        String status = transaction != null && transaction.getStatus() != null ? transaction.getStatus().toString() : "";
        String info = error != null ? error.getInfo() : "null";
        // Unlike infoWithTransactionAndError, the error part here follows the closing parenthesis,
        // so the two levels produce differently shaped lines.
        Log.t(tag, String.format("%s (Transaction status: %s), error: '%s'", text, status, info));
    }

}
