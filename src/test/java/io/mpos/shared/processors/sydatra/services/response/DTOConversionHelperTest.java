/*
 * Checks two codes whose wire names differ from the enum constants, then round-trips every
 * TransactionStatusDetailsCodes value through DTOConversionHelper. If two codes shared a wire
 * string, parsing it could return only one of them, and the check would fail for the other.
 */
package io.mpos.shared.processors.sydatra.services.response;

import static org.junit.Assert.assertEquals;

import io.mpos.transactions.TransactionStatusDetailsCodes;

import org.junit.Test;

/** A declined charge reports its status details code in the backend's wire name. */
public class DTOConversionHelperTest {

    @Test
    public void statusDetailsCodesUseTheBackendWireNamesAndNoTwoShareOne() {
        DTOConversionHelper helper = new DTOConversionHelper();
        assertEquals("DECLINED_INVALID_TERMINAL_CONFIG",
                helper.createTransactionStatusDetailsCodeString(TransactionStatusDetailsCodes.DECLINED_INVALID_TERMINAL_CONFIGURATION));
        assertEquals(TransactionStatusDetailsCodes.INITIALIZED_AT_SERVER,
                helper.createTransactionStatusDetailsCodesFromString("INITIALIZED_SERVER"));
        for (TransactionStatusDetailsCodes code : TransactionStatusDetailsCodes.values()) {
            String wire = helper.createTransactionStatusDetailsCodeString(code);
            // A null means the code has no wire name, so it is left out of the round trip.
            if (wire != null) {
                assertEquals(code, helper.createTransactionStatusDetailsCodesFromString(wire));
            }
        }
    }
}
