/*
 * Writes card data from reader replies into a transaction's payment details. Each cryptogram
 * method parses the reply with the given spec, ensures ICC information exists, and extracts card
 * fields into it and into the ICC wrapper. It then stores the parsed TLVs, minus tags of class 3,
 * as AAC, TC or ARQC data. The two ARQC methods also apply the card's customer verification result
 * and pass the TLVs through TlvEnricher first. applyAid stores the selected AID and sets the
 * scheme from it.
 */
package io.mpos.accessories.vipa.flow.processing;

import io.mpos.accessories.vipa.helpers.EmvDataExtractor;
import io.mpos.accessories.vipa.responses.ApplicationListSpec;
import io.mpos.accessories.vipa.responses.TlvListSpec;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.IccInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.provider.CardHelper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;

import java.util.List;

public final class CardDataWriter {

    /**
     * The same extractor fills card fields, wrapper fields and customer verification for every
     * method here.
     */
    private EmvDataExtractor iccHandler;
    /**
     * Used only by the two ARQC methods.
     */
    private TlvEnricher enricher;

    public CardDataWriter(EmvDataExtractor iccHandler, TlvEnricher enricher) {
        this.iccHandler = iccHandler;
        this.enricher = enricher;
    }

    /**
     * Payment details may lack ICC information. An empty one is created so extraction and scheme
     * lookup never work on a missing object.
     */
    private static void ensureIccInformation(PaymentDetailsIccWrapper iccWrapper) {
        if (iccWrapper.getIccInformation() == null) {
            iccWrapper.setIccInformation(new IccInformation());
        }
    }

    public final void applyAac(DefaultTransaction transaction, TlvObject tlvs, TlvListSpec declinedSpec) {
        List tlvList = declinedSpec.parseItems(tlvs);
        PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());
        ensureIccInformation(iccWrapper);
        this.iccHandler.extractIccInformation(iccWrapper.getIccInformation(), tlvList);
        this.iccHandler.extractIccWrapper(iccWrapper, tlvList);

        // The stored AAC omits tags of class 3, the same filtering the TC and ARQC data get.
        iccWrapper.setDataAac(TLVHelper.stripAllTagsWithClass(tlvList, (byte) 3));
    }

    public final void applyTc(DefaultTransaction transaction, TlvObject tlvs, TlvListSpec approvedSpec) {
        List tlvList = approvedSpec.parseItems(tlvs);

        PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());
        ensureIccInformation(iccWrapper);
        this.iccHandler.extractIccInformation(iccWrapper.getIccInformation(), tlvList);
        this.iccHandler.extractIccWrapper(iccWrapper, tlvList);

        iccWrapper.setDataTc(TLVHelper.stripAllTagsWithClass(tlvList, (byte) 3));
    }

    public final void applyArqc(DefaultTransaction transaction, TlvObject tlvs, TlvListSpec onlineAuthorisationSpec) {
        List tlvList = onlineAuthorisationSpec.parseItems(tlvs);
        PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());
        ensureIccInformation(iccWrapper);
        this.iccHandler.extractIccInformation(iccWrapper.getIccInformation(), tlvList);
        this.iccHandler.extractIccWrapper(iccWrapper, tlvList);

        // Customer verification is set here. VipaTransactionFlow relies on this when it checks for
        // online PIN right after this call.
        this.iccHandler.applyCustomerVerification((DefaultPaymentDetails)transaction.getPaymentDetails(), tlvList);

        // Enrichment runs on the already stripped array, so the tags the enricher adds or replaces
        // are kept.
        TlvObject[] enriched = enricher.enrich(TLVHelper.stripAllTagsWithClass(tlvList, (byte) 3));
        iccWrapper.setDataArqc(enriched);
    }

    /**
     * Same steps as applyArqc, but the reply is parsed with the application-list spec. The flow
     * uses it when it stops after identification.
     */
    public final void applyArqcResponse(DefaultTransaction transaction, TlvObject tlvs, ApplicationListSpec applicationListSpec) {
        List tlvList = applicationListSpec.parseItems(tlvs);
        PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());
        ensureIccInformation(iccWrapper);
        this.iccHandler.extractIccInformation(iccWrapper.getIccInformation(), tlvList);
        this.iccHandler.extractIccWrapper(iccWrapper, tlvList);

        this.iccHandler.applyCustomerVerification((DefaultPaymentDetails)transaction.getPaymentDetails(), tlvList);

        TlvObject[] enriched = enricher.enrich(TLVHelper.stripAllTagsWithClass(tlvList, (byte) 3));
        iccWrapper.setDataArqc(enriched);
    }

    public final void applyAid(DefaultTransaction transaction, byte[] aid) {
        PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());
        ensureIccInformation(iccWrapper);
        IccInformation iccInformation = iccWrapper.getIccInformation();

        iccWrapper.setApplicationIdentifier(aid);

        // The scheme comes from the AID together with the masked account number and track 2
        // already in ICC information, so card fields should be extracted before this call.
        PaymentDetailsScheme scheme = CardHelper.schemeForAid(
                aid,
                iccInformation.getMaskedAccountNumber(),
                iccInformation.getMaskedTrack2());

        ((DefaultPaymentDetails) transaction.getPaymentDetails()).setScheme(scheme);
    }
}
