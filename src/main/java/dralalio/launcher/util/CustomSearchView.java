/*
 * Adjusts the support SearchView. The constructor trims the edit frame margin and the text's left
 * padding, sets the launcher font, and gives five icons their own tintable drawables, which
 * setTextColors later tints. Setting a query listener also sends keyboard editor actions on the
 * text field to that listener as a submit. setIconified switches the width between wrap and fill.
 */
package dralalio.launcher.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.graphics.drawable.DrawableCompat;

import dralalio.launcher.R;
import dralalio.launcher.core.LauncherApplication;

public class CustomSearchView extends SearchView implements TextView.OnEditorActionListener {
    private final ImageView goButton;
    private final ImageView magnifierIcon;
    private final ImageView searchButton;
    private final SearchView.SearchAutoComplete searchTextView;
    private final ImageView voiceButton;
    /**
     * Null if a null listener was passed; onEditorAction then only consumes the action.
     */
    private SearchView.OnQueryTextListener queryListener;
    private final ImageView closeButton;

    public CustomSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.searchViewStyle);
    }

    /**
     * The view must already hold a drawable; the wrapped, mutated copy has its own state that
     * DrawableCompat can tint.
     */
    public static void wrapIconDrawable(ImageView view) {
        view.setImageDrawable(DrawableCompat.wrap(view.getDrawable()).mutate());
    }

    /**
     * Tints the drawable the view holds now, which for the five icons is the copy set up in the
     * constructor.
     */
    public void setIconTint(ImageView view, int tintColor) {
        DrawableCompat.setTint(view.getDrawable(), tintColor);
    }

    public void setTextColors(int hintColor, int textColor) {
        // Update the button icons.
        setIconTint(searchButton, textColor);
        setIconTint(goButton, textColor);
        setIconTint(closeButton, textColor);
        setIconTint(voiceButton, textColor);
        setIconTint(magnifierIcon, textColor);
        searchTextView.setTextColor(textColor);
        // hintColor only colors the placeholder shown while the field is empty.
        searchTextView.setHintTextColor(hintColor);
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Forward every editor action to the query listener as a submit.
        CharSequence query = getQuery();
        // actionId and the key event are not checked, so any action submits; the listener's
        // boolean result is ignored.
        if (query != null && queryListener != null) {
            queryListener.onQueryTextSubmit(query.toString());
        }
        // Consume the action so the soft keyboard stays open
        return true;
    }

    @Override
    public void setIconified(boolean iconified) {
        super.setIconified(iconified);
        // Wrap the content when iconified, fill the parent otherwise.
        getLayoutParams().width = iconified ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public void setOnQueryTextListener(SearchView.OnQueryTextListener listener) {
        super.setOnQueryTextListener(listener);
        queryListener = listener;
        // This replaces the field's previous editor action listener, and only once a query
        // listener is set.
        searchTextView.setOnEditorActionListener(this);
    }

    /**
     * Every final field is set here from child views of the SearchView layout, so each id used
     * must exist in it.
     */
    public CustomSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Remove the left margin of the edit frame
        ViewGroup.MarginLayoutParams mParams = (ViewGroup.MarginLayoutParams) findViewById(R.id.search_edit_frame).getLayoutParams();
        mParams.leftMargin = 0;
        // Save the searchTextView
        searchTextView = (SearchView.SearchAutoComplete) findViewById(R.id.search_src_text);
        searchTextView.setPadding(0, searchTextView.getPaddingTop(), searchTextView.getPaddingRight(), searchTextView.getPaddingBottom());
        Typeface tf = LauncherApplication.Companion.getOrCreateLauncherComponent(context).getFontManager().getTypeface();
        searchTextView.setTypeface(tf);
        searchButton = (ImageView) findViewById(R.id.search_button);
        goButton = (ImageView) findViewById(R.id.search_go_btn);
        closeButton = (ImageView) findViewById(R.id.search_close_btn);
        voiceButton = (ImageView) findViewById(R.id.search_voice_btn);
        magnifierIcon = (ImageView) findViewById(R.id.search_mag_icon);
        // These calls allow us to tint the drawable without affecting the other instances
        wrapIconDrawable(searchButton);
        wrapIconDrawable(goButton);
        wrapIconDrawable(closeButton);
        wrapIconDrawable(voiceButton);
        wrapIconDrawable(magnifierIcon);
    }
}
