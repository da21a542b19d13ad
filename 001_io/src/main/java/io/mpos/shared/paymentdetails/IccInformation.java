/*
 * Holds string values read from a card chip, including the masked account number, sequence number,
 * expiry, the Sred, PIN and MAC values with their KSNs, the masked track 2 and the cardholder
 * name. mergeWithIccInformation layers a second instance on top of this one, field by field.
 * equals, hashCode and toString each cover all eleven fields.
 */
package io.mpos.shared.paymentdetails;

public class IccInformation {
    /**
     * Most fields are protected, but mMacData and mMacKSN are private. mergeWithIccInformation can
     * still read them on the argument because it is the same class.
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

    /**
     * Leaves all eleven fields null.
     */
    public IccInformation() {
    }

    /**
     * PIN, MAC, masked track 2 and cardholder name stay null with this constructor and have to be
     * set or merged in later.
     */
    public IccInformation(String maskedAccountNumber, String cardSequenceNumber, String expirationDate, String sredData, String sredKSN) {
        mMaskedAccountNumber = maskedAccountNumber;
        mCardSequenceNUmber = cardSequenceNumber;
        mExpirationDate = expirationDate;
        mSredData = sredData;
        mSredKSN = sredKSN;
    }

    /**
     * Each non-null field of the argument overwrites this one's, and null fields keep the current
     * value. If this has expiry "A" and no name, and the argument has a null expiry and name "B",
     * the result is expiry "A" and name "B". An empty string is non-null, so it does overwrite.
     */
    public void mergeWithIccInformation(IccInformation additionalIccInformation) {
        // A null argument leaves this object unchanged.
        if(additionalIccInformation == null) {
            return;
        }

        if(additionalIccInformation.mMaskedAccountNumber != null) {
            mMaskedAccountNumber = additionalIccInformation.mMaskedAccountNumber;
        }
        if(additionalIccInformation.mCardSequenceNUmber != null) {
            mCardSequenceNUmber = additionalIccInformation.mCardSequenceNUmber;
        }
        if(additionalIccInformation.mExpirationDate != null) {
            mExpirationDate = additionalIccInformation.mExpirationDate;
        }
        if(additionalIccInformation.mSredData != null) {
            mSredData = additionalIccInformation.mSredData;
        }
        if(additionalIccInformation.mSredKSN != null) {
            mSredKSN = additionalIccInformation.mSredKSN;
        }
        if(additionalIccInformation.mPinData != null) {
            mPinData = additionalIccInformation.mPinData;
        }
        if(additionalIccInformation.mPinKSN != null) {
            mPinKSN = additionalIccInformation.mPinKSN;
        }
        if(additionalIccInformation.mMacData != null) {
            mMacData = additionalIccInformation.mMacData;
        }
        if(additionalIccInformation.mMacKSN != null) {
            mMacKSN = additionalIccInformation.mMacKSN;
        }
        if(additionalIccInformation.mMaskedTrack2 != null) {
            mMaskedTrack2 = additionalIccInformation.mMaskedTrack2;
        }
        // The name is assigned directly here, so it skips the trimming that setCardholderName
        // applies.
        if(additionalIccInformation.mCardholderName != null) {
            mCardholderName = additionalIccInformation.mCardholderName;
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
        mMacData = macData;
    }

    public String getMacKSN() {
        return mMacKSN;
    }

    public void setMacKSN(String macKSN) {
        mMacKSN = macKSN;
    }

    public String getMaskedTrack2() {
        return mMaskedTrack2;
    }

    public void setMaskedTrack2(String maskedTrack2) {
        mMaskedTrack2 = maskedTrack2;
    }

    public String getCardholderName() {
        return mCardholderName;
    }

    /**
     * Surrounding whitespace is trimmed, so "  A B  " is stored as "A B". Null is stored as null.
     */
    public void setCardholderName(String cardholderName) {
        if (cardholderName != null) {
            cardholderName = cardholderName.trim();
        }
        mCardholderName = cardholderName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass, not instanceof, is used here, so an instance of a subclass never equals an
        // IccInformation.
        if (o == null || getClass() != o.getClass()) return false;

        IccInformation that = (IccInformation) o;

        // Each field comparison treats two nulls as equal and a null against a non-null as
        // different.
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
        if (mSredKSN != null ? !mSredKSN.equals(that.mSredKSN) : that.mSredKSN != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same eleven fields that equals compares, using multiplier 31 and 0 for
        // null, so equal objects always hash alike.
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

    @Override
    public String toString() {
        // Every field is printed as it stands, including the PIN and MAC data, with null values
        // shown as 'null' inside the quotes.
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
