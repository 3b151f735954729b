/*
 * Builds the widget's settings screen entirely in code through a ViewFactory. It reads the "hn"
 * shared preferences and the FeedStore config to show the current state, and wires each control to
 * a callback object that is given this activity. buildSettingsPage assigns page, so it must run
 * before anything uses page; onCreate calls it and then handleSettingsLink, while onNewIntent only
 * handles links. handleSettingsLink decodes settings carried in a VIEW link and applies them at
 * once when the link's k matches this phone's stored code, otherwise it asks first. putFlag writes
 * one boolean and redraws every widget.
 */
package net.zenmerel.widget

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.widget.ButtonStyle
import app.widget.FeedStore
import app.widget.PinWidgetClickListener
import app.widget.QuoteLists
import app.widget.RowClickListener
import app.widget.SetupCallback
import app.widget.SetupConfirmListener
import app.widget.TickerSaveCallback
import app.widget.ViewFactory
import app.widget.WidgetUpdater
import java.security.SecureRandom
import text.ActionRunnable

/**
 * The settings screen, built in code.
 */
class SetupActivity : Activity() {

    /**
     * This is lateinit, so reading it before buildSettingsPage has run throws; each rebuild
     * replaces it with a fresh ViewFactory.
     */
    lateinit var page: ViewFactory

    fun buildSettingsPage() {
        page = ViewFactory(this)
        page.addHeader("The Daily Post widget", false)

        // ── A newer version is on the site → offer to get it ──
        val installedCode = packageManager.getPackageInfo(packageName, 0).longVersionCode
        // The update card appears only when the stored latestCode is greater than the installed
        // longVersionCode; with the default 0 it never appears. If latestCode is newer but
        // latestName is missing, the name is "" and the text reads "Version  is on the site".
        val latestCode = getSharedPreferences("hn", Context.MODE_PRIVATE).getLong("latestCode", 0)
        val latestName = if (latestCode > installedCode)
            getSharedPreferences("hn", Context.MODE_PRIVATE).getString("latestName", "") else null
        if (latestName != null) {
            val uc = page.addCard(page.rootLayout)
            page.addParagraph("Version $latestName is on the site. Installing it over this one keeps your settings.", uc, 14f, R.color.text)
            page.addButton("Get it", ButtonStyle.PRIMARY, uc, SetupCallback(this, 7))
        }

        val config = FeedStore.getConfig(this)
        // synced is true whenever a followCode string is stored. It decides whether each summary
        // row opens a site settings path or the matching in-app screen, and which sync card is
        // drawn below.
        val synced = getSharedPreferences("hn", Context.MODE_PRIVATE).getString("followCode", null) != null
        val ctx = this

        // ── What the widget shows: the widget's own three summary rows ─────────────────
        page.addSectionHeader("Your widget shows")
        val showCard = page.addCard(page.rootLayout)
        fun showRow(label: String, value: String, tap: View.OnClickListener, chev: String) {
            page.addInfoRow(showCard, label, value, tap, chev)
        }
        // Any tempUnit other than "celsius", including a missing one, shows °F.
        val tempC = config.optString("tempUnit") == "celsius"
        val unitSuffix = if (tempC) "°C" else "°F"
        val topicText = FeedStore.getCategories(ctx).joinToString(", ", transform = SetupCallback(this, 12))
        // getJSONArray throws if the config has no "symbols" array, so the stored config must
        // carry one.
        val tickers = config.getJSONArray("symbols")
        // Joins the symbols with ", ", so ["AAPL","MSFT"] gives "AAPL, MSFT"; an empty array gives
        // "", which the row shows as "Empty".
        val portText = (0 until tickers.length()).joinToString(", ") { tickers.getString(it) }

        // optString returns "" for a missing place, which becomes "Not set"; the row then reads,
        // for example, "Leeds · °C".
        val placeName = config.optString("place")
        showRow("Town", (if (placeName.isEmpty()) "Not set" else placeName) + " · " + unitSuffix,
            if (synced) ActionRunnable(this, "/settings#weather-location", 9)
            else ActionRunnable(this, TownActivity::class.java, 10), "›")
        showRow("News", topicText,
            if (synced) ActionRunnable(this, "/settings#news", 9)
            else ActionRunnable(this, NewsActivity::class.java, 10), "›")
        showRow("Watchlist", if (portText.isEmpty()) "Empty" else portText,
            if (synced) ActionRunnable(this, "/settings#stocks", 9)
            else ActionRunnable(this, WatchlistActivity::class.java, 10), "›")

        // Order matters: a sync code wins over a stored config, and the not-set-up text shows only
        // when neither exists.
        page.addBodyText(when {
            synced ->
                "Following your site settings: change these on dailypost.example and the widget picks them up at its next refresh."
            getSharedPreferences("hn", Context.MODE_PRIVATE).contains("config") ->
                "Change anything here and the widget updates right away."
            else ->
                "Not set up yet: until you pick a town the widget shows national and world headlines and no weather."
        })

        // ── Sync from the website (site sync code) / settings sync code ────────────────
        page.addSectionHeader("From dailypost.example")
        val syncCard = page.addCard(page.rootLayout)
        val syncedFrom = getSharedPreferences("hn", Context.MODE_PRIVATE).getLong("followAt", 0)
        // Gives relative text such as "5 minutes ago"; when followAt was never stored it is empty
        // and the sentence ends at "sync code."
        val when_ = if (syncedFrom > 0) " Last checked ${DateUtils.getRelativeTimeSpanString(syncedFrom)}." else ""
        if (synced) {
            page.addParagraph("Keeping in step with your site settings by sync code.$when_", syncCard, 15f, R.color.text)
            page.addInfoRow(syncCard, "Sync code", "Sync now, or stop following", SetupCallback(this, 0), "›")
        } else {
            val copiedAt = getSharedPreferences("hn", Context.MODE_PRIVATE).getLong("copiedAt", 0)
            // A copiedAt above 0 means a one-off copy happened, and both this paragraph and the
            // button label switch on it.
            page.addParagraph(if (copiedAt > 0) "Copied from the site ${DateUtils.formatDateTime(ctx, copiedAt, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_ABBREV_MONTH)}." else "Already use the site on this phone? Bring your town, news and watchlist over.", syncCard, 15f, R.color.text)
            page.addButton(if (copiedAt > 0) "Copy my site settings again" else "Copy my site settings", ButtonStyle.OUTLINE, syncCard, SetupCallback(this, 1))
            page.addBodyText("Opens the site: tap “Send to phone widget” there. It replaces the town, news and watchlist above; whatever you change here stays until you copy again.", syncCard)
            page.addInfoRow(syncCard, "Automatic", "Keep in step with the site", SetupCallback(this, 2), "›")
        }

        // ── Appearance of the widget ──────────────────────
        page.addSectionHeader("Look")
        val appearance = page.addCard(page.rootLayout)
        // The switch is inverted: it is on when the hideWatch flag is false.
        page.addSwitch(appearance, "Show the watchlist", null, !FeedStore.getFlag(this, "hideWatch"), SetupCallback(this, 3))
        page.addSwitch(appearance, "Roomy headlines", "Each on its own tile, bigger text, fewer at once", FeedStore.getFlag(this, "roomy"), SetupCallback(this, 4))
        page.addSwitch(appearance, "See-through background", null, FeedStore.getFlag(this, "clearBg"), SetupCallback(this, 5))
        page.addSwitch(appearance, "Open stories in my browser", "Instead of the app's reader", FeedStore.getFlag(this, "browserLinks"), SetupCallback(this, 6))

        // ── The 4×2 ticker widget ───────────────────────────────────────────────────────
        page.addSectionHeader("4×2 ticker")
        val tickerCard = page.addCard(page.rootLayout)
        val tickerSaved = SetupCallback(this, 8)
        // The keys are what gets stored and compared with getTickerShows; the labels are only
        // displayed. Index 0 here and 1 on the chips keep the two ticker controls apart, and both
        // chain to tickerSaved.
        page.addSegmentedControl(listOf("news" to "Headlines", "prices" to "Prices", "marketnews" to "Market news"),
            FeedStore.getTickerShows(this), tickerCard,
            TickerSaveCallback(this, tickerSaved, 0))
        // Prices and market news both draw from the list picked here, shown as a scrolling row of chips.
        page.addBodyText("Prices and market news come from:", tickerCard)
        val options = QuoteLists.presets.map { it.id to it.label }
        val active = QuoteLists.loadKind(this, "tickerList").id
        val onPick = TickerSaveCallback(this, tickerSaved, 1)
        // One TextView per QuoteLists preset, each tagged with its preset id so that
        // highlightChoice and RowClickListener can find the chosen one among the children of
        // chips.
        val chips = LinearLayout(page.activity)
        chips.orientation = LinearLayout.HORIZONTAL
        // Wrapping the chip row lets a long preset list scroll sideways instead of being squeezed;
        // the scrollbar is hidden.
        val chipScroll = HorizontalScrollView(page.activity)
        chipScroll.isHorizontalScrollBarEnabled = false
        chipScroll.addView(chips)
        tickerCard.addView(chipScroll)
        for ((id, label) in options) {
            val chip = page.makeText(label, 14f)
            chip.tag = id
            chip.gravity = Gravity.CENTER
            chip.minHeight = page.dp(40)
            chip.setPadding(page.dp(14), 0, page.dp(14), 0)
            chip.setOnClickListener(RowClickListener(page, chips, id, onPick, 1))
            val margins = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Only the right and vertical margins are set, so chips sit 6dp apart and the first is
            // flush with the card edge.
            margins.setMargins(0, page.dp(6), page.dp(6), page.dp(6))
            chips.addView(chip, margins)
        }
        // Marks the preset loaded from "tickerList" as selected on first draw.
        page.highlightChoice(chips, active)
        page.addSwitch(tickerCard, "One item at a time", "Changing every 8 seconds",
            getSharedPreferences("hn", Context.MODE_PRIVATE).getBoolean("ticker", false), SetupCallback(this, 9))

        // ── Refresh rate ─────────────────────────────────────────────────────────────
        page.addSectionHeader("Data")
        val ratePanel = page.addCard(page.rootLayout)
        page.addParagraph("Refresh every", ratePanel, 15f, R.color.text)
        // Stored as the boolean "hourly": true maps to "60", anything else to "30".
        page.addSegmentedControl(listOf("30" to "30 minutes", "60" to "Hour"),
            if (getSharedPreferences("hn", Context.MODE_PRIVATE).getBoolean("hourly", false)) "60" else "30",
            ratePanel, SetupCallback(this, 10))

        // ── Save mobile data: fetch only the category the widget is actually showing ────
        page.addSwitch(ratePanel, "Save data", "Only fetch the news category on screen",
            getSharedPreferences("hn", Context.MODE_PRIVATE).getBoolean("saveData", false), SetupCallback(this, 11))

        page.addBodyText("On the full-page widget the weather, the headlines and the markets " +
            "each fold away: tap the small arrow beside each. They all start open.")

        // ── Widget size: pin the one you want, then resize it there on your home screen ──
        page.addSectionHeader("Add a widget")
        // Each tile gets width 0 and weight 1 in this row, so the three tiles split the width
        // equally.
        val sizes = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        page.rootLayout.addView(sizes)
        listOf(
            Triple("Small", "Time, weather", SmallWidget::class.java),
            Triple("Medium", "+ top stories", MediumWidget::class.java),
            Triple("Full page", "+ watchlist", LargeWidget::class.java)
        ).forEachIndexed { index, (name, desc, cls) ->
            val tile = page.addCard(LinearLayout(this))
            (tile.parent as LinearLayout).removeView(tile)
            // The tile was made by addCard under a throwaway parent and detached just above,
            // because a view that still has a parent cannot be added to sizes.
            tile.gravity = Gravity.CENTER_HORIZONTAL
            tile.setPadding(page.dp(8), page.dp(14), page.dp(8), page.dp(14))
            tile.addView(TextView(this).apply {
                text = name; textSize = 15f; setTextColor(getColor(R.color.text))
                setTypeface(Typeface.DEFAULT_BOLD); gravity = Gravity.CENTER
            })
            tile.addView(TextView(this).apply {
                text = desc; textSize = 12f; setTextColor(getColor(R.color.muted))
                gravity = Gravity.CENTER
            })
            tile.isClickable = true
            tile.contentDescription = "Add the $name widget"
            // Tapping a tile hands that widget's provider class to PinWidgetClickListener.
            tile.setOnClickListener(PinWidgetClickListener(this, cls))
            val width = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            // Only tiles after the first get an 8dp start margin, which leaves gaps between tiles
            // but none at the row's edge.
            if (index > 0) width.marginStart = page.dp(8)
            sizes.addView(tile, width)
        }
        page.addBodyText("Tap one, then choose where it goes. Any widget can be resized " +
            "later; or long-press your home screen and choose Widgets.")

        // ── Version ───────────────
        runCatching { packageManager.getPackageInfo(packageName, 0).versionName }
            .getOrNull()?.let { page.addBodyText("The Daily Post Widget, version $it") }

        // Called last, after every view has been added to rootLayout.
        page.show()
    }

    /** Applies settings sent from the site as a base64 `d` query parameter on a VIEW link.
     *  A link carrying this phone's own code (`k`) is applied at once; any other asks first. */
    fun handleSettingsLink(incoming: Intent) {
        val uri = incoming.data
        // Intents with no data or a non-VIEW action, such as a plain launch, return here; a link
        // without d also does nothing.
        if (uri == null || incoming.action != Intent.ACTION_VIEW) return
        val oneOff = uri.getQueryParameter("d")
        if (oneOff != null) {
            val o = try {
                // d holds URL-safe base64 of UTF-8 JSON. A decode error, bad JSON, or anything
                // sanitizeConfig throws becomes null and shows the toast.
                val json = String(Base64.decode(oneOff, Base64.URL_SAFE), Charsets.UTF_8)
                FeedStore.sanitizeConfig(org.json.JSONObject(json))
            } catch (e: Exception) { null }
            if (o == null) { Toast.makeText(this, "Couldn't read those settings.", Toast.LENGTH_LONG).show(); return }
            // The phone's own code is made once, on first use, and kept in the prefs.
            val keyHex = incoming.data?.getQueryParameter("k")
            // On first use this makes 16 random bytes and formats each as two lowercase hex
            // digits, giving 32 characters. It commits them under "code" synchronously, so later
            // links compare against the same value.
            val ownKey = getSharedPreferences("hn", Context.MODE_PRIVATE).getString("code", null)
                ?: ByteArray(16).also { SecureRandom().nextBytes(it) }.let {
                    it.joinToString("") { b -> "%02x".format(b) }
                        .also { c -> getSharedPreferences("hn", Context.MODE_PRIVATE).edit().putString("code", c).commit() }
                }
            // A missing k is null and never equals ownKey, which is always a string, so such links
            // take the dialog path.
            if (keyHex == ownKey) {
                // Saves the config, redraws the widgets, schedules the refresh job and a full
                // refresh now, as the confirmed path does, rebuilds this page, then closes.
                FeedStore.saveConfig(this, o); WidgetUpdater.updateAllWidgets(this)
                RefreshJob.schedule(this); FeedStore.scheduleRefreshFlags(this, 6); buildSettingsPage()
                Toast.makeText(this, "Widget updated", Toast.LENGTH_SHORT).show(); finish(); return
            }
            // Otherwise show what the link holds and ask first.
            val summary = "${o.optString("place").ifEmpty { "no location" }} · " +
                    "${o.getJSONArray("cats").length()} news categories · ${o.getJSONArray("symbols").length()} stocks"
            // "Use them" passes o to SetupConfirmListener; Cancel only dismisses the dialog and
            // saves nothing.
            AlertDialog.Builder(this).setTitle("Use these settings?").setMessage(summary)
                .setPositiveButton("Use them", SetupConfirmListener(this, o))
                .setNegativeButton("Cancel", null)
                .show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The page is built before the link is handled, so page exists even when the link path
        // rebuilds it and finishes.
        buildSettingsPage()
        handleSettingsLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Handles links delivered to an instance that is already running; only the new intent is
        // passed on, and getIntent is not replaced here.
        handleSettingsLink(intent)
    }

    companion object {
        /** Stores a yes/no setting and redraws the widgets. */
        @JvmStatic
        fun putFlag(c: SetupActivity, key: String, value: Boolean) {
            // commit writes synchronously, so the prefs hold the new value before the widgets
            // redraw.
            c.getSharedPreferences("hn", Context.MODE_PRIVATE).edit().putBoolean(key, value).commit()
            WidgetUpdater.updateAllWidgets(c)
        }
    }

}
