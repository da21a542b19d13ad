/*
 * Queries a page of transactions with the filter, offset, limit and mode taken from the request,
 * and answers from the SDK callback with each result converted to the bridge model. The receipts
 * flag is normalized once up front for the conversion, while the SDK call itself gets the
 * request's own value.
 */
package io.sydatra.payserver.server.processor;

import io.mpos.transactionprovider.FilterParameters;
import io.sydatra.payserver.bridge.model.message.MasterMessage;
import io.sydatra.payserver.bridge.model.message.MessageType;
import io.sydatra.payserver.bridge.model.message.request.QueryTransactionsRequest;
import io.sydatra.payserver.bridge.model.message.response.QueryTransactionsResponse;
import io.sydatra.payserver.server.exception.MessageProcessingException;
import io.sydatra.payserver.server.exception.PosExecutionException;
import io.sydatra.payserver.server.processor.util.DataConverterUtil;
import io.sydatra.payserver.server.processor.util.MessageErrorUtil;
import io.sydatra.payserver.server.processor.util.ResponseMessageCreator;
import io.sydatra.payserver.server.protocol.Responder;
import io.sydatra.payserver.server.service.sdk.SdkProvider;
import io.sydatra.payserver.server.session.SessionData;

import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queries transactions through the session's default provider. Receipts are included only when
 * the request asks for them.
 */
public class QueryTransactionsRequestProcessor implements MessageProcessor {

    private static final Logger logger = LoggerFactory.getLogger(QueryTransactionsRequestProcessor.class);

    public static MessageType getMessageType() {
        return MessageType.QUERY_TRANSACTIONS_REQUEST;
    }

    @Override
    public void processMessage(Responder responder, SessionData sessionData, MasterMessage message, Map<String, String> resourceParams) throws MessageProcessingException {
        QueryTransactionsRequest request = message.getQueryTransactionsRequest();
        // Outside the try, so with no initialized default provider the converter reports
        // MESSAGE_PROCESSING_ERROR, not POS_EXECUTION_ERROR.
        SdkProvider sdkProvider = sessionData.getSdkProviderRepository().getInitializedDefault().orElseThrow(() -> new MessageProcessingException(message, "Sdk provider could not be found",
                "Are you logged in?"));
        // Filter parameters are optional: without them the SDK gets null. This line and the next
        // also sit outside the try, so a null QueryTransactionsRequest fails here with an
        // exception that is not wrapped.
        FilterParameters filterParameters = request.getFilterParameters() != null ? request.getFilterParameters().asSdkFilterParameters() : null;
        // Boolean.TRUE.equals maps both null and false to false, e.g. an absent includeReceipts
        // converts no receipts, while the SDK call below still gets the raw, possibly null, value.
        boolean includeReceipts = Boolean.TRUE.equals(request.getIncludeReceipts());
        try {
            sdkProvider.queryTransactions(filterParameters, request.getIncludeReceipts(), request.getOffset(), request.getLimit(), request.getMode(), (transactions, error) -> {
                logger.info("Responding to query transactions");
                MasterMessage masterMessage = ResponseMessageCreator.responseFor(message);
                MessageErrorUtil.addNonNullError(masterMessage, error);
                QueryTransactionsResponse response = new QueryTransactionsResponse();
                // A null list leaves the response's transactions unset instead of failing; an
                // empty list gives an empty list.
                if (transactions != null) {
                    response.setTransactions(transactions.stream()
                            .map(transaction -> DataConverterUtil.convertTransaction(transaction, includeReceipts))
                            .collect(Collectors.toList()));
                }
                masterMessage.setQueryTransactionsResponse(response);
                responder.sendMessage(masterMessage);
            });
        } catch (Exception e) {
            logger.info("Exception while executing queryTransactions", e);
            // Only failures raised while queryTransactions runs are wrapped here; the converter
            // turns them into POS_EXECUTION_ERROR.
            throw new PosExecutionException(message, e);
        }
    }
}
