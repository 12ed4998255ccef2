/*
 * Controls how the app's WebView loads pages. It shows the activity's loading indicator when a
 * page request under the site's /sp path starts, hides it when a page finishes, and records each
 * finished URL in the activity's history list. For each link it decides whether to load it in the
 * WebView, hand it to another app, or rewrite a login URL. The isOpenInWebView flag is set while a
 * link is handled and carries over to later links.
 */
package jp.co.braveren.BeautyMerit.Andc;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

class CustomWebViewClient extends WebViewClient {

    private RootActivity activity;
    /**
     * Keeps its last value: true after a message detail link, false after any other link on the
     * site's /sp pages, and unchanged for any other URL. So an outside link followed from a
     * message detail page opens in the WebView instead of the browser.
     */
    public boolean isOpenInWebView = false;

    public CustomWebViewClient(RootActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // メモリに history がなければ作成
        if (activity.history == null) {
            Log.i("jp.co.braveren", "History gone. And create.");
            activity.initHistory();
        }
        // The null check above must run first, because both branches here use the history list.
        if (url.indexOf("b-merit.jp/sp/logout/") != -1) {
            // ログアウトの場合のみ history を初期化。
            activity.initHistory();
        } else {
            activity.history.add(url);
            Log.i("jp.co.braveren", activity.history.toString());
        }

        activity.dismissLoading();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // "ajax", "google-analytics" 等の場合も loading がチラチラ点灯するのを抑制
        if (url.contains("b-merit.jp/sp") && !url.contains("ajax") && !url.contains("google-analytics") &&
                !url.contains("analytics.google.com") && !url.contains("ajax") && !url.contains("api") &&
                !url.contains(".ico") && !url.contains(".png") && !url.contains(".jpg") && !url.contains(".svg") &&
                !url.contains(".mp3") && !url.contains(".js") && !url.contains(".css")
        ) {
            // A URL that contains any of these substrings anywhere, not only as a file extension,
            // is left out; for example, a page whose path contains "api" never turns the indicator
            // on.
            activity.showLoading();
        }
        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.i("jp.co.braveren", "Call shouldOverrideUrlLoading : " + url);

        // メッセージの場合のみ、独自に表示フラグ処理
        if (url.indexOf("b-merit.jp/sp/message/?action=detail") != -1) {
            isOpenInWebView = true;
        } else if (url.indexOf("b-merit.jp/sp") != -1) {
            isOpenInWebView = false; // 各url処理をまとめて行うためにここで処理
        }

        if (url.startsWith("mailto:")) {
            //メールアプリ起動
            Intent emailIntent = new Intent(Intent.ACTION_VIEW);
            emailIntent.setData(Uri.parse(url));
            activity.startActivity(emailIntent);
            return true;
        } else if (url.startsWith("http:") || url.startsWith("https:")) {
            if (url.indexOf("b-merit.jp/") < 0 && url.indexOf("/recosalo/") < 0 && !isOpenInWebView) {
                // 外部リンクはブラウザで開く
                Intent returnUrlIntent = new Intent(Intent.ACTION_VIEW);
                returnUrlIntent.setData(Uri.parse(url));
                activity.startActivity(returnUrlIntent);
                return true; // WebView は読み込まない。ブラウザで開く。
            }

            if (url.indexOf("/login/") != -1 && url.indexOf("group=") == -1) {
                // URL にグループ番号が付与されていないログインページは group_key を付与して読み直す
                LinearLayout tb = activity.findViewById(R.id.tab_bar);
                tb.setVisibility(View.GONE);
                // Example: a link to .../sp/login/ is replaced by root_url + "/sp/login/?group=" +
                // group_key, and the tab bar stays hidden for that login page.
                activity.loadUrl(activity.getString(R.string.root_url) + "/sp/login/?group=" + activity.getString(R.string.group_key));
                return true; // WebView は一旦停止し再度読み込ませる
            } else {
                LinearLayout tb = activity.findViewById(R.id.tab_bar);
                tb.setVisibility(View.VISIBLE);
                return false; // WebView で開く
            }
        } else {
            // Any scheme other than mailto, http or https, such as tel:, is passed to whichever
            // app handles it, and the WebView does not load it.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
            // 他アプリ起動
            return true;
        }
    }
}
