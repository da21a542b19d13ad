/*
 * Carries the string values of one ICC reading: masked account number, card sequence number,
 * expiration date, masked track 2, cardholder name, and the Sred, PIN and MAC data, each paired
 * with its KSN. mergeWithIccInformation lays a newer reading over this one field by field. equals,
 * hashCode and toString all cover the same eleven fields, so adding a field means touching all
 * four methods.
 */
package io.mpos.shared.paymentdetails;

public class IccInformation {

    /**
     * The fields are protected so subclasses can set them directly; the MAC pair is private and
     * reached only through its accessors and the merge.
     */
    protected String mMaskedAccountNumber;
    protected String mCardSequenceNUmber;
    protected String mExpirationDate;
    protected String mSredData;
    protected String mSredKSN;
    protected String mPinData;
    protected String mPinKSN;
    private String mMacData;
    private String mMacKSN;
    protected String mMaskedTrack2;
    protected String mCardholderName;

    public IccInformation() {
    }

    /**
     * Only the first five fields are set; PIN, MAC, masked track 2 and cardholder name start null
     * and must come from setters or a merge.
     */
    public IccInformation(String maskedAccountNumber, String cardSequenceNUmber, String expirationDate, String sredData, String sredKSN) {
        mMaskedAccountNumber = maskedAccountNumber;
        mCardSequenceNUmber = cardSequenceNUmber;
        mExpirationDate = expirationDate;
        mSredData = sredData;
        mSredKSN = sredKSN;
    }

    /**
     * Only non-null fields of the argument are copied, so a merge fills and replaces values but
     * never clears one. If ours has expiration "A" and the argument has null there and sequence
     * number "B", we keep "A" and take "B". A null argument changes nothing. The cardholder name
     * is copied as stored, without the trim the setter applies.
     */
    public void mergeWithIccInformation(IccInformation iccInformation) {
        if (iccInformation == null) {
            return;
        }

        if (iccInformation.mMaskedAccountNumber != null) {
            mMaskedAccountNumber = iccInformation.mMaskedAccountNumber;
        }

        if (iccInformation.mCardSequenceNUmber != null) {
            mCardSequenceNUmber = iccInformation.mCardSequenceNUmber;
        }

        if (iccInformation.mExpirationDate != null) {
            mExpirationDate = iccInformation.mExpirationDate;
        }

        if (iccInformation.mSredData != null) {
            mSredData = iccInformation.mSredData;
        }

        if (iccInformation.mSredKSN != null) {
            mSredKSN = iccInformation.mSredKSN;
        }

        if (iccInformation.mPinData != null) {
            mPinData = iccInformation.mPinData;
        }

        if (iccInformation.mPinKSN != null) {
            mPinKSN = iccInformation.mPinKSN;
        }

        if (iccInformation.mMacData != null) {
            mMacData = iccInformation.mMacData;
        }

        if (iccInformation.mMacKSN != null) {
            mMacKSN = iccInformation.mMacKSN;
        }

        if (iccInformation.mMaskedTrack2 != null) {
            mMaskedTrack2 = iccInformation.mMaskedTrack2;
        }

        if (iccInformation.mCardholderName != null) {
            mCardholderName = iccInformation.mCardholderName;
        }
    }

    public String getMaskedAccountNumber() {
        return mMaskedAccountNumber;
    }

    public void setMaskedAccountNumber(String maskedAccountNumber) {
        mMaskedAccountNumber = maskedAccountNumber;
    }

    public String getCardSequenceNumber() {
        return mCardSequenceNUmber;
    }

    public void setCardSequenceNumber(String cardSequenceNUmber) {
        mCardSequenceNUmber = cardSequenceNUmber;
    }

    public String getExpirationDate() {
        return mExpirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        mExpirationDate = expirationDate;
    }

    public String getSredData() {
        return mSredData;
    }

    public void setSredData(String sredData) {
        mSredData = sredData;
    }

    public String getSredKSN() {
        return mSredKSN;
    }

    public void setSredKSN(String sredKSN) {
        mSredKSN = sredKSN;
    }

    public String getPinData() {
        return mPinData;
    }

    public void setPinData(String pinData) {
        mPinData = pinData;
    }

    public String getPinKSN() {
        return mPinKSN;
    }

    public void setPinKSN(String pinKSN) {
        mPinKSN = pinKSN;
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

    public String getMaskedTrack2() {
        return mMaskedTrack2;
    }

    /**
     * Stored as given; nothing in this class masks the value.
     */
    public void setMaskedTrack2(String track2) {
        mMaskedTrack2 = track2;
    }

    public String getCardholderName() {
        return mCardholderName;
    }

    /**
     * Leading and trailing whitespace is removed with String.trim before storing; null is stored
     * as null.
     */
    public void setCardholderName(String cardholderName) {
        if (cardholderName != null)
            cardholderName = cardholderName.trim();

        mCardholderName = cardholderName;
    }

    /**
     * The classes must match exactly, so a subclass instance never equals a plain IccInformation;
     * each of the eleven string fields is compared null-safely, and two nulls count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IccInformation that = (IccInformation) o;

        if (mCardSequenceNUmber != null ? !mCardSequenceNUmber.equals(that.mCardSequenceNUmber) : that.mCardSequenceNUmber != null)
            return false;
        if (mCardholderName != null ? !mCardholderName.equals(that.mCardholderName) : that.mCardholderName != null)
            return false;
        if (mExpirationDate != null ? !mExpirationDate.equals(that.mExpirationDate) : that.mExpirationDate != null)
            return false;
        if (mMaskedAccountNumber != null ? !mMaskedAccountNumber.equals(that.mMaskedAccountNumber) : that.mMaskedAccountNumber != null)
            return false;
        if (mMaskedTrack2 != null ? !mMaskedTrack2.equals(that.mMaskedTrack2) : that.mMaskedTrack2 != null)
            return false;
        if (mPinData != null ? !mPinData.equals(that.mPinData) : that.mPinData != null) return false;
        if (mPinKSN != null ? !mPinKSN.equals(that.mPinKSN) : that.mPinKSN != null) return false;
        if (mMacData != null ? !mMacData.equals(that.mMacData) : that.mMacData != null) return false;
        if (mMacKSN != null ? !mMacKSN.equals(that.mMacKSN) : that.mMacKSN != null) return false;
        if (mSredData != null ? !mSredData.equals(that.mSredData) : that.mSredData != null)
            return false;
        if (mSredKSN != null ? !mSredKSN.equals(that.mSredKSN) : that.mSredKSN != null) return false;


        return true;
    }

    /**
     * Combines the same eleven fields as equals in the usual multiply-by-31 way, with a null field
     * adding 0, so equal objects always share a hash; the field order differs from equals, which
     * does not affect correctness.
     */
    @Override
    public int hashCode() {
        int result = mMaskedAccountNumber != null ? mMaskedAccountNumber.hashCode() : 0;
        result = 31 * result + (mCardSequenceNUmber != null ? mCardSequenceNUmber.hashCode() : 0);
        result = 31 * result + (mExpirationDate != null ? mExpirationDate.hashCode() : 0);
        result = 31 * result + (mSredData != null ? mSredData.hashCode() : 0);
        result = 31 * result + (mSredKSN != null ? mSredKSN.hashCode() : 0);
        result = 31 * result + (mPinData != null ? mPinData.hashCode() : 0);
        result = 31 * result + (mPinKSN != null ? mPinKSN.hashCode() : 0);
        result = 31 * result + (mMacData != null ? mMacData.hashCode() : 0);
        result = 31 * result + (mMacKSN != null ? mMacKSN.hashCode() : 0);
        result = 31 * result + (mMaskedTrack2 != null ? mMaskedTrack2.hashCode() : 0);
        result = 31 * result + (mCardholderName != null ? mCardholderName.hashCode() : 0);
        return result;
    }

    /**
     * Lists every field in single quotes, with a null field printed as null.
     */
    @Override
    public String toString() {
        return "IccInformation{" +
                "mMaskedAccountNumber='" + mMaskedAccountNumber + '\'' +
                ", mCardSequenceNUmber='" + mCardSequenceNUmber + '\'' +
                ", mExpirationDate='" + mExpirationDate + '\'' +
                ", mSredData='" + mSredData + '\'' +
                ", mSredKSN='" + mSredKSN + '\'' +
                ", mPinData='" + mPinData + '\'' +
                ", mPinKSN='" + mPinKSN + '\'' +
                ", mMacData='" + mMacData + '\'' +
                ", mMacKSN='" + mMacKSN + '\'' +
                ", mMaskedTrack2='" + mMaskedTrack2 + '\'' +
                ", mCardholderName='" + mCardholderName + '\'' +
                '}';
    }
}
