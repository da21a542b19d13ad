/*
 * Runs a full signature round trip against a P3TestServer started with signature actions enabled.
 * A logged-in client sends a 108.2 charge to the mock device and expects a SIGNATURE action
 * instead of a response. It then submits a signature that references the execute's tag, and after
 * the submit's own OK it reads the execute's final response.
 */
package io.sydatra.payserver.server;

import static org.junit.Assert.assertEquals;

import io.mpos.transactions.TransactionMode;
import io.sydatra.payserver.bridge.model.message.MasterMessage;
import io.sydatra.payserver.bridge.model.message.MessageStatus;
import io.sydatra.payserver.bridge.model.message.MessageType;
import io.sydatra.payserver.bridge.model.message.action.ActionType;
import io.sydatra.payserver.bridge.model.message.builder.request.DeviceRequestBuilder;
import io.sydatra.payserver.bridge.model.message.builder.request.RootRequestBuilder;
import io.sydatra.payserver.bridge.model.message.request.submitsignature.SignatureType;

import org.junit.Test;

/**
 * With signature actions on, the MOCK amount 108.2 asks for a signature: the client gets a
 * SIGNATURE action, submits the signature, then gets the execute response.
 */
public class SignatureTest {

    @Test
    public void submitSignatureWhenTheExecuteAsksForIt() throws Exception {
        // The YAML string is the server's settings, and enable_signature_actions is what makes the
        // execute stop for a signature; try-with-resources closes the client before the server.
        try (P3TestServer server = new P3TestServer("settings:\n  transactions:\n    enable_signature_actions: true\n");
             P3TestServer.Client client = server.loggedIn(true)) {
            // The tag "signed" is the one the later submit must reference, and this request waits
            // for an EXECUTE_TRANSACTION_ACTION rather than a response.
            MasterMessage action = client.request(new DeviceRequestBuilder("mock").tag("signed")
                    .executeTransaction(PayServerTest.charge("108.2"), TransactionMode.ONLINE).build(), MessageType.EXECUTE_TRANSACTION_ACTION);
            assertEquals(ActionType.SIGNATURE, action.getExecuteTransactionAction().getType());

            // referenceTag("signed") ties the signature to the running execute, and ON_RECEIPT is
            // sent with no signature data.
            MasterMessage submitted = client.request(new RootRequestBuilder().tag("signature").referenceTag("signed").submitSignature()
                    .signature(SignatureType.ON_RECEIPT, null).build(), MessageType.SUBMIT_SIGNATURE_RESPONSE);
            // String.valueOf makes the error the assertion message, printing "null" when there is
            // none, so a failed status shows why.
            assertEquals(String.valueOf(submitted.getError()), MessageStatus.OK, submitted.getStatus());

            // The execute response is read with receive because no new request is sent for it.
            MasterMessage response = client.receive(MessageType.EXECUTE_TRANSACTION_RESPONSE);
            assertEquals(String.valueOf(response.getError()), MessageStatus.OK, response.getStatus());
        }
    }
}
