/*
 * Holds what was read from a card's magnetic stripe: the masked account number and track 2, the
 * service code, SRED, PIN and MAC data with their KSNs, the plaintext tracks and the cardholder
 * name. The track-2 constructor derives the account number, scheme, format and service code from
 * one string through CardHelper and MagstripeServiceCodeFactory, while the other constructors
 * leave most fields to setters. mergeWithMagstripeInformation lets a later partial read overwrite
 * selected fields without wiping earlier values with nulls.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.internal.paymentdetails.DummySignatureMagstripeServiceCode;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.shared.provider.CardHelper;

public class MagstripeInformation {

    private String mMaskedAccountNumber;
    private MagstripeServiceCode mServiceCode;
    private String mSredData;
    private String mSredKSN;
    private String mPinData;
    private String mPinKSN;

    private String mMacData;
    private String mMacKSN;

    private String mMaskedTrack2;
    /**
     * Kept as given: the setter and getter pass the same array reference, and merging does not
     * carry it over.
     */
    private byte[] mRawTrack2;
    private String mUnencryptedTrack1;
    private String mUnencryptedTrack2;
    private String mUnencryptedTrack3;

    private String mCardholderName;

    /**
     * Set only by the two constructors that take arguments; it stays null after the no-argument
     * constructor, and no setter or merge changes it.
     */
    private Format mFormat;

    /**
     * Result of parseFormat; only an American Express track shorter than AMEX_ISO_TRACK_LENGTH
     * yields ANSI.
     */
    public enum Format {
        ISO,
        ANSI,
    }

    /**
     * Leaves every field null, including mFormat and mServiceCode; callers fill it through
     * setters.
     */
    public MagstripeInformation() {

    }

    public MagstripeInformation(final String maskedTrack2Data) {
        // The input is masked again before anything is parsed, so mMaskedTrack2 and the account
        // number derived from it both come from the masked form.
        String maskedTrack2 = CardHelper.maskTrack2Data(maskedTrack2Data);
        mMaskedTrack2 = maskedTrack2;
        mMaskedAccountNumber = CardHelper.parseAccountNumberFromTrack2(maskedTrack2);
        PaymentDetailsScheme scheme = CardHelper.schemeForAccountNumber(mMaskedAccountNumber, true);
        mFormat = parseFormat(scheme, mMaskedTrack2);

        // ANSI tracks get a DummySignatureMagstripeServiceCode instead of a code parsed from track
        // 2; on the ISO path a null parsed code makes the factory return null, leaving
        // mServiceCode null.
        if (mFormat == Format.ISO) {
            String serviceCode = CardHelper.parseServiceCodeFromTrack2(mMaskedTrack2);
            mServiceCode = MagstripeServiceCodeFactory.build(scheme, serviceCode);
        } else {
            mServiceCode = new DummySignatureMagstripeServiceCode();
        }

    }

    /**
     * Builds from an account number and an optional service code without track data: mMaskedTrack2
     * stays null, and the format is fixed to ISO without calling parseFormat.
     */
    public MagstripeInformation(final String maskedAccountNumber, final String serviceCode) {
        mMaskedAccountNumber = CardHelper.maskAccountNumber(maskedAccountNumber);
        PaymentDetailsScheme scheme = CardHelper.schemeForAccountNumber(mMaskedAccountNumber, true);
        mFormat = Format.ISO;

        // A null serviceCode falls back to DummySignatureMagstripeServiceCode instead of going to
        // the factory.
        if (serviceCode != null) {
            mServiceCode = MagstripeServiceCodeFactory.build(scheme, serviceCode);
        } else {
            mServiceCode = new DummySignatureMagstripeServiceCode();
        }
    }

    /**
     * Copies every non-null field of the argument over this one, so later reads can fill in or
     * replace values without erasing earlier ones; a null argument is ignored. Only these fields
     * take part: account number, service code, SRED, PIN and MAC data and KSNs, masked track 2,
     * plaintext track 3 and cardholder name. Raw track 2, plaintext tracks 1 and 2 and the format
     * keep this object's values. Objects are copied by reference, so the service code ends up
     * shared between both instances.
     */
    public void mergeWithMagstripeInformation(final MagstripeInformation magstripeInformation) {
        if (magstripeInformation == null) {
            return;
        }
        if (magstripeInformation.mMaskedAccountNumber != null) {
            this.mMaskedAccountNumber = magstripeInformation.mMaskedAccountNumber;
        }
        if (magstripeInformation.mServiceCode != null) {
            this.mServiceCode = magstripeInformation.mServiceCode;
        }

        if (magstripeInformation.mSredData != null) {
            this.mSredData = magstripeInformation.mSredData;
        }
        if (magstripeInformation.mSredKSN != null) {
            this.mSredKSN = magstripeInformation.mSredKSN;
        }

        if (magstripeInformation.mPinData != null) {
            this.mPinData = magstripeInformation.mPinData;
        }
        if (magstripeInformation.mPinKSN != null) {
            this.mPinKSN = magstripeInformation.mPinKSN;
        }

        if (magstripeInformation.mMacData != null) {
            this.mMacData = magstripeInformation.mMacData;
        }
        if (magstripeInformation.mMacKSN != null) {
            this.mMacKSN = magstripeInformation.mMacKSN;
        }

        if (magstripeInformation.mMaskedTrack2 != null) {
            this.mMaskedTrack2 = magstripeInformation.mMaskedTrack2;
        }
        if (magstripeInformation.mUnencryptedTrack3 != null) {
            this.mUnencryptedTrack3 = magstripeInformation.mUnencryptedTrack3;
        }

        if (magstripeInformation.mCardholderName != null) {
            this.mCardholderName = magstripeInformation.mCardholderName;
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

    public void setUnencryptedTrack1(String unencryptedTrack1) {
        this.mUnencryptedTrack1 = unencryptedTrack1;
    }

    public String getUnencryptedTrack2() {
        return mUnencryptedTrack2;
    }

    public void setUnencryptedTrack2(String unencryptedTrack2) {
        this.mUnencryptedTrack2 = unencryptedTrack2;
    }

    public String getUnencryptedTrack3() {
        return mUnencryptedTrack3;
    }

    public void setUnencryptedTrack3(String unencryptedTrack3) {
        this.mUnencryptedTrack3 = unencryptedTrack3;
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

    public void setServiceCode(MagstripeServiceCode serviceCode) {
        this.mServiceCode = serviceCode;
    }

    public String getPinData() {
        return mPinData;
    }

    public void setPinData(String pinData) {
        this.mPinData = pinData;
    }

    public String getPinKSN() {
        return mPinKSN;
    }

    public void setPinKSN(String pinKSN) {
        this.mPinKSN = pinKSN;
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


    /**
     * Lists every field except the raw track 2 array.
     */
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
     * Every scheme maps to ISO except American Express, whose format depends on track length. For
     * example, a 36-character masked track 2 is below 37 and gives ANSI, while one of 37 or more
     * gives ISO. A null scheme makes the switch throw NullPointerException, and the American
     * Express branch needs a non-null track2Data.
     */
    private Format parseFormat(PaymentDetailsScheme scheme, String track2Data) {
        // Default for any scheme constant the switch does not name.
        Format result = Format.ISO;

        switch (scheme) {
            case VISA:
                result = Format.ISO;
                break;
            case VISA_ELECTRON:
                result = Format.ISO;
                break;
            case MASTERCARD:
                result = Format.ISO;
                break;
            case MAESTRO:
                result = Format.ISO;
                break;
            case AMERICAN_EXPRESS:
                if (track2Data.length() < AMEX_ISO_TRACK_LENGTH) {
                    result = Format.ANSI;
                } else {
                    result = Format.ISO;
                }
                break;
            case DINERS:
                result = Format.ISO;
                break;
            case DISCOVER:
                result = Format.ISO;
                break;
            case JCB:
                result = Format.ISO;
                break;
            case UNION_PAY:
                result = Format.ISO;
                break;
            case VISA_INTERLINK:
                result = Format.ISO;
                break;
            case DISCOVER_COMMON_DEBIT:
                result = Format.ISO;
                break;
            case MASTERCARD_COMMON_DEBIT:
                result = Format.ISO;
                break;
            case VISA_COMMON_DEBIT:
                result = Format.ISO;
                break;
            case GH_LINK:
                result = Format.ISO;
                break;
            case UNKNOWN:
                result = Format.ISO;
                break;
        }
        return result;
    }

    /**
     * Minimum masked track 2 length, in characters, for an American Express track to count as ISO.
     */
    private static final int AMEX_ISO_TRACK_LENGTH = 37;

}
