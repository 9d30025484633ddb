/*
 * Robolectric tests for MainActivity's home load, its deep links, the viewing-thread check and the
 * push-token handover. The package-level helpers web and bridge are shared with the billing and
 * messaging tests: web takes the WebView out of the content view, and bridge fetches the object
 * registered as JaldeviaAndroid.
 */
package app.jaldevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static WebView web(MainActivity activity) {
        // setContentView(web) makes the WebView the only child of the content frame, hence index
        // 0.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static MainActivity.Bridge bridge(MainActivity activity) {
        return (MainActivity.Bridge) shadowOf(web(activity)).getJavascriptInterface("JaldeviaAndroid");
    }

    private static Intent open(String matchId) {
        return new Intent().putExtra("matchId", matchId);
    }

    @Test
    public void startShowsHomeWithTheBridge() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(MainActivity.HOME_URL, shadowOf(web(activity)).getLastLoadedUrl());
        assertNotNull(bridge(activity));
    }

    @Test
    public void notificationTapDeepLinksAtStartAndWhileOpen() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, open("m 1")).setup();
        WebView web = web(controller.get());
        // Uri.encode turns the space in "m 1" into %20.
        assertEquals(MainActivity.HOME_URL + "?matchId=m%201", shadowOf(web).getLastLoadedUrl());
        // newIntent goes through onNewIntent, which reloads the same WebView with the new thread.
        controller.newIntent(open("m2"));
        assertEquals(MainActivity.HOME_URL + "?matchId=m2", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void viewingThreadOnlyForTheNamedThreadWhileInForeground() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.Bridge bridge = bridge(controller.get());
        bridge.setViewingThread("m1");
        assertTrue(MainActivity.isViewingThread("m1"));
        assertFalse(MainActivity.isViewingThread("m2"));
        // A null report means no thread is open, so m1 stops matching.
        bridge.setViewingThread(null);
        assertFalse(MainActivity.isViewingThread("m1"));
        bridge.setViewingThread("m1");
        controller.pause();
        // Pausing clears the foreground flag, so the thread that is still set no longer counts as
        // viewed.
        assertFalse(MainActivity.isViewingThread("m1"));
    }

    @Test
    public void newPushTokenIsHandedOverOnce() {
        MainActivity.Bridge bridge =
                bridge(Robolectric.buildActivity(MainActivity.class).setup().get());
        JaldeviaMessagingService service =
                Robolectric.buildService(JaldeviaMessagingService.class).create().get();
        service.onNewToken("t1");
        // onNewToken caches the token; the bridge hands it over once, then returns null until a
        // new token arrives.
        assertEquals("t1", bridge.getFcmToken());
        assertNull(bridge.getFcmToken());
        service.onNewToken("t2");
        assertEquals("t2", bridge.getFcmToken());
    }
}
