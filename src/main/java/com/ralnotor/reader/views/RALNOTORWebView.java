package com.ralnotor.reader.views;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralnotor.reader.mediators.HTMLMediator;
import com.ralnotor.reader.utils.RALNOTORLogger;

/**
 * WebView with JavaScript enabled and no caching. It rewrites special symbols in loaded HTML
 * before display.
 */
public class RALNOTORWebView extends WebView {

    public RALNOTORWebView(final Context context) {
        super(context);
        requestFocusFromTouch();
        setScrollContainer(true);
        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        setFocusableInTouchMode(true);
        getSettings().setJavaScriptEnabled(true);

        // Pages are always loaded from the network or source rather than from the cache.
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        setWebViewClient(new HTMLMediator.HTMLController());
    }

    @Override
    public void loadDataWithBaseURL(final String baseUrl, final String data, final String mimeType, final String encoding, final String history) {

        // Symbols must be replaced before the HTML reaches the WebView, because loading renders it
        // directly.
        String result = replace(data);

        RALNOTORLogger.d("WV", result);

        super.loadDataWithBaseURL(baseUrl, result, mimeType, encoding, history);
    }

    @Override
    public void scrollTo(final int x, final int y) {
        // Scrolls to the top (y == 0) are ignored
        if (y != 0) {
            super.scrollTo(x, y);
        }
    }

    /**
     * Replace special symbols: with images on Android 2.1,
     * otherwise by wrapping them in the ralnotor font.
     *
     * @param data the HTML to process
     * @return the HTML with the symbols replaced
     */
    private String replace(final String data) {

        String result;

        // Any release string starting with "2.1" gets image substitutions; the macron variants all
        // map to the same image.
        if (Build.VERSION.RELEASE.startsWith("2.1")) {
            result = data.replaceAll("ℏ", "<img src='file:///android_asset/planck.png'>").replaceAll("℞", "<img src='file:///android_asset/rx.png'>").replaceAll("¯", "<img src='file:///android_asset/macron.png'>").replaceAll("ˉ", "<img src='file:///android_asset/macron.png'>").replaceAll("̄", "<img src='file:///android_asset/macron.png'>").replaceAll("̅", "<img src='file:///android_asset/macron.png'>").replaceAll("℥", "<img src='file:///android_asset/ounce.png'>");

        } else {
            // $1 is the matched symbol. For example, "℞" becomes "<span style='font-family:
            // ralnotor'>℞</span>".
            String subst = "<span style='font-family: ralnotor'>$1</span>";

            // ℏ - Planck
            // ℞ - Rx
            // ¯ˉ¯ - macron

            String regex = "([ℏ℞¯℥ˉ̄̅])";

            result = data.replaceAll(regex, subst);

        }
        return result;

    }

}
