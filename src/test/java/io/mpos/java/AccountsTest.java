/*
 * Checks the two account calls of the Mpos entry point against the MOCK provider. Each test passes
 * a listener whose success and failure callbacks both store their value in an AtomicReference and
 * release a one-count latch. The test thread then waits up to 60 seconds on that latch before
 * asserting. Either callback releases the latch, so the assertions tell success from failure by
 * which reference was filled.
 */
package io.mpos.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.mpos.accounts.listeners.LoginListener;
import io.mpos.accounts.listeners.PasswordResetRequestListener;
import io.mpos.errors.MposError;
import io.mpos.provider.ProviderMode;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * Account jobs of the plain-Java entry in provider mode MOCK: login with an application, password
 * reset.
 */
public class AccountsTest {

    @Test
    public void loginWithApplicationGivesMerchantCredentials() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // AtomicReference carries the callback's value, which may be set on another thread, back
        // to the test thread; the latch await orders that write before the reads below.
        AtomicReference<String> identifier = new AtomicReference<>();
        AtomicReference<MposError> failure = new AtomicReference<>();

        Mpos.loginWithApplication(ProviderMode.MOCK, "application", "user@example.com", "password", new LoginListener() {
            @Override
            public void onLoginSuccessful(String username, String merchantIdentifier, String merchantSecretKey) {
                identifier.set(merchantIdentifier);
                done.countDown();
            }

            @Override
            public void onLoginFailure(String username, MposError error) {
                failure.set(error);
                done.countDown();
            }
        });

        // Fails instead of hanging if neither callback fires within 60 seconds; a failure callback
        // also releases the latch, so the null check on failure is what catches an error.
        assertTrue(done.await(60, TimeUnit.SECONDS));
        assertNull(failure.get());
        assertNotNull(identifier.get());
    }

    @Test
    public void passwordResetForApplicationSucceeds() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<String> resetFor = new AtomicReference<>();
        AtomicReference<MposError> failure = new AtomicReference<>();

        Mpos.requestPasswordResetForApplication(ProviderMode.MOCK, "application", "user@example.com", new PasswordResetRequestListener() {
            @Override
            public void onPasswordResetRequestSuccessful(String username) {
                resetFor.set(username);
                done.countDown();
            }

            @Override
            public void onPasswordResetRequestFailure(String username, MposError error) {
                failure.set(error);
                done.countDown();
            }
        });

        assertTrue(done.await(60, TimeUnit.SECONDS));
        assertNull(failure.get());
        // The success callback reports a username, and it must equal the address the reset was
        // requested for.
        assertEquals("user@example.com", resetFor.get());
    }
}
