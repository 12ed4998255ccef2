/*
 * Stand-in for the parts of the system WebView that Robolectric, the app's host here, does not have:
 * a shadow of WebView that also records what postUrl was given, and FileChooserParams.parseResult,
 * which asks the system WebView's provider on a device. Registered for every run in robolectric.properties.
 */
package webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class SystemWebViewShadow extends ShadowWebView {

    private String lastPostUrl;
    private byte[] lastPostData;

    /**
     * This only records the request; a real WebView would POST and load the page.
     */
    @Implementation
    protected void postUrl(String url, byte[] postData) {
        lastPostUrl = url;
        lastPostData = postData;
    }

    public String getLastPostUrl() {
        return lastPostUrl;
    }

    public byte[] getLastPostData() {
        return lastPostData;
    }

    @Implements(WebChromeClient.FileChooserParams.class)
    public static class FileChooserParamsShadow {

        /** 選ばれたファイルの URI。結果がない時は null */
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                return null;
            }
            return new Uri[]{data.getData()};
        }
    }
}
