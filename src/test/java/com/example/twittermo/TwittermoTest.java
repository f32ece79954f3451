/*
 * Tests the twittermo module through the host: the app's Application class, testAsyncFunc's
 * answer, sharing to Instagram or Twitter when installed or a toast asking to install it, and a
 * Facebook share whose activity result reaches the waiting callback. Each Host has its own module
 * instance, so a result delivered to one page's module answers only that page's callback.
 */
package com.example.twittermo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.example.host.Host;
import com.facebook.share.widget.ShareDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TwittermoTest {
    /**
     * The image share request used by both share tests.
     */
    private static final String PICTURE = "{\"type\":\"image\",\"path\":\"/sdcard/DCIM/a.jpg\"}";

    @Test
    public void appStartsAndTestAsyncFuncAnswersSuccess() throws Exception {
        // Robolectric creates the application class named in the manifest, here myApplication.
        assertTrue(RuntimeEnvironment.getApplication() instanceof myApplication);
        List<Object> answers = new Host().callModule("twittermo", "testAsyncFunc", "{\"a\":1}");
        assertEquals("[{\"code\":\"success\"}]", JSON.toJSONString(answers));
    }

    @Test
    public void shareInsAndShareTwitterSendTheFileToTheirAppOrAskToInstallIt() throws Exception {
        // Each row holds the method, the app's package and the toast expected while that app is
        // missing.
        String[][] apps = {{"shareIns", "com.instagram.android", "安装ins"}, {"shareTwitter", "com.twitter.android", "安装twitter"}};
        for (String[] app : apps) {
            // A new Host per row, so started intents and plugin state from the previous row do not
            // carry over.
            Host host = new Host();
            host.callModule("twittermo", app[0], PICTURE);
            assertEquals(app[2], ShadowToast.getTextOfLatestToast());
            // Without the app installed, only the toast appears and nothing is started.
            assertTrue(host.startedActivities().isEmpty());

            host.install(app[1]);
            host.callModule("twittermo", app[0], PICTURE);
            Intent share = host.startedActivities().get(0);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals(app[1], share.getPackage());
            assertEquals("image/*", share.getType());
            // The stream is a content URI from the app's FileProvider under its "root" path,
            // followed by the file's absolute path.
            assertEquals("content://com.zenvano.easyApp.fileprovider/root/sdcard/DCIM/a.jpg",
                    share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        }
    }

    @Test
    public void shareFaceLaunchesFacebookSharesTheVideoAndForwardsTheResult() throws Exception {
        Host host = new Host();
        host.install("com.facebook.katana");
        String video = "{\"type\":\"video\",\"path\":\"/sdcard/v.mp4\"}";
        List<Object> answers = host.callModule("twittermo", "shareFace", video);
        List<Intent> started = host.startedActivities();
        // shareFace starts Facebook's main activity first and the share intent after it;
        // startedActivities returns them oldest first.
        assertEquals(Intent.ACTION_MAIN, started.get(0).getAction());
        assertEquals("com.facebook.katana", started.get(0).getPackage());
        assertEquals("video/*", started.get(1).getType());
        // The video goes as a list of streams, here a single URI ending in the file name.
        assertTrue(started.get(1).getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0).toString().endsWith("/v.mp4"));

        // A second page with its own module instance, whose share the test cancels.
        Host otherPage = new Host();
        List<Object> cancelled = otherPage.callModule("twittermo", "shareFace", video);
        ((twittermo) host.plugin("twittermo")).onActivityResult(ShareDialog.REQUEST_CODE, Activity.RESULT_OK, new Intent());
        ((twittermo) otherPage.plugin("twittermo")).onActivityResult(ShareDialog.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        // Both lists were returned at call time and filled when onActivityResult arrived:
        // RESULT_OK gives "success" on the first page and RESULT_CANCELED with null data gives
        // "cancel" on the other.
        assertEquals("[{\"code\":\"success\"}]", JSON.toJSONString(answers));
        assertEquals("[{\"code\":\"cancel\"}]", JSON.toJSONString(cancelled));
    }
}
