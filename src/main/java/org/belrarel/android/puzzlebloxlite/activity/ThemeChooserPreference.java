/*
 * Dialog preference that lists themes from ThemeManager as a single-choice list and stores the
 * chosen theme's class name as a string. onCreateDialogView builds a fresh adapter each time the
 * dialog opens and pre-checks the row that matches the persisted value, which defaults to
 * ThemeManager.defaultThemeClass. onDialogClosed reads the checked row back through the themeList
 * field that view creation assigned. A download link opens a market search for theme packages and
 * falls back to a web URL from resources.
 */
package org.belrarel.android.puzzlebloxlite.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.belrarel.android.puzzlebloxlite.R;
import org.belrarel.android.puzzlebloxlite.ThemeManager;

public class ThemeChooserPreference extends DialogPreference {

    private Context   context;
    private LayoutInflater inflater;
    /**
     * Display density is used to scale theme icons to a fixed size.
     */
    private DisplayMetrics metrics;
    
    /**
     * Assigned in onCreateDialogView and read in onDialogClosed, so the view must be created
     * before the dialog closes.
     */
    private ListView    themeList;
    /**
     * Class name of the theme last read from or written to storage.
     */
    private String      selectedTheme;

    public ThemeChooserPreference(Context context, 
                                  AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        inflater = LayoutInflater.from(this.context);

        Resources res = this.context.getResources();
        metrics = res.getDisplayMetrics();

        // Used when nothing has been stored yet.
        setDefaultValue(ThemeManager.defaultThemeClass);
    }

    /**
     * @see android.preference.DialogPreference#onCreateDialogView()
     */
    @Override
    protected View onCreateDialogView() {

        ThemeAdapter adapter;
        ArrayList<ThemeManager.ThemeInfo> themes;

        themes = new ThemeManager(context).getThemes();

        adapter = new ThemeAdapter(themes);

        View selectThemeView;
        final ThemeChooserPreference preference;

        preference = this;
        selectThemeView = inflater.inflate(R.layout.theme_chooser, null);

        themeList = (ListView) selectThemeView.findViewById(R.id.list);
        // A transparent cache hint keeps the list from drawing a solid background while scrolling
        // over the dialog.
        themeList.setCacheColorHint(Color.TRANSPARENT);
        themeList.setItemsCanFocus(false);
        themeList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        themeList.setAdapter(adapter);

        selectedTheme = this.getPersistedString(ThemeManager.defaultThemeClass);
        // Matches by class name. If no theme matches, no row is checked, and pressing OK stores
        // nothing.
        for (int i = 0; i < themes.size(); i++) {
            if (themes.get(i).className.equals(selectedTheme)) {
                themeList.setItemChecked(i, true);
                break;
            }
        }
        
        final TextView downloadButton = (TextView) selectThemeView.findViewById(R.id.button_download_themes);
        downloadButton.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("synthetic-access")
            @Override
            public void onClick(View v) {
                try {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);

                    // Market search for theme packages. NEW_TASK is needed because the launch goes
                    // through a plain Context, not an Activity.
                    marketIntent.setData(Uri.parse("market://search?q=\"puzzle-blox-theme\""));
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    preference.context.startActivity(marketIntent);
                    
                    final Dialog d;

                    // The dialog closes only when the market launch succeeded.
                    d = getDialog();
                    if (null != d) {
                        d.dismiss();
                    }
                } catch (ActivityNotFoundException ex) { 
                    try {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);

                        marketIntent.setData(Uri.parse(preference.context.getResources().getString(R.string.url_puzzleblox_themes)));
                        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        preference.context.startActivity(marketIntent);
                    } catch (ActivityNotFoundException ex1) {}
                } catch (Exception ex) {
                }

            }
        });

        return selectThemeView;
    }

    /**
     * @see android.preference.DialogPreference#onDialogClosed(boolean)
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        
        // Only OK with a checked row persists the choice; cancel keeps the stored theme.
        if (positiveResult && themeList.getCheckedItemPosition() != ListView.INVALID_POSITION) {
            @SuppressWarnings("boxing")
            int themeIdx = themeList.getCheckedItemPosition();

            final ThemeManager.ThemeInfo themeInfo;

            // The adapter item is the ThemeInfo itself, so its class name can be stored directly.
            themeInfo = (ThemeManager.ThemeInfo) themeList.getItemAtPosition(themeIdx);

            selectedTheme = themeInfo.className;

            // shouldPersist is false when the preference has no key or is not persistent, and then
            // only the field changes.
            if (shouldPersist()) {
                persistString(selectedTheme);
            }
        }
    }

    protected final class ThemeAdapter extends ArrayAdapter<ThemeManager.ThemeInfo> {

        private ThemeChooserPreference owner;

        public ThemeAdapter(ArrayList<ThemeManager.ThemeInfo> themes) {

            // getView casts the row to CheckedTextView, so theme_list_item must have one as its
            // root.
            super(ThemeChooserPreference.this.context, R.layout.theme_list_item);

            owner = ThemeChooserPreference.this;

            // Themes are added in list order, so adapter positions match the indices used for
            // pre-checking.
            for (ThemeManager.ThemeInfo t : themes) {
                this.add(t);
            }
        }

        /**
         * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @SuppressWarnings("synthetic-access")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
            ThemeManager.ThemeInfo theme = getItem(position);

            // Icons are scaled to a 32 dp square. For example, density 1.5 gives 48 by 48 pixels.
            // The bounds are set on the ThemeInfo's own drawable on every call.
            theme.icon.setBounds(0, 0, (int) (32.0f * owner.metrics.density), (int) (32.0f * owner.metrics.density));
            view.setCompoundDrawablePadding(3);
            view.setCompoundDrawables(theme.icon, null, null, null);

            return view;
        }
    }
}
