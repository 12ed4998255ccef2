/*
 * Drives the page's file picker through RootActivity's WebChromeClient and checks both the chooser
 * it opens and what it hands back to the page. With camera permission, the client starts a titled
 * chooser whose first extra intent is a camera capture writing to a FileProvider URI. The activity
 * result becomes the page's answer: the picked URI, the camera file when the result has no data,
 * or null on cancel. Without the permission, the client asks for it and answers the page with null
 * straight away. Each test starts with a fresh activity and with FileProvider's cached roots
 * cleared.
 */
package jp.co.braveren.BeautyMerit.Andc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RootActivityPhotoUploadTest {

    private final RootActivity activity = Robolectric.buildActivity(RootActivity.class).setup().get();
    /**
     * Holds the last value passed to the page's callback in its single slot. Each call overwrites
     * it, so a later null replaces an earlier answer.
     */
    private final Uri[][] answer = new Uri[1][];
    private final ValueCallback<Uri[]> page = value -> answer[0] = value;

    /** Robolectric はテストごとに外部ファイルの場所を変えるが、FileProvider は最初の場所を覚えたままになる */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Reads FileProvider's private static sCache by reflection and empties it, so the next URI
        // request builds its roots from this test's directories.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** WebView と同じようにページのファイル選択を開き、開かれたチューザーを返す */
    private Intent openChooser() {
        // Clears earlier started intents so that the one returned below is the chooser opened by
        // this call.
        shadowOf(activity).clearNextStartedActivities();
        WebView webView = activity.findViewById(R.id.web);
        WebChromeClient.FileChooserParams params = mock(WebChromeClient.FileChooserParams.class);
        // The mocked params yield a plain image picker intent, which the client is expected to
        // wrap in its chooser.
        when(params.createIntent()).thenReturn(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
        // Calls the client that the activity installed on its WebView, passing the page callback
        // as WebView would.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page, params);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Uri cameraUri(Intent chooser) {
        // The camera capture intent is expected as the chooser's first initial intent. Its output
        // extra is where the photo would be written.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        return camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    @Test
    public void chooserOffersCameraAndHandsThePickedPhotoToThePage() {
        // With the permission already granted, a chooser opens instead of a permission request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        Intent chooser = openChooser();

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("写真の選択", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Uri camera = cameraUri(chooser);
        // The camera target comes from the app's FileProvider, and its first path segment names
        // the root it was placed under.
        assertEquals("jp.co.braveren.BeautyMerit.Andc.fileprovider", camera.getAuthority());
        assertEquals("dcim", camera.getPathSegments().get(0));

        Uri picked = Uri.parse("content://media/external/images/media/12");
        // An OK result whose data holds a URI gives the page exactly that URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answer[0]);
    }

    @Test
    public void resultWithoutDataGivesTheCameraFileAndCancelGivesNull() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        Intent chooser = openChooser();
        // OK without data, as a camera capture returns, gives the page the camera file's URI
        // instead.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{cameraUri(chooser)}, answer[0]);

        // A second chooser that is cancelled gives the page null, overwriting the earlier answer.
        shadowOf(activity).receiveResult(openChooser(), Activity.RESULT_CANCELED, null);
        assertNull(answer[0]);
    }

    @Test
    public void withoutCameraPermissionItIsRequestedAndThePageGetsNull() {
        // Preset to a non-null array so that the null check below proves the callback was actually
        // called.
        answer[0] = new Uri[0];
        shadowOf(activity).clearNextStartedActivities();
        WebView webView = activity.findViewById(R.id.web);

        // Params are null here because, without the permission, the client answers before it would
        // use them.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page, null);

        assertNull(answer[0]);
        // The camera permission is requested instead of a chooser being shown.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
