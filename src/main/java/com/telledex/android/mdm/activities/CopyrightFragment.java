package com.telledex.android.mdm.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.util.HelperUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyrightFragment extends Fragment {

    private Logger logger = LoggerFactory.getLogger(CopyrightFragment.class);
    /**
     * Set in onAttach; the cast there throws ClassCastException if any other activity hosts this
     * fragment.
     */
    private LaunchActivity launchActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.copyright_ui, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getLanguage returns a lowercase code such as "de", so the case-insensitive compare
        // matches German; for every other language the layout's logo is replaced by the
        // bms_logo_en drawable.
        if (!Locale.getDefault().getLanguage().equalsIgnoreCase("DE")) {
            ImageView imgView = (ImageView) view.findViewById(R.id.logo);
            imgView.setImageDrawable(getResources().getDrawable(R.drawable.bms_logo_en));
        }

        String version = HelperUtils.getVersionString(getContext());

        ((TextView) view.findViewById(R.id.bmaMajorVersionTextView)).setText("telledex Mobile Agent " + this.getMajorVersion(version, false));
        ((TextView) view.findViewById(R.id.bmaBuildVersionTextView)).setText("Revision " + this.getMajorVersion(version, true));

        //Linkification for telledex homepage
        TextView telledexHyperlinkText = (TextView) view.findViewById(R.id.hyperlinkTelledexDe);
        telledexHyperlinkText.setClickable(true);
        // LinkMovementMethod makes the URLSpan that Html.fromHtml creates react to taps; without
        // it the link would only be styled.
        telledexHyperlinkText.setMovementMethod(LinkMovementMethod.getInstance());
        // The anchor takes the first string resource as its href and the second as its visible
        // text.
        String baramundihlink = String.format("<a href='%s'>%s</a>", getString(R.string.telledexLinkView), getString(R.string.telledexLink));
        telledexHyperlinkText.setText(Html.fromHtml(baramundihlink));

        //Email link
        TextView linkTextView = (TextView) view.findViewById(R.id.hyperlinkTelledexMail);
        linkTextView.setText(getString(R.string.telledexInfoMail));
        SpannableStringBuilder s = new SpannableStringBuilder();
        s.append(getString(R.string.telledexInfoMail));
        // A single span covers the whole text, from index 0 to its length.
        s.setSpan(new URLSpan("#"), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        linkTextView.setText(s, TextView.BufferType.SPANNABLE);

        //Link to privacy policy
        TextView privacyHyperlinkText = (TextView) view.findViewById(R.id.hyperlinkTelledexPrivacy);
        privacyHyperlinkText.setMovementMethod(LinkMovementMethod.getInstance());
        // Here the order is reversed compared with the link above: telledexLinkPrivacy is the href
        // and telledexLinkPrivacyView is the shown text.
        String privacyhlink = String.format("<a href='%s'>%s</a>", getString(R.string.telledexLinkPrivacy), getString(R.string.telledexLinkPrivacyView));
        privacyHyperlinkText.setText(Html.fromHtml(privacyhlink));

        //Copyright line
        TextView CopyRightTextView = ((TextView) view.findViewById(R.id.textViewCopyRight));
        // Locale.US keeps the year in ASCII digits, whatever the device locale is.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy", Locale.US);
        // The resource string serves as the format pattern and receives the current year, so the
        // line follows the calendar without a new build.
        String cr = String.format(getString(R.string.telledexCopyrightText), dateFormat.format(new Date(System.currentTimeMillis())));
        CopyRightTextView.setText(cr);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.launchActivity = (LaunchActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because this runs on resume, the title is reapplied each time this fragment returns to
        // the foreground.
        launchActivity.getSupportActionBar().setTitle(R.string.about);
        HelperUtils.startEnrollmentInCaseOfDeactivatedAdmin(getActivity());
    }

    private String getMajorVersion(String version, boolean bBuild) {
        // Falls back to the full version string if it cannot be parsed
        String majorVersion = version;
        // split takes a regex, so the dot must be escaped; an unescaped "." would match every
        // character and leave an empty array.
        String[] strVers = version.split("\\.");
        try {
            if (bBuild == true) {
                majorVersion = strVers[3];
            } else {
                if (strVers[2] != null && !strVers[2].equals("") && !strVers[2].equals("0")) {
                    majorVersion = strVers[0] + "." + strVers[1] + "." + strVers[2];
                } else {
                    majorVersion = strVers[0] + "." + strVers[1];
                }
            }
        } catch (Exception ex) {
            logger.error("Get major version error. The version number is incorrect.");
        }

        return majorVersion;
    }
}
