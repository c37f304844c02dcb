/*
 * Shows the lines of either the event log or the action log, chosen by the actionLog flag, in a
 * ListView. loggedText is the adapter's backing list. updateLogLines refills it in place, so a
 * notifyDataSetChanged after it is enough to redraw. The menu switches between the two logs,
 * reloads, writes device information into the log and copies it out, or shares all log files
 * together with a device-info file as FileProvider content URIs through a chooser.
 */
package com.telledex.android.mdm.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NavUtils;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.controller.PreferenceEdit;
import com.telledex.android.mdm.util.LogfileHandler;
import com.telledex.android.mdm.util.handler.CopySucceededHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logging activity - allows to view, share and updated all currently written log(s)
 *
 */
@SuppressWarnings("Convert2Diamond")
public class ShowLogfileActivity extends AppCompatActivity {
	private static Logger logger = LoggerFactory.getLogger(ShowLogfileActivity.class);

	private ListView listView;
	private boolean actionLog = false;
	private ArrayAdapter<String> adapter;

	/**
	 * This instance is handed to the adapter, so it must only be mutated, never replaced, or the
	 * list would stop updating.
	 */
	private ArrayList<String> loggedText = new ArrayList<>();
	private LayoutInflater mInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for the adapter's getView, which inflates rows itself.
		mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContentView(R.layout.logviewer_ui);

		Toolbar toolbar = (Toolbar) findViewById(R.id.bMA_toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.logosmall);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		createView();
	}

	private void createView() {
		listView = (ListView) findViewById(R.id.listViewLog);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The flag is read again from the launching Intent on every start. A log chosen from the
		// menu is therefore reset to the Intent's value when the activity restarts.
		Intent intent = getIntent();
		if (intent != null) {
			actionLog = intent.getBooleanExtra("actionLog", false);
		}

		updateLogLines();
		adapter = new ArrayAdapter<String>(this, R.layout.logviewer_item, loggedText) {

			@SuppressLint("InflateParams")
			@Override
			@NonNull
			public View getView(int position, View convertView, @NonNull ViewGroup parent) {
				// Recycled row views are reused, and a new one is inflated only when none is
				// offered.
				if (convertView == null)
					convertView = mInflater.inflate(R.layout.logviewer_item, parent, false);

				final String item = getItem(position);

				TextView textView = (TextView) convertView.findViewById(android.R.id.text1);

				textView.setText(item);

				return convertView;
			}
		};

		if (loggedText != null)
			listView.setAdapter(adapter);

	}

	@Override
	protected void onResume() {
		super.onResume();
		getSupportActionBar().setTitle(actionLog ? R.string.actionlog : R.string.eventlog);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.logactivity_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
		        // Respond to the action bar's Up/Home button
		        NavUtils.navigateUpFromSameTask(this);
				break;

			case R.id.dumpLog:
				//collect data from prefs and dump for logging!
				String dump = PreferenceEdit.getInstance(this).getFormattedPrefsForSharing(true);
				logger.info("######## Device Information Start #########");
				logger.info(dump);
				logger.info("######## Device Information End   #########");
				LogfileHandler.writeInnerLogToSD(new CopySucceededHandler(this), getApplicationContext());
				break;
			case R.id.loggingactivity_menuitem_refresh:
				updateLogLines();
				adapter.notifyDataSetChanged();
				break;
			case R.id.sharelog:

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.dialog_share_logfiles_message)
						.setTitle(R.string.dialog_share_logfiles_title)
						.setNeutralButton(R.string.no, null)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								shareLogfiles(true);
							}
						}).setCancelable(false);
				builder.show();

				break;
			case R.id.showactionlog:
				actionLog = true;
				updateLogLines();
				adapter.notifyDataSetChanged();
				getSupportActionBar().setTitle(R.string.actionlog);
				break;
			case R.id.showeventlog:
				actionLog = false;
				updateLogLines();
				adapter.notifyDataSetChanged();
				getSupportActionBar().setTitle(R.string.eventlog);
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@SuppressWarnings("TryFinallyCanBeTryWithResources")
	@TargetApi(19)
	private void shareLogfiles(boolean includeDeviceInfo) {

		ArrayList<Uri> uris = new ArrayList<>();
		// Attach device info log if desired
		if (includeDeviceInfo) {

			// The device-info file goes into an "info" folder inside the app's internal files
			// directory. If the folder cannot be created, the write below fails, the error is
			// logged, and sharing continues without that file.
			File storageDir = new File(getFilesDir(), "info");
			if (!storageDir.exists()) {
				if (storageDir.mkdir()) {
					logger.debug("Created new folder for log file under: " + storageDir.getAbsolutePath());
				}
			}
			File infoLog = new File(storageDir, "device_info.txt");
			String infoString = PreferenceEdit.getInstance(this).getFormattedPrefsForSharing(true);
			try (FileOutputStream fos = new FileOutputStream(infoLog)) {
				// getBytes uses the platform default charset.
				fos.write(infoString.getBytes());
				fos.close();
				// getUriForFile accepts only files under paths configured for this authority. A
				// failure there is caught and logged like a write error.
				uris.add(FileProvider.getUriForFile(this, "com.telledex.android.mdm.fileprovider", infoLog));
			} catch (Exception e) {
				logger.error("Error while writing deviceInfo to internal memory", e);
			}

			logger.info("######## Device Information Start #########");
			logger.info(infoString);
			logger.info("######## Device Information End   #########");

		}
		Intent shareIntent = new Intent();
		// Every file LogfileHandler reports is added after the optional device-info file.
		for (File log : LogfileHandler.grabLogFile(getApplicationContext())) {
			uris.add(FileProvider.getUriForFile(this, "com.telledex.android.mdm.fileprovider", log));
		}
		// Nothing is shared when no URI was collected, whether because the device-info write
		// failed or because there are no log files.
		if (uris.isEmpty()) {
			Toast.makeText(this, "No logfiles found!", Toast.LENGTH_LONG).show();
			return;
		}

		shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		shareIntent.setType("text/plain");
		// The read grant lets the receiving app open the content URIs, which point into private
		// storage.
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(shareIntent, "Choose App"));
	}

	private void updateLogLines() {
		// Clears and refills the shared list in place. The caller must then notify the adapter.
		loggedText.clear();
		loggedText.addAll(LogfileHandler.grabLogFileAsArrayList(actionLog, getApplicationContext()));
	}
}
