/*
 * Sends the transaction data command that passes the issuer's response to the device after online
 * authorization. Without ARPC data a bare command is sent. Otherwise the ARPC TLVs from the
 * payment details supply the response code, the issuer authentication data and the two issuer
 * script templates. These are gathered in an IssuerDataTlvs and sent together; responses and
 * errors are not acted on.
 */
package io.mpos.accessories.vipa.commands;

import io.mpos.accessories.vipa.VipaCommandSender;
import io.mpos.accessories.vipa.commands2.TransactionDataCommand;
import io.mpos.accessories.vipa.flow.processing.ArpcParser;
import io.mpos.accessories.vipa.flow.processing.ArpcResult;
import io.mpos.accessories.vipa.flow.processing.IssuerDataTlvs;
import io.mpos.accessories.vipa.responses.TlvSpec;
import io.mpos.accessories.vipa.responses.VipaResponse;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagIssuerAuthenticationData;
import io.mpos.specs.emv.TagIssuerScriptTemplate1;
import io.mpos.specs.emv.TagIssuerScriptTemplate2;

import java.util.Collection;
import java.util.Collections;

public final class IssuerScriptHandler implements VipaHandler {
    private ArpcParser responder;
    private DefaultTransaction transaction;
    private VipaCommandSender sender;
    private boolean hasArpc;

    public IssuerScriptHandler(ArpcParser responder, DefaultTransaction transaction, VipaCommandSender sender, boolean hasArpc) {
        this.responder = responder;
        this.transaction = transaction;
        this.sender = sender;
        this.hasArpc = hasArpc;
    }

    @Override
    public final Collection getInitialMessages() {
        return Collections.emptyList();
    }

    @Override
    public final void start() {
        // When hasArpc is false the payment details are not read at all.
        if (!hasArpc) {
            final TransactionDataCommand transactionDataCommand = TransactionDataCommand.create();
            sender.send(transactionDataCommand);

            return;
        }

        // Requires DefaultPaymentDetails; any other type throws ClassCastException.
        final PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) this.transaction.getPaymentDetails());
        final TlvObject[] dataArpc = paymentDetailsIccWrapper.getDataArpc();

        // The response code comes from ArpcParser, while the issuer data below is searched for
        // separately in the same TLV array.
        final ArpcResult arpcResult = ArpcParser.parseArpc(dataArpc);
        final IssuerDataTlvs issuerDataTlvs = new IssuerDataTlvs();

        // Issuer authentication data is looked for only as a primitive TLV; if it is absent, the
        // primary TLV is not set.
        PrimitiveTlv tlvAuthData = TLVHelper.findFirstPrimitiveItemInArray(TagIssuerAuthenticationData.TAG_BYTES, dataArpc);
        if (tlvAuthData != null) {
            final TagIssuerAuthenticationData authData = TagIssuerAuthenticationData.wrap(tlvAuthData);
            new StringBuilder().append("authData=").append(authData);

            issuerDataTlvs.setPrimaryTlv(tlvAuthData);
        }

        // Script templates are fetched as any TLV and accepted only when constructed, so a
        // primitive item with the same tag is skipped just like a missing one.
        TlvObject tlvScript1 = TLVHelper.findFirstItemInArray(TagIssuerScriptTemplate1.TAG_BYTES, dataArpc);
        if (tlvScript1 != null && tlvScript1.isConstructed()) {
            final TagIssuerScriptTemplate1 script1 = TagIssuerScriptTemplate1.wrap((ConstructedTlv) tlvScript1);
            new StringBuilder().append("script1=").append(script1);

            issuerDataTlvs.setScriptTlv(script1);
        }

        TlvObject tlvScript2 = TLVHelper.findFirstItemInArray(TagIssuerScriptTemplate2.TAG_BYTES, dataArpc);
        if (tlvScript2 != null && tlvScript2.isConstructed()) {
            final TagIssuerScriptTemplate2 script2 = TagIssuerScriptTemplate2.wrap((ConstructedTlv) tlvScript2);
            new StringBuilder().append("script2=").append(script2);

            issuerDataTlvs.setPostIssuanceTlv(script2);
        }

        // Any item that was not found stays unset in issuerDataTlvs and is passed on as its getter
        // returns it.
        final TransactionDataCommand transactionDataCommand = TransactionDataCommand.withExtras(arpcResult.getResponseCode(),
                issuerDataTlvs.getPrimaryTlv(),
                issuerDataTlvs.getScriptTlv(),
                issuerDataTlvs.getPostIssuanceTlv());

        sender.send(transactionDataCommand);
    }

    @Override
    public final void onMessage(VipaResponse encryptedResponse, TlvSpec tagSpec) {

    }

    @Override
    public final void onError(VipaResponse responseWrapper) {

    }
}
