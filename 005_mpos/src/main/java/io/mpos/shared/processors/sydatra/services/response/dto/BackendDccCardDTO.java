/*
 * Holds the card data nested in BackendDccRequestDTO: scheme, masked account number, encrypted
 * SRED block, reader data and entry mode. It reuses the encrypted-data and reader-data DTO types
 * of the card-present transaction DTO. Its equals and hashCode compare all five fields
 * null-safely.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

public class BackendDccCardDTO {

    /**
     * The fields have package-private access, so other classes in this package can read and write
     * them directly without going through the setters.
     */
    String paymentScheme;

    String maskedAccountNumber;

    BackendExecuteTransactionEncryptedDataDTO sred;

    BackendExecuteTransactionReaderDataDTO reader;

    String mode;

    public BackendDccCardDTO() {
        super();
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getPaymentScheme() {
        return paymentScheme;
    }

    public void setPaymentScheme(String paymentScheme) {
        this.paymentScheme = paymentScheme;
    }

    public String getMaskedAccountNumber() {
        return maskedAccountNumber;
    }

    public void setMaskedAccountNumber(String maskedAccountNumber) {
        this.maskedAccountNumber = maskedAccountNumber;
    }

    public BackendExecuteTransactionEncryptedDataDTO getSred() {
        return sred;
    }

    public void setSred(BackendExecuteTransactionEncryptedDataDTO sred) {
        this.sred = sred;
    }

    public BackendExecuteTransactionReaderDataDTO getReader() {
        return reader;
    }

    public void setReader(BackendExecuteTransactionReaderDataDTO reader) {
        this.reader = reader;
    }

    @Override
    public int hashCode() {
        // Fields are hashed in the same order equals checks them, with null contributing 0. For
        // example, with only paymentScheme set, four more multiplications by 31 follow, giving
        // paymentScheme.hashCode() * 31^4 in int arithmetic.
        int result = paymentScheme != null ? paymentScheme.hashCode() : 0;
        result = 31 * result + (maskedAccountNumber != null ? maskedAccountNumber.hashCode() : 0);
        result = 31 * result + (sred != null ? sred.hashCode() : 0);
        result = 31 * result + (reader != null ? reader.hashCode() : 0);
        result = 31 * result + (mode != null ? mode.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BackendDccCardDTO dto = (BackendDccCardDTO) o;

        // The first field that differs returns false; two nulls count as equal.
        if (paymentScheme != null ? !paymentScheme.equals(dto.paymentScheme) : dto.paymentScheme != null) {
            return false;
        }
        if (maskedAccountNumber != null ? !maskedAccountNumber.equals(dto.maskedAccountNumber) : dto.maskedAccountNumber != null) {
            return false;
        }
        if (sred != null ? !sred.equals(dto.sred) : dto.sred != null) {
            return false;
        }
        if (reader != null ? !reader.equals(dto.reader) : dto.reader != null) {
            return false;
        }
        if (mode != null ? !mode.equals(dto.mode) : dto.mode != null) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        // Every value, including the nested sred and reader objects, is wrapped in quotes in the
        // output.
        return "BackendDccCardDTO{" +
                "paymentScheme='" + paymentScheme + '\'' +
                ", maskedAccountNumber='" + maskedAccountNumber + '\'' +
                ", sred='" + sred + '\'' +
                ", reader='" + reader + '\'' +
                ", mode='" + mode + '\'' +
                '}';
    }
}
