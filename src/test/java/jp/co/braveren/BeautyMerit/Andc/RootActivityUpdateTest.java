/*
 * Runs RootActivity's in-app update handling against play:core's FakeAppUpdateManager, which
 * AppUpdateManagerFactory.create returns on every call during a test. Starting the activity with
 * an update available opens the confirmation dialog. The test then plays the user accepting and
 * the download finishing, and expects a snackbar whose action installs the update.
 * immediateUpdateCheck must start the immediate flow when an update is available, and must start
 * nothing when none is.
 */
package jp.co.braveren.BeautyMerit.Andc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mockStatic;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.R.id;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RootActivityUpdateTest {

    // Play ストアの代わりに play:core のテスト用 FakeAppUpdateManager を渡す
    private final FakeAppUpdateManager store = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
    /**
     * Static mock of the factory, opened for each test instance and closed after each test. An
     * open static mock stays bound to the thread, and a second one for the same class cannot be
     * registered.
     */
    private final MockedStatic<AppUpdateManagerFactory> factory = mockStatic(AppUpdateManagerFactory.class);

    {
        // Runs after the field initializers above, so the stub returns the store already built for
        // this test.
        factory.when(() -> AppUpdateManagerFactory.create(any())).thenReturn(store);
    }

    @After
    public void closeFactory() {
        factory.close();
    }

    private static RootActivity start() {
        RootActivity activity = Robolectric.buildActivity(RootActivity.class).setup().get();
        // Drains the main looper so that the update check started at launch has completed before
        // the test looks.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void downloadedFlexibleUpdateIsInstalledFromTheSnackbar() {
        // A version code above the app's own makes the store report an update.
        store.setUpdateAvailable(BuildConfig.VERSION_CODE + 1);
        RootActivity activity = start();

        // A visible dialog means the activity started an update flow at launch.
        assertTrue(store.isConfirmationDialogVisible());
        // Walks the store through accept, download start and download completion, then lets any
        // queued work run.
        store.userAcceptsUpdate();
        store.downloadStarts();
        store.downloadCompletes();
        ShadowLooper.idleMainLooper();

        View content = activity.findViewById(android.R.id.content);
        // The snackbar is searched for from the root view, using the material library's snackbar
        // ids.
        assertEquals("更新ファイルがダウンロードできました。",
                ((TextView) content.getRootView().findViewById(id.snackbar_text)).getText().toString());
        TextView install = content.getRootView().findViewById(id.snackbar_action);
        assertEquals("インストール", install.getText().toString());
        // Tapping the action must trigger installation, which the store reports as its install
        // splash being visible.
        install.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(store.isInstallSplashScreenVisible());
    }

    @Test
    public void immediateCheckStartsTheImmediateFlow() {
        store.setUpdateAvailable(BuildConfig.VERSION_CODE + 1);
        RootActivity activity = start();
        // Rejecting the dialog shown at launch ends that flow before the immediate check runs.
        store.userRejectsUpdate();

        activity.immediateUpdateCheck(activity);
        ShadowLooper.idleMainLooper();

        assertTrue(store.isImmediateFlowVisible());
        // The update in progress must be of the immediate type.
        assertEquals(Integer.valueOf(AppUpdateType.IMMEDIATE), store.getTypeForUpdateInProgress());
    }

    @Test
    public void noUpdateStartsNoFlow() {
        // No update was set as available, so neither the launch check nor the immediate check
        // should open a flow.
        RootActivity activity = start();
        activity.immediateUpdateCheck(activity);
        ShadowLooper.idleMainLooper();

        assertFalse(store.isConfirmationDialogVisible());
        assertFalse(store.isImmediateFlowVisible());
    }
}
