package app.widget;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * Mirrors WebView load progress on a bar that hides at completion.
 */
public final class ReaderProgressClient extends WebChromeClient {
    public final ProgressBar progressBar;


    public ReaderProgressClient(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public final void onProgressChanged(WebView view, int progress) {
        ProgressBar bar = progressBar;
        bar.setProgress(progress);
        // Progress runs 0 to 100; at 100 the bar becomes INVISIBLE, which keeps its layout space,
        // and below that it is VISIBLE.
        bar.setVisibility(progress >= 100 ? View.INVISIBLE : View.VISIBLE);
    }
}
