/*
 * Copies values found in a list of EMV TLV objects onto payment detail objects, taking the first
 * matching primitive tag for each lookup. extractGenericDataToIccInformation fills card sequence
 * number, expiry date, cardholder name and masked track 2 and account number on an IccInformation.
 * extractGenericDataToIccWrapper sets the application identifier and name on a
 * PaymentDetailsIccWrapper; its last fallback for the name reads masked account number and track 2
 * from the wrapper's IccInformation, so it has that data only if that IccInformation was filled
 * beforehand. extractCryptogramToIccWrapper stores the TLV list, minus private-class tags, under
 * ARQC, TC or AAC, chosen by the two top bits of the Cryptogram Information Data.
 */
package io.mpos.specs.helper;

import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.IccInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.provider.CardHelper;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagApplicationExpiryDate;
import io.mpos.specs.emv.TagApplicationExpiryDateCartesBancaires;
import io.mpos.specs.emv.TagApplicationIdentifier;
import io.mpos.specs.emv.TagApplicationLabelISOLatin1;
import io.mpos.specs.emv.TagApplicationPrimaryAccountNumber;
import io.mpos.specs.emv.TagApplicationPrimaryAccountNumberSequenceNumber;
import io.mpos.specs.emv.TagCardholderName;
import io.mpos.specs.emv.TagCardholderNameExtended;
import io.mpos.specs.emv.TagCryptogramInformationData;
import io.mpos.specs.emv.TagDedicatedFileName;
import io.mpos.specs.emv.TagIssuerCodeTableIndex;
import io.mpos.specs.emv.TagPreferredApplicationNameISOLatin1;
import io.mpos.specs.emv.TagTrack2EquivalentData;

import java.util.Arrays;
import java.util.List;

/**
 * Helper class to extract some generically namespaced data (issuer name, PAN, ...) to PaymentDetailsData.
 *
 */
public class GenericEmvExtractor {

    private static final String TAG = "GenericEmvExtractor";

    /**
     * Keeps only the two most significant bits of the CID byte, which pick the cryptogram type;
     * e.g. a CID of 0x92 masks to 0x80 and selects the ARQC branch.
     */
    private static final byte CRYPTOGRAM_INFORMATION_DATA_MASK = (byte) 0b1100_0000;


    /**
     * Read EMV tlv and put generic information to the payment transaction wrapper.
     *
     * @param wrapper The data wrapper where extracted data will be stored to
     * @param tlvRs A list of EMV TLV which may include e.g. dedicated/application identifier, application label, ...
     */
    public static void extractGenericDataToIccWrapper(final PaymentDetailsIccWrapper wrapper, final List<TlvObject> tlvRs) {
        final PrimitiveTlv tlvDedicatedFileNameRs = TLVHelper.findFirstPrimitiveItemInArray(TagDedicatedFileName.TAG_BYTES, tlvRs);
        final PrimitiveTlv tlvApplicationIdentifier = TLVHelper.findFirstPrimitiveItemInArray(TagApplicationIdentifier.TAG_BYTES, tlvRs);
        final PrimitiveTlv tlvApplicationLabel = TLVHelper.findFirstPrimitiveItemInArray(TagApplicationLabelISOLatin1.TAG_BYTES, tlvRs);
        final PrimitiveTlv tlvPreferredApplicationName = TLVHelper.findFirstPrimitiveItemInArray(TagPreferredApplicationNameISOLatin1.TAG_BYTES, tlvRs);
        final PrimitiveTlv tlvIssuerCodeTableIndex = TLVHelper.findFirstPrimitiveItemInArray(TagIssuerCodeTableIndex.TAG_BYTES, tlvRs);

        // The dedicated file name tag wins over the application identifier tag; each counts only
        // when the helper reports it non-null with a value, otherwise the identifier stays null.
        byte[] applicationIdentifier = null;

        if (TLVHelper.isTlvNotNullAndContainsValue(tlvDedicatedFileNameRs)) {
            applicationIdentifier = tlvDedicatedFileNameRs.getValue();
        } else if (TLVHelper.isTlvNotNullAndContainsValue(tlvApplicationIdentifier)) {
            applicationIdentifier = tlvApplicationIdentifier.getValue();
        }

        String applicationName = null;
        // The preferred name is used only when an issuer code table index is present and its
        // string equals "1" (case-insensitive); otherwise the application label is tried, and only
        // if both fail is a name derived from the identifier.
        if (TLVHelper.isTlvNotNullAndContainsValue(tlvPreferredApplicationName) &&
                TLVHelper.isTlvNotNullAndContainsValue(tlvIssuerCodeTableIndex) &&
                "1".equalsIgnoreCase(TagIssuerCodeTableIndex.wrap(tlvIssuerCodeTableIndex).getValueAsString())) {
            applicationName = TagPreferredApplicationNameISOLatin1.wrap(tlvPreferredApplicationName).getValueAsString();
        } else if (TLVHelper.isTlvNotNullAndContainsValue(tlvApplicationLabel)) {
            applicationName = TagApplicationLabelISOLatin1.wrap(tlvApplicationLabel).getValueAsString();
        } else if (applicationIdentifier != null) {
            // Relies on masked account number and track 2 already set on the wrapper's
            // IccInformation; both are passed along with the identifier bytes.
            applicationName = CardHelper.nameForAID(applicationIdentifier, wrapper.getIccInformation().getMaskedAccountNumber(), wrapper.getIccInformation().getMaskedTrack2());
        }

        // Skipped when no identifier was found, so a value already on the wrapper is not replaced
        // with null.
        if (applicationIdentifier != null) {
            wrapper.setApplicationIdentifier(applicationIdentifier);
        }

        // A name already on the wrapper is kept, so repeated calls never overwrite it; when none
        // is set, null may be written if no source produced a name.
        if (wrapper.getApplicationName() == null) {
            wrapper.setApplicationName(applicationName);
        }
    }

    /**
     * Read EMV tlv and put generic information to the ICC information wrapper.
     *
     * @param targetIccInfo      ICC information wrapper to which the extracted data gets added to
     * @param tlvTransactionData A list of EMV TLV which may include e.g. PAN, PAN sequence number, expiry date, track 2 data, cardholder name
     */
    public static void extractGenericDataToIccInformation(final IccInformation targetIccInfo, final List<TlvObject> tlvTransactionData) {
        final PrimitiveTlv tlvSequenceNumber = TLVHelper.findFirstPrimitiveItemInArray(TagApplicationPrimaryAccountNumberSequenceNumber.TAG_BYTES, tlvTransactionData);
        // Set whenever the tag exists, without the non-empty check used for the application tags.
        if (tlvSequenceNumber != null) {
            targetIccInfo.setCardSequenceNumber(TagApplicationPrimaryAccountNumberSequenceNumber.wrap(tlvSequenceNumber).getValueAsString());
        }

        final PrimitiveTlv tlvExpiryDate = TLVHelper.findFirstPrimitiveItemInArray(TagApplicationExpiryDate.TAG_BYTES, tlvTransactionData);
        if (tlvExpiryDate != null) {
            // The standard expiry format is tried first; if its parsing throws
            // IllegalArgumentException, the Cartes Bancaires extended format is tried, and if that
            // also throws, the expiry date keeps its previous value.
            try {
                targetIccInfo.setExpirationDate(TagApplicationExpiryDate.wrap(tlvExpiryDate).getExpiryDate());
            } catch (IllegalArgumentException e) {
                try {
                    targetIccInfo.setExpirationDate(TagApplicationExpiryDateCartesBancaires.wrap(tlvExpiryDate).getExtendedExpiryDate());
                } catch (IllegalArgumentException e2) {
                    // expiry date stays unset
                }
            }
        }

        // The extended cardholder name tag is preferred; the short tag is read only when the
        // extended one is missing or decodes to null.
        String cardholderName = null;
        final PrimitiveTlv tlvCardholderNameExtended = TLVHelper.findFirstPrimitiveItemInArray(TagCardholderNameExtended.TAG_BYTES, tlvTransactionData);
        if (tlvCardholderNameExtended != null) {
            cardholderName = TagCardholderNameExtended.wrap(tlvCardholderNameExtended).getValueAsString();
        }

        if (cardholderName == null) {
            final PrimitiveTlv tlvCardholderName = TLVHelper.findFirstPrimitiveItemInArray(TagCardholderName.TAG_BYTES, tlvTransactionData);
            if (tlvCardholderName != null) {
                cardholderName = TagCardholderName.wrap(tlvCardholderName).getValueAsString();
            }
        }

        // Written unconditionally, so when neither name tag is present any earlier cardholder name
        // is replaced with null.
        targetIccInfo.setCardholderName(cardholderName);

        final PrimitiveTlv tlvTrack2 = TLVHelper.findFirstPrimitiveItemInArray(TagTrack2EquivalentData.TAG_BYTES, tlvTransactionData);
        if (tlvTrack2 != null) {
            // Track 2 and, below, the account number are stored only after masking; the clear
            // values are not kept.
            targetIccInfo.setMaskedTrack2(CardHelper.maskTrack2Data(TagTrack2EquivalentData.wrap(tlvTrack2).getValueAsString()));
        }

        final PrimitiveTlv tlvPan = TLVHelper.findFirstPrimitiveItemInArray(TagApplicationPrimaryAccountNumber.TAG_BYTES, tlvTransactionData);
        if (tlvPan != null) {
            targetIccInfo.setMaskedAccountNumber(CardHelper.maskAccountNumber(TagApplicationPrimaryAccountNumber.wrap(tlvPan).getValueAsString()));
        }
    }

    /**
     * Read EMV tags and put the cryptogram data to the payment transaction wrapper.
     *
     * @param wrapper The data wrapper where extracted data will be stored to
     * @param tlvTransactionData A list of EMV TLV which may include e.g. cryptogram information data
     */
    public static void extractCryptogramToIccWrapper(final PaymentDetailsIccWrapper wrapper, final List<TlvObject> tlvTransactionData) {
        // 3 is the BER-TLV private tag class
        TlvObject[] personalDataResult = TLVHelper.stripAllTagsWithClass(tlvTransactionData, (byte) 3);

        // The CID is looked up in the full list, not in the stripped array that gets stored.
        PrimitiveTlv tlvCryptogramInformationDataResult = TLVHelper.findFirstPrimitiveItemInArray(TagCryptogramInformationData.TAG_BYTES, tlvTransactionData);
        if (TLVHelper.isTlvNotNullAndContainsValue(tlvCryptogramInformationDataResult)) {
            // Only the first value byte is examined; any further bytes are ignored.
            byte cidCryptogram = (byte) (tlvCryptogramInformationDataResult.getValue()[0] & CRYPTOGRAM_INFORMATION_DATA_MASK);
            // The four cases cover every possible value of the two masked bits; 0xC0 only logs a
            // warning and stores nothing.
            switch (cidCryptogram) {
                case (byte) 0b1000_0000:
                    wrapper.setDataArqc(personalDataResult);
                    break;
                case (byte) 0b0100_0000:
                    wrapper.setDataTc(personalDataResult);
                    break;
                case (byte) 0b0000_0000:
                    wrapper.setDataAac(personalDataResult);
                    break;
                case CRYPTOGRAM_INFORMATION_DATA_MASK:
                    Log.w(TAG, "Only RFU CID found in tlv objects " + Arrays.toString(personalDataResult));
                    break;
            }
        } else {
            // With no usable CID none of the three data slots on the wrapper is set.
            Log.d(TAG, "No CID found in tlv objects " + Arrays.toString(personalDataResult));
        }
    }
}
