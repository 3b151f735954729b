/*
 * Stand-in for the phone, the app's host: under Robolectric, with the StubServer answering for
 * every server, it opens the launcher screen with a settings link as the site's "Send to phone
 * widget" makes one, answers its dialog, places one widget of each size on the home screen,
 * runs one full refresh through RefreshJob.onStartJob as the job scheduler would, and prints what
 * the settings screen and each widget show. Started by the README's command; the test command
 * does not run it.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;


import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import app.widget.WidgetRenderer;

import net.zenmerel.widget.LargeWidget;
import net.zenmerel.widget.MediumWidget;
import net.zenmerel.widget.R;
import net.zenmerel.widget.RefreshJob;
import net.zenmerel.widget.SetupActivity;
import net.zenmerel.widget.SmallWidget;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    /** The texts of the shown TextViews under view, in screen order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) collect(adapter.getView(i, null, (ViewGroup) view), out);
        } else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * What the launcher shows for a widget: the app's views for it applied inside an
     * AppWidgetHostView, as a launcher does, so that their lists get their adapters too.
     */
    public static View render(Class<?> provider, int widgetId) {
        Context context = RuntimeEnvironment.getApplication();
        return WidgetRenderer.buildWidgetViews(context, provider, widgetId).apply(context, new AppWidgetHostView(context));
    }

    /** The parameters the job scheduler hands RefreshJob (SDK 35's hidden constructor). */
    public static JobParameters jobParameters(int jobId, PersistableBundle extras) {
        return ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, jobId), ClassParameter.from(PersistableBundle.class, extras),
                ClassParameter.from(Bundle.class, new Bundle()), ClassParameter.from(ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
                ClassParameter.from(Network.class, null));
    }

    /** Runs RefreshJob as the scheduler would and waits, at most 30 s, until it calls jobFinished. */
    public static void runJob(PersistableBundle extras) throws InterruptedException {
        RefreshJob job = Robolectric.buildService(RefreshJob.class).create().get();
        job.onStartJob(jobParameters(1, extras));
        for (int i = 0; i < 300 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(100);
    }

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(Path.of("stubs/data"));
        HttpsRouting.route(server);
        try {
            String link = new JSONObject().put("place", "Jackson, MI").put("lat", 42.2459).put("lon", -84.4013)
                    .put("symbols", new JSONArray().put("AAPL").put("MSFT").put("TSLA"))
                    .put("cats", new JSONArray(Files.readString(Path.of("stubs/data/site-categories.json")))).toString();
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example/widget/settings?d="
                    + Base64.encodeToString(link.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP)));
            SetupActivity settings = Robolectric.buildActivity(SetupActivity.class, view).setup().get();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
            int small = shadowOf(manager).createWidget(SmallWidget.class, R.layout.widget_small);
            int medium = shadowOf(manager).createWidget(MediumWidget.class, R.layout.widget_medium);
            int large = shadowOf(manager).createWidget(LargeWidget.class, R.layout.widget_large);
            PersistableBundle extras = new PersistableBundle();
            extras.putInt("full", 1);
            runJob(extras);
            System.out.println("== Settings screen ==\n" + String.join("\n", texts(settings.getWindow().getDecorView())));
            System.out.println("== Small widget ==\n" + String.join("\n", texts(render(SmallWidget.class, small))));
            System.out.println("== Medium widget ==\n" + String.join("\n", texts(render(MediumWidget.class, medium))));
            System.out.println("== Full-page widget ==\n" + String.join("\n", texts(render(LargeWidget.class, large))));
        } finally {
            server.stop();
        }
    }
}
