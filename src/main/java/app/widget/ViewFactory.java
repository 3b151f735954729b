/*
 * Builds the setup screens in code: a vertical root column holding a header, section headers and
 * cards with paragraphs, rows, switches, buttons, choice rows and text fields. show() puts the
 * column in a scroll view as the activity's content. Every colour comes from R.color.
 */
package app.widget;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import net.zenmerel.widget.R;

/**
 * Builders append to the view they are given, or to rootLayout, in call order, so the order of
 * calls is the order on screen.
 */
public final class ViewFactory {
    public final Activity activity;
    /**
     * Created with the factory, so builders can fill it before show() wraps it; its padding is 16
     * dp at the sides and 24 dp at the bottom.
     */
    public final LinearLayout rootLayout;

    public ViewFactory(Activity activity) {
        this.activity = activity;
        this.rootLayout = new LinearLayout(activity);
        this.rootLayout.setOrientation(LinearLayout.VERTICAL);
        this.rootLayout.setPadding(dp(16), dp(8), dp(16), dp(24));
    }

    public final int dp(int value) {
        // Multiplies by the screen density and truncates toward zero: at density 2.625, dp(16)
        // gives 42 and dp(1) gives 2.
        return (int) (value * this.activity.getResources().getDisplayMetrics().density);
    }

    public final TextView makeText(String text, float sizeSp) {
        // The size is in scaled pixels, the unit of setTextSize(float); every view starts in the
        // text colour and callers override it where needed.
        TextView view = new TextView(this.activity);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(this.activity.getColor(R.color.text));
        return view;
    }

    // Title bar; the back arrow finishes the activity through ClickRouter's default mode.
    public final void addHeader(String title, boolean withBack) {
        // A LinearLayout is horizontal by default, so the back arrow and the title sit side by
        // side, with the arrow first.
        LinearLayout bar = new LinearLayout(this.activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setMinimumHeight(dp(56));
        if (withBack) {
            TextView back = makeText("‹", 28.0f);
            back.setContentDescription("Back");
            back.setPadding(0, 0, dp(16), 0);
            back.setOnClickListener(new ClickRouter(4, this));
            bar.addView(back);
        }
        TextView heading = makeText(title, 22.0f);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        bar.addView(heading);
        this.rootLayout.addView(bar);
    }

    public final TextView addSectionHeader(String text) {
        // Always goes into the root column, never into a card; the view is returned for later
        // changes.
        TextView view = makeText(text, 12.0f);
        view.setTextColor(this.activity.getColor(R.color.muted));
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setPadding(0, dp(20), 0, dp(6));
        this.rootLayout.addView(view);
        return view;
    }

    public final LinearLayout addCard(LinearLayout parent) {
        LinearLayout card = new LinearLayout(this.activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(this.activity.getColor(R.color.card));
        card.setPadding(dp(16), dp(8), dp(16), dp(8));
        // Full parent width with 4 dp above and below, so the scroll view's divider colour shows
        // between stacked cards.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(4), 0, dp(4));
        parent.addView(card, params);
        return card;
    }

    public final TextView addParagraph(String text, LinearLayout parent, float sizeSp, int colorRes) {
        TextView view = makeText(text, sizeSp);
        // colorRes is a colour resource id resolved by getColor, and it replaces the colour
        // makeText set.
        view.setTextColor(this.activity.getColor(colorRes));
        view.setPadding(0, dp(6), 0, dp(6));
        parent.addView(view);
        return view;
    }

    public final TextView addBodyText(String text) {
        return addBodyText(text, this.rootLayout);
    }

    public final TextView addBodyText(String text, LinearLayout parent) {
        // Body text is 13 sp in the muted colour; the one-argument form sends it to the root
        // column.
        return addParagraph(text, parent, 13.0f, R.color.muted);
    }

    // Bit 2 of mask leaves the parent at its default, the root column.
    public static TextView addBodyText(ViewFactory factory, String text, LinearLayout parent, int mask) {
        // Only the bit worth 2 counts: mask 2 or 3 picks the root column, while mask 0 or 1 uses
        // parent.
        return factory.addBodyText(text, (mask & 2) != 0 ? factory.rootLayout : parent);
    }

    // PRIMARY is filled with the accent, OUTLINE outlined in it, DANGER filled with the down colour.
    public final TextView addButton(String label, ButtonStyle style, LinearLayout parent, Function0 onClick) {
        TextView button = makeText(label, 15.0f);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(48));
        button.setTypeface(Typeface.DEFAULT_BOLD);
        int color = this.activity.getColor(style == ButtonStyle.DANGER ? R.color.down : R.color.accent);
        // Each button gets its own GradientDrawable, so styling one never affects another; any
        // style but OUTLINE is filled and takes card-coloured text.
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(8));
        if (style == ButtonStyle.OUTLINE) {
            background.setStroke(dp(1), color);
            button.setTextColor(color);
        } else {
            background.setColor(color);
            button.setTextColor(this.activity.getColor(R.color.card));
        }
        button.setBackground(background);
        button.setOnClickListener(new ClickRouter(1, onClick));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(6), 0, dp(6));
        parent.addView(button, params);
        return button;
    }

    // A label over a value, with the chevron at the end; the whole row takes the tap.
    public final void addInfoRow(LinearLayout parent, String label, String value, View.OnClickListener onClick, String chevron) {
        LinearLayout row = new LinearLayout(this.activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(52));
        LinearLayout texts = new LinearLayout(this.activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        // label must not be null, since its length is read; an empty label leaves the row showing
        // only the value.
        if (label.length() > 0) {
            TextView title = makeText(label, 15.0f);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            texts.addView(title);
        }
        TextView detail = makeText(value, 13.0f);
        detail.setTextColor(this.activity.getColor(R.color.muted));
        texts.addView(detail);
        // Width 0 with weight 1 gives the texts all the space the chevron does not take, which
        // pushes the chevron to the end.
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        TextView end = makeText(chevron, 20.0f);
        // Without onClick the row gets no listener and the chevron is muted, so a read-only row
        // looks inert.
        end.setTextColor(this.activity.getColor(onClick != null ? R.color.accent : R.color.muted));
        row.addView(end);
        if (onClick != null) {
            row.setOnClickListener(onClick);
        }
        parent.addView(row);
    }

    // The state is set before the listener, so building the switch reports nothing.
    public final void addSwitch(LinearLayout parent, String title, String subtitle, boolean checked, Function1 onChange) {
        Switch toggle = new Switch(this.activity);
        toggle.setText(title);
        toggle.setTextSize(15.0f);
        toggle.setTextColor(this.activity.getColor(R.color.text));
        toggle.setMinHeight(dp(48));
        toggle.setChecked(checked);
        toggle.setOnCheckedChangeListener(new CheckChangeListener(onChange));
        parent.addView(toggle);
        if (subtitle != null) {
            // The subtitle's padding is reset to 6 dp below only, so it sits right under its
            // switch.
            addParagraph(subtitle, parent, 12.0f, R.color.muted).setPadding(0, 0, 0, dp(6));
        }
    }

    // One option per Pair of key and label, each tagged with its key.
    public final void addSegmentedControl(List choices, String selectedKey, LinearLayout parent, Function1 onPick) {
        LinearLayout row = new LinearLayout(this.activity);
        for (Object item : choices) {
            Pair choice = (Pair) item;
            // choices must hold Pairs of Strings, or these casts throw ClassCastException.
            String key = (String) choice.getFirst();
            TextView option = makeText((String) choice.getSecond(), 14.0f);
            option.setTag(key);
            option.setGravity(Gravity.CENTER);
            option.setMinHeight(dp(40));
            // Each listener gets the row and this option's key, so a tap can be tied back to its
            // option.
            option.setOnClickListener(new RowClickListener(this, row, key, onPick, 0));
            row.addView(option, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        }
        // Runs after every option exists, so the initial choice is marked; selectedKey must not be
        // null because equals is called on it, and a key that matches no option leaves all of them
        // unmarked.
        highlightChoice(row, selectedKey);
        parent.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    // Marks the child tagged with key as chosen, in the accent colour, and every other one as not.
    public final void highlightChoice(LinearLayout row, String key) {
        for (int i = 0; i < row.getChildCount(); i++) {
            // Every child is cast to TextView, so the row must hold nothing else; two options with
            // the same key would both be marked.
            TextView child = (TextView) row.getChildAt(i);
            boolean chosen = key.equals(child.getTag());
            child.setSelected(chosen);
            child.setBackgroundColor(this.activity.getColor(chosen ? R.color.accent : R.color.divider));
            child.setTextColor(this.activity.getColor(chosen ? R.color.card : R.color.text));
        }
    }

    // The button and the keyboard's action both submit the trimmed text.
    public static EditText addTextField(ViewFactory factory, String hint, String buttonLabel, LinearLayout parent, Function1 onSubmit) {
        EditText input = new EditText(factory.activity);
        input.setHint(hint);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setTextColor(factory.activity.getColor(R.color.text));
        input.setHintTextColor(factory.activity.getColor(R.color.muted));
        parent.addView(input, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        SearchSubmitter submitter = new SearchSubmitter(factory, input, onSubmit);
        input.setOnEditorActionListener(new EditorActionListener(submitter));
        // The button is added after the field, so it appears below it in parent.
        factory.addButton(buttonLabel, ButtonStyle.PRIMARY, parent, submitter);
        return input;
    }

    public final void show() {
        ScrollView scroll = new ScrollView(this.activity);
        // fillViewport stretches the column to at least the screen height, so a short screen still
        // fills the window.
        scroll.setFillViewport(true);
        // This is the colour seen around and between the cards, because the root column sets no
        // background of its own.
        scroll.setBackgroundColor(this.activity.getColor(R.color.divider));
        scroll.addView(this.rootLayout);
        scroll.setOnApplyWindowInsetsListener(new InsetsListener());
        // Replaces whatever content view the activity had before.
        this.activity.setContentView(scroll);
    }
}
