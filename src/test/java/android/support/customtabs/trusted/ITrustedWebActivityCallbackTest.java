/*
 * Checks that calls made through the interface returned by asInterface reach a local Stub with
 * their arguments intact.
 */
package android.support.customtabs.trusted;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ITrustedWebActivityCallbackTest {
    /**
     * Each call's name and Bundle, in call order.
     */
    private final List<Object[]> received = new ArrayList<>();
    private final ITrustedWebActivityCallback.Stub stub = new ITrustedWebActivityCallback.Stub() {
        @Override
        public void onExtraCallback(String callbackName, Bundle args) {
            received.add(new Object[]{callbackName, args});
        }
    };

    @Test
    public void proxyCarriesNameAndBundleToTheStub() throws Exception {
        ITrustedWebActivityCallback proxy = ITrustedWebActivityCallback.Stub.asInterface(stub);
        // asInterface returns a distinct object here, so the calls below go through that object
        // rather than straight to the stub.
        assertNotSame(stub, proxy);

        Bundle args = new Bundle();
        args.putString("url", "https://example.org/");
        args.putInt("count", 3);
        proxy.onExtraCallback("navigation", args);
        // A null Bundle must arrive as null.
        proxy.onExtraCallback("closed", null);

        assertEquals(2, received.size());
        assertEquals("navigation", received.get(0)[0]);
        Bundle got = (Bundle) received.get(0)[1];
        assertEquals("https://example.org/", got.getString("url"));
        assertEquals(3, got.getInt("count"));
        assertEquals("closed", received.get(1)[0]);
        assertNull(received.get(1)[1]);
        // asInterface of null yields null.
        assertNull(ITrustedWebActivityCallback.Stub.asInterface(null));
    }
}
