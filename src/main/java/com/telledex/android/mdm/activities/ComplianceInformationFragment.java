/*
 * Fetches the device's compliance status on a background task and shows it either as one large
 * status icon with text or as a sectioned list of incidents. doRefresh shows a waiting dialog and
 * runs the query. On the UI thread, clearView resets the old state, then displayInformation sorts
 * incidents into per-category GuiIncidentInfo holders through initIncidentInformation,
 * fillTypeListsWithApps and adjustIncidentList. prepareGui turns each non-empty holder into a
 * titled section of the SeparatedListAdapter. Apps without an icon collect in the shared hash map,
 * and downloadIcons fetches, caches and applies them afterwards; tapping a row opens a detail
 * activity for that app or date.
 */
package com.telledex.android.mdm.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.common.Compliance.IncidentApp;
import com.telledex.android.mdm.common.Compliance.IncidentDate;
import com.telledex.android.mdm.common.Compliance.IncidentInformation;
import com.telledex.android.mdm.common.Compliance.IncidentType;
import com.telledex.android.mdm.common.Compliance.UiIncidentApp;
import com.telledex.android.mdm.customui.adapter.ComplianceIncidentListViewAdapter;
import com.telledex.android.mdm.customui.adapter.SeparatedListAdapter;
import com.telledex.android.mdm.customui.listelements.IComplianceInformation;
import com.telledex.android.mdm.persistence.IconCache;
import com.telledex.android.mdm.rest.DataTransferController;
import com.telledex.android.mdm.rest.parsedobjs.generic.GenericRequestResult;
import com.telledex.android.mdm.util.HelperUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComplianceInformationFragment extends ListFragment
{
	private static final String TAG = ComplianceInformationFragment.class.getName();

	private LaunchActivity launchActivity		= null;
	private Logger				logger					= LoggerFactory.getLogger(ComplianceInformationFragment.class);
	/**
	 * Per-category holders; each stays null until adjustIncidentList or fillOutdatedInfoDates
	 * creates it for the first incident of its category, and clearView nulls the four app
	 * categories before every new display.
	 */
	private GuiIncidentInfo			blackListedGuiApps			= null;
	private GuiIncidentInfo			missingAppsGuiApps			= null;
	private GuiIncidentInfo			alternativeIncidents	= null;
	private GuiIncidentInfo 		invalidVersionedApps		= null;
	private GuiIncidentInfo 		os = null;
	private GuiIncidentInfo			jailbreakDummy			= null;
	/**
	 * One adapter per section added by addRequiredSections, kept so clearView can clear their
	 * contents before the next result.
	 */
	private ArrayList<ComplianceIncidentListViewAdapter>	lvAdapters = null;
	private ProgressDialog	prgDlg					= null;
	private SeparatedListAdapter	adapter					= null;
	private ListView complianceListView				= null;
	private LinearLayout complianceIconBigLayout	= null;
	private ImageView complIcon						= null;
	/**
	 * Maps a bundle identifier to the first UiIncidentApp found without an icon; downloadIcons
	 * fills those objects in place.
	 */
	private HashMap<String, UiIncidentApp> hash		= null;
	private TextView textviewComplianceBigText		= null;

	/**
	 * Holds one permit (see onCreate); a doRefresh that cannot take it returns without starting a
	 * task, and the permit is given back as soon as the task has been started.
	 */
	private Semaphore complianceUpdateAllowedSemaphore;
	private AsyncTask<Void, Void, GenericRequestResult> complianceAsyncTask;

	/**
	 * When false, the next onViewCreated keeps the current adapters, skips the query once and sets
	 * it back to true; being static, the flag is shared by every instance of this fragment.
	 */
	private static boolean needsToReload = true;

	// --------------------------------------------------------
	// Fragment related overrides - start
	// --------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		complianceUpdateAllowedSemaphore = new Semaphore(1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.colored_listview, container, false);
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		// The cast requires the host activity to be a LaunchActivity, otherwise attaching throws
		// ClassCastException.
		launchActivity = (LaunchActivity)context;
		Log.d(TAG, "onAttach()");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		// Up-navigation is disabled for this fragment.
		launchActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		launchActivity.getSupportActionBar().setTitle(R.string.compliance);

		complianceListView = (ListView) view.findViewById(android.R.id.list);
		// The ListView shows the big status layout instead of rows while it has no adapter or an
		// empty one.
		complianceListView.setEmptyView(view.findViewById(R.id.compliance_icon_big_layout));
		complianceIconBigLayout = (LinearLayout) view.findViewById(R.id.compliance_icon_big_layout);
		complIcon = (ImageView) view.findViewById(R.id.complianceBigIcon);
		textviewComplianceBigText = (TextView) view.findViewById(R.id.complianceBigText);
		ImageView imgViewWarn = (ImageView) view.findViewById(R.id.warnicon);
		imgViewWarn.setVisibility(View.GONE);
		TextView textViewInfo = (TextView) view.findViewById(R.id.infotxt);
		textViewInfo.setVisibility(View.GONE);
		
		if(!needsToReload) {
			needsToReload = true;
			return;
		}
		// Fresh collections before the first refresh, so adjustIncidentList and clearView find
		// non-null collections.
		adapter = new SeparatedListAdapter(getContext());
		lvAdapters = new ArrayList<>();
		hash = new HashMap<>();
		doRefresh();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	protected void doRefresh() {
		// The dialog is built before the semaphore check; cancelling it cancels a running query
		// through stopAsyncTaskIfRunning.
		prgDlg = HelperUtils.createWaitingDialog(getContext(), getString(R.string.waittitlecompliance), getString(R.string.waitmsgcompliance));
		prgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						stopAsyncTaskIfRunning();
					}
				});

		if(!complianceUpdateAllowedSemaphore.tryAcquire()) {
			return;
		}

		complianceAsyncTask = new AsyncTask<Void, Void, GenericRequestResult>() {
					GenericRequestResult genRes;

					@Override
					protected GenericRequestResult doInBackground(Void... params) {
						// Cancellation is checked before and after the network call; a cancelled
						// task gets onCancelled(result) instead of onPostExecute, so the null
						// return is never displayed.
						if(isCancelled()) {
							Log.w(TAG, "isCancelled!");
							return null;
						}

						genRes = retrieveComplianceInfo();
						if(isCancelled()) {
							Log.w(TAG, "isCancelled!");
							return null;
						}

						return genRes;
					}

					@Override
					protected void onCancelled(GenericRequestResult genericRequestResult) {
						// AsyncTask's default onCancelled(result) calls onCancelled(), so
						// dismissProgressDialog can run twice; its null check makes the second
						// call do nothing.
						super.onCancelled(genericRequestResult);

						Log.w(TAG, "onCancelled(object)");
						dismissProgressDialog();
					}

					@Override
					protected void onCancelled() {
						super.onCancelled();
						Log.w(TAG, "onCancelled()");
						dismissProgressDialog();
					}

					@Override
					protected void onPostExecute(GenericRequestResult genericRequestResult) {

						// isAdded guards the resource and context lookups in displayInformation
						// once the fragment has been detached.
						if(!isCancelled() && isAdded()) {
							// Old lists and adapters are reset here on the UI thread, even if the
							// result is null. A cancelled refresh keeps the previous data.
							clearView();
							displayInformation(genericRequestResult);

							dismissProgressDialog();
						}
					}

					private void dismissProgressDialog() {
						// prgDlg is nulled after dismissing so later calls skip it; an exception
						// from dismiss is swallowed so the callback still finishes.
						if(prgDlg != null && prgDlg.isShowing()) {
							try{
								prgDlg.dismiss();
								prgDlg = null;
							} catch(Exception ex){
								// ignored
							}
						}
					}
				};

		complianceAsyncTask.execute();

		complianceUpdateAllowedSemaphore.release();
	}

	@Override
	public void onStop() {
		super.onStop();

		Log.d(TAG, "onStop()");
		// Stopping cancels a running query, so no result is applied while the fragment is not
		// visible.
		stopAsyncTaskIfRunning();
	}

	private void stopAsyncTaskIfRunning() {
		if(complianceAsyncTask != null) {
			// Only a RUNNING task is cancelled; a PENDING or FINISHED one is left alone.
			if(complianceAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
				Log.d(TAG, "cancelling asyncTask");
				// true lets the background thread be interrupted during the network call.
				complianceAsyncTask.cancel(true);
			}
		}
	}

	private void clearView()
	{
		for(ComplianceIncidentListViewAdapter ada : lvAdapters)
		{
			ada.clear();
		}
		// Empties the holders' lists before the references are dropped, so any adapter still
		// holding them sees empty lists.
		clearList(blackListedGuiApps, missingAppsGuiApps, alternativeIncidents, invalidVersionedApps);
		blackListedGuiApps = null;
		missingAppsGuiApps = null;
		alternativeIncidents = null;
		invalidVersionedApps = null;

		// New collections so the next result starts with no sections and an icon queue holding
		// only its own apps.
		adapter = new SeparatedListAdapter(getContext());
		lvAdapters = new ArrayList<>();
		hash = new HashMap<>();
	}

	/**
	 * Null entries are skipped. clearView drops the info objects afterwards, so adjustIncidentList
	 * builds new instances.
	 */
	private void clearList(GuiIncidentInfo... gui)
	{
		for(GuiIncidentInfo g : gui)
		{
			if(g != null && (!g.getIncidentApps().isEmpty() || !g.getIncidentDates().isEmpty()))
			{
				g.getIncidentApps().clear();
				g.getIncidentDates().clear();
			}
		}
	}

	/**
	 * Routes each parsed incident by type; a null or empty list adds nothing, so prepareGui then
	 * adds no sections. Types other than the six handled ones are ignored.
	 */
	private void initIncidentInformation(ArrayList<IncidentInformation> incInfos)
	{
		// parsed IncidentInfos
		if(incInfos != null && !incInfos.isEmpty())
		{
			for (IncidentInformation inc : incInfos)
			{
				IncidentType type = inc.getType();
				if(type == IncidentType.Jailbreak)
				{
					// A rooted device becomes a pseudo-app row with a localized name and the
					// incident's description, so it can sit in the same list as app incidents.
					IncidentApp dummy = new IncidentApp(getString(R.string.deviceIsRooted), "", "", "", "", inc.getDescription());
					fillTypeListsWithApps(type, dummy, inc.getTimeStamp());
				}
				else if(type == IncidentType.OutdatedInfo)
				{
					// The incident's dates are copied into a list of the common list-item
					// interface before being added to the shared holder.
					ArrayList<IComplianceInformation> comp = new ArrayList<>(inc.getDates());
					fillOutdatedInfoDates(comp, inc.getTimeStamp());
				}
				else if(type == IncidentType.BlacklistedApp || type == IncidentType.MissingApp || type == IncidentType.InvalidVersionApp || type == IncidentType.OS)
				{
					for(IncidentApp app : inc.getApps())
					{
						fillTypeListsWithApps(type, app, inc.getTimeStamp());
					}
				}
			}
		}
	}

	/**
	 * OS, OutdatedInfo and Jailbreak all end up in alternativeIncidents, and the holder keeps the
	 * type of whichever incident created it; for example, a Jailbreak first gives a Jailbreak
	 * holder that later OS apps join.
	 */
	private void fillTypeListsWithApps(IncidentType type, IncidentApp app, Date incTimeStamp)
	{
		switch(type)
		{
			case OutdatedInfo:
			case OS:
				// OS apps are wrapped with type OutdatedInfo, so adjustIncidentList neither looks
				// up nor queues an icon for them.
				alternativeIncidents = adjustIncidentList(alternativeIncidents, app, IncidentType.OutdatedInfo, incTimeStamp);
				break;
			case MissingApp:
				missingAppsGuiApps = adjustIncidentList(missingAppsGuiApps, app, IncidentType.MissingApp, incTimeStamp);
				break;
			case BlacklistedApp:
				blackListedGuiApps = adjustIncidentList(blackListedGuiApps, app, IncidentType.BlacklistedApp, incTimeStamp);
				break;
			case InvalidVersionApp:
				invalidVersionedApps = adjustIncidentList(invalidVersionedApps, app, IncidentType.InvalidVersionApp, incTimeStamp);
				break;
			case Jailbreak:
				alternativeIncidents = adjustIncidentList(alternativeIncidents, app, IncidentType.Jailbreak, incTimeStamp);
				break;
		}
	}

	/**
	 * Returns the given holder, or a new one dated with this incident's timestamp, so the caller
	 * must assign the result back; the app object itself is changed to carry the incident
	 * timestamp.
	 */
	private GuiIncidentInfo adjustIncidentList(GuiIncidentInfo guiInfo, IncidentApp app, IncidentType type, Date incTimeStamp)
	{
		if(guiInfo == null)
		{
			guiInfo = new GuiIncidentInfo(incTimeStamp, type);
		}
		app.setTimestamp(incTimeStamp);
		UiIncidentApp uiApp = new UiIncidentApp(app, type);

		// use the installed or cached icon, otherwise queue the app once for the icon download
		if(type == IncidentType.BlacklistedApp || type == IncidentType.MissingApp || type == IncidentType.InvalidVersionApp)
		{
			Drawable dr = HelperUtils.getAppIcon(getContext(), app.getBundleIdentifier(), false);
			if(dr != null)
			{
				uiApp.setAppIcon(HelperUtils.bitmapToByteArray(HelperUtils.drawableToBitmap(dr)));
			}
			else
			{
				byte[] bytes = IconCache.getIcon(getContext(), app.getBundleIdentifier());
				if(bytes != null)
				{
					uiApp.setAppIcon(bytes);
				}
				else if(!hash.containsKey(app.getBundleIdentifier()))
				{
					hash.put(app.getBundleIdentifier(), uiApp);
				}
			}
		}
		else if(type == IncidentType.Jailbreak)
		{
			// Rooted-device rows always get the fixed root drawable.
			uiApp.setAppIcon(HelperUtils.drawableToByteArray(getContext().getResources().getDrawable(R.drawable.droid_root)));
		}

		guiInfo.getIncidentApps().add(uiApp);
		return guiInfo;
	}

	/**
	 * Dates share alternativeIncidents with OS and Jailbreak apps but stay in a separate list
	 * until addRequiredSections merges them.
	 */
	private void fillOutdatedInfoDates(List<IComplianceInformation> dates, Date incTimeStamp)
	{
		if(alternativeIncidents == null)
		{
			alternativeIncidents = new GuiIncidentInfo(incTimeStamp, IncidentType.OutdatedInfo);
		}
		alternativeIncidents.getIncidentDates().addAll(dates);
	}

	private void prepareGui()
	{
		// Sections appear in this fixed order; a null or empty holder produces no section.
		addRequiredSections(blackListedGuiApps, adapter, R.string.blacklistedApps);
		addRequiredSections(missingAppsGuiApps, adapter, R.string.missingApps);
		addRequiredSections(invalidVersionedApps, adapter, R.string.blacklistedVersion);
		addRequiredSections(alternativeIncidents, adapter, R.string.alternativeincidents);
		addRequiredSections(os, adapter, R.string.os);
	}

	private void addRequiredSections(GuiIncidentInfo info, SeparatedListAdapter adapter, int titleID)
	{
		if(info != null && (!info.getIncidentApps().isEmpty() || !info.getIncidentDates().isEmpty()))
		{
			// getIncidentApps returns the live list, so addAll appends the dates after the apps in
			// place, and one section adapter shows both.
			List<IComplianceInformation> guiInfos = info.getIncidentApps();
			guiInfos.addAll(info.getIncidentDates());
			info.setIncidentApps((ArrayList<IComplianceInformation>) guiInfos);

			ComplianceIncidentListViewAdapter tmp = new ComplianceIncidentListViewAdapter(getContext(),
					R.layout.separated_list_complex_title, info);
			// Registered so clearView can clear this section adapter before the next result.
			lvAdapters.add(tmp);
			adapter.addSection(getString(titleID), tmp);
		}
	}

	/**
	 * Downloads each queued icon on a background thread, stores the bytes in IconCache so the next
	 * refresh finds them without downloading, and then refreshes the list. The application context
	 * keeps the task independent of the fragment's own context.
	 */
	public void downloadIcons(final HashMap<String, UiIncidentApp> hash)
	{
		final Context context = getContext().getApplicationContext();
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				DataTransferController dataController = new DataTransferController(context);

				for (String key : hash.keySet())
				{
					byte[] tmp = dataController.getAppIcon(key);
					if (tmp != null)
					{
						IconCache.putIcon(context, key, tmp);
					}
					// A failed download sets a null icon on the row.
					hash.get(key).setAppIcon(tmp);
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void genericRequestResult)
			{
				// Reads the adapter field when the task ends, so after a newer refresh it is the
				// new adapter that gets notified.
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}.execute();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		HelperUtils.startEnrollmentInCaseOfDeactivatedAdmin(getActivity());
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent intent = new Intent(getContext(), ShowComplianceIncidentDescriptionActivity.class);
		// Matching is by exact class; an item of any other class starts the activity without
		// either extra.
		if (adapter.getItem(position).getClass() == UiIncidentApp.class)
		{
			intent.putExtra("IncidentApp", (UiIncidentApp) adapter.getItem(position));
		} else if (adapter.getItem(position).getClass() == IncidentDate.class) {
			intent.putExtra("IncidentDate", (IncidentDate) adapter.getItem(position));
		}
		startActivity(intent);
	}

	// --------------------------------------------------------
	// Fragment related overrides - end
	// --------------------------------------------------------
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		//init the menu here
		inflater.inflate(R.menu.compliance_menu, menu);
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == R.id.compliance_menuitem_refresh ) { 
			// A menu refresh reuses doRefresh and its semaphore check.
			doRefresh();
		} 
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Runs on the AsyncTask's background thread; returns the controller's result, or null when it
	 * gives none.
	 */
	private GenericRequestResult retrieveComplianceInfo()
	{
		DataTransferController controller = new DataTransferController(getContext());
		GenericRequestResult result = controller.queryComplianceStatus();
		if(result != null)
		{
			return result;
		}
		return null;
	}

	/**
	 * Three displays: compliant, unknown, or an incident list; a null result, a failed status or a
	 * missing ComplianceState shows the indeterminable state.
	 */
	private void displayInformation(GenericRequestResult value)
	{
		if (value != null && value.isStatusOk() && value.isDataValid("ComplianceState")) {
			logger.info("Successfully received compliance incident information");
			// ComplianceInactive is shown the same way as Compliant.
			if (value.getData().get("ComplianceState").equals("Compliant") || value.getData().get("ComplianceState").equals("ComplianceInactive")) {
				complianceListView.setVisibility(View.GONE);
				complianceIconBigLayout.setVisibility(View.VISIBLE);
				complIcon.setImageResource(R.drawable.ic_compliant);
				textviewComplianceBigText.setText(getString(R.string.status_compliance_compliant));
			} else if (value.getData().get("ComplianceState").equals("Unknown")) {
				complianceListView.setVisibility(View.GONE);
				complianceIconBigLayout.setVisibility(View.VISIBLE);
				complIcon.setImageResource(R.drawable.ic_compliance_unknown);
				textviewComplianceBigText.setText(getResources().getString(R.string.status_compliance_unknown));
			} else {
				complianceListView.setVisibility(View.VISIBLE);
				// Any other state value is treated as non-compliant and its IncidentInformation
				// list is built into sections.
				initIncidentInformation((ArrayList<IncidentInformation>) value.getData().get("IncidentInformation"));
				prepareGui();
				complianceListView.setAdapter(adapter);
				// Icons are only requested when adjustIncidentList queued at least one app.
				if(hash != null && !hash.isEmpty())
				{
					downloadIcons(hash);
				}
			}
		} else {
			logger.info("Error getting compliance information");
			complianceListView.setVisibility(View.GONE);
			complianceIconBigLayout.setVisibility(View.VISIBLE);
			complIcon.setImageResource(R.drawable.ic_compliance_unknown);
			textviewComplianceBigText.setText(getResources().getString(R.string.status_compliance_indeterminable));
		}
	}


	/**
	 * Holds one section's rows: app entries and date entries in separate lists, plus the creating
	 * incident's type and formatted timestamp.
	 */
	public class GuiIncidentInfo
	{
		private String date;
		private ArrayList<IComplianceInformation> incidentApps;
		private ArrayList<IComplianceInformation> incidentDates;
		private IncidentType type;
		/**
		 * Day.month.year with 24-hour time; Locale.US keeps the digits independent of the device
		 * language.
		 */
		private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);

		public GuiIncidentInfo(Date incTimeStamp, IncidentType type)
		{
			this.date = dateFormat.format(incTimeStamp);
			this.type = type;
			this.incidentApps = new ArrayList<>();
			this.incidentDates = new ArrayList<>();
		}

		public String getDate()
		{
			return date;
		}
		public void setDate(String date)
		{
			this.date = date;
		}
		public ArrayList<IComplianceInformation> getIncidentApps()
		{
			return incidentApps;
		}
		public void setIncidentApps(ArrayList<IComplianceInformation> incidentApps)
		{
			this.incidentApps = incidentApps;
		}
		public ArrayList<IComplianceInformation> getIncidentDates()
		{
			return incidentDates;
		}
		public void setIncidentDates(ArrayList<IComplianceInformation> incidentDates)
		{
			this.incidentDates = incidentDates;
		}
		public IncidentType getType()
		{
			return type;
		}
		public void setType(IncidentType type)
		{
			this.type = type;
		}
	}
}
