/*
 * Gathers what is known about a card read from its magnetic stripe: masked account number, service
 * code, track format, encrypted data blocks with their key serial numbers, track contents and
 * cardholder name. The track-2 constructor derives the rest from one masked track: it takes the
 * account number, looks up the scheme, picks ISO or ANSI with parseFormat, and parses a service
 * code only for ISO. The other constructor takes the account number and service code directly and
 * assumes ISO. mergeWithMagstripeInformation lets a later read overwrite fields with its non-null
 * values, and the setters fill the rest.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.core.magstripe.EmptyMagstripeServiceCode;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.shared.provider.CardHelper;

public class MagstripeInformation {

    /**
     * ANSI is chosen only by parseFormat, for short American Express tracks; every other
     * constructor path sets ISO, and the no-argument constructor leaves the format null.
     */
    public enum Format {
        ISO,
        ANSI
    }

    // AmEx ISO track 2 data is 37 characters, below that we will assume the track data has ANSI format
    private static final int AMEX_ISO_TRACK_LENGTH = 37;

    private String mMaskedAccountNumber;
    /**
     * Holds a scheme-specific code from MagstripeServiceCodeFactory, an EmptyMagstripeServiceCode
     * when there is nothing to parse, or null when the factory returns null or the no-argument
     * constructor was used.
     */
    private MagstripeServiceCode mServiceCode;

    private Format mFormat;

    private String mSredData;
    private String mSredKSN;

    private String mPinData;
    private String mPinKSN;

    private String mMacData;
    private String mMacKSN;

    /**
     * Kept exactly as given to setRawTrack2; neither constructor nor the merge touches it.
     */
    private byte[] mRawTrack2;

    private String mMaskedTrack2;
    private String mUnencryptedTrack1;
    private String mUnencryptedTrack2;

    private String mUnencryptedTrack3;

    private String mCardholderName;

    public MagstripeInformation() {
    }

    /**
     * The masked track is computed first because the account number, scheme, format and service
     * code are all read from it, in that order.
     */
    public MagstripeInformation(final String maskedTrack2Data) {

        mMaskedTrack2 = CardHelper.maskTrack2Data(maskedTrack2Data);

        mMaskedAccountNumber = CardHelper.parseAccountNumberFromTrack2(mMaskedTrack2);

        PaymentDetailsScheme scheme = CardHelper.schemeForAccountNumber(mMaskedAccountNumber, true);

        // The scheme is needed twice: once to pick the format and again to pick the service-code
        // class.
        mFormat = parseFormat(scheme, mMaskedTrack2);

        // ANSI tracks get no service code parsed and hold an EmptyMagstripeServiceCode. For ISO,
        // the factory returns null when no service code is parsed or the scheme is outside its
        // list, so mServiceCode can still be null.
        if (mFormat == Format.ISO) {
            mServiceCode = MagstripeServiceCodeFactory.build(scheme, CardHelper.parseServiceCodeFromTrack2(mMaskedTrack2));
        }
        else {
            mServiceCode = new EmptyMagstripeServiceCode();
        }
    }

   /**
    * Used when the account number and service code are known without a track; no track fields are
    * set.
    */
   public MagstripeInformation(final String maskedAccountNumber, final String serviceCode) {

       mMaskedAccountNumber = CardHelper.maskAccountNumber(maskedAccountNumber);
       PaymentDetailsScheme scheme = CardHelper.schemeForAccountNumber(mMaskedAccountNumber, true);

       mFormat = Format.ISO;

       // A null service code gives an EmptyMagstripeServiceCode instead of going to the factory,
       // so mServiceCode is left null here only when the scheme falls to the factory's default
       // branch.
       if (serviceCode != null) {
           mServiceCode = MagstripeServiceCodeFactory.build(scheme, serviceCode);
       }
       else {
           mServiceCode = new EmptyMagstripeServiceCode();
       }
    }

    /**
     * Each field of the other object replaces this one only when it is non-null, so nulls never
     * erase data already held. Raw track 2, unencrypted tracks 1 and 2 and the format are not
     * taken over. A null argument does nothing.
     */
    public void mergeWithMagstripeInformation(MagstripeInformation information) {
        if (information == null) {
            return;
        }

        if (information.mMaskedAccountNumber != null) {
            mMaskedAccountNumber = information.mMaskedAccountNumber;
        }

        if (information.mServiceCode != null) {
            mServiceCode = information.mServiceCode;
        }

        if (information.mSredData != null) {
            mSredData = information.mSredData;
        }

        if (information.mSredKSN != null) {
            mSredKSN = information.mSredKSN;
        }

        if (information.mPinData != null) {
            mPinData = information.mPinData;
        }

        if (information.mPinKSN != null) {
            mPinKSN = information.mPinKSN;
        }

        if (information.mMacData != null) {
            mMacData = information.mMacData;
        }

        if (information.mMacKSN != null) {
            mMacKSN = information.mMacKSN;
        }

        if (information.mMaskedTrack2 != null) {
            mMaskedTrack2 = information.mMaskedTrack2;
        }

        if (information.mUnencryptedTrack3 != null) {
            mUnencryptedTrack3 = information.mUnencryptedTrack3;
        }

        if (information.mCardholderName != null) {
            mCardholderName = information.mCardholderName;
        }
    }

    public String getMaskedAccountNumber() {
        return mMaskedAccountNumber;
    }

    public void setMaskedAccountNumber(String maskedAccountNumber) {
        this.mMaskedAccountNumber = maskedAccountNumber;
    }

    public String getMaskedTrack2() {
        return mMaskedTrack2;
    }

    public void setRawTrack2(byte[] rawTrack2) {
        mRawTrack2 = rawTrack2;
    }

    public byte[] getRawTrack2() {
        return mRawTrack2;
    }

    public void setMaskedTrack2(String maskedTrack2) {
        this.mMaskedTrack2 = maskedTrack2;
    }

    public String getUnencryptedTrack1() {
        return mUnencryptedTrack1;
    }

    public void setUnencryptedTrack1(String unencrypedTrack1) {
        this.mUnencryptedTrack1 = unencrypedTrack1;
    }

    public String getUnencryptedTrack2() {
        return mUnencryptedTrack2;
    }

    public void setUnencryptedTrack2(String unencrypedTrack2) {
        this.mUnencryptedTrack2 = unencrypedTrack2;
    }

    public String getUnencryptedTrack3() {
        return mUnencryptedTrack3;
    }

    public void setUnencryptedTrack3(String unencrypedTrack3) {
        this.mUnencryptedTrack3 = unencrypedTrack3;
    }

    public String getSredData() {
        return mSredData;
    }

    public void setSredData(String sredData) {
        this.mSredData = sredData;
    }

    public String getSredKSN() {
        return mSredKSN;
    }

    public void setSredKSN(String sredKSN) {
        this.mSredKSN = sredKSN;
    }

    public MagstripeServiceCode getServiceCode() {
        return mServiceCode;
    }

    public void setServiceCode(MagstripeServiceCode mServiceCode) {
        this.mServiceCode = mServiceCode;
    }

    public String getPinData() {
        return mPinData;
    }

    public void setPinData(String mPinData) {
        this.mPinData = mPinData;
    }

    public String getPinKSN() {
        return mPinKSN;
    }

    public void setPinKSN(String mPinKSN) {
        this.mPinKSN = mPinKSN;
    }

    public String getMacData() {
        return mMacData;
    }

    public void setMacData(String macData) {
        this.mMacData = macData;
    }

    public String getMacKSN() {
        return mMacKSN;
    }

    public void setMacKSN(String macKSN) {
        this.mMacKSN = macKSN;
    }

    public String getCardholderName() {
        return mCardholderName;
    }

    public void setCardholderName(String cardholderName) {
        this.mCardholderName = cardholderName;
    }

    @Override
    public String toString() {
        return "MagstripeInformation{" +
                "mMaskedAccountNumber='" + mMaskedAccountNumber + '\'' +
                ", mServiceCode=" + mServiceCode +
                ", mSredData='" + mSredData + '\'' +
                ", mSredKSN='" + mSredKSN + '\'' +
                ", mPinData='" + mPinData + '\'' +
                ", mPinKSN='" + mPinKSN + '\'' +
                ", mMacData='" + mMacData + '\'' +
                ", mMacKSN='" + mMacKSN + '\'' +
                ", mMaskedTrack2='" + mMaskedTrack2 + '\'' +
                ", mUnencryptedTrack1='" + mUnencryptedTrack1 + '\'' +
                ", mUnencryptedTrack2='" + mUnencryptedTrack2 + '\'' +
                ", mUnencryptedTrack3='" + mUnencryptedTrack3 + '\'' +
                ", mCardholderName='" + mCardholderName + '\'' +
                ", mFormat=" + mFormat + '\'' +
                '}';
    }

    /**
     * Only American Express can come out as ANSI: a masked track shorter than
     * AMEX_ISO_TRACK_LENGTH, say 36 characters, gives ANSI, while 37 or more gives ISO. Every
     * other scheme, including UNKNOWN and any not listed, gives ISO.
     */
    private Format parseFormat(PaymentDetailsScheme scheme, String maskedTrack2Data) {
        Format format = Format.ISO;

        switch (scheme) {
            case AMERICAN_EXPRESS:
                if (maskedTrack2Data.length() < AMEX_ISO_TRACK_LENGTH) {
                    format = Format.ANSI;
                }
                break;
            case UNKNOWN:
            case JCB:
            case MAESTRO:
            case VISA_ELECTRON:
            case UNION_PAY:
            case UNION_PAY_COMMON_DEBIT:
            case VISA_INTERLINK:
            case DISCOVER_COMMON_DEBIT:
            case VISA_COMMON_DEBIT:
            case MASTERCARD_COMMON_DEBIT:
            case GH_LINK:
            case DISCOVER:
            case DINERS:
            case VISA:
            case MASTERCARD:
            default:
                format = Format.ISO;
                break;
        }

        return format;
    }

}
