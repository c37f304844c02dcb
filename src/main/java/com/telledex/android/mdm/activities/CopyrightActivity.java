package com.telledex.android.mdm.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.util.HelperUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyrightActivity extends Activity {
	private Logger logger = LoggerFactory.getLogger(CopyrightActivity.class);

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.copyright_ui);
		// Any default language other than German replaces the layout's logo with the English one.
		if (!Locale.getDefault().getLanguage().equalsIgnoreCase("DE")) {
			ImageView imgLogo = (ImageView) findViewById(R.id.logo);
			imgLogo.setImageDrawable(getResources().getDrawable(R.drawable.bms_logo_en));
		}
		String fullVersion = HelperUtils.getVersionString(this);

		TextView version = (TextView) findViewById(R.id.bmaMajorVersionTextView);
		version.setText("telledex Mobile Agent " + getMajorVersion(fullVersion, false));

		TextView version2 = (TextView) findViewById(R.id.bmaBuildVersionTextView);
		version2.setText("Revision " + getMajorVersion(fullVersion, true));

		// make links clickable
		TextView hyperlinkTelledexDe = (TextView) findViewById(R.id.hyperlinkTelledexDe);
		hyperlinkTelledexDe.setClickable(true);
		hyperlinkTelledexDe.setMovementMethod(LinkMovementMethod.getInstance());
		// Html.fromHtml builds an anchor span, and LinkMovementMethod makes a tap on it open the
		// target.
		hyperlinkTelledexDe.setText(Html.fromHtml(String.format("<a href='%s'>%s</a>",
				getString(R.string.telledexLink), getString(R.string.telledexLinkView))));

		TextView textViewcbaramundiMail = (TextView) findViewById(R.id.hyperlinkTelledexMail);
		textViewcbaramundiMail.setText(getString(R.string.telledexInfoMail));
		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(getString(R.string.telledexInfoMail));
		// The span covers the whole address and gives it link styling; unlike the other two link
		// views, this one gets no LinkMovementMethod.
		builder.setSpan(new URLSpan("#"), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		textViewcbaramundiMail.setText(builder, TextView.BufferType.SPANNABLE);

		TextView hyperlinkTelledexPrivacy = (TextView) findViewById(R.id.hyperlinkTelledexPrivacy);
		hyperlinkTelledexPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
		hyperlinkTelledexPrivacy.setText(Html.fromHtml(String.format("<a href='%s'>%s</a>",
				getString(R.string.telledexLinkPrivacy), getString(R.string.telledexLinkPrivacyView))));

		TextView textViewCTelledex = (TextView) findViewById(R.id.textViewCopyRight);
		SimpleDateFormat format = new SimpleDateFormat("yyyy", Locale.US);
		textViewCTelledex.setText(String.format(
				getString(R.string.telledexCopyrightText),
				format.format(new Date(System.currentTimeMillis()))));

	}

	public void onEmailClick(View view) {
		Intent sendMail = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to email-capable apps; NO_HISTORY keeps the
		// chooser's activity out of the back stack.
		sendMail.setType("message/rfc822");
		sendMail.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.telledexInfoMail) });
		sendMail.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

		startActivity(Intent.createChooser(sendMail, "Select email application."));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		HelperUtils.startEnrollmentInCaseOfDeactivatedAdmin(this);
	}

	/**
	 * Splits on dots: "4.2.0.1234" gives "4.2" as the version and "1234" as the revision, while
	 * "4.2.1.1234" gives "4.2.1". A string with too few parts throws inside the try, the error is
	 * logged, and the full string is returned unchanged; "4.2" yields "4.2" for both.
	 */
	private String getMajorVersion(String fullVersion, boolean isRevision)
	{
		String[] versionTokens = fullVersion.split("\\.");
		String result = fullVersion;

		try
		{
			if (isRevision)
			{
				result = versionTokens[3];
			}
			else
			{
				if ((versionTokens[2] == null) || (versionTokens[2].equals("")) || (versionTokens[2].equals("0")))
				{
					result = versionTokens[0] + "." + versionTokens[1];
				}
				else
				{
					result = versionTokens[0] + "." + versionTokens[1] + "." + versionTokens[2];
				}
			}
		}
		catch (Exception ex)
		{
			logger.error("Get major version error. The version number is incorrect.");
		}

		return result;
	}
}
