/*
 * Carries the parameters of a transaction query: an optional filter, a receipts flag, paging by
 * offset and limit, and a mode. Boxed types let an absent flag or paging value stay null instead
 * of reading as false or 0.
 */
package io.sydatra.payserver.bridge.model.message.request;

import io.mpos.transactions.TransactionMode;
import io.sydatra.payserver.bridge.model.message.request.querytransactions.QueryTransactionsRequestFilterParameters;

import javax.validation.Valid;

public class QueryTransactionsRequest {
    @Valid
    private QueryTransactionsRequestFilterParameters filterParameters;
    private Boolean includeReceipts;
    private Integer offset;
    private Integer limit;
    /**
     * ONLINE unless replaced; setMode(null) stores null.
     */
    private TransactionMode mode = TransactionMode.ONLINE;

    public QueryTransactionsRequestFilterParameters getFilterParameters() {
        return filterParameters;
    }

    public void setFilterParameters(QueryTransactionsRequestFilterParameters filterParameters) {
        this.filterParameters = filterParameters;
    }

    public Boolean getIncludeReceipts() {
        return includeReceipts;
    }

    public void setIncludeReceipts(Boolean includeReceipts) {
        this.includeReceipts = includeReceipts;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public TransactionMode getMode() {
        return mode;
    }

    public void setMode(TransactionMode mode) {
        this.mode = mode;
    }
}
