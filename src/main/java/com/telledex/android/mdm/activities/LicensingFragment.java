/*
 * Shows the licensing layout inside LaunchActivity's content area. It turns on the toolbar's up
 * arrow when created and sets the open-source licenses title on each resume;
 * LaunchActivity.onSupportNavigateUp later pops it and hides the arrow.
 */
package com.telledex.android.mdm.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telledex.android.mdm.R;

public class LicensingFragment extends Fragment {

    private LaunchActivity launchActivity;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on onAttach having already stored the host, which the fragment lifecycle runs
        // before onCreate.
        launchActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        launchActivity = (LaunchActivity)context;
    }

    @Override
    public void onResume() {
        super.onResume();
        launchActivity.getSupportActionBar().setTitle(R.string.opensrclicenses);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.licensing_ui, container,false);
    }

}
