/*
 * Lists the app's source locales as radio buttons, with the current locale checked. When the user
 * leaves through back or the up arrow, the checked locale's language is applied through
 * LocaleManager. Each button carries its SourceLocale as a tag, so the selection is read back from
 * the views rather than kept in a field.
 */
package com.elnovik;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;

import java.util.List;

public class ManageLocaleActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private RadioGroup mRadioGroup;
    private List<SourceLocale> mLocales;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manage_locale);

        mRadioGroup = (RadioGroup) findViewById(R.id.radio_group);

        mToolbar = getToolbar();
        setSupportActionBar(mToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Taken once here; the buttons reflect this list for the life of the screen.
        mLocales = ElnoVikApplication.getinstance().getSourceLocales();
        addLocales();
    }

    protected Toolbar getToolbar() {
        if (mToolbar == null) {
            mToolbar = (Toolbar) findViewById(R.id.toolbar);
            if (mToolbar != null) {
                setSupportActionBar(mToolbar);
            }
        }
        return mToolbar;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void addLocales() {
        LayoutInflater inflater = LayoutInflater.from(this);
        SourceLocale currentLocale = LocaleManager.getInstance().getCurrentLocale();

        for (SourceLocale locale : mLocales) {
            // Inflates against the group so layout params apply, but with attachToRoot false,
            // because addView attaches the button explicitly.
            RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.pick_locale_radiobutton, mRadioGroup, false);
            radioButton.setText(locale.getNativeLang());
            mRadioGroup.addView(radioButton);

            radioButton.setTag(locale);
            // Compares by language code only, so the button whose code equals the current locale's
            // code starts checked.
            if (locale.getLang().equals(currentLocale.getLang())) {
                radioButton.setChecked(true);
            }
        }
    }

    /**
     * Returns the tag of the first checked button. If none is checked, it falls back to the
     * current locale, so leaving without a choice re-applies the current language.
     */
    private SourceLocale getSelectedSourceLocale() {

        for(int index = 0; index < mRadioGroup.getChildCount(); index ++) {
            // The cast holds because addLocales adds only RadioButtons to the group.
            RadioButton radioButton = (RadioButton) mRadioGroup.getChildAt(index);

            if(radioButton.isChecked()) {
                return (SourceLocale) radioButton.getTag();
            }
        }

        return LocaleManager.getInstance().getCurrentLocale();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed has already started finishing, and applies the chosen
        // language with this activity passed as context.
        LocaleManager.getInstance().setLocale(getSelectedSourceLocale().getLang(), this);
    }

}
