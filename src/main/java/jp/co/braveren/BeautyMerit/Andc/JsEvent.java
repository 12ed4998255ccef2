/*
 * Exposes methods to the page's JavaScript through @JavascriptInterface, each forwarding to the
 * RootActivity: the loading indicator, the stored login, the phone dialer, closing the app and
 * screen brightness.
 */
package jp.co.braveren.BeautyMerit.Andc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.JavascriptInterface;

class JsEvent {
    private RootActivity activity;

    public JsEvent(RootActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void showLoading() {
        activity.showLoading();
    }

    @JavascriptInterface
    public void hideLoading() {
        activity.dismissLoading();
    }

    @JavascriptInterface
    public void saveAuth(String shop_id, String login_id, String pw) {
        // Stores the three values under fixed keys in the private "Auth" preferences file; commit
        // writes them before returning.
        SharedPreferences sharedPref = activity.getSharedPreferences("Auth", activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("shopId", shop_id);
        editor.putString("loginId", login_id);
        editor.putString("password", pw);
        editor.commit();
    }

    @JavascriptInterface
    public void clearAuth() {
        activity.clearAuth();
    }

    @JavascriptInterface
    public void callTel(String tel) {
        Intent callIntent = new Intent(Intent.ACTION_VIEW);
        // The number is appended to "tel:" as given, and ACTION_VIEW opens the dialer without
        // placing the call.
        callIntent.setData(Uri.parse("tel:" + tel));
        activity.startActivity(callIntent);
    }

    @JavascriptInterface
    public void finishApp() {
        activity.finish();
    }

    @JavascriptInterface
    public void maxBrightness() {
        activity.updateBrightness(1.0f);
    }

    @JavascriptInterface
    public void refreshBrightness() {
        // Restores the brightness saved in the activity's defaultBrightness, undoing the full 1.0f
        // value set by maxBrightness.
        activity.updateBrightness(activity.defaultBrightness);
    }
}
