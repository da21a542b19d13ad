package io.sydatra.payserver.bridge.model.message.request.amendtransaction;

import static org.junit.Assert.fail;

import io.mpos.transactions.Currency;
import io.mpos.transactions.parameters.TransactionParameters;

import java.math.BigDecimal;

import org.junit.Test;

/** AMEND_TRANSACTION carries only refunds, captures and tip adjustments of an earlier transaction. */
public class AmendTransactionRequestParametersTest {

    @Test
    public void chargeCannotBeSentAsAnAmendment() {
        try {
            new AmendTransactionRequestParameters(new TransactionParameters.Builder().charge(BigDecimal.TEN, Currency.EUR).build());
            fail("a charge is no amendment");
        } catch (IllegalArgumentException expected) {
        }
    }
}
