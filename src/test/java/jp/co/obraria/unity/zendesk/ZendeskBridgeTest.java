/*
 * Unit tests that run ZendeskBridge on Robolectric against a plain Activity. They check its
 * effects only through log lines and started intents. The Unity and Zendesk stubs write these
 * under the tags "Unity" and "Zendesk", and the bridge's own debug lines appear under
 * "ZendeskBridge". A new bridge is built for each test, because the shared instance is cleared
 * before every test.
 */
package jp.co.obraria.unity.zendesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.requests.RequestActivity;
import com.zendesk.sdk.storage.SdkStorage;
import com.zendesk.sdk.support.SupportActivity;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ZendeskBridgeTest {
    /**
     * JUnit builds a new test object for each test method, so every test gets its own Activity,
     * already driven through setup().
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Before
    public void newUnityActivity() throws Exception {
        // Without this reset, getInstance would hand back the bridge left over from an earlier
        // test, still holding that test's activity and settings.
        Field instance = ZendeskBridge.class.getDeclaredField("mInstance"); // one per Unity activity
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Joins every message logged under the tag, one per line, so a test can match a single line or
     * the whole sequence.
     */
    private String logs(String tag) {
        StringBuilder s = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            s.append(item.msg).append('\n');
        }
        return s.toString();
    }

    @Test
    public void initializeAndDebuggable() {
        ZendeskBridge bridge = ZendeskBridge.getInstance(activity);
        bridge.__setDebuggable(true);
        assertFalse(bridge.__isInitialized());
        bridge.__initialize("https://help.example.invalid", "", "oauth1");
        assertTrue(logs("ZendeskBridge").contains("onError:appId is empty"));
        bridge.__setDebuggable(false);
        bridge.__initialize("https://help.example.invalid", "app1", "oauth1");
        assertTrue(bridge.__isInitialized());
        // Exact equality checks that both callbacks happened, in order: the error from the empty
        // appId first, then the success carrying the URL.
        assertEquals("ZendeskBridge.OnError: appId is empty\nZendeskBridge.OnSuccess: https://help.example.invalid\n",
                logs("Unity"));
        assertEquals("setLoggable: true", ShadowLog.getLogsForTag("Zendesk").get(0).msg);
    }

    @Test
    public void identityAndScreens() {
        ZendeskBridge bridge = ZendeskBridge.getInstance(activity);
        bridge.__updateUserIdentityWithTicketField("a@b.c", "Alice", "ext1", new long[] {7}, new String[] {"v"});
        assertTrue(logs("Zendesk").contains("setCustomFields: [7=v]"));
        bridge.__updateUserIdentityWithTicketField("z@b.c", null, "ext2", new long[] {8}, new String[] {"w"});
        assertEquals("AnonymousIdentity null ext2 z@b.c", SdkStorage.INSTANCE.identity().getIdentity().toString());
        assertTrue(logs("Zendesk").contains("setCustomFields: [8=w]"));
        // The bridge is new here and debuggable is never set, so none of its debug tags may
        // appear.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.tag, item.tag.startsWith("ZendeskBridge")); // not debuggable
        }

        bridge.__openHelpCenter("Subject", "info", new String[] {"tag1", "tag2"});
        bridge.__openTicketList();
        bridge.__openTicketRequest("Subject", "info", new String[] {"tag1"});
        assertTrue(logs("Zendesk").contains("setContactConfiguration: Subject [tag1, tag2] info"));
        // Intents come back newest first, so this order matches the three open calls in reverse.
        for (Class<?> screen : new Class<?>[] {ContactZendeskActivity.class, RequestActivity.class, SupportActivity.class}) {
            assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
