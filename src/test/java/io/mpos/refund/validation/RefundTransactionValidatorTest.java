/*
 * Checks the passing case of RefundTransactionValidator: a 5.00 EUR charge in ACCEPTED status
 * whose refund details allow a partial or full refund. The validator is run through
 * ValidationExecutor, and the result must report success.
 */
package io.mpos.refund.validation;

import static org.junit.Assert.assertTrue;

import io.mpos.shared.transactions.DefaultRefundDetails;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.validator.ValidationExecutor;
import io.mpos.transactions.Currency;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionType;

import java.math.BigDecimal;

import org.junit.Test;

public class RefundTransactionValidatorTest {

    @Test
    public void acceptedTransactionRefundablePartiallyAndFullyPasses() {
        DefaultTransaction transaction = new DefaultTransaction(new BigDecimal("5.00"), Currency.EUR, TransactionType.CHARGE);
        // The status under test is ACCEPTED; no other status is checked here.
        transaction.setStatus(TransactionStatus.ACCEPTED);
        DefaultRefundDetails refundDetails = new DefaultRefundDetails();
        refundDetails.setRefundDetailsStatus(RefundDetailsStatus.REFUNDABLE_PARTIAL_AND_FULL);
        transaction.setRefundDetails(refundDetails);

        assertTrue(ValidationExecutor.create().with(new RefundTransactionValidator(transaction)).validate().isSuccess());
    }
}
