/*
 * Displays one camp's details and runs the actions the user can start from them. onCreate resolves
 * the camp id from a deep-link path or from the intent extras and starts CampDetailsTask.
 * onDetailsLoaded then fills the views and starts the tasks whose results arrive in
 * onCampListLoaded, onBookingUrlsLoaded, onCampInfoLoaded and the price listener. Photo upload,
 * data report, price edit and, for members without a stored id, review each store a code in
 * lastAction and run ConnectivityTask; the flow resumes through onConnectionChecked or
 * onLoginFinished into performPendingAction. Fixed request codes let onRequestPermissionsResult
 * route each permission answer back to the call, contact, location or photo step.
 */
package de.calvavio.norcamps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.viewpagerindicator.CirclePageIndicator;

import de.calvavio.norcamps.api.camp.BookingUrl;
import de.calvavio.norcamps.api.camp.Camp;
import de.calvavio.norcamps.api.camp.CampRank;
import de.calvavio.norcamps.api.camp.CampRecord;
import de.calvavio.norcamps.api.camp.CampSearchResult;
import de.calvavio.norcamps.api.camp.CampUrls;
import de.calvavio.norcamps.api.camp.ChoiceOption;
import de.calvavio.norcamps.api.camp.ChoiceResult;
import de.calvavio.norcamps.api.camp.ExternalUrl;
import de.calvavio.norcamps.database2.CampgroundDatabase;
import de.calvavio.norcamps.dialogs.LoginDialog;
import de.calvavio.norcamps.dialogs.PhoneActionDialog;
import de.calvavio.norcamps.dialogs.PriceEditDialog;
import de.calvavio.norcamps.dialogs.ReportDialog;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.gui.PhotoPagerAdapter;
import de.calvavio.norcamps.ui.click.CampReviewsClickListener;
import de.calvavio.norcamps.ui.click.OpenDetailActionListener;
import de.calvavio.norcamps.ui.click.RatingsCollapseListener;
import de.calvavio.norcamps.r0.Atmosphere;
import de.calvavio.norcamps.r0.BookingSource;
import de.calvavio.norcamps.r0.Defaults;
import de.calvavio.norcamps.r0.MapService;
import de.calvavio.norcamps.r0.Permissions;
import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.result.task.ConnectivityTask;
import de.calvavio.norcamps.result.task.LoginTask;
import de.calvavio.norcamps.tasks.BookingUrlsTask;
import de.calvavio.norcamps.tasks.CampDetailsTask;
import de.calvavio.norcamps.tasks.CampInfoTask;
import de.calvavio.norcamps.tasks.CampListTask;
import de.calvavio.norcamps.tasks.PhotoUploadTask;
import de.calvavio.norcamps.tasks.PriceTask;
import de.calvavio.norcamps.tasks.WatchListTask;
import de.calvavio.norcamps.task.statistic.ReferralStatTask;
import de.calvavio.norcamps.util.AnalyticsEvents;
import de.calvavio.norcamps.util.CacheSettings;
import de.calvavio.norcamps.util.CountryData;
import de.calvavio.norcamps.util.GeoUtils;
import de.calvavio.norcamps.util.NetworkUtils;
import de.calvavio.norcamps.util.PermissionUtils;
import de.calvavio.norcamps.util.PhoneNumbers;
import de.calvavio.norcamps.billing2.SortedCampListFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shows the details of a camp.
 */
public class CampDetailsActivity extends AppCompatActivity implements PhoneActionDialog.PhoneActionListener, CampDetailsTask.CampDetailsListener,
        LoginTask.LoginListener, ConnectivityTask.ConnectivityCallback, CampListTask.CampListListener, CampInfoTask.CampInfoListener,
		BookingUrlsTask.BookingUrlsListener, PriceTask.AddPriceListener {

	/** the id of the camp which is shown in this activity */
	private int campId = -1;
	/** cache for the position of the last loaded page if activity is recreated */
	private int pagePosition = 0;
	/** the camp shown in this activity */
	private Camp camp = null;
	/** whether the activity was opened from the map */
	private boolean openedFromMap = false;

	/** analytics event logger to report firebase events */
	private FirebaseAnalytics analytics;
	/** the connection check callback */
	private ConnectivityTask.ConnectivityCallback callback;
	/** the last user action which requires a connection check */
	private static int lastAction = -1;
	/** if set then the user wants to call the given phone number */
	private String phoneNumber = null;
	/** the viewpager to show the camp photos */
	private ViewPager photoPager;
	/** the progress dialog shown while loading and while the connection is checked */
	private ProgressDialog progressDialog;

	/** the minimum api level which offers the android photo picker */
	private int photoPickerMinSdk = Build.VERSION_CODES.TIRAMISU;
	/** the android photo picker launcher */
	private ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncher;

	/**
	 * Inits the activity for the given camp and starts loading its data.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camp_detail);

		// The picker launcher is registered here because activity result launchers must be
		// registered before the activity is started. It allows up to 20 images, and its result
		// goes to uploadPhotos. On lower API levels the launcher stays null, and launchPhotoPicker
		// uses the legacy chooser instead, under the same SDK check.
		if (Build.VERSION.SDK_INT >= photoPickerMinSdk) {
			photoPickerLauncher = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(
					20), uris -> uploadPhotos(uris));
		}

		analytics = FirebaseAnalytics.getInstance(this);
		// ConnectivityTask is always handed this stored callback, so every connection check
		// reports back to onConnectionChecked on this activity.
		callback = this;

		// The loading dialog stays visible until onDetailsLoaded dismisses it after the camp views
		// are filled. It is reused later to cover each connection check.
		progressDialog = DialogHelper.createProgressDialog(this, getString(R.string.loading));
		progressDialog.show();
		// Restores the pending action code and the last photo page. pagePosition is applied in
		// onCampListLoaded once the photo pager gets its adapter.
		if(savedInstanceState != null) {
			lastAction = savedInstanceState.getInt("last_action");
			pagePosition = savedInstanceState.getInt("last_view_page_position");
		}

		Intent caller = getIntent();
		Uri uri = caller.getData();
		Log.d(getClass().getName(), "onCreate() intent uri = " + uri);
		// A deep link path carrying "/go/" holds the camp id after the first hyphen following the
		// marker or, without a hyphen, after the last slash. For "/go/camp-123" the hyphen gives
		// "123", and for "/go/123" the last slash gives "123".
		if(uri != null) {
			String path = uri.getPath();
			int campgroundMarker = path.indexOf("/go/");
			if(campgroundMarker != -1) {
				try {
					int delimiter = path.indexOf("-", campgroundMarker);
					if(delimiter == -1) {
						delimiter = path.lastIndexOf("/");
					}
					// A non-numeric tail raises NumberFormatException, which is only logged, so
					// campId stays -1 and the extras below are used instead.
					campId = Integer.valueOf(path.substring(delimiter + 1, path.length()));
				} catch (NumberFormatException e) {
					Log.d(getClass().getName(), "onCreate() campId is no number");
				}
			}
		}

		// Without a usable deep-link id the id must come from the "id" extra; if neither source
		// supplies one, the activity closes at once, before any task is started.
		if(campId == -1) {
			Bundle bundle = caller.getExtras();
			if (bundle != null && bundle.containsKey("id")) {
				campId = bundle.getInt("id");
			} else {
				finish();
				return;
			}

			if (bundle != null) {
				String name = bundle.getString("name");
				if (name != null) {
					// The toolbar shows the passed name right away, before the camp has loaded;
					// onDetailsLoaded later sets it again from the loaded camp.
					DialogHelper.setupToolbarTitle(getSupportActionBar(), getLayoutInflater(), name, getResources());
				}
				Boolean openedFromMap = bundle.getBoolean("opened_from_map");
				if(openedFromMap != null) {
					this.openedFromMap = openedFromMap;
				}
			}

			// The loaded camp comes back through onDetailsLoaded, which builds the rest of the
			// screen.
			new CampDetailsTask(this, this).execute(campId);
		} else {
			// A deep-link id is first checked against the local campground database, and the
			// database is closed again before the result is used.
			CampgroundDatabase database = new CampgroundDatabase(this);
			database.openDatabase();
			boolean matchingCampExists = database.hasCampground(campId);
			database.close();

			// For an id that is not in the database the user can open the original link in a
			// browser or dismiss the dialog. Both paths finish this activity.
			if(!matchingCampExists) {
				final Uri finalUri = uri;
				DialogHelper.showDialogWithButton(this, null, getString(R.string.deeplink_camp_not_found),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Log.d(getClass().getName(), "onCreate() opening uri in browser = " + finalUri);

								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(finalUri, "text/html");
								startActivity(intent);
								finish();
							}
						}, getString(R.string.button_open), true, (dialog, which) -> finish());
			} else {
				new CampDetailsTask(this, this).execute(campId);
			}
		}
	}

	/**
	 * Adds the ad box to the main layout if premium is not enabled.
	 */
	private void addAdBox(Location location) {

		// The ad box is added only when the "premium_enabled" preference is false, defaulting to
		// false. It is inserted at child index 1 of the main layout, directly below the first
		// child.
		if(!Preferences.getGenericSetting(this, "premium_enabled", Boolean.class, Defaults.defaultFalse)) {
			ViewGroup adBox = DialogHelper.createAdView(this, getWindowManager().getDefaultDisplay(), location, campId);
			adBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			adBox.setBackgroundColor(Color.BLACK);
			LinearLayout mainLayout = findViewById(R.id.mainSurroundLayout);
			mainLayout.addView(adBox, 1);
		}
	}

	/**
	 * Closes the activity when hitting the back button in the upper left corner.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's home arrow closes the activity; every other menu item goes to the default
		// handling.
		switch(item.getItemId()) {
			case android.R.id.home:
				closeActivity();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Adds an icon for a facility or pitch type to the given container. If the feature is not available at the camp a different icon is
	 * added. As soon as the icon is clicked, a toast popup with the facility description is shown.
	 *
	 * @param name the name of the facility/pitch to build icon name
	 * @param iconKeyPrefix the first part of the icon name without the feature label
	 * @param iconMsgKeyPrefix first part of the message key without the feature label
	 * @param isAvailable whether the feature is available or not
	 * @param container the container to add the icon to
	 */
	private void addPitchIcon(final String name, String iconKeyPrefix, final String iconMsgKeyPrefix, boolean isAvailable,
			FlexboxLayout container) {
		// The drawable name is the prefix plus the feature name, with "_no" appended when the
		// feature is missing. For example "ic_" with "tent" gives "ic_tent" or "ic_tent_no", and
		// the toast text key is "pitches_tent".
		try {
			ImageView icon = new ImageView(getApplicationContext());
			FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, (int) getResources().getDimension(R.dimen.icon_margin),
					(int) getResources().getDimension(R.dimen.icon_margin_right), (int) getResources().getDimension(R.dimen.icon_margin));
			if (isAvailable) {
				// getIdentifier returns 0 for a name that has no drawable, and getDrawable then
				// throws. The outer catch logs this and the icon is left out of the container.
				icon.setImageDrawable(getDrawable(getResources().getIdentifier(iconKeyPrefix + name, "drawable", getPackageName())));
			} else {
				icon.setImageDrawable(getDrawable(getResources().getIdentifier(iconKeyPrefix + name + "_no", "drawable", getPackageName())));
			}
			icon.setLayoutParams(params);
			icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// The text resource is looked up only on click, so a missing string is
						// logged then and does not stop the icon from showing.
						final int resId = getResources().getIdentifier(iconMsgKeyPrefix + name, "string", getPackageName());
						Toast.makeText(v.getContext(), v.getContext().getString(resId), Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						Log.e(getClass().getName(), "onClick() could not load text resource for pitch icon " + "ic_fac_" + name, e);
					}
				}
			});
			container.addView(icon);
		} catch (Exception e) {
			Log.e(getClass().getName(), "loadCampData() could not load icon resource for pitch icon " + "ic_" + name, e);
		}
	}

	/**
	 * Calls the desired phone number.
	 */
	private void callPhone() {
		// The stored number is cleared after dialing, so a later permission result cannot place a
		// second call.
		if(phoneNumber != null) {
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" + phoneNumber));
			startActivity(intent);
			phoneNumber = null;
		}
	}

	/**
	 * Calls the chosen phone number or saves the camp as contact, requesting the permission first if needed.
	 */
	@Override
	public void onConfirm(PhoneActionDialog dialog) {
		// Calling needs CALL_PHONE and saving a contact needs WRITE_CONTACTS. With the permission
		// granted the action runs now; otherwise onRequestPermissionsResult resumes it under codes
		// 126 and 127.
		if(PhoneActionDialog.ACTION_CALL == dialog.getAction()) {
			String number = dialog.getPhoneNumber();
			if(number != null) {
				// The number is stored before the permission check so that callPhone can still
				// reach it when the permission result arrives later.
				phoneNumber = number;
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
					callPhone();
				} else {
					ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CALL_PHONE },
							126);
				}
			}
		} else if(PhoneActionDialog.ACTION_ADD == dialog.getAction()) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
				CacheSettings.saveContact(this, camp);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_CONTACTS},
						127);
			}
		}
	}

	@Override
	public void onCancel(PhoneActionDialog dialog) {}

	/**
	 * Closes this activity.
	 */
	private void closeActivity() {
		this.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The progress dialog is dismissed together with the activity so that no dialog window
		// stays attached to a destroyed activity.
		DialogHelper.dismissDialog(progressDialog);
	}

	@SuppressLint({"NewApi"})
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		// Request code 0 is the legacy image chooser started by launchPhotoPicker below the
		// photo-picker API level. The picker's own result instead goes to uploadPhotos.
		List<Uri> uris = new ArrayList<>();

		switch(requestCode) {
			case 0:
				if(resultCode == RESULT_OK && imageReturnedIntent != null){
					Log.d(getClass().getName(), "onActivityResult() imageReturnedIntent=" + imageReturnedIntent);

					// Several selected images arrive as ClipData and a single image arrives as the
					// intent data, so both are collected into the same uri list.
					if(imageReturnedIntent.getClipData() != null) {
						for(int n = 0, count = imageReturnedIntent.getClipData().getItemCount(); n < count; n++) {
							uris.add(imageReturnedIntent.getClipData().getItemAt(n).getUri());
						}
					} else if(imageReturnedIntent.getData() != null) {
						uris.add(imageReturnedIntent.getData());
					}

					if(!uris.isEmpty()) {
						// Nothing is uploaded for a cancelled or empty selection, and the upload
						// is tied to the current campId.
						new PhotoUploadTask(this, uris).execute(new Integer[]{campId});
					}
				}
				break;
		}
	}

	/**
	 * Uploads the selected photos for the camp.
	 */
	private void uploadPhotos(List<Uri> uris) {
		// The photo picker passes an empty list when the user picks nothing, and that case is only
		// logged.
		if (!uris.isEmpty()) {
			Log.d("PhotoPicker", "Number of items selected: " + uris.size());
			new PhotoUploadTask(this, uris).execute(campId);
		} else {
			Log.d("PhotoPicker", "No media selected");
		}
	}

	/**
	 * Handles the result of the permission request.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 1 comes from the photo step in performPendingAction, 126 from calling, 127 from
		// saving a contact and 125 from the location request in onDetailsLoaded. Any other code
		// falls through to the default handling.
		switch (requestCode) {
			case 1:
				if (permissions.length > 0 && PermissionUtils.allGranted(grantResults)) {
					launchPhotoPicker();
				}
				break;
			case 126:
				// Calling and contact saving show a toast when permission is denied; the photo and
				// location cases stay silent.
				if (permissions.length > 0) {
					if (PermissionUtils.allGranted(grantResults)) {
						callPhone();
					} else {
						Toast.makeText(this, getString(R.string.missing_permisson_for_function), Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case 127:
				if (permissions.length > 0) {
					if (PermissionUtils.allGranted(grantResults)) {
						CacheSettings.saveContact(this, camp);
					} else {
						Toast.makeText(this, getString(R.string.missing_permisson_for_function), Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case 125:
				if (permissions.length > 0 && PermissionUtils.allGranted(grantResults)) {
					// camp is already set here, because onDetailsLoaded assigns it before it asks
					// for the location permission.
					fetchDistance(camp.getLat(), camp.getLon());
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/**
	 * Saves the state of the activity.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The live pager page is preferred over the cached pagePosition, since the user may have
		// swiped after the photos loaded; the cached value covers the case where photos never
		// loaded.
		super.onSaveInstanceState(outState);
		outState.putInt("last_action", lastAction);
		if(photoPager != null) {
			outState.putInt("last_view_page_position", photoPager.getCurrentItem());
		} else {
			outState.putInt("last_view_page_position", pagePosition);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Loads all camp Data to display them on the GUI.
	 */
	@Override
	public void onDetailsLoaded(Camp loadedCamp) {

		// A null camp offers to open the camp's share link in a browser or to close, and none of
		// the follow-up tasks are started.
		if(loadedCamp == null) {
			DialogHelper.showDialogWithButton(this, null, getString(R.string.deeplink_camp_not_found),
					(dialog, which) -> {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						Uri uri = Uri.parse(getString(R.string.share_camp_link) + campId);
						intent.setDataAndType(uri, "text/html");
						startActivity(intent);
						finish();
					}, getString(R.string.button_open), true, (dialog, which) -> finish());
			return;
		}

		// The photo list and the booking links load in parallel and report to onCampListLoaded and
		// onBookingUrlsLoaded.
		new CampListTask(this, this).execute(campId);
		new BookingUrlsTask(this, this).execute(campId);

		// The click listeners and later callbacks read this field, so it has to be set before any
		// of them can run.
		this.camp = loadedCamp;

		AnalyticsEvents.logSelectItem(analytics, String.valueOf(campId), camp.getName(), "camp");

		final LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		DialogHelper.setupToolbarTitle(getSupportActionBar(), getLayoutInflater(), camp.getName(), getResources());

		View mainContainer = findViewById(android.R.id.content);
		// WatchListTask gets the content root view and the camp name for its own watch list
		// handling.
		new WatchListTask(mainContainer, camp.getName(), this, analytics).execute(new Integer[] { campId });

		Button sharingButton = findViewById(R.id.shareCamp);
		sharingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				// The shared text is the camp name, a newline, then the share-link base with the
				// camp id appended.
				final String link = getString(R.string.share_camp_link) + campId;
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, "NorCamp");
				intent.putExtra(Intent.EXTRA_TEXT, camp.getName() + "\n" + link);
				Intent chooserIntent = Intent.createChooser(intent, getString(R.string.share_camp_hint));
				startActivity(chooserIntent);
			}
		});

		sharingButton = findViewById(R.id.openInMap);
		Log.e(getClass().getName(), "openedFromMap " + openedFromMap);
		sharingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The map is reached through LoadingActivity, which gets the camp coordinates to
				// jump to, a flag to ignore the saved filter, and the map activity class to open
				// afterwards.
				Intent mapIntent = new Intent(CampDetailsActivity.this, LoadingActivity.class);
				Bundle bundle = new Bundle();
				bundle.putDouble("jump_to_lat", camp.getLat());
				bundle.putDouble("jump_to_lon", camp.getLon());
				bundle.putBoolean("ignore_saved_filter", true);
				bundle.putString("load_activity_class", ClusterMapActivity.class.getCanonicalName());
				mapIntent.putExtras(bundle);
				startActivity(mapIntent);
			}
		});


		sharingButton = findViewById(R.id.shareGEO);
		sharingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The geo URI carries both a center and a labelled query point. For lat 60.1, lon
				// 10.5 and name "X" it reads "geo:60.1,10.5?q=60.1,10.5(X)".
				Uri gmmIntentUri = Uri.parse("geo:" + Double.toString(camp.getLat()) + "," + Double.toString(camp.getLon())
						+ "?q=" + Double.toString(camp.getLat()) + "," + Double.toString(camp.getLon()) + "(" + camp.getName() + ")");
				Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
				Intent chooserIntent = Intent.createChooser(mapIntent, getString(R.string.select_navi_app));
				startActivity(chooserIntent);
			}
		});

		TextView textView = findViewById(R.id.campTypeValue);
		if(camp.getCampType() != null) {
			try {
				// The label comes from the string "camp_type_" plus the type code; a code without
				// a matching string throws, and the unknown text is shown instead.
				textView.setText(getString(getResources().getIdentifier("camp_type_" + camp.getCampType().getCode(),
						"string", getPackageName())));
			} catch(Exception e) {
				Log.e(getClass().getName(), "loadCampData() unknown camp type " + camp.getCampType(), e);
				textView.setText(getString(R.string.table_unknown));
			}
		} else {
			textView.setText(getString(R.string.table_unknown));
		}

		// The total stays 0 when there are no ratings or no total entry. The detailed rating rows
		// further down are filled only when this value is above 0.
		Float totalRating = 0F;
		SparseArray<Map<String, String>> ratingTypeToRatings = camp.getRatings();
		if (ratingTypeToRatings != null) {
			Map<String, String> totalRatingMap = ratingTypeToRatings.get(Permissions.RATING_TOTAL);
			if (totalRatingMap != null) {
				// The rating is kept as text under "rating_value" and parsed into a float here.
				totalRating = Float.valueOf(totalRatingMap.get("rating_value"));
			}
		}

		((RatingBar) findViewById(R.id.totalRating)).setRating(totalRating);

		// load facilities
		Map facilities = camp.getFacilities();
		Log.d(getClass().getName(), "loadCampData() facilities = " + facilities);
		final FlexboxLayout facilitiesContainer = findViewById(R.id.facilitiesLayout);

		// Facilities are shown in the order given by SortedCampListFactory. Each map value says
		// whether the amenity exists and selects the normal or the "_no" icon.
		if(facilities != null && facilities.size() > 0) {
			List<CampRank> facilityList = SortedCampListFactory.toSortedCampList(facilities.keySet());
			for (CampRank rank : facilityList) {
				Boolean isAvailable = (Boolean) facilities.get(rank.getAmenity());
				addPitchIcon(rank.getAmenity().getCode(), "ic_fac_", "facility_", isAvailable, facilitiesContainer);
			}
		}

		LinearLayout firstButtonsLayout = findViewById(R.id.firstButtonsLayout);
		LinearLayout.LayoutParams firstButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		firstButtonParams.setMargins((int) getResources().getDimension(R.dimen.main_element_margin),
				(int) getResources().getDimension(R.dimen.list_button_between_space),
				(int) getResources().getDimension(R.dimen.main_element_margin), 0);

		List phoneNumberList = camp.getPhoneNumbers();
		Log.d(getClass().getName(), "loadCampData() phoneNumberList = " + phoneNumberList);
		// Each number gets its own button with a phone icon. The number is normalized against the
		// camp's country first, and tapping it opens the phone action flow that ends in onConfirm.
		if(phoneNumberList != null && phoneNumberList.size() > 0) {
			int phoneNumberCount = phoneNumberList.size();
			Drawable drawable = getResources().getDrawable(R.drawable.ic_button_phone);
			for (int i = 0; i < phoneNumberCount; i++) {
				String phoneNumber = PhoneNumbers.normalizePhone((String) phoneNumberList.get(i), camp.getCountry());
				Button trigger = (Button) inflater.inflate(R.layout.button_row, null);
				trigger.setText(phoneNumber);
				trigger.setOnClickListener(new de.calvavio.norcamps.ui.click.PhoneActionListener(phoneNumber, getSupportFragmentManager()));
				trigger.setLayoutParams(firstButtonParams);
				trigger.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
				firstButtonsLayout.addView(trigger);
			}
		}

		if (camp.getEmail() != null) {
			Button trigger = (Button) inflater.inflate(R.layout.button_row, null);
			trigger.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_button_mail), null);
			trigger.setText(camp.getEmail());
			trigger.setLayoutParams(firstButtonParams);

			trigger.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + camp.getEmail()));
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.camp_contact_subject));
					sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.camp_contact_sent_from_norcamp_app));
					Intent chooserIntent = Intent.createChooser(sendIntent, "");
					startActivity(chooserIntent);
				}
			});
			firstButtonsLayout.addView(trigger);
		}

		if (camp.getUrl() != null) {
			Button trigger = (Button) inflater.inflate(R.layout.button_row, null);
			trigger.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_button_homepage), null);
			trigger.setText(camp.getUrl());
			trigger.setLayoutParams(firstButtonParams);

			trigger.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = ((Button) v).getText().toString();
					Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + url));
					startActivity(sendIntent);
				}
			});
			firstButtonsLayout.addView(trigger);
		}

		// The street line is added only when present; zip, city and the country name are always
		// appended.
		TextView addressView = findViewById(R.id.addressValue);
		if(camp.getStreet() != null) {
			addressView.append(camp.getStreet() + "\n");
		}
		addressView.append(camp.getZip() + " " + camp.getCity() + "\n" + CountryData.getCountryName(this, camp.getCountry()));

		TextView coordsView = findViewById(R.id.coordsValue);
		// The coordinates are shown twice: first through the GeoUtils formatters, then as raw
		// decimal values after a blank line.
		coordsView.append(GeoUtils.formatLatitude(camp.getLat()) + "\n" + GeoUtils.formatLongitude(camp.getLon()) + "\n\n" + camp.getLat()
			+ "\n" + camp.getLon());

		// The distance needs both fine and coarse location. Without them request code 125 is used,
		// and onRequestPermissionsResult calls fetchDistance once they are granted.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

			fetchDistance(camp.getLat(), camp.getLon());
		} else {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION }, 125);
		}

		View pricesLayout = findViewById(R.id.pricesLayout);
		pricesLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(CampDetailsActivity.this, CampPricesActivity.class);
        		Bundle bundle = new Bundle();
        		bundle.putInt("id", campId);
        		intent.putExtras(bundle);
        		startActivity(intent);
			}
		});

		// PriceTask reports to this activity as AddPriceListener; a tap on add price arrives in
		// onAddPriceClicked.
		new PriceTask(this, camp.getCountry(), this).execute(new Integer[] { campId });

		textView = findViewById(R.id.openFromToValue);
		// The season is shown only when both days lie in 1..31 and both months in 1..12. Otherwise
		// the unknown text is shown.
		if(camp.getOpenFromDay() > 0 && camp.getOpenFromDay() < 32 && camp.getOpenFromMonth() > 0 && camp.getOpenFromMonth() < 13
			&& camp.getOpenToDay() > 0 && camp.getOpenToDay() < 32 && camp.getOpenToMonth() > 0 && camp.getOpenToMonth() < 13) {

			// The month name comes from the "month_with_day_" string for the month number; 15 May
			// looks up "month_with_day_5" and formats it with day 15.
			int fromMonthId = getResources().getIdentifier("month_with_day_" + camp.getOpenFromMonth(), "string", getPackageName());
			int toMonthId = getResources().getIdentifier("month_with_day_" + camp.getOpenToMonth(), "string", getPackageName());
			textView.setText(getString(R.string.short_date, camp.getOpenFromDay(), getString(fromMonthId)) + " - \n"
				+ getString(R.string.short_date, camp.getOpenToDay(), getString(toMonthId)));
		} else {
			textView.setText(getString(R.string.table_unknown));
		}

		if(camp.getClosedTemporarily() != null) {
			findViewById(R.id.closedTemporarilyRow).setVisibility(View.VISIBLE);
			TextView dateView = findViewById(R.id.closedTemporarilyText);
			TextView valueView = findViewById(R.id.closedTemporarilyDate);
			// The temporary-closure date is formatted in the device's short date style and shown
			// as the last update time.
			String dateText = DateFormat.getDateFormat(this).format(camp.getClosedTemporarily());
			dateView.setText(getString(R.string.closed_temporarily_on_gmaps));
			valueView.setText("(" + getString(R.string.last_update, dateText) + ")");
		}

		final FlexboxLayout pitchesContainer = findViewById(R.id.pitchesLayout);

		// A pitch value of 1 shows the available icon and 0 the crossed-out one; any other value
		// adds no icon at all.
		if(camp.getCampervanPitches() == 1) {
			addPitchIcon("campervan", "ic_", "pitches_", true, pitchesContainer);
		} else if(camp.getCampervanPitches() == 0) {
			addPitchIcon("campervan", "ic_", "pitches_", false, pitchesContainer);
		}
		if(camp.getCaravanPitches() == 1) {
			addPitchIcon("caravan", "ic_", "pitches_", true, pitchesContainer);
		} else if(camp.getCaravanPitches() == 0) {
			addPitchIcon("caravan", "ic_", "pitches_", false, pitchesContainer);
		}
		if(camp.getTentPitches() == 1) {
			addPitchIcon("tent", "ic_", "pitches_", true, pitchesContainer);
		} else if(camp.getTentPitches() == 0) {
			addPitchIcon("tent", "ic_", "pitches_", false, pitchesContainer);
		}

		// A null count counts as 0, and a count of 0 or less hides the whole rental row instead of
		// showing a zero.
		Integer cabinNumber = camp.getCabinNumber() != null ? camp.getCabinNumber() : 0;
		if(cabinNumber > 0) {
			TextView cabinView = findViewById(R.id.cabinsValue);
			cabinView.setText(String.valueOf(cabinNumber));
			findViewById(R.id.cabinsImageView).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Toast.makeText(view.getContext(), view.getContext().getString(R.string.map_filter_cabins),
							Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			findViewById(R.id.rentalCabins).setVisibility(View.GONE);
		}

		Integer roomNumber = camp.getRoomNumber() != null ? camp.getRoomNumber() : 0;
		if(roomNumber > 0) {
			TextView roomView = findViewById(R.id.roomsValue);
			roomView.setText(String.valueOf(roomNumber));
			findViewById(R.id.roomsImageView).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Toast.makeText(view.getContext(), view.getContext().getString(R.string.map_filter_rooms),
							Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			findViewById(R.id.rentalRooms).setVisibility(View.GONE);
		}

		Integer caravanRentalNumber = camp.getCaravanRentalNumber() != null ? camp.getCaravanRentalNumber() : 0;
		if(caravanRentalNumber > 0) {
			TextView caravanView = findViewById(R.id.caravanRentalValue);
			caravanView.setText(String.valueOf(caravanRentalNumber));
			findViewById(R.id.caravanRentalImageView).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Toast.makeText(view.getContext(), view.getContext().getString(R.string.map_filter_caravans),
							Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			findViewById(R.id.rentalCaravan).setVisibility(View.GONE);
		}

		// camp night rentals
		final FlexboxLayout rentalContainer = findViewById(R.id.rentalLayout);
		// Glamping and holiday home icons appear only for a value of exactly 1; null or other
		// values add nothing to the rental container.
		if(camp.getGlampingRental() != null && camp.getGlampingRental() == 1) {
			addPitchIcon("glamping", "ic_", "map_filter_", true, rentalContainer);
		}

		if(camp.getHolidayHomeRental() != null && camp.getHolidayHomeRental() == 1) {
			addPitchIcon("holiday_home", "ic_", "map_filter_", true, rentalContainer);
		}

		// The loading dialog is closed once the main fields are filled; the photos, reviews and
		// links keep their own progress views.
		DialogHelper.dismissProgressDialog(this, progressDialog);

		// ratingTypeToRatings cannot be null here, because a total above 0 is only read from that
		// array. Each category row is filled from its "rating_value" and "rating_number" entries.
		if (totalRating > 0) {
			Map<String, String> ratingData = ratingTypeToRatings.get(Permissions.RATING_COMPLEX);
			if (ratingData != null) {
				((RatingBar) findViewById(R.id.complexRating)).setRating(Float.valueOf(ratingData.get("rating_value")));
				((TextView) findViewById(R.id.complexRatingNumber)).setText("(" + ratingData.get("rating_number") + ")");
			}

			ratingData = ratingTypeToRatings.get(Permissions.RATING_AMBIENCE);
			if (ratingData != null) {
				((RatingBar) findViewById(R.id.ambienceRating)).setRating(Float.valueOf(ratingData.get("rating_value")));
				((TextView) findViewById(R.id.ambienceRatingNumber)).setText("(" + ratingData.get("rating_number") + ")");
			}

			ratingData = ratingTypeToRatings.get(Permissions.RATING_LTF);
			if (ratingData != null) {
				((RatingBar) findViewById(R.id.ltfRating)).setRating(Float.valueOf(ratingData.get("rating_value")));
				((TextView) findViewById(R.id.ltfRatingNumber)).setText("(" + ratingData.get("rating_number") + ")");
			}

			ratingData = ratingTypeToRatings.get(Permissions.RATING_HUTS);
			if (ratingData != null) {
				((RatingBar) findViewById(R.id.hutsRating)).setRating(Float.valueOf(ratingData.get("rating_value")));
				((TextView) findViewById(R.id.hutsRatingNumber)).setText("(" + ratingData.get("rating_number") + ")");
			}

			ratingData = ratingTypeToRatings.get(Permissions.RATING_SANITARY);
			if (ratingData != null) {
				((RatingBar) findViewById(R.id.sanitaryRating)).setRating(Float.valueOf(ratingData.get("rating_value")));
				((TextView) findViewById(R.id.sanitaryRatingNumber)).setText("(" + ratingData.get("rating_number") + ")");
			}

			ratingData = ratingTypeToRatings.get(Permissions.RATING_CPR);
			if (ratingData != null) {
				((RatingBar) findViewById(R.id.cprRating)).setRating(Float.valueOf(ratingData.get("rating_value")));
				((TextView) findViewById(R.id.cprRatingNumber)).setText("(" + ratingData.get("rating_number") + ")");
			}

			View totalRatingRow = findViewById(R.id.totalRatingRow);
			// With ratings present, the total row becomes tappable and expands or collapses the
			// detailed rating rows.
			findViewById(R.id.ratingExpandIcon).setVisibility(View.VISIBLE);
			totalRatingRow.setOnClickListener(new RatingsCollapseListener());
			totalRatingRow.setBackground(getResources().getDrawable(R.drawable.list_click_effect));
		}

		boolean isPremium = Preferences.getGenericSetting(this, "premium_enabled", Boolean.class, Defaults.defaultFalse);
		// Offline, non-premium users get a no-reviews notice in place of the review list.
		// Otherwise CampInfoTask loads the reviews, passing 3, and reports to onCampInfoLoaded.
		if(!NetworkUtils.isNetworkConnected(this) && !isPremium) {
			findViewById(R.id.reviewProgress).setVisibility(View.GONE);
			((TextView) findViewById(R.id.reviewsStatusText)).setText(getString(R.string.no_offline_reviews));
			LinearLayout reviewStatusContainer = findViewById(R.id.reviewsStatusTextLayout);
			reviewStatusContainer.setVisibility(View.VISIBLE);
			((ImageView) reviewStatusContainer.findViewById(R.id.reviewsStatusBeforeIcon)).setImageResource(R.drawable.icon_connection);
			findViewById(R.id.allReviewsButton).setVisibility(View.GONE);
		} else {
			new CampInfoTask(this, mainContainer, 3, this).execute(new Integer[]{campId});
		}

		Button addButton = findViewById(R.id.addContactButton);
		addButton.setOnClickListener(new OpenDetailActionListener(getSupportFragmentManager()));

		addButton = findViewById(R.id.addReviewButton);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startReviewFlow();
			}
		});

		addButton = findViewById(R.id.uploadPhotoButton);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startPhotoUpload();
			}
		});

		addButton = findViewById(R.id.allReviewsButton);
		// A null index opens the full review list without preselecting a review; single review
		// rows pass their own index.
		addButton.setOnClickListener(new CampReviewsClickListener(campId, camp, null));

		final CampDetailsActivity activity = this;
		addButton = findViewById(R.id.reportErrorButton);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A stored member id opens the in-app report dialog labelled with the camp name
				// and id, such as "Name(42)". Without a member id an email draft is opened
				// instead, with the camp id in the subject.
				Integer memberId = Preferences.getGenericSetting(v.getContext(), "member_id", Integer.class, null);
				if (memberId != null) {
					ReportDialog reportDialog = new ReportDialog();
					String campName = camp != null ? camp.getName() : "";
					campName = campName + "(" + campId + ")";
					reportDialog.setReportInfo(activity, memberId, getString(R.string.report_error_title),
							getString(R.string.report_error_message) + " - " + campName, null, false, campName);
					reportDialog.show(getSupportFragmentManager(), "ReportDialog");
				} else {
					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.imprint_email_contact)));
					intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report_error_email_subject) + " " + campId);
					intent.putExtra(Intent.EXTRA_TEXT, "");
					Intent chooserIntent = Intent.createChooser(intent, "");
					startActivity(chooserIntent);
				}
			}
		});

		addButton = findViewById(R.id.dataReportButton);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startDataReport();
			}
		});
	}

	/**
	 * Performs the last action after the connection check.
	 */
	private void performPendingAction() {
		// Codes 2, 1, 3 and 4 stand for photo upload, review, data report and price edit, as set
		// by startPhotoUpload, startReviewFlow, startDataReport and onAddPriceClicked.
		if(lastAction == 2) {
			// When WRITE_EXTERNAL_STORAGE is not granted, the media or read-storage permissions
			// are requested under code 1, chosen by API level, and onRequestPermissionsResult
			// launches the picker once all are granted.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				if (Build.VERSION.SDK_INT >= photoPickerMinSdk) {
					ActivityCompat.requestPermissions(this, Permissions.MEDIA_PERMISSIONS,
							1);
				} else {
					ActivityCompat.requestPermissions(this, Permissions.READ_STORAGE_PERMISSIONS,
							1);
				}
			} else {
				launchPhotoPicker();
			}
		} else if(lastAction == 1) {
			openReviewActivity();
		} else if(lastAction == 3) {
			openCampDataActivity();
		} else if(lastAction == 4) {
			openEditPriceDialog();
		}
	}

	/**
	 * Launches the android photo picker or, on older api levels, an image chooser.
	 */
	private void launchPhotoPicker() {
		// This SDK check matches the one that registered photoPickerLauncher in onCreate. The
		// legacy branch returns to onActivityResult with request code 0.
		if (Build.VERSION.SDK_INT >= photoPickerMinSdk) {
			photoPickerLauncher.launch(new PickVisualMediaRequest.Builder()
					.setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
					.build());
		} else {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			startActivityForResult(Intent.createChooser(intent, getString(R.string.title_select_photo)), 0);
		}
	}

	/**
	 * Opens the dialog to edit a price of the camp.
	 */
	private void openEditPriceDialog() {
		try {
			// The locale is built from the app's language and country string resources and passed
			// to the price dialog.
			Locale locale = new Locale(getString(R.string.language_short), getString(R.string.country_short));
			PriceEditDialog dialog = new PriceEditDialog();
			dialog.configure(null, campId, camp.getCountry(), locale, this);

			dialog.show(getSupportFragmentManager(), "EditPriceDialog");
		} catch (IllegalStateException e) {
			Log.w(getClass().getName(), "activity already gone, login will not be opened", e);
		}
	}

	/**
	 * Sets the last action and checks the connection before launching the photo picker.
	 */
	private void startPhotoUpload() {
		// The progress dialog covers the connection check and is dismissed in onConnectionChecked.
		progressDialog.show();
		lastAction = 2;
		new ConnectivityTask(this, callback, false).execute();
	}

	/**
	 * Performs the pending action if connected, otherwise opens the login dialog when a network is available.
	 */
	@Override
	public void onConnectionChecked(boolean connected) {
		// When connected, the stored action runs now. Otherwise the login dialog opens only if a
		// network exists, and a successful login runs the action through onLoginFinished; with no
		// network nothing further happens.
		DialogHelper.dismissProgressDialog(this, progressDialog);

		if(connected) {
			performPendingAction();
		} else {
			if(NetworkUtils.isNetworkConnected(this)) {
				LoginDialog loginDialog;
				try {
					loginDialog = new LoginDialog();
					loginDialog.setLoginListener(this);
					loginDialog.show(getSupportFragmentManager(), "LoginDialog");
				} catch (IllegalStateException e) {
					Log.w(CampDetailsActivity.class.getName(), "CampDetailsActivity already gone, login will not be opened", e);
				}
			}
		}
	}

	@Override
	public void onLoginFinished(boolean loginSuccessful) {
		// A failed or cancelled login leaves the pending action undone.
		if(loginSuccessful) {
			performPendingAction();
		}
	}

	/**
	 * Sets the last action to open review and checks the connection to see if the member can add a review.
	 */
	private void startReviewFlow() {
		// A stored member id skips the connection check and opens the review screen directly.
		Integer memberId = Preferences.getGenericSetting(this, "member_id", Integer.class, null);
		if(memberId == null) {
			progressDialog.show();
			lastAction = 1;
			new ConnectivityTask(this, callback, false).execute();
		} else {
			openReviewActivity();
		}
	}

	/**
	 * Opens the review activity for the shown camp.
	 */
	private void openReviewActivity() {
		Intent intent = new Intent(this, CampReviewActivity.class);

		Bundle bundle = new Bundle();
		bundle.putInt("id", campId);

		intent.putExtras(bundle);

		startActivity(intent);
	}

	/**
	 * Sets the last action and checks the connection before opening the price edit dialog.
	 */
	@Override
	public void onAddPriceClicked() {
		// Code 4 makes performPendingAction open the price edit dialog after the check.
		progressDialog.show();
		lastAction = 4;
		new ConnectivityTask(this, callback, false).execute();
	}

	/**
	 * Sets the last action and checks the connection before opening the camp data overview.
	 */
	private void startDataReport() {
		progressDialog.show();
		lastAction = 3;
        new ConnectivityTask(this, callback, false).execute();
	}

	/**
	 * Shows the camp data overview.
	 */
	private void openCampDataActivity() {
		Intent intent = new Intent(this, CampDataActivity.class);

		Bundle bundle = new Bundle();
		bundle.putInt("id", campId);
		// The name goes along with the id so the target screen can show it.
		bundle.putString("name", camp.getName());

		intent.putExtras(bundle);

		startActivity(intent);
	}

	/**
	 * Calculates the distance between camp and user location on the phone and then adds the ad box.
	 */
	public void fetchDistance(final double campLat, final double campLon) {

		// Each of the success, failure and unavailable paths ends in addAdBox, passing the user
		// location when one is known and null otherwise.
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
			FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

			fusedLocationClient.getLastLocation()
					.addOnSuccessListener(this, new OnSuccessListener<Location>() {
						@Override
						public void onSuccess(Location userLocation) {
							Log.d(getClass().getName(), "location onSuccess() " + userLocation);

							// the last known location may be null
							if (userLocation != null) {
								// The distance is rounded to whole kilometers for display; 12.6 km
								// shows as "13 km".
								float distance = GeoUtils.haversineDistanceKm(campLat, campLon,
										userLocation.getLatitude(), userLocation.getLongitude());
								TextView distanceView = findViewById(R.id.distanceValue);
								distanceView.setText(Math.round(distance) + " km");
							}

							addAdBox(userLocation);
						}
					})
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(@NonNull Exception e) {
							Log.d(getClass().getName(), "location onFailure()", e);

							addAdBox(null);
						}
					});

		} else {
			addAdBox(null);
		}
	}

	/**
	 * Shows the loaded camp photos in the pager or a status text if there are none.
	 */
	@Override
	public void onCampListLoaded(ChoiceResult choiceResult) {
		// A null result is treated as a missing connection and shows the offline text; an empty
		// list invites the user to upload a photo.
		findViewById(R.id.photosProgress).setVisibility(View.GONE);

		if(choiceResult != null) {
			if(choiceResult.getChoices().size() > 0) {
				ArrayList<String> urls = new ArrayList<>();
				ArrayList<String> labels = new ArrayList<>();
				photoPager = findViewById(R.id.photoPager);
				// Values and labels are collected in matching order, so the adapter can pair each
				// photo with its label by index.
				for(ChoiceOption choiceOption : choiceResult.getChoices()) {
					urls.add(choiceOption.getValue());
					labels.add(choiceOption.getLabel());
				}
				PhotoPagerAdapter adapter = new PhotoPagerAdapter(getSupportFragmentManager(), urls, labels);
				photoPager.setAdapter(adapter);
				photoPager.setOffscreenPageLimit(3);
				// The page saved before recreation is restored once the adapter exists.
				photoPager.setCurrentItem(pagePosition);

				CirclePageIndicator titleIndicator = findViewById(R.id.photoPagerIndicator);
				titleIndicator.setViewPager(photoPager);

				photoPager.setVisibility(View.VISIBLE);
				titleIndicator.setVisibility(View.VISIBLE);
				findViewById(R.id.photoPagerGradient).setVisibility(View.VISIBLE);
			} else {
				LinearLayout photoStatusContainer = findViewById(R.id.photoStatusTextLayout);
				ImageView imageView = photoStatusContainer.findViewById(R.id.photoStatusAfterIcon);
				imageView.setVisibility(View.VISIBLE);
				photoStatusContainer.setVisibility(View.VISIBLE);
				photoStatusContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startPhotoUpload();
					}
				});
				// Without photos the photo area is set to wrap its content, so it shrinks to the
				// status line.
				FrameLayout container = findViewById(R.id.photosLayout);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				container.setLayoutParams(params);
			}
		} else {
			LinearLayout photoStatusContainer = findViewById(R.id.photoStatusTextLayout);
			TextView statusText = findViewById(R.id.photoStatusText);
			statusText.setText(getString(R.string.no_internet_connection_photos));
			ImageView beforeImage = photoStatusContainer.findViewById(R.id.photoStatusBeforeIcon);
			beforeImage.setImageResource(R.drawable.icon_connection);
			photoStatusContainer.setVisibility(View.VISIBLE);
			FrameLayout container = findViewById(R.id.photosLayout);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			container.setLayoutParams(params);
		}
	}

	/**
	 * Shows the loaded reviews and the review facts or a status text.
	 */
	@Override
	public void onCampInfoLoaded(CampSearchResult campSearchResult) {
		// A null result shows the offline text and hides the all-reviews button. An empty review
		// list shows a status that starts the review flow when tapped.
		LinearLayout reviewsContainer = findViewById(R.id.reviewsLayout);
		reviewsContainer.findViewById(R.id.reviewProgress).setVisibility(View.GONE);

		final LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		if(campSearchResult != null) {
			List<CampRecord> reviews = campSearchResult.getReviews();
			View lastLine = null;
			if (campSearchResult != null && reviews.size() > 0) {
				int number = 0;
				// Each row carries its list index, so tapping it opens the review list at that
				// review.
				for (CampRecord review : reviews) {
					View reviewRow = inflater.inflate(R.layout.list_row_detail_review, null);
					reviewRow.setLayoutParams(params);

					reviewRow.setOnClickListener(new CampReviewsClickListener(campId, camp, number));

					Float rating = review.getRating();
					RatingBar ratingBar = reviewRow.findViewById(R.id.ratingBar);
					if (rating != null) {
						ratingBar.setRating(rating);
					} else {
						ratingBar.setVisibility(View.GONE);
					}

					String nickName = review.getNickname();
					TextView textView = reviewRow.findViewById(R.id.userName);
					if (nickName != null) {
						textView.setText(nickName);
					} else {
						textView.setVisibility(View.GONE);
					}

					String contentText = review.getComment();

					if (contentText != null) {
						// Comments longer than 75 characters are cut; a 100-character comment
						// becomes its first 75 characters plus "...", 78 in total.
						if (contentText.length() > 75) {
							contentText = contentText.substring(0, 75) + "...";
						}
						textView = reviewRow.findViewById(R.id.comment);
						textView.setText(contentText);
					}

					reviewsContainer.addView(reviewRow);
					// lastLine always points at the separator of the most recently added row, so
					// the separator under the final row can be hidden at the end.
					lastLine = reviewRow.findViewById(R.id.lastLine);
					number++;
				}
			} else {
				LinearLayout reviewStatusContainer = findViewById(R.id.reviewsStatusTextLayout);
				reviewStatusContainer.setVisibility(View.VISIBLE);
				reviewStatusContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						startReviewFlow();
					}
				});
				findViewById(R.id.allReviewsButton).setVisibility(View.GONE);
			}

			boolean reviewFactsAdded = false;
			if (campSearchResult.getWouldIReturnTotalVotes() != null && campSearchResult.getWouldIReturnYesVotes() != null) {
				View factRow;
				TextView textView;

				final View facsDividerRow = inflater.inflate(R.layout.list_row_detail_head, null);
				facsDividerRow.setLayoutParams(params);
				textView = facsDividerRow.findViewById(R.id.headText);
				textView.setText(getString(R.string.rating_facts));

				reviewsContainer.addView(facsDividerRow);

				factRow = inflater.inflate(R.layout.list_row_detail_review_fact, null);
				factRow.setLayoutParams(params);
				textView = factRow.findViewById(R.id.factContent);
				textView.setText(getString(R.string.output_text_would_i_return, campSearchResult.getWouldIReturnYesVotes(),
						campSearchResult.getWouldIReturnTotalVotes()));
				reviewsContainer.addView(factRow);
				lastLine = factRow.findViewById(R.id.lastLine);

				reviewFactsAdded = true;
			}

			if (campSearchResult.getFactTotalVotes() != null && campSearchResult.getFactTotalVotes().size() > 0) {
				View factRow;
				TextView textView;

				if (!reviewFactsAdded) {
					final View facsDividerRow = inflater.inflate(R.layout.list_row_detail_head, null);
					facsDividerRow.setLayoutParams(params);
					textView = facsDividerRow.findViewById(R.id.headText);
					textView.setText(getString(R.string.rating_facts));

					reviewsContainer.addView(facsDividerRow);
				}

				Map<Atmosphere, Integer> totalVotes = campSearchResult.getFactTotalVotes();
				Map<Atmosphere, Integer> yesVotes = campSearchResult.getFactYesVotes();

				for (Atmosphere type : totalVotes.keySet()) {
					// Only types with a yes count are shown. Each uses the string "output_text_"
					// plus the type code, formatted with the yes count and the total for that
					// type.
					Integer yesCount = yesVotes.get(type);

					if (yesCount != null) {
						int stringId = getResources().getIdentifier("output_text_" + type.getCode(), "string", getPackageName());
						String content = getResources().getString(stringId, yesCount, totalVotes.get(type));
						factRow = inflater.inflate(R.layout.list_row_detail_review_fact, null);
						factRow.setLayoutParams(params);
						textView = factRow.findViewById(R.id.factContent);
						textView.setText(content);
						reviewsContainer.addView(factRow);
						lastLine = factRow.findViewById(R.id.lastLine);
					}
				}
			}

			// Hiding the last separator keeps the final row from ending in a divider line.
			if (lastLine != null) {
				lastLine.setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.allReviewsButton).setVisibility(View.GONE);
			LinearLayout reviewStatusContainer = findViewById(R.id.reviewsStatusTextLayout);
			TextView statusText = findViewById(R.id.reviewsStatusText);
			statusText.setText(getString(R.string.no_internet_connection_reviews));
			ImageView reviewBeforeImage = reviewStatusContainer.findViewById(R.id.reviewsStatusBeforeIcon);
			reviewBeforeImage.setImageResource(R.drawable.icon_connection);
			reviewStatusContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Adds link buttons for the loaded booking and external urls.
	 */
	@Override
	public void onBookingUrlsLoaded(CampUrls campUrls) {
		Log.d(getClass().getName(), "onCreate() opening uri in campUrls = " + campUrls);
		if(campUrls != null) {
			// The booking row and its separator appear only when at least one booking link exists.
			if (campUrls.getBookingUrls() != null && campUrls.getBookingUrls().size() > 0) {
				findViewById(R.id.bookingRow).setVisibility(View.VISIBLE);
				findViewById(R.id.bookingRowSeparator).setVisibility(View.VISIBLE);
				LinearLayout container = findViewById(R.id.bookingUrlLayout);
				final LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, (int) getResources().getDimension(R.dimen.content_margin_small), 0, 0);

				for(final BookingUrl bookingUrl : campUrls.getBookingUrls()) {
					final BookingSource bookingSource = bookingUrl.getBookingType();
					final TextView linkView = (TextView) inflater.inflate(R.layout.element_camp_ext_url_button, null);
					// The owner's own booking link gets a localized label; other sources show
					// their label, and each label gets a trailing " >".
					if(BookingSource.OWNER.equals(bookingSource)) {
						linkView.setText(getString(R.string.booking_link_owner) + " >");
					} else {
						linkView.setText(bookingSource.getLabel() + " >");
					}
					linkView.setLayoutParams(params);
					linkView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// A referral statistic is sent before the link opens. A missing
							// handler app raises ActivityNotFoundException, which is recorded in
							// Crashlytics instead of crashing.
							new ReferralStatTask(v.getContext(), bookingUrl.getBookingType().getCode(), camp.getCountry()).execute();
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(bookingUrl.getUrl()));
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								FirebaseCrashlytics.getInstance().recordException(e);
							}
						}
					});
					container.addView(linkView);
				}
			}
			if(campUrls.getExternalUrls() != null && campUrls.getExternalUrls().size() > 0) {
				// External links get a row only when at least one exists; each shows its service
				// label, sends a referral statistic and opens its URL when tapped.
				TableRow externalUrlsRow = findViewById(R.id.externalUrlsTablRow);
				externalUrlsRow.setVisibility(View.VISIBLE);
				LinearLayout container = findViewById(R.id.externalUrlLayout);
				final LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				boolean firstLinkAdded = false;
				for(final ExternalUrl externalUrl : campUrls.getExternalUrls()) {
					final MapService mapService = externalUrl.getExternalUrlType();
					final TextView linkView = (TextView) inflater.inflate(R.layout.element_camp_ext_url_button, null);
					linkView.setText(mapService.getLabel() + " >");
					linkView.setLayoutParams(params);
					linkView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							new ReferralStatTask(v.getContext(), externalUrl.getExternalUrlType().getCode(), camp.getCountry()).execute();

							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(externalUrl.getUrl()));
							startActivity(intent);
						}
					});
					container.addView(linkView);

					// all links after the first one get a top margin
					if(!firstLinkAdded) {
						params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						params.setMargins(0, (int) getResources().getDimension(R.dimen.content_margin_small), 0, 0);
						firstLinkAdded = true;
					}
				}
			}
		}
	}
}
