/*
 * Defines the one envelope that every bridge message travels in. It holds a version, a message
 * type and a tag, an optional resource path and reference tag, and one slot for each request,
 * response, update or action payload. Each constructor that takes a builder sets the matching type
 * constant and fills exactly one request payload, converting SDK parameter objects into the
 * request-side parameter classes. The no-argument constructor and the setters are the only way to
 * fill status, error, responses, updates and actions. The validation annotations take effect only
 * when a Bean Validation validator is run on an instance, and the major-version check sits in the
 * separate Second group.
 */
package io.sydatra.payserver.bridge.model.message;

import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.parameters.TransactionParameters;
import io.sydatra.payserver.bridge.model.message.action.ExecuteTransactionAction;
import io.sydatra.payserver.bridge.model.message.builder.ResourcePathUtil;
import io.sydatra.payserver.bridge.model.message.builder.request.AmendTransactionRequestBuilder;
import io.sydatra.payserver.bridge.model.message.builder.request.ExecuteTransactionRequestBuilder;
import io.sydatra.payserver.bridge.model.message.builder.request.GenericEmptyRequestBuilder;
import io.sydatra.payserver.bridge.model.message.builder.request.GetDevicesRequestBuilder;
import io.sydatra.payserver.bridge.model.message.builder.request.GetTransactionRequestBuilder;
import io.sydatra.payserver.bridge.model.message.builder.request.LoginMerchantRequestBuilder;
import io.sydatra.payserver.bridge.model.message.builder.request.QueryTransactionsRequestBuilder;
import io.sydatra.payserver.bridge.model.message.builder.request.SubmitSignatureRequestBuilder;
import io.sydatra.payserver.bridge.model.message.builder.request.SubmitTransactionsBatchRequestBuilder;
import io.sydatra.payserver.bridge.model.message.builder.request.SynchronizeConfigurationRequestBuilder;
import io.sydatra.payserver.bridge.model.message.request.AmendTransactionRequest;
import io.sydatra.payserver.bridge.model.message.request.ExecuteTransactionRequest;
import io.sydatra.payserver.bridge.model.message.request.GenericEmptyRequest;
import io.sydatra.payserver.bridge.model.message.request.GetDevicesRequest;
import io.sydatra.payserver.bridge.model.message.request.GetTransactionRequest;
import io.sydatra.payserver.bridge.model.message.request.LoginMerchantRequest;
import io.sydatra.payserver.bridge.model.message.request.QueryTransactionsRequest;
import io.sydatra.payserver.bridge.model.message.request.SubmitSignatureRequest;
import io.sydatra.payserver.bridge.model.message.request.amendtransaction.AmendTransactionRequestParameters;
import io.sydatra.payserver.bridge.model.message.request.executetransaction.ExecuteTransactionRequestAccountParameters;
import io.sydatra.payserver.bridge.model.message.request.executetransaction.ExecuteTransactionRequestParameters;
import io.sydatra.payserver.bridge.model.message.request.executetransaction.ExecuteTransactionRequestProcessParameters;
import io.sydatra.payserver.bridge.model.message.request.querytransactions.QueryTransactionsRequestFilterParameters;
import io.sydatra.payserver.bridge.model.message.response.AbortOperationResponse;
import io.sydatra.payserver.bridge.model.message.response.GeneralProcessTransactionResponse;
import io.sydatra.payserver.bridge.model.message.response.GenericEmptyResponse;
import io.sydatra.payserver.bridge.model.message.response.GetDevicesResponse;
import io.sydatra.payserver.bridge.model.message.response.GetTransactionResponse;
import io.sydatra.payserver.bridge.model.message.response.LoginMerchantResponse;
import io.sydatra.payserver.bridge.model.message.response.MessageError;
import io.sydatra.payserver.bridge.model.message.response.QueryTransactionsResponse;
import io.sydatra.payserver.bridge.model.message.response.SubmitTransactionsBatchResponse;
import io.sydatra.payserver.bridge.model.message.response.SynchronizeConfigurationResponse;
import io.sydatra.payserver.bridge.model.message.update.GeneralProcessTransactionUpdate;
import io.sydatra.payserver.bridge.model.validation.Second;
import io.sydatra.payserver.bridge.model.validation.custom.HasFieldsNotBlankForMessageTypes;
import io.sydatra.payserver.bridge.model.validation.custom.MajorVersionMatches;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

/**
 * Class-level constraint that names referenceTag together with the abort and submit-signature
 * message types, so its outcome depends on the type field as well as on the tag itself.
 */
@HasFieldsNotBlankForMessageTypes(
        fields = "referenceTag",
        messageTypes = {
                MessageType.ABORT_OPERATION_REQUEST,
                MessageType.SUBMIT_SIGNATURE_REQUEST
        }
)
public class MasterMessage {

    // Used both as the default written into every new instance and as the value the Second-group
    // version constraint compares against, so changing it affects outgoing and checked messages
    // alike.
    public static final String LATEST_VERSION = "1.2";

    // The pattern accepts exactly two dot-separated digit runs: "1.2" and "10.0" pass, while "1",
    // "1.2.3" and "v1.2" fail. Under Bean Validation a null version passes @Pattern. The
    // major-version constraint belongs only to group Second, so validating with the default group
    // skips it, and callers must request Second explicitly.
    @Pattern(regexp = "[0-9]+\\.[0-9]+")
    @MajorVersionMatches(version = LATEST_VERSION, groups = Second.class)
    private String version = LATEST_VERSION;

    // Required. Each builder constructor sets it to match the one payload slot it fills, and it
    // selects which types the class-level constraint applies to.
    @NotNull
    private MessageType type;

    // Not constrained. Only the generic and execute-transaction constructors derive it through
    // ResourcePathUtil, the submit-signature constructor sets an empty string, and the other
    // constructors leave it null.
    private String resource;

    // Every builder constructor copies this from its builder. The no-argument constructor leaves
    // it null, so such an instance fails @NotNull until setTag is called.
    @NotNull
    private String tag;

    // Null is allowed here except for the message types listed in the class-level constraint
    // above.
    private String referenceTag;

    //<editor-fold desc="Type specific payloads">
    private MessageStatus status;
    // No constructor sets status or error; they reach a message only through setStatus and
    // setError.
    private MessageError error;

    // @Valid cascades validation into the nested object. Only five request slots carry it: login,
    // get transaction, execute, amend and submit signature. The other payloads are not inspected
    // when the envelope is validated.
    @Valid
    private LoginMerchantRequest loginMerchantRequest;
    // No constructor fills this or any other response, update or action slot; they are set only
    // through their setters.
    private LoginMerchantResponse loginMerchantResponse;

    private GetDevicesRequest getDevicesRequest;
    private GetDevicesResponse getDevicesResponse;

    // Shares the empty request class with the synchronize-configuration and batch slots, so the
    // slot name, not the class, tells these requests apart.
    private GenericEmptyRequest abortOperationRequest;
    private AbortOperationResponse abortOperationResponse;

    @Valid
    private GetTransactionRequest getTransactionRequest;
    private GetTransactionResponse getTransactionResponse;

    private QueryTransactionsRequest queryTransactionsRequest;
    private QueryTransactionsResponse queryTransactionsResponse;

    @Valid
    private ExecuteTransactionRequest executeTransactionRequest;
    // Execute and amend use the same update and response classes, so only the field a payload sits
    // in distinguishes the two flows.
    private GeneralProcessTransactionUpdate executeTransactionUpdate;
    // The action slot exists only for the execute flow; no amend counterpart is declared.
    private ExecuteTransactionAction executeTransactionAction;
    private GeneralProcessTransactionResponse executeTransactionResponse;

    @Valid
    private AmendTransactionRequest amendTransactionRequest;
    private GeneralProcessTransactionUpdate amendTransactionUpdate;
    private GeneralProcessTransactionResponse amendTransactionResponse;

    @Valid
    private SubmitSignatureRequest submitSignatureRequest;
    private GenericEmptyResponse submitSignatureResponse;

    private GenericEmptyRequest synchronizeConfigurationRequest;
    private SynchronizeConfigurationResponse synchronizeConfigurationResponse;

    private GenericEmptyRequest submitTransactionsBatchRequest;
    private SubmitTransactionsBatchResponse submitTransactionsBatchResponse;

    //</editor-fold>

    public MasterMessage() {
    }

    // Takes type, tag, reference tag and resource from the builder itself rather than from a fixed
    // constant, so the type depends on what the builder reports. The resource path is computed
    // from the whole builder before the payload is attached.
    public MasterMessage(GenericEmptyRequestBuilder builder) {
        this.type = builder.getType();
        this.tag = builder.getTag();
        this.referenceTag = builder.getReferenceTag();
        this.resource = ResourcePathUtil.buildResourcePath(builder);

        // A new empty instance rather than null, so getAbortOperationRequest returns an object for
        // messages built this way.
        this.abortOperationRequest = new GenericEmptyRequest();
    }

    // Copies provider mode, merchant identifier and merchant secret into a new login request.
    // Reference tag and resource are not set and stay null.
    public MasterMessage(LoginMerchantRequestBuilder builder) {
        this.type = MessageType.LOGIN_MERCHANT_REQUEST;
        this.tag = builder.getTag();

        this.loginMerchantRequest = new LoginMerchantRequest();
        this.loginMerchantRequest.setProviderMode(builder.getProviderMode());
        this.loginMerchantRequest.setMerchantIdentifier(builder.getMerchantIdentifier());
        this.loginMerchantRequest.setMerchantSecret(builder.getMerchantSecret());
    }

    // Builds the execute request in one of two exclusive ways. If the builder holds a session
    // identifier, only that identifier is set and the builder's transaction and account parameters
    // are ignored. Otherwise the transaction parameters are converted, and account parameters are
    // added only when present. Process parameters and mode are added in both cases when non-null.
    // Example: a builder with a session identifier and transaction parameters yields a request
    // that carries the identifier and no transaction parameters.
    public MasterMessage(ExecuteTransactionRequestBuilder builder) {
        this.type = MessageType.EXECUTE_TRANSACTION_REQUEST;
        this.tag = builder.getTag();
        this.referenceTag = builder.getReferencedTag();
        this.resource = ResourcePathUtil.buildResourcePath(builder);

        // Must be created before the helper calls below, because both helpers write into this
        // field.
        this.executeTransactionRequest = new ExecuteTransactionRequest();

        if (builder.getSessionIdentifier() != null) {
            executeTransactionRequest.setSessionIdentifier(builder.getSessionIdentifier());
        } else {
            // In this branch the transaction parameters are converted without a null check, unlike
            // the account parameters just below.
            setTransactionParametersOnExecuteRequest(builder);

            if (builder.getAccountParameters() != null) {
                setAccountParametersOnExecuteRequest(builder);
            }
        }

        // This check is independent of the session branch, so a session-based request can still
        // carry process parameters.
        if (builder.getProcessParameters() != null) {
            executeTransactionRequest.setProcessParameters(new ExecuteTransactionRequestProcessParameters(builder.getProcessParameters()));
        }

        // Mode is copied only when set; otherwise the new request keeps its own initial value.
        if (builder.getTransactionMode() != null) {
            executeTransactionRequest.setMode(builder.getTransactionMode());
        }
    }

    // Wraps the builder's transaction parameters without a null check and copies the mode even
    // when it is null. This differs from the execute constructor, which skips a null mode. No
    // reference tag or resource is set.
    public MasterMessage(AmendTransactionRequestBuilder builder) {
        this.type = MessageType.AMEND_TRANSACTION_REQUEST;
        this.tag = builder.getTag();

        this.amendTransactionRequest = new AmendTransactionRequest();
        this.amendTransactionRequest.setTransactionParameters(new AmendTransactionRequestParameters(builder.getTransactionParameters()));
        this.amendTransactionRequest.setMode(builder.getTransactionMode());
    }

    // Copies identifier and mode exactly as given. Any checks on them happen only through the
    // @Valid cascade into the nested request.
    public MasterMessage(GetTransactionRequestBuilder builder) {
        this.type = MessageType.GET_TRANSACTION_REQUEST;
        this.tag = builder.getTag();

        this.getTransactionRequest = new GetTransactionRequest();
        this.getTransactionRequest.setTransactionIdentifier(builder.getTransactionIdentifier());
        this.getTransactionRequest.setMode(builder.getTransactionMode());
    }

    // Filter parameters are always wrapped in the request-side class. The receipts flag, limit,
    // offset and mode are copied unchanged, so paging values pass through here without range
    // checks.
    public MasterMessage(QueryTransactionsRequestBuilder builder) {
        this.type = MessageType.QUERY_TRANSACTIONS_REQUEST;
        this.tag = builder.getTag();

        this.queryTransactionsRequest = new QueryTransactionsRequest();
        this.queryTransactionsRequest.setFilterParameters(new QueryTransactionsRequestFilterParameters(builder.getFilterParameters()));
        this.queryTransactionsRequest.setIncludeReceipts(builder.getIncludeReceipts());
        this.queryTransactionsRequest.setLimit(builder.getLimit());
        this.queryTransactionsRequest.setOffset(builder.getOffset());
        this.queryTransactionsRequest.setMode(builder.getTransactionMode());
    }

    // Uses nothing from the builder but the tag; the payload is a new, empty devices request.
    public MasterMessage(GetDevicesRequestBuilder builder) {
        this.type = MessageType.GET_DEVICES_REQUEST;
        this.tag = builder.getTag();

        this.getDevicesRequest = new GetDevicesRequest();
    }

    // Sets resource to an empty string instead of building a path, so unlike most constructors
    // here the field is non-null. The reference tag is copied, and the class-level constraint
    // lists this message type with that field.
    public MasterMessage(SubmitSignatureRequestBuilder builder) {
        this.type = MessageType.SUBMIT_SIGNATURE_REQUEST;
        this.tag = builder.getTag();
        this.referenceTag = builder.getReferenceTag();

        this.resource = "";

        this.submitSignatureRequest = new SubmitSignatureRequest();
        // This is the signature request's own type, taken from the builder, and is distinct from
        // the envelope's message type set above.
        this.submitSignatureRequest.setType(builder.getType());
        this.submitSignatureRequest.setData(builder.getData());
    }

    // Like the batch constructor below, this carries only the tag and a new empty request.
    // Reference tag and resource stay null.
    public MasterMessage(SynchronizeConfigurationRequestBuilder builder) {
        this.type = MessageType.SYNCHRONIZE_CONFIGURATION_REQUEST;
        this.tag = builder.getTag();

        this.synchronizeConfigurationRequest = new GenericEmptyRequest();
    }

    public MasterMessage(SubmitTransactionsBatchRequestBuilder builder) {
        this.type = MessageType.SUBMIT_TRANSACTIONS_BATCH_REQUEST;
        this.tag = builder.getTag();

        this.submitTransactionsBatchRequest = new GenericEmptyRequest();
    }

    // Accessors read and write fields directly without checks. A setter call does not re-run
    // validation, and nothing stops several payload slots being filled on one message.
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getReferenceTag() {
        return referenceTag;
    }

    public void setReferenceTag(String referenceTag) {
        this.referenceTag = referenceTag;
    }

    public MessageType getType() {
        return type;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    public MessageStatus getStatus() {
        return status;
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
    }

    public MessageError getError() {
        return error;
    }

    public void setError(MessageError error) {
        this.error = error;
    }

    public LoginMerchantRequest getLoginMerchantRequest() {
        return loginMerchantRequest;
    }

    public void setLoginMerchantRequest(LoginMerchantRequest loginMerchantRequest) {
        this.loginMerchantRequest = loginMerchantRequest;
    }

    public LoginMerchantResponse getLoginMerchantResponse() {
        return loginMerchantResponse;
    }

    public void setLoginMerchantResponse(LoginMerchantResponse loginMerchantResponse) {
        this.loginMerchantResponse = loginMerchantResponse;
    }

    // Keeps the field's leading "get" in the accessor name, so under JavaBeans naming the property
    // is called getDevicesRequest.
    public GetDevicesRequest getGetDevicesRequest() {
        return getDevicesRequest;
    }

    public void setGetDevicesRequest(GetDevicesRequest getDevicesRequest) {
        this.getDevicesRequest = getDevicesRequest;
    }

    public GetDevicesResponse getGetDevicesResponse() {
        return getDevicesResponse;
    }

    public void setGetDevicesResponse(GetDevicesResponse getDevicesResponse) {
        this.getDevicesResponse = getDevicesResponse;
    }

    public GenericEmptyRequest getAbortOperationRequest() {
        return abortOperationRequest;
    }

    public void setAbortOperationRequest(GenericEmptyRequest abortOperationRequest) {
        this.abortOperationRequest = abortOperationRequest;
    }

    public AbortOperationResponse getAbortOperationResponse() {
        return abortOperationResponse;
    }

    public void setAbortOperationResponse(AbortOperationResponse abortOperationResponse) {
        this.abortOperationResponse = abortOperationResponse;
    }

    public GetTransactionRequest getGetTransactionRequest() {
        return getTransactionRequest;
    }

    public void setGetTransactionRequest(GetTransactionRequest getTransactionRequest) {
        this.getTransactionRequest = getTransactionRequest;
    }

    public GetTransactionResponse getGetTransactionResponse() {
        return getTransactionResponse;
    }

    public void setGetTransactionResponse(GetTransactionResponse getTransactionResponse) {
        this.getTransactionResponse = getTransactionResponse;
    }

    public QueryTransactionsRequest getQueryTransactionsRequest() {
        return queryTransactionsRequest;
    }

    public void setQueryTransactionsRequest(QueryTransactionsRequest queryTransactionsRequest) {
        this.queryTransactionsRequest = queryTransactionsRequest;
    }

    public QueryTransactionsResponse getQueryTransactionsResponse() {
        return queryTransactionsResponse;
    }

    public void setQueryTransactionsResponse(QueryTransactionsResponse queryTransactionsResponse) {
        this.queryTransactionsResponse = queryTransactionsResponse;
    }

    public ExecuteTransactionRequest getExecuteTransactionRequest() {
        return executeTransactionRequest;
    }

    public void setExecuteTransactionRequest(ExecuteTransactionRequest executeTransactionRequest) {
        this.executeTransactionRequest = executeTransactionRequest;
    }

    public GeneralProcessTransactionUpdate getExecuteTransactionUpdate() {
        return executeTransactionUpdate;
    }

    public void setExecuteTransactionUpdate(GeneralProcessTransactionUpdate executeTransactionUpdate) {
        this.executeTransactionUpdate = executeTransactionUpdate;
    }

    public ExecuteTransactionAction getExecuteTransactionAction() {
        return executeTransactionAction;
    }

    public void setExecuteTransactionAction(ExecuteTransactionAction executeTransactionAction) {
        this.executeTransactionAction = executeTransactionAction;
    }

    public GeneralProcessTransactionResponse getExecuteTransactionResponse() {
        return executeTransactionResponse;
    }

    public void setExecuteTransactionResponse(GeneralProcessTransactionResponse executeTransactionResponse) {
        this.executeTransactionResponse = executeTransactionResponse;
    }

    public AmendTransactionRequest getAmendTransactionRequest() {
        return amendTransactionRequest;
    }

    public void setAmendTransactionRequest(AmendTransactionRequest amendTransactionRequest) {
        this.amendTransactionRequest = amendTransactionRequest;
    }

    public GeneralProcessTransactionUpdate getAmendTransactionUpdate() {
        return amendTransactionUpdate;
    }

    public void setAmendTransactionUpdate(GeneralProcessTransactionUpdate amendTransactionUpdate) {
        this.amendTransactionUpdate = amendTransactionUpdate;
    }

    public GeneralProcessTransactionResponse getAmendTransactionResponse() {
        return amendTransactionResponse;
    }

    public void setAmendTransactionResponse(GeneralProcessTransactionResponse amendTransactionResponse) {
        this.amendTransactionResponse = amendTransactionResponse;
    }

    public SubmitSignatureRequest getSubmitSignatureRequest() {
        return submitSignatureRequest;
    }

    public void setSubmitSignatureRequest(SubmitSignatureRequest submitSignatureRequest) {
        this.submitSignatureRequest = submitSignatureRequest;
    }

    public GenericEmptyResponse getSubmitSignatureResponse() {
        return submitSignatureResponse;
    }

    public void setSubmitSignatureResponse(GenericEmptyResponse submitSignatureResponse) {
        this.submitSignatureResponse = submitSignatureResponse;
    }

    public GenericEmptyRequest getSynchronizeConfigurationRequest() {
        return synchronizeConfigurationRequest;
    }

    public void setSynchronizeConfigurationRequest(GenericEmptyRequest synchronizeConfigurationRequest) {
        this.synchronizeConfigurationRequest = synchronizeConfigurationRequest;
    }

    public SynchronizeConfigurationResponse getSynchronizeConfigurationResponse() {
        return synchronizeConfigurationResponse;
    }

    public void setSynchronizeConfigurationResponse(SynchronizeConfigurationResponse synchronizeConfigurationResponse) {
        this.synchronizeConfigurationResponse = synchronizeConfigurationResponse;
    }

    public GenericEmptyRequest getSubmitTransactionsBatchRequest() {
        return submitTransactionsBatchRequest;
    }

    public void setSubmitTransactionsBatchRequest(GenericEmptyRequest submitTransactionsBatchRequest) {
        this.submitTransactionsBatchRequest = submitTransactionsBatchRequest;
    }

    public SubmitTransactionsBatchResponse getSubmitTransactionsBatchResponse() {
        return submitTransactionsBatchResponse;
    }

    public void setSubmitTransactionsBatchResponse(SubmitTransactionsBatchResponse submitTransactionsBatchResponse) {
        this.submitTransactionsBatchResponse = submitTransactionsBatchResponse;
    }

    @Override
    public String toString() {
        // Prints every field in declaration order, with empty slots shown as null, so the output
        // lists all payload slots even though each constructor fills only one.
        return "MasterMessage{" +
                "version='" + version + '\'' +
                ", type=" + type +
                ", resource='" + resource + '\'' +
                ", tag='" + tag + '\'' +
                ", referenceTag='" + referenceTag + '\'' +
                ", status=" + status +
                ", error=" + error +
                ", loginMerchantRequest=" + loginMerchantRequest +
                ", loginMerchantResponse=" + loginMerchantResponse +
                ", getDevicesRequest=" + getDevicesRequest +
                ", getDevicesResponse=" + getDevicesResponse +
                ", abortOperationRequest=" + abortOperationRequest +
                ", abortOperationResponse=" + abortOperationResponse +
                ", getTransactionRequest=" + getTransactionRequest +
                ", getTransactionResponse=" + getTransactionResponse +
                ", queryTransactionsRequest=" + queryTransactionsRequest +
                ", queryTransactionsResponse=" + queryTransactionsResponse +
                ", executeTransactionRequest=" + executeTransactionRequest +
                ", executeTransactionUpdate=" + executeTransactionUpdate +
                ", executeTransactionAction=" + executeTransactionAction +
                ", executeTransactionResponse=" + executeTransactionResponse +
                ", amendTransactionRequest=" + amendTransactionRequest +
                ", amendTransactionUpdate=" + amendTransactionUpdate +
                ", amendTransactionResponse=" + amendTransactionResponse +
                ", submitSignatureRequest=" + submitSignatureRequest +
                ", submitSignatureResponse=" + submitSignatureResponse +
                ", synchronizeConfigurationRequest=" + synchronizeConfigurationRequest +
                ", synchronizeConfigurationResponse=" + synchronizeConfigurationResponse +
                ", submitTransactionsBatchRequest=" + submitTransactionsBatchRequest +
                ", submitTransactionsBatchResponse=" + submitTransactionsBatchResponse +
                '}';
    }

    // Converts the SDK account parameters with the factory method and stores them on
    // executeTransactionRequest, which must already exist. The constructor calls this only when
    // the builder's account parameters are non-null and no session identifier was given.
    private void setAccountParametersOnExecuteRequest(ExecuteTransactionRequestBuilder builder) {
        AccountParameters sdkAccountParameters = builder.getAccountParameters();
        ExecuteTransactionRequestAccountParameters accountRequestParameters =
                ExecuteTransactionRequestAccountParameters.createExecuteTransactionAccountRequestParameters(sdkAccountParameters);
        this.executeTransactionRequest.setAccountParameters(accountRequestParameters);
    }

    // Converts the SDK transaction parameters into the request-side form and stores them on
    // executeTransactionRequest, which must already exist. The constructor reaches this only when
    // the builder holds no session identifier.
    private void setTransactionParametersOnExecuteRequest(ExecuteTransactionRequestBuilder builder) {
        TransactionParameters transactionParameters = builder.getTransactionParameters();
        ExecuteTransactionRequestParameters requestParameters =
                ExecuteTransactionRequestParameters.createExecuteTransactionRequestParametersFromTransactionParameters(transactionParameters);
        this.executeTransactionRequest.setTransactionParameters(requestParameters);
    }
}
