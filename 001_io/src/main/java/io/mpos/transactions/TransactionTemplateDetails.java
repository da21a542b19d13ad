package io.mpos.transactions;

/**
 * Further details a {@link TransactionTemplate} may carry.
 */
@Deprecated
public interface TransactionTemplateDetails {
}
