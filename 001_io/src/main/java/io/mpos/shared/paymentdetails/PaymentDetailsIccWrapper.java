/*
 * Gives typed access to chip-card values kept in a DefaultPaymentDetails data map: the application
 * identifier and name, an IccInformation, and TLV arrays under ARQC, ARPC, AAC and TC keys. The
 * wrapper holds only the reference to the details, so any number of wrappers over the same details
 * read and write the same entries. Expiry and sequence-number helpers derive strings from the
 * stored IccInformation and ARQC TLVs. A merge method folds another wrapper's values into this
 * one.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagApplicationPrimaryAccountNumberSequenceNumber;
import io.mpos.specs.emv.TagTransactionSequenceCounter;

public class PaymentDetailsIccWrapper {

    /**
     * Map keys; each getter casts what it finds under its key, so a value of another type stored
     * there makes that getter throw ClassCastException.
     */
    private static final String KEY_AID = "icc_payment_details_wrapper_aid";
    private static final String KEY_AID_NAME = "icc_payment_details_wrapper_aidname";
    private static final String KEY_ICC_INFORMATION = "icc_payment_details_wrapper_icc_information";

    private static final String KEY_ARQC = "icc_payment_details_wrapper_arqc";
    private static final String KEY_ARPC = "icc_payment_details_wrapper_arpc";
    private static final String KEY_AAC = "icc_payment_details_wrapper_aac";
    private static final String KEY_TC = "icc_payment_details_wrapper_tc";

    /**
     * Non-null after construction; all of the wrapper's state lives in this object's data map.
     */
    DefaultPaymentDetails wrappedDetails;

    public PaymentDetailsIccWrapper(DefaultPaymentDetails wrappedDetails) {
        if (wrappedDetails == null) {
            throw new IllegalArgumentException("wrappedDetails must not be null");
        }
        this.wrappedDetails = wrappedDetails;
    }

    /**
     * Casts to DefaultPaymentDetails, so any other PaymentDetails implementation throws
     * ClassCastException; a null passes the cast and is rejected by the other constructor.
     */
    public PaymentDetailsIccWrapper(PaymentDetails wrappedDetails) {
        this((DefaultPaymentDetails) wrappedDetails);
    }

    /**
     * A non-null AID and non-null AAC, ARPC, ARQC and TC arrays from the other wrapper replace
     * this one's, stored by reference; the application name is not taken over.
     */
    public void mergeWithPaymentDetailsICCWrapper(PaymentDetailsIccWrapper iccWrapper) {
        if (iccWrapper == null) {
            return;
        }
        
        if (iccWrapper.getApplicationIdentifier() != null) {
            this.setApplicationIdentifier(iccWrapper.getApplicationIdentifier());
        }
        if (iccWrapper.getDataAac() != null) {
            this.setDataAac(iccWrapper.getDataAac());
        }
        if (iccWrapper.getDataArpc() != null) {
            this.setDataArpc(iccWrapper.getDataArpc());
        }
        if (iccWrapper.getDataArqc() != null) {
            this.setDataArqc(iccWrapper.getDataArqc());
        }
        if (iccWrapper.getDataTc() != null) {
            this.setDataTc(iccWrapper.getDataTc());
        }
        // The IccInformation is adopted by reference when this side has none; otherwise it is
        // merged into the existing object in place, which also changes that object for anyone else
        // holding it.
        if (iccWrapper.getIccInformation() != null) {
            if (this.getIccInformation() == null) {
                this.setIccInformation(iccWrapper.getIccInformation());
            } else {
                this.getIccInformation().mergeWithIccInformation(iccWrapper.getIccInformation());
            }
        }
    }

    public byte[] getApplicationIdentifier() {
        return (byte[]) wrappedDetails.getData().get(KEY_AID);
    }

    public void setApplicationIdentifier(byte[] aid) {
        wrappedDetails.getData().put(KEY_AID, aid);
    }

    public String getApplicationName() {
        return (String) wrappedDetails.getData().get(KEY_AID_NAME);
    }

    public void setApplicationName(String applicationName) {
        wrappedDetails.getData().put(KEY_AID_NAME, applicationName);
    }

    public IccInformation getIccInformation() {
        return (IccInformation) wrappedDetails.getData().get(KEY_ICC_INFORMATION);
    }

    public void setIccInformation(IccInformation information) {
        wrappedDetails.getData().put(KEY_ICC_INFORMATION, information);
    }

    public TlvObject[] getDataArqc() {
        return (TlvObject[]) wrappedDetails.getData().get(KEY_ARQC);
    }

    public void setDataArqc(TlvObject[] arqc) {
        wrappedDetails.getData().put(KEY_ARQC, arqc);
    }

    public TlvObject[] getDataArpc() {
        return (TlvObject[]) wrappedDetails.getData().get(KEY_ARPC);
    }

    public void setDataArpc(TlvObject[] arpc) {
        wrappedDetails.getData().put(KEY_ARPC, arpc);
    }

    public TlvObject[] getDataAac() {
        return (TlvObject[]) wrappedDetails.getData().get(KEY_AAC);
    }

    public void setDataAac(TlvObject[] aac) {
        wrappedDetails.getData().put(KEY_AAC, aac);
    }

    public TlvObject[] getDataTc() {
        return (TlvObject[]) wrappedDetails.getData().get(KEY_TC);
    }

    /**
     * Accepts any Object array, but getDataTc casts to TlvObject[], so only a TlvObject[] stored
     * here can be read back.
     */
    public void setDataTc(Object[] tc) {
        wrappedDetails.getData().put(KEY_TC, tc);
    }

    /**
     * Needs an expiration date of at least four characters and prefixes its first two with "20",
     * so a date beginning "ab" yields "20ab"; otherwise it returns null.
     */
    public String getApplicationExpiryDateYear() {
        String yearString = null;
        if (getIccInformation() != null && getIccInformation().getExpirationDate() != null && getIccInformation().getExpirationDate().length() >= 4) {
            yearString = "20" + getIccInformation().getExpirationDate().substring(0, 2);
        }
        return yearString;
    }

    /**
     * Returns the characters at index 2 and 3 of the same expiration date, for example "cd" from
     * one beginning "abcd", or null under the same conditions as the year.
     */
    public String getApplicationExpiryDateMonth() {
        String monthString = null;
        if (getIccInformation() != null && getIccInformation().getExpirationDate() != null && getIccInformation().getExpirationDate().length() >= 4) {
            monthString = getIccInformation().getExpirationDate().substring(2, 4);
        }
        return monthString;
    }

    /**
     * Looks only in the ARQC TLV array for the first primitive PAN sequence number tag and returns
     * its value as a string, or null when the tag is absent.
     */
    public String getCardSequenceNumber() {
        TlvObject[] tlvs = getDataArqc();
        PrimitiveTlv pan = TLVHelper.findFirstPrimitiveItemInArray(TagApplicationPrimaryAccountNumberSequenceNumber.TAG_BYTES, tlvs);
        if (pan == null) {
            return null;
        }
        TagApplicationPrimaryAccountNumberSequenceNumber tagApplicationPrimaryAccountNumberSequenceNumber = TagApplicationPrimaryAccountNumberSequenceNumber.wrap(pan);
        return "" + tagApplicationPrimaryAccountNumberSequenceNumber.getValueAsString();
    }

    /**
     * Same lookup as getCardSequenceNumber, but for the transaction sequence counter tag in the
     * ARQC data.
     */
    public String getTransactionSequenceNumber() {
        TlvObject[] tlvs = getDataArqc();
        PrimitiveTlv counter = TLVHelper.findFirstPrimitiveItemInArray(TagTransactionSequenceCounter.TAG_BYTES, tlvs);
        if (counter == null) {
            return null;
        }
        TagTransactionSequenceCounter tagTransactionSequenceCounter = TagTransactionSequenceCounter.wrap(counter);
        return tagTransactionSequenceCounter.getValueAsString();
    }

}
