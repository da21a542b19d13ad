/*
 * Carries the tag, filter, mode and paging options of a transaction query. build passes the
 * builder itself to a new MasterMessage.
 */
package io.sydatra.payserver.bridge.model.message.builder.request;

import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactions.TransactionMode;
import io.sydatra.payserver.bridge.model.message.MasterMessage;

/**
 * Without filter parameters the query runs ONLINE with no filter; includeReceipts, offset and
 * limit stay unset.
 */
public class QueryTransactionsRequestBuilder {
    private String tag;
    private FilterParameters filterParameters;
    /**
     * The ONLINE default survives only with the tag-only constructor; the three-argument
     * constructor overwrites it, even with null.
     */
    private TransactionMode transactionMode = TransactionMode.ONLINE;
    /**
     * No constructor or setter assigns includeReceipts, offset or limit, so all three stay null
     * with either constructor.
     */
    private Boolean includeReceipts;
    private Integer offset;
    private Integer limit;

    public QueryTransactionsRequestBuilder(String tag) {
        this.tag = tag;
    }

    /**
     * The filter and mode are taken as given; for example, passing null for both yields no filter
     * and a null mode.
     */
    public QueryTransactionsRequestBuilder(String tag, FilterParameters filterParameters, TransactionMode transactionMode) {
        this.tag = tag;
        this.filterParameters = filterParameters;
        this.transactionMode = transactionMode;
    }

    public MasterMessage build() {
        return new MasterMessage(this);
    }

    public String getTag() {
        return tag;
    }

    public FilterParameters getFilterParameters() {
        return filterParameters;
    }

    public TransactionMode getTransactionMode() {
        return transactionMode;
    }

    public Boolean getIncludeReceipts() {
        return includeReceipts;
    }

    public Integer getOffset() {
        return offset;
    }

    public Integer getLimit() {
        return limit;
    }
}
