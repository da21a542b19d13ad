package io.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import io.mpos.provider.ProviderMode;
import io.mpos.transactionprovider.TransactionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Android entry under Robolectric: the transaction provider in MOCK mode, built on the
 * Android platform toolkit.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidMposTest {

    @Test
    public void createsTransactionProviderInMockMode() {
        Context context = RuntimeEnvironment.getApplication();

        TransactionProvider transactionProvider = Mpos.createTransactionProvider(context, ProviderMode.MOCK, "merchantIdentifier", "merchantSecretKey");

        assertNotNull(transactionProvider);
        assertEquals(context.getResources().getConfiguration().locale, transactionProvider.getLocalizationToolbox().getLocale());
    }
}
