/*
 * Shows a web link from the intent in an in-app WebView. Above it sit a toolbar with close, a
 * title line, widget settings and open-in-browser, and a thin load-progress bar. onCreate rejects
 * anything that is not http or https before building views, so webView stays null then and every
 * lifecycle method checks for null first. Back steps through the page history before closing,
 * pause and resume stop and restart the page, and leaving through Home ends the activity.
 */
package net.zenmerel.widget;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.widget.ClickRouter;
import app.widget.ReaderActionCallback;
import app.widget.ReaderProgressClient;
import app.widget.ReaderWebViewClient;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import text.ActionRunnable;

public final class ReaderActivity extends Activity {
    /**
     * Set in onCreate only after the URL passes the scheme check.
     */
    public WebView webView;

    /**
     * Sizes are in dp scaled by density: with density 2.0 the side padding is 28 px and the
     * minimum width 96 px. Gravity 17 centres the label. Clicks go through a ClickRouter wrapping
     * callback.
     */
    public static final TextView createToolbarButton(ReaderActivity readerActivity, float density, String label, String description, Function0 callback) {
        TextView textView = new TextView(readerActivity);
        textView.setText(label);
        textView.setTextSize(15.0f);
        textView.setGravity(17);
        textView.setContentDescription(description);
        textView.setTextColor(readerActivity.getColor(R.color.text));
        int padding = (int) (14 * density);
        textView.setPadding(padding, 0, padding, 0);
        textView.setMinWidth((int) (48 * density));
        textView.setOnClickListener(new ClickRouter(2, callback));
        return textView;
    }

    @Override // android.app.Activity
    public final void onBackPressed() {
        WebView webView = this.webView;
        // Go back inside the page history first; the activity closes only when there is no earlier
        // page or no WebView.
        if (webView != null) {
            if (webView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("web");
                throw null;
            }
            if (webView.canGoBack()) {
                WebView webView2 = this.webView;
                if (webView2 != null) {
                    webView2.goBack();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("web");
                    throw null;
                }
            }
        }
        finish();
    }

    @Override // android.app.Activity
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        String dataString = getIntent().getDataString();
        if (dataString == null) {
            dataString = "";
        }
        // A missing data string became empty above and is rejected here too.
        if (!dataString.startsWith("https://") && !dataString.startsWith("http://")) {
            finish();
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        TextView textView = new TextView(this);
        textView.setTextSize(13.0f);
        textView.setMaxLines(1);
        textView.setGravity(16);
        textView.setTextColor(getColor(R.color.muted));
        // A horizontal bar with a 0 to 100 range, later handed to ReaderProgressClient.
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Pages may run scripts and use DOM storage, but file and content access are turned off
        // and no extra windows open.
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowContentAccess(false);
        webView.getSettings().setSupportMultipleWindows(false);
        // The title line goes to ReaderWebViewClient and the progress bar to ReaderProgressClient.
        webView.setWebViewClient(new ReaderWebViewClient(textView));
        webView.setWebChromeClient(new ReaderProgressClient(progressBar));
        this.webView = webView;
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(0);
        linearLayout.addView(createToolbarButton(this, density, "✕", "Close", new ReaderActionCallback(this, 0)), -2, -1);
        // Width 0 with weight 1 lets the title line take whatever space the three buttons leave.
        linearLayout.addView(textView, new LinearLayout.LayoutParams(0, -1, 1.0f));
        linearLayout.addView(createToolbarButton(this, density, "⚙", "Widget settings", new ReaderActionCallback(this, 1)), -2, -1);
        // This button's action gets the toolbar, the activity and the original URL.
        linearLayout.addView(createToolbarButton(this, density, "Open in browser", "Open in browser", new ActionRunnable(linearLayout, this, dataString)), -2, -1);
        LinearLayout linearLayout2 = new LinearLayout(this);
        // Orientation 1 stacks a 48 dp toolbar, a 3 dp progress bar and the WebView, which takes
        // the remaining height through weight 1.
        linearLayout2.setOrientation(1);
        linearLayout2.setFitsSystemWindows(true);
        linearLayout2.setBackgroundColor(getColor(R.color.card));
        linearLayout2.addView(linearLayout, -1, (int) (48 * density));
        linearLayout2.addView(progressBar, -1, (int) (3 * density));
        WebView webView2 = this.webView;
        if (webView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("web");
            throw null;
        }
        linearLayout2.addView(webView2, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        setContentView(linearLayout2);
        WebView webView3 = this.webView;
        if (webView3 != null) {
            // Loading starts only after the view tree is set as content.
            webView3.loadUrl(dataString);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("web");
            throw null;
        }
    }

    @Override // android.app.Activity
    public final void onDestroy() {
        WebView webView = this.webView;
        if (webView != null) {
            if (webView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("web");
                throw null;
            }
            // Skipped when onCreate finished early and no WebView exists.
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override // android.app.Activity
    public final void onPause() {
        super.onPause();
        WebView webView = this.webView;
        if (webView != null) {
            if (webView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("web");
                throw null;
            }
            webView.onPause();
            WebView webView2 = this.webView;
            if (webView2 != null) {
                // pauseTimers pauses JavaScript timers for every WebView in the process, not just
                // this one; onResume undoes both steps in reverse order.
                webView2.pauseTimers();
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("web");
                throw null;
            }
        }
    }

    @Override // android.app.Activity
    public final void onResume() {
        super.onResume();
        WebView webView = this.webView;
        if (webView != null) {
            if (webView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("web");
                throw null;
            }
            webView.resumeTimers();
            WebView webView2 = this.webView;
            if (webView2 != null) {
                webView2.onResume();
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("web");
                throw null;
            }
        }
    }

    @Override // android.app.Activity
    public final void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Pressing Home, or otherwise choosing to leave, closes the reader instead of keeping it
        // in the task.
        finish();
    }
}
