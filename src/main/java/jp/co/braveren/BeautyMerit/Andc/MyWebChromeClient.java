/*
 * Keeps the RootActivity handed to its constructor as the owner of this WebChromeClient.
 */
package jp.co.braveren.BeautyMerit.Andc;

import android.webkit.WebChromeClient;

class MyWebChromeClient extends WebChromeClient {

    private RootActivity activity;

    public MyWebChromeClient(RootActivity activity) {
        this.activity = activity;
    }
}
