/*
 * Copies card data from a flat list of BER-TLV items into payment detail objects, using the first
 * item found for each tag. extractGenericDataToIccInformation fills the IccInformation with the
 * sequence number, expiry date, cardholder name, and masked track 2 and account number.
 * extractGenericDataToIccWrapper picks the application identifier and a display name for the
 * wrapper. When the wrapper method falls back on CardHelper.nameForAID, it reads the masked
 * account number and masked track 2 from the wrapper's IccInformation. Those fields therefore only
 * count in that lookup if they were set before the call, for example by
 * extractGenericDataToIccInformation.
 */
package io.mpos.specs.helper;

import io.mpos.shared.paymentdetails.IccInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.provider.CardHelper;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagApplicationExpiryDate;
import io.mpos.specs.emv.TagApplicationIdentifier;
import io.mpos.specs.emv.TagApplicationLabel;
import io.mpos.specs.emv.TagApplicationPrimaryAccountNumber;
import io.mpos.specs.emv.TagApplicationPrimaryAccountNumberSequenceNumber;
import io.mpos.specs.emv.TagCardholderName;
import io.mpos.specs.emv.TagCardholderNameExtended;
import io.mpos.specs.emv.TagDedicatedFileName;
import io.mpos.specs.emv.TagIssuerCodeTableIndex;
import io.mpos.specs.emv.TagPreferredApplicationNameISOLatin1;
import io.mpos.specs.emv.TagTrack2EquivalentData;

import java.util.List;

public class GenericEmvExtractor {

	/**
	 * The AID comes from the dedicated file name if it has a value, else from the application
	 * identifier. The display name is taken from the ISO 8859-1 preferred name, else the
	 * application label, else CardHelper. The wrapper's current application name always wins over
	 * the one chosen here.
	 */
	public static void extractGenericDataToIccWrapper(PaymentDetailsIccWrapper wrapper, List<TlvObject> bertlv) {
		PrimitiveTlv dfName = TLVHelper.findFirstPrimitiveItemInArray(TagDedicatedFileName.TAG_BYTES, bertlv);
		PrimitiveTlv applicationIdentifier = TLVHelper.findFirstPrimitiveItemInArray(TagApplicationIdentifier.TAG_BYTES,
				bertlv);
		PrimitiveTlv applicationName = TLVHelper.findFirstPrimitiveItemInArray(TagApplicationLabel.TAG_BYTES, bertlv);
		PrimitiveTlv preferredApplicationName = TLVHelper.findFirstPrimitiveItemInArray(
				TagPreferredApplicationNameISOLatin1.TAG_BYTES, bertlv);
		PrimitiveTlv issuerCodeTableIndex = TLVHelper.findFirstPrimitiveItemInArray(TagIssuerCodeTableIndex.TAG_BYTES,
				bertlv);

		// Both stay null until a branch below assigns them; a null aid leaves the wrapper's
		// identifier untouched.
		byte[] aid = null;
		String cardName = null;

		// First, figure out the AID
		if (TLVHelper.isTlvNotNullAndContainsValue(dfName)) {
			aid = dfName.getValue();
		} else if (TLVHelper.isTlvNotNullAndContainsValue(applicationIdentifier)) {
			aid = applicationIdentifier.getValue();
		}

		// Second, figure out card name
		if (TLVHelper.isTlvNotNullAndContainsValue(preferredApplicationName)
				&& TLVHelper.isTlvNotNullAndContainsValue(issuerCodeTableIndex)
				&& "1".equalsIgnoreCase(TagIssuerCodeTableIndex.wrap(issuerCodeTableIndex).getValueAsString())) {
			// if preferredApplicationName TLV item exists and has the index as
			// stated in ISO/IEC 8859, prefer it because it will have more
			// characters than an application label
			cardName = TagPreferredApplicationNameISOLatin1.wrap(preferredApplicationName).getValueAsString();
		} else if (TLVHelper.isTlvNotNullAndContainsValue(applicationName)) {
			// if card name was not set, set it to applicationName
			cardName = TagApplicationLabel.wrap(applicationName).getValueAsString();
		} else {
			// Reached only when neither name tag has a usable value; aid may still be null here if
			// neither AID tag had a value.
			cardName = CardHelper.nameForAID(aid, wrapper.getIccInformation().getMaskedAccountNumber(),
					wrapper.getIccInformation().getMaskedTrack2());
		}

		if (aid != null) {
			wrapper.setApplicationIdentifier(aid);
		}

		// If application name hasn't been set yet, we can safely set it now
		if (wrapper.getApplicationName() == null) {
			// cardName can be null after the CardHelper fallback, in which case the name simply
			// stays null.
			wrapper.setApplicationName(cardName);
		}
	}

	/**
	 * Each field is set only when its tag is found, except the cardholder name, which is always
	 * written. When neither cardholder tag is present, any earlier name is replaced with null.
	 */
	public static void extractGenericDataToIccInformation(IccInformation iccInformation, List<TlvObject> bertlv) {
		PrimitiveTlv applicationPrimaryAccountNumberSequenceNumberTlv = TLVHelper.findFirstPrimitiveItemInArray(
				TagApplicationPrimaryAccountNumberSequenceNumber.TAG_BYTES, bertlv);
		// Only a null lookup result is skipped here, so an item that is present is always wrapped
		// and stored.
		if (applicationPrimaryAccountNumberSequenceNumberTlv != null) {
			iccInformation.setCardSequenceNumber(
					TagApplicationPrimaryAccountNumberSequenceNumber.wrap(applicationPrimaryAccountNumberSequenceNumberTlv)
							.getValueAsString());
		}

		PrimitiveTlv applicationExpiryDateTlv = TLVHelper.findFirstPrimitiveItemInArray(
				TagApplicationExpiryDate.TAG_BYTES, bertlv);
		if (applicationExpiryDateTlv != null) {
			TagApplicationExpiryDate tag = TagApplicationExpiryDate.wrap(applicationExpiryDateTlv);
			iccInformation.setExpirationDate(tag.getExpiryDate());
		}

		String cardholderName = null;

		// Prefer the cardholder name extended tag. If it is not present or
		// yields no value, fall back to the cardholder name tag.
		PrimitiveTlv cardholderNameExtendedTlv = TLVHelper.findFirstPrimitiveItemInArray(
				TagCardholderNameExtended.TAG_BYTES, bertlv);

		if (cardholderNameExtendedTlv != null) {
			cardholderName = (TagCardholderNameExtended.wrap(cardholderNameExtendedTlv)).getValueAsString();
		} 

		// Also taken when the extended tag is present but its getValueAsString returned null.
		if (cardholderName == null) {
			PrimitiveTlv cardholderNameTlv = TLVHelper.findFirstPrimitiveItemInArray(TagCardholderName.TAG_BYTES,
					bertlv);
			if (cardholderNameTlv != null) {
				cardholderName = (TagCardholderName.wrap(cardholderNameTlv)).getValueAsString();
			}
		}

		iccInformation.setCardholderName(cardholderName);

		PrimitiveTlv track2 = TLVHelper.findFirstPrimitiveItemInArray(TagTrack2EquivalentData.TAG_BYTES, bertlv);
		if (track2 != null) {
			String value = TagTrack2EquivalentData.wrap(track2).getValueAsString();
			// Only the masked form of track 2 is kept; the raw value never reaches iccInformation.
			iccInformation.setMaskedTrack2(CardHelper.maskTrack2Data(value));
		}

		PrimitiveTlv applicationPrimaryAccountNumberTlv = TLVHelper.findFirstPrimitiveItemInArray(
				TagApplicationPrimaryAccountNumber.TAG_BYTES, bertlv);
		if (applicationPrimaryAccountNumberTlv != null) {
			String value = TagApplicationPrimaryAccountNumber.wrap(applicationPrimaryAccountNumberTlv)
					.getValueAsString();
			iccInformation.setMaskedAccountNumber(CardHelper.maskAccountNumber(value));
		}
	}

}
