/*
 * Shows one checkbox that switches extended logging on or off, writing the choice to the default
 * shared preferences the moment it changes. It must be hosted by a LaunchActivity: onAttach casts
 * the context, and onCreate and onResume use that activity's support action bar for the up arrow
 * and the title.
 */
package com.telledex.android.mdm.activities;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.util.HelperUtils;

/**
 * The app's settings. Extended logging is kept in the default shared preferences, where
 * HelperUtils.isExtendedLoggingEnabled reads it.
 */
public class SettingsFragment extends Fragment {

    private LaunchActivity launchActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException for any other host activity, and onCreate and
        // onResume rely on this field being set here.
        launchActivity = (LaunchActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on each resume rather than once, so the title is applied again whenever the fragment
        // returns to the foreground.
        launchActivity.getSupportActionBar().setTitle(R.string.settingsfragment_title);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        CheckBox extendedLogging = (CheckBox) view.findViewById(R.id.settings_extended_logging);
        // The box starts from the value HelperUtils reports, so it matches what logging uses at
        // this moment.
        extendedLogging.setChecked(HelperUtils.isExtendedLoggingEnabled(getContext()));
        extendedLogging.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so no separate save step is needed.
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("key_enable_extended_logging", isChecked).apply();
            }
        });
    }
}
