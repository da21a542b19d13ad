/*
 * Describes a card read from the magnetic stripe: masked account number and track 2, a
 * scheme-specific service code, track format, encrypted data with key serial numbers, and clear
 * track and cardholder fields set by callers. The track 2 constructor masks the track first, then
 * derives the account number, scheme, format and service code from the masked text.
 * mergeWithMagstripeInformation layers newer reads over this one, copying only fields that the
 * newer object has set.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.magstripe.DummySignatureMagstripeServiceCode;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.shared.provider.CardHelper;

public class MagstripeInformation {

    public enum Format {
        ISO,
        ANSI
    }

    /**
     * Minimum masked track 2 length at which an American Express track is treated as ISO rather
     * than ANSI.
     */
    private final static int AMEX_ISO_TRACK_LENGTH = 37;

    private String mMaskedAccountNumber;
    private MagstripeServiceCode mServiceCode;
    private String mSredData;
    private String mSredKSN;
    private String mPinData;
    private String mPinKSN;
    private String mMaskedTrack2;
    private String mUnencryptedTrack1;
    private String mUnencryptedTrack2;
    private String mUnencryptedTrack3;

    private byte[] mRawTrack2;
    private String mCardholderName;
    private Format mFormat;

    public MagstripeInformation() {
    }

    /**
     * Only the masked track is kept; the given track 2 is not stored in mUnencryptedTrack2. Order
     * matters, because each step reads the value produced by the step before it. An ANSI track
     * gets a DummySignatureMagstripeServiceCode instead of a parsed service code.
     */
    public MagstripeInformation(String unencryptedTrack2) {
        mMaskedTrack2 = CardHelper.maskTrack2Data(unencryptedTrack2);
        mMaskedAccountNumber = CardHelper.parseAccountNumberFromTrack2(mMaskedTrack2);
        PaymentDetailsScheme type = CardHelper.schemeForAccountNumber(mMaskedAccountNumber, true);
        mFormat = parseFormat(type, mMaskedTrack2);
        if (mFormat == Format.ISO) {
            // If CardHelper yields no service code, or the scheme is not handled by the factory,
            // the factory returns null and mServiceCode stays null.
            mServiceCode = MagstripeServiceCodeFactory.build(type, CardHelper.parseServiceCodeFromTrack2(mMaskedTrack2));
        } else {
            mServiceCode = new DummySignatureMagstripeServiceCode();
        }
    }

    /**
     * Builds from a plain account number, which is masked before the scheme is looked up; the
     * format is always ISO here. A null service code gives a DummySignatureMagstripeServiceCode,
     * where the factory would have returned null.
     */
    public MagstripeInformation(String accountNumber, String serviceCode) {
        mMaskedAccountNumber = CardHelper.maskAccountNumber(accountNumber);
        PaymentDetailsScheme type = CardHelper.schemeForAccountNumber(mMaskedAccountNumber, true);
        mFormat = Format.ISO;
        if (serviceCode != null) {
            mServiceCode = MagstripeServiceCodeFactory.build(type, serviceCode);
        } else {
            mServiceCode = new DummySignatureMagstripeServiceCode();
        }
    }

    /**
     * Each field is taken from newMagstripeInfo only when it is non-null there, so a partial read
     * never clears data already held. Clear tracks 1 and 2, the raw track 2 and the format are not
     * copied and keep this object's values. A null argument changes nothing.
     */
    public void mergeWithMagstripeInformation(MagstripeInformation newMagstripeInfo) {
        if (newMagstripeInfo == null) {
            return;
        }
        if (newMagstripeInfo.mMaskedAccountNumber != null) {
            this.mMaskedAccountNumber = newMagstripeInfo.mMaskedAccountNumber;
        }
        if (newMagstripeInfo.mServiceCode != null) {
            this.mServiceCode = newMagstripeInfo.mServiceCode;
        }
        if (newMagstripeInfo.mSredData != null) {
            this.mSredData = newMagstripeInfo.mSredData;
        }
        if (newMagstripeInfo.mSredKSN != null) {
            this.mSredKSN = newMagstripeInfo.mSredKSN;
        }
        if (newMagstripeInfo.mPinData != null) {
            this.mPinData = newMagstripeInfo.mPinData;
        }
        if (newMagstripeInfo.mPinKSN != null) {
            this.mPinKSN = newMagstripeInfo.mPinKSN;
        }
        if (newMagstripeInfo.mMaskedTrack2 != null) {
            this.mMaskedTrack2 = newMagstripeInfo.mMaskedTrack2;
        }
        if (newMagstripeInfo.mUnencryptedTrack3 != null) {
            this.mUnencryptedTrack3 = newMagstripeInfo.mUnencryptedTrack3;
        }
        if (newMagstripeInfo.mCardholderName != null) {
            this.mCardholderName = newMagstripeInfo.mCardholderName;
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
        mUnencryptedTrack1 = unencryptedTrack1;
    }

    public String getUnencryptedTrack2() {
        return mUnencryptedTrack2;
    }

    public void setUnencryptedTrack2(String unencryptedTrack2) {
        mUnencryptedTrack2 = unencryptedTrack2;
    }

    public String getUnencryptedTrack3() {
        return mUnencryptedTrack3;
    }

    public void setUnencryptedTrack3(String unencryptedTrack3) {
        mUnencryptedTrack3 = unencryptedTrack3;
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
                ", mMaskedTrack2='" + mMaskedTrack2 + '\'' +
                ", mUnencryptedTrack1='" + mUnencryptedTrack1 + '\'' +
                ", mUnencryptedTrack2='" + mUnencryptedTrack2 + '\'' +
                ", mUnencryptedTrack3='" + mUnencryptedTrack3 + '\'' +
                ", mCardholderName='" + mCardholderName + '\'' +
                ", mFormat=" + mFormat + '\'' +
                '}';

    }

    /**
     * Schemes in the first group, and any scheme not listed, stay ISO; only American Express
     * depends on length. For example, a masked track 2 of 37 characters is ISO and one of 36 is
     * ANSI. A null type throws NullPointerException at the switch.
     */
    private Format parseFormat(PaymentDetailsScheme type, String maskedTrack2) {
        Format format = Format.ISO;
        switch (type) {
            case UNKNOWN:
            case MASTERCARD:
            case VISA:
            case MAESTRO:
            case VISA_ELECTRON:
            case UNION_PAY:
            case VISA_INTERLINK:
            case VISA_COMMON_DEBIT:
            case MASTERCARD_COMMON_DEBIT:
            case DISCOVER_COMMON_DEBIT:
            case DISCOVER:
            case JCB:
            case DINERS:
            case GH_LINK:
                format = Format.ISO;
                break;
            case AMERICAN_EXPRESS:
                format = (maskedTrack2.length() >= AMEX_ISO_TRACK_LENGTH) ? Format.ISO : Format.ANSI;
                break;
        }
        return format;
    }
}
