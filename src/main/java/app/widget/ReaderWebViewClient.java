/*
 * Keeps the reader's status line showing the host of the page being loaded. It also lets the
 * WebView follow only http and https links.
 */
package app.widget;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public final class ReaderWebViewClient extends WebViewClient {
    public final TextView status;

    public ReaderWebViewClient(TextView status) {
        this.status = status;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap bitmap) {
        Uri parse = Uri.parse(url);
        String host = parse.getHost();
        // A URL without a host, such as about:blank, shows as an empty string instead of null.
        String hostName = host != null ? host : "";
        String stripPrefix = kotlin.text.StringsKt.removePrefix(hostName, "www.");
        status.setText(stripPrefix);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest webResourceRequest) {
        String url = webResourceRequest.getUrl().toString();
        if (!url.startsWith("https://")) {
            if (!url.startsWith("http://")) {
                return true;
            }
        }
        return false;
    }
}
