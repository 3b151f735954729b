/*
 * Base for the setup screens. It loads the saved widget config or builds a starting one without
 * saving it, and it returns the user to SetupActivity whenever a subclass screen finishes.
 */
package app.widget;

import android.app.Activity;
import android.content.Intent;

import java.util.Collections;

import net.zenmerel.widget.SetupActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SetupBaseActivity extends Activity {
  /**
   * Returns the stored config when the "config" key exists; the literal default is used only if
   * that key holds null. Otherwise NewsSources.buildSources builds a fresh config, and nothing is
   * written to preferences here.
   */
  public final JSONObject loadConfig() {
    try {
      if (getSharedPreferences("hn", 0).contains("config")) {
        String config;
        String stored = this.getSharedPreferences("hn", 0).getString(
                "config",
                null
        );
        if (stored == null) {
          config =
                  "{\"place\":\"\",\"symbols\":[],\"cats\":[\n" +
                          "      {\"id\":\"national\",\"label\":\"NATIONAL\",\"feeds\":[\n" +
                          "        {\"name\":\"NPR\",\"rss\":\"https://feeds.npr.org/1001/rss.xml\"},\n" +
                          "        {\"name\":\"CBS News\",\"rss\":\"https://www.cbsnews.com/latest/rss/main\"}]},\n" +
                          "      {\"id\":\"international\",\"label\":\"INTERNATIONAL\",\"feeds\":[\n" +
                          "        {\"name\":\"DW\",\"rss\":\"https://rss.dw.com/rdf/rss-en-all\"},\n" +
                          "        {\"name\":\"The Guardian\",\"rss\":\"https://www.theguardian.com/world/rss\"}]}]}";
        } else {
          config = stored;
        }
        return new JSONObject(config);
      }
      // No saved config yet: start from an empty one with default settings.
      JSONObject defaults = new JSONObject().put("cats", new JSONArray()).put("symbols", new JSONArray()).put("cat", "national").put("tempUnit", "fahrenheit").put("place", "");
      return NewsSources.buildSources(
        defaults,
        null,
        false, false, Collections.emptyList(), 4
      );
    } catch (Throwable t) {
      // JSON errors reach the caller unchecked.
      throw sneakyThrow(t);
    }
  }

  /**
   * Because finish is final, every subclass closes into SetupActivity. This screen finishes first,
   * and SetupActivity is then started as a new screen.
   */
  @Override
  public final void finish() {
    super.finish();
    startActivity(new Intent(this, SetupActivity.class));
  }

  // Rethrows checked exceptions such as JSONException without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
