/*
 * Shows a first-run language choice: it adds one radio button for each source locale whose
 * language is either the device's current language or English, and English starts checked.
 * Checking a button makes it bold and rewrites the revert hint. Tapping the done text applies the
 * checked locale through LocaleManager, logs an analytics event and closes the screen with a back
 * press. addLocales fills primaryLocale and secondaryLocale, and the subtitle text, the hint text
 * and both handlers read them, so addLocales must run before any of those texts are set.
 */
package com.elnovik.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;

import java.util.List;
import java.util.Locale;

public class PickLocaleFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {

    private TextView mTitle;
    private RadioGroup mRadioGroup;
    private TextView mAllDone;
    private TextView mSubtitle;
    private TextView mRevertText;

    /**
     * Native name of the entry matching the device language; it stays null if the source locale
     * list has no such entry.
     */
    private String secondaryLocale;
    /**
     * Native name of the English entry; it stays null if the source locale list has no English
     * entry.
     */
    private String primaryLocale;

    public PickLocaleFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pick_locale, container, false);

        mTitle = (TextView) view.findViewById(R.id.locale_pick_title);
        mRadioGroup = (RadioGroup) view.findViewById(R.id.radio_group);
        mAllDone = (TextView) view.findViewById(R.id.all_done);
        mSubtitle = (TextView) view.findViewById(R.id.locale_pick_subtitle);
        mRevertText = (TextView) view.findViewById(R.id.revert_text);

        mAllDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Applies the checked entry's language code. When no button is checked,
                // getSelectedSourceLocale returns LocaleManager's current locale instead.
                LocaleManager.getInstance().setLocale(getSelectedSourceLocale().getLang(), getActivity());
                // "choose default" is true when the chosen entry's native name equals the English
                // entry's native name.
                AnalyticsManager.log("Analytics started", EventParameter.from("default ", primaryLocale),
                        EventParameter.from("secondary", secondaryLocale),
                        EventParameter.from("choose default", primaryLocale.equals(getSelectedSourceLocale().getNativeLang())),
                        EventParameter.from("chosen lang", LocaleManager.getInstance().getCurrentLocale().getNativeLang()));
                getActivity().onBackPressed();
            }
        });
        mRadioGroup.setOnCheckedChangeListener(this);
        mTitle.setText(getString(R.string.tnx_for_downloading, getString(R.string.app_name)));
        // This must run before the next two lines, because it is what sets secondaryLocale and
        // primaryLocale.
        addLocales();
        mSubtitle.setText(getString(R.string.locale_new_edition, secondaryLocale));
        mRevertText.setText(getString(R.string.locale_revert, secondaryLocale, primaryLocale));
        return view;
    }

    private void addLocales() {
        // This is an ISO language code such as "de", matched against each entry's getLang.
        String currentLocale = Locale.getDefault().getLanguage();
        List<SourceLocale> sourceLocales = ElnoVikApplication.getinstance().getSourceLocales();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (SourceLocale locale : sourceLocales) {
            // With the device set to "de", the "de" and "en" entries each get a button and "fr" is
            // skipped. On an English device both tests match the same entry, so both fields get
            // the same name.
            if (currentLocale.equals(locale.getLang()) || locale.getLang().equals(Locale.ENGLISH.getLanguage())) {
                if (currentLocale.equals(locale.getLang())) {
                    secondaryLocale = locale.getNativeLang();
                }
                if (locale.getLang().equals(Locale.ENGLISH.getLanguage())) {
                    primaryLocale = locale.getNativeLang();
                }
                RadioButton rb = (RadioButton) inflater.inflate(R.layout.pick_locale_radiobutton, mRadioGroup, false);
                rb.setText(locale.getNativeLang());
                mRadioGroup.addView(rb);
                // The tag carries the SourceLocale so the check and done handlers can get it back
                // from the button.
                rb.setTag(locale);
                // The button is checked after addView, so the group treats it as its checked
                // child.
                if (locale.getLang().equals(Locale.ENGLISH.getLanguage())) {
                    rb.setChecked(true);
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Every button is unchecked and set back to the normal typeface, and then only the chosen
        // button is checked and made bold.
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton rb = (RadioButton) group.getChildAt(i);
            rb.setChecked(false);
            rb.setTypeface(Typeface.DEFAULT);
        }
        if (checkedId != -1) {
            RadioButton rb = (RadioButton) group.findViewById(checkedId);
            rb.setChecked(true);
            rb.setTypeface(Typeface.DEFAULT_BOLD);
            String revertedTxtLocale;
            // If English was chosen, the hint names the device language; otherwise it names
            // English.
            if (((SourceLocale) rb.getTag()).getNativeLang().equals(primaryLocale)) {
                revertedTxtLocale = secondaryLocale;
            } else {
                revertedTxtLocale = primaryLocale;
            }
            mRevertText.setText(getString(R.string.locale_revert, revertedTxtLocale, primaryLocale));
        }
    }

    /**
     * Returns the tag of the first checked button, or LocaleManager's current locale when none is
     * checked.
     */
    private SourceLocale getSelectedSourceLocale() {
        for (int i = 0; i < mRadioGroup.getChildCount(); i++) {
            RadioButton rb = (RadioButton) mRadioGroup.getChildAt(i);
            if (rb.isChecked()) {
                return (SourceLocale) rb.getTag();
            }
        }
        return LocaleManager.getInstance().getCurrentLocale();
    }
}
