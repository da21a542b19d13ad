package io.mpos.shared.transactions;

import io.mpos.transactions.TransactionVerificationResult;
import io.mpos.transactions.TransactionVerificationResults;

/**
 * The results of the AVS street, AVS zip code and CVV checks.
 */
public class DefaultTransactionVerificationResults implements TransactionVerificationResults {

    private final TransactionVerificationResult avsStreetResult;
    private final TransactionVerificationResult avsZipCodeResult;
    private final TransactionVerificationResult cvvResult;

    public DefaultTransactionVerificationResults(TransactionVerificationResult avsStreetResult,
                                                 TransactionVerificationResult avsZipCodeResult,
                                                 TransactionVerificationResult cvvResult) {
        this.avsStreetResult = avsStreetResult;
        this.avsZipCodeResult = avsZipCodeResult;
        this.cvvResult = cvvResult;
    }

    @Override
    public TransactionVerificationResult getAvsStreetResult() {
        return avsStreetResult;
    }

    @Override
    public TransactionVerificationResult getAvsZipCodeResult() {
        return avsZipCodeResult;
    }

    @Override
    public TransactionVerificationResult getCvvResult() {
        return cvvResult;
    }

    /**
     * All checks passed gives ALL_MATCH; otherwise a passed CVV gives CVV_MATCH_ONLY and a passed
     * street and zip code give ADDRESS_MATCH_ONLY. Without a passed check, any failed check gives
     * NO_DATA_MATCHES, and else nothing was checked.
     */
    public AskForMotoResultConfirmation getCombinedMotoResult() {
        boolean cvvPassed = cvvResult == TransactionVerificationResult.PASSED;
        boolean addressPassed = avsStreetResult == TransactionVerificationResult.PASSED
                && avsZipCodeResult == TransactionVerificationResult.PASSED;
        if (cvvPassed && addressPassed) {
            return AskForMotoResultConfirmation.ALL_MATCH;
        }
        if (cvvPassed) {
            return AskForMotoResultConfirmation.CVV_MATCH_ONLY;
        }
        if (addressPassed) {
            return AskForMotoResultConfirmation.ADDRESS_MATCH_ONLY;
        }
        if (cvvResult == TransactionVerificationResult.NOT_PASSED
                || avsStreetResult == TransactionVerificationResult.NOT_PASSED
                || avsZipCodeResult == TransactionVerificationResult.NOT_PASSED) {
            return AskForMotoResultConfirmation.NO_DATA_MATCHES;
        }
        return AskForMotoResultConfirmation.DATA_NOT_CHECKED;
    }
}
