/*
 * Lists the member's uploaded photos. It extends AppCompatActivity directly, so no presenters are
 * notified of its lifecycle. The flow matches the user data screen: with a network, onCreate shows
 * a progress dialog and runs a connectivity check; success loads the entries, failure with a
 * network opens a login dialog whose success loads them. onEntriesLoaded builds the adapter and
 * list and hides every progress indicator.
 */
package de.calvavio.norcamps;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import de.calvavio.norcamps.adapters.UserPhotoAdapter;
import de.calvavio.norcamps.api.camp.MemberPhotoList;
import de.calvavio.norcamps.dialogs.LoginDialog;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.result.task.ConnectivityTask;
import de.calvavio.norcamps.result.task.LoginTask;
import de.calvavio.norcamps.task.member.LoadEntriesTask;
import de.calvavio.norcamps.util.NetworkUtils;

import java.util.Locale;

public class UserPhotosActivity extends AppCompatActivity implements LoadEntriesTask.EntriesListener,
		ConnectivityTask.ConnectivityCallback, LoginTask.LoginListener {

	private ProgressDialog progressDialog;
	private UserPhotoAdapter photoAdapter;

	@Override
	public void onLoginFinished(final boolean loggedIn) {
		if (loggedIn) {
			// The progress dialog was dismissed when the check failed, so it is shown again for
			// this load.
			this.progressDialog.show();
			new LoadEntriesTask(this, this).execute();
		}
	} // onLoginFinished()


	@Override
	public void onEntriesLoaded(final MemberPhotoList photos) {
		// Dismissed even when photos is null, in which case the list keeps no adapter.
		DialogHelper.dismissProgressDialog(UserPhotosActivity.this, this.progressDialog);
		if (photos != null) {
			// The locale comes from the language and country string resources, so the adapter
			// follows the app's translated resources, not the device setting.
			Locale locale = new Locale(getString(R.string.language_short), getString(R.string.country_short));
			photoAdapter = new UserPhotoAdapter(this, photos, locale);
			ListView listView = findViewById(R.id.photoList);
			listView.setAdapter(photoAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
					// item clicks have no action
				}
			});
		}
		// Runs on both success and null so the window progress indicators set in onCreate are
		// always turned off.
		setProgressBarIndeterminateVisibility(false);
		setProgressBarVisibility(false);
	} // onEntriesLoaded()



	@Override
	public void onConnectionChecked(final boolean connected) {
		if (connected) {
			new LoadEntriesTask(UserPhotosActivity.this, this).execute();
		} else{
			DialogHelper.dismissProgressDialog(UserPhotosActivity.this, this.progressDialog);
			// The login dialog is offered only when the device has a network; otherwise only the
			// progress dialog closes.
			if (NetworkUtils.isNetworkConnected(UserPhotosActivity.this)) {
				LoginDialog f = new LoginDialog();
				f.setLoginListener(UserPhotosActivity.this);
				try{
					f.show(this.getSupportFragmentManager(), "LoginDialog");
				} catch (final IllegalStateException e) {
					Log.w(UserPhotosActivity.class.getName(), "parent view already gone, dialog will not be opened", e);
				}
			}
		}
	} // onConnectionChecked()



	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_photos);
		setProgressBarIndeterminateVisibility(true);
		setProgressBarVisibility(true);
		this.progressDialog = DialogHelper.createProgressDialog(this, getString(R.string.loading));

		// setup title in toolbar
		DialogHelper.setupToolbarTitle(getSupportActionBar(), getLayoutInflater(),
			getString(R.string.title_my_photos), getResources());


		// With no network at start, only a warning is shown and nothing is loaded.
		if (NetworkUtils.isNetworkConnected(UserPhotosActivity.this)) {
			this.progressDialog.show();
			new ConnectivityTask(UserPhotosActivity.this, this, true).execute();
		} else {
			DialogHelper.showMessage(this, getString(R.string.warning_no_internet_connection_message));
		}
	} // onCreate()


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the progress dialog if a load is still running when the activity is destroyed.
		DialogHelper.dismissDialog(this.progressDialog);
	} // onDestroy()

} // class UserPhotosActivity
