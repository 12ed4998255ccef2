/*
 * Checks RootActivity's WebView shell under Robolectric. It covers the first load and its headers,
 * the saved-login POST, tab navigation, how links are routed between the WebView and other apps,
 * the back key's own page history, the loading dialog, the JavaScript bridge and the logout menu.
 * Tests start activities through a helper that drops the startup permission request. Results are
 * read from the WebView shadow, which SystemWebViewShadow extends to record POSTs.
 * SharedPreferences outlive a single activity within a test, so saving through one instance
 * changes how the next start behaves.
 */
package jp.co.braveren.BeautyMerit.Andc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.Map;

import webview.SystemWebViewShadow;

@RunWith(RobolectricTestRunner.class)
public class RootActivityTest {

    /**
     * Builds a fresh activity and runs it through setup, so its first page load has already
     * happened when the test sees it.
     */
    private static RootActivity start() {
        RootActivity activity = Robolectric.buildActivity(RootActivity.class).setup().get();
        // 初回起動の通知権限のリクエストは除く
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    private static WebView webView(RootActivity activity) {
        return activity.findViewById(R.id.web);
    }

    private static ShadowWebView web(RootActivity activity) {
        return shadowOf(webView(activity));
    }

    private static WebViewClient client(RootActivity activity) {
        return web(activity).getWebViewClient();
    }

    /**
     * The JsEvent object the activity registered under the JavaScript name Android, called here
     * directly as page script would call it.
     */
    private static JsEvent android(RootActivity activity) {
        return (JsEvent) web(activity).getJavascriptInterface("Android");
    }

    /**
     * Stores credentials through a throwaway activity's bridge, so the next start finds them
     * saved.
     */
    private static void saveAuth(String shopId, String loginId, String password) {
        RootActivity activity = start();
        android(activity).saveAuth(shopId, loginId, password);
    }

    /**
     * Resource id that the view's background drawable was created from, used to tell a lit tab
     * (button_shape_on) from an unlit one.
     */
    static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /**
     * Pops the next started intent, so each call returns a different intent or null.
     */
    private static Intent startedIntent(RootActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startLoadsTopPageWithHeadersAndAsksForNotificationsOnce() {
        RootActivity activity = start();

        // A first start without a token sends empty token headers, along with the app id and the
        // Android-Token flag.
        assertEquals("https://b-merit.jp/sp/", web(activity).getLastLoadedUrl());
        Map<String, String> headers = web(activity).getLastAdditionalHttpHeaders();
        assertEquals("", headers.get("Registration-Identifier"));
        assertEquals("", headers.get("Push-Token"));
        assertEquals("jp.co.braveren.BeautyMerit.Andc", headers.get("App-Id"));
        assertEquals("true", headers.get("Android-Token"));
        // The first start asks for notification permission and records in the settings preferences
        // that it did.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(activity.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getBoolean("requestPushPermission", false));

        // A second start sees that flag and asks for nothing.
        assertNull(shadowOf(start()).getLastRequestedPermission());
    }

    @Test
    public void savedCredentialsPostTheLogin() {
        // Values with a space, @ and & check form encoding: S 01 becomes S+01, user@x becomes
        // user%40x and p&w becomes p%26w.
        saveAuth("S 01", "user@x", "p&w");

        RootActivity activity = start();

        SystemWebViewShadow web = (SystemWebViewShadow) web(activity);
        assertEquals("https://b-merit.jp/sp/login/", web.getLastPostUrl());
        assertEquals("shop_code=S+01&login_id=user%40x&password=p%26w", new String(web.getLastPostData()));
        // The login is posted, so no plain GET load takes place.
        assertNull(web.getLastLoadedUrl());
    }

    @Test
    public void tabHighlightsItselfAndLoadsItsPage() {
        RootActivity activity = start();
        // A seeded history entry, which the tab click is expected to clear.
        activity.history.add("https://b-merit.jp/sp/");

        activity.findViewById(R.id.tab3).performClick();

        assertEquals("https://b-merit.jp/sp/shop/", web(activity).getLastLoadedUrl());
        assertTrue(activity.history.isEmpty());
        // Only the clicked tab is lit.
        assertEquals(R.drawable.button_shape_off, background(activity.findViewById(R.id.tab1)));
        assertEquals(R.drawable.button_shape_on, background(activity.findViewById(R.id.tab3)));
        activity.findViewById(R.id.tab2).performClick();
        assertEquals("https://b-merit.jp/sp/reserve1/", web(activity).getLastLoadedUrl());
        activity.findViewById(R.id.tab4).performClick();
        assertEquals("https://b-merit.jp/sp/my/top/", web(activity).getLastLoadedUrl());
    }

    @Test
    public void siteLinksStayInTheWebViewAndOutsideLinksOpenTheBrowser() {
        RootActivity activity = start();
        View tabBar = activity.findViewById(R.id.tab_bar);
        // Hidden first, so the next check shows that a site link makes the tab bar visible again.
        tabBar.setVisibility(View.GONE);

        // Returning false lets the WebView load a link to the site itself.
        assertFalse(client(activity).shouldOverrideUrlLoading(webView(activity), "https://b-merit.jp/sp/shop/"));
        assertEquals(View.VISIBLE, tabBar.getVisibility());
        assertNull(startedIntent(activity));

        // Returning true means the activity handled the outside link by starting a browser view
        // intent.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "https://example.com/page"));
        Intent browser = startedIntent(activity);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/page", browser.getDataString());
    }

    @Test
    public void outsideLinkFromAMessageDetailStaysInTheWebView() {
        RootActivity activity = start();

        // Once a message detail page is opened, even an outside link returns false and starts no
        // app.
        assertFalse(client(activity).shouldOverrideUrlLoading(webView(activity),
                "https://b-merit.jp/sp/message/?action=detail&id=5"));
        assertFalse(client(activity).shouldOverrideUrlLoading(webView(activity), "https://example.com/page"));
        assertNull(startedIntent(activity));
    }

    @Test
    public void loginWithoutGroupHidesTabBarAndLoadsGroupedLogin() {
        RootActivity activity = start();

        // A login link without a group is handled by the activity: the tab bar is hidden and the
        // login is loaded again with the group key from resources.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "https://b-merit.jp/sp/login/"));

        assertEquals(View.GONE, activity.findViewById(R.id.tab_bar).getVisibility());
        assertEquals("https://b-merit.jp/sp/login/?group=" + activity.getString(R.string.group_key),
                web(activity).getLastLoadedUrl());
    }

    @Test
    public void mailtoOpensTheMailApp() {
        RootActivity activity = start();

        // A mailto link goes to a mail app, with the address as the intent data.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "mailto:info@b-merit.jp"));

        assertEquals("mailto:info@b-merit.jp", startedIntent(activity).getDataString());
    }

    @Test
    public void otherSchemeOpensTheTappedLinkInAnotherApp() {
        RootActivity activity = start();

        // Any other scheme, here tel:, goes to whatever app views that URI.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "tel:0312345678"));

        Intent intent = startedIntent(activity);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("tel:0312345678", intent.getDataString());
    }

    @Test
    public void backLoadsThePreviousPageOfTheHistory() {
        RootActivity activity = start();
        // Each finished page is recorded in the activity's history.
        client(activity).onPageFinished(webView(activity), "https://b-merit.jp/sp/");
        client(activity).onPageFinished(webView(activity), "https://b-merit.jp/sp/shop/");
        // Lets the WebView report back history, so the back key is handled inside the app.
        web(activity).setCanGoBack(true);

        // Back loads the previous recorded page itself, and the history is empty afterwards.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        assertEquals("https://b-merit.jp/sp/", web(activity).getLastLoadedUrl());
        assertTrue(activity.history.isEmpty());
    }

    @Test
    public void backToALoginPageLoadsTheGroupedLogin() {
        RootActivity activity = start();
        // A login page recorded in history is loaded back with the group key, the same as a login
        // link.
        client(activity).onPageFinished(webView(activity), "https://b-merit.jp/sp/login/");
        client(activity).onPageFinished(webView(activity), "https://b-merit.jp/sp/shop/");
        web(activity).setCanGoBack(true);

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertEquals("https://b-merit.jp/sp/login/?group=" + activity.getString(R.string.group_key),
                web(activity).getLastLoadedUrl());
    }

    @Test
    public void backWithOnePageLeftDoesNothingAndWithoutWebHistoryLeaves() {
        RootActivity activity = start();
        client(activity).onPageFinished(webView(activity), "https://b-merit.jp/sp/shop/");
        // A finished logout page clears the history.
        client(activity).onPageFinished(webView(activity), "https://b-merit.jp/sp/logout/");
        assertTrue(activity.history.isEmpty());
        client(activity).onPageFinished(webView(activity), "https://b-merit.jp/sp/");
        web(activity).setCanGoBack(true);
        // After this load, the history still holds only the top page.
        activity.loadUrl("https://b-merit.jp/sp/my/top/");

        // With only one entry, the back key is still consumed but loads nothing: the last load and
        // the history stay as they were.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("https://b-merit.jp/sp/my/top/", web(activity).getLastLoadedUrl());
        assertEquals(Arrays.asList("https://b-merit.jp/sp/"), activity.history);

        // Once the WebView has no back history, a full back key press, down then up, finishes the
        // activity.
        web(activity).setCanGoBack(false);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageRequestShowsLoadingUntilThePageFinishes() {
        RootActivity activity = start();

        // The dialog is checked only after the main looper runs, because on a device
        // shouldInterceptRequest is called off the UI thread.
        client(activity).shouldInterceptRequest(webView(activity), "https://b-merit.jp/sp/shop/");
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Loading...", shadowOf(dialog).getMessage());

        // Finishing that page dismisses the dialog.
        client(activity).onPageFinished(webView(activity), "https://b-merit.jp/sp/shop/");
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void ajaxAndImageRequestsShowNoLoading() {
        RootActivity activity = start();

        // An ajax path and a png image request show no dialog.
        client(activity).shouldInterceptRequest(webView(activity), "https://b-merit.jp/sp/ajax/list");
        client(activity).shouldInterceptRequest(webView(activity), "https://b-merit.jp/sp/img/logo.png");
        ShadowLooper.idleMainLooper();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void javascriptBridgeDrivesTheApp() {
        RootActivity activity = start();
        JsEvent android = android(activity);

        // The bridge's loading calls also take effect through the main looper, so it is idled
        // after each one.
        android.showLoading();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        android.hideLoading();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());

        android.callTel("0312345678");
        assertEquals("tel:0312345678", startedIntent(activity).getDataString());

        // maxBrightness sets the window to full brightness, and refreshBrightness restores the
        // value the activity kept in defaultBrightness.
        android.maxBrightness();
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);
        android.refreshBrightness();
        assertEquals(activity.defaultBrightness, activity.getWindow().getAttributes().screenBrightness, 0f);

        android.saveAuth("S01", "user", "pw");
        assertEquals("S01", activity.getSharedPreferences("Auth", Context.MODE_PRIVATE).getString("shopId", null));
        // After clearAuth, a new start posts no login.
        android.clearAuth();
        assertNull(((SystemWebViewShadow) web(start())).getLastPostUrl());

        android.finishApp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shopListMenuLogsOutAndStopsAutoLogin() {
        saveAuth("S01", "user", "pw");
        RootActivity activity = start();

        // The options menu's first item is the shop list entry.
        assertEquals("店舗一覧", shadowOf(activity).getOptionsMenu().getItem(0).getTitle());
        // clickMenuItem takes a menu item id. Item 1 loads the logout page, and the next start
        // neither posts a login nor skips the top page.
        shadowOf(activity).clickMenuItem(1);

        assertEquals("https://b-merit.jp/sp/logout/", web(activity).getLastLoadedUrl());
        RootActivity next = start();
        assertNull(((SystemWebViewShadow) web(next)).getLastPostUrl());
        assertEquals("https://b-merit.jp/sp/", web(next).getLastLoadedUrl());
    }
}
