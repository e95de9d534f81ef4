/*
 * Settings screen that binds a night-mode switch and four boolean switches to preference keys.
 * Each switch shows the stored value or a default and writes every change back immediately. Night
 * mode is stored as an AppCompatDelegate mode integer rather than a boolean, and toggling it also
 * reapplies the default night mode through UIUtils.getNightMode.
 */
package com.elnovik.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.elnovik.R;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;

/**
 * Display, browser and notification preferences, each with the default its readers use
 */
public class SettingsFragment extends Fragment
{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        SwitchCompat nightMode = view.findViewById(R.id.night_mode);
        // UIUtils.getNightMode reads MODE_NIGHT_NO (1) as the day theme
        nightMode.setChecked(SharedPreference.readInteger("night_mode", AppCompatDelegate.MODE_NIGHT_NO) != AppCompatDelegate.MODE_NIGHT_NO);
        nightMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Only MODE_NIGHT_YES or MODE_NIGHT_NO is ever written here.
                SharedPreference.writeInteger("night_mode", isChecked ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
                // The value is written first so that UIUtils.getNightMode sees the new setting.
                AppCompatDelegate.setDefaultNightMode(UIUtils.getNightMode());
            }
        });
        // Browser options default to off and notification options to on; code that reads these
        // keys must use the same defaults, or the switch would show a state that differs from the
        // behaviour.
        bindSwitch(view, R.id.skip_to_site, "skipToSiteEnabled", false);
        bindSwitch(view, R.id.external_browser, "externalBrowserEnabled", false);
        bindSwitch(view, R.id.notifications_enabled, "notificationsEnabled", true);
        bindSwitch(view, R.id.notifications_vibrate, "notificationsVibrateEnabled", true);
        return view;
    }

    private void bindSwitch(View view, int id, final String key, boolean defaultValue)
    {
        SwitchCompat preferenceSwitch = view.findViewById(id);
        // The listener is attached after setChecked, so showing the stored value does not write it
        // back.
        preferenceSwitch.setChecked(SharedPreference.readBoolean(key, defaultValue));
        preferenceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Every toggle is written at once; there is no separate save step.
                SharedPreference.writeBoolean(key, isChecked);
            }
        });
    }
}
