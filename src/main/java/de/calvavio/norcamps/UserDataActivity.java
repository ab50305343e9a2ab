/*
 * Screen for viewing and editing the member's email, nickname and newsletter choice. onCreate
 * shows a progress dialog and runs a connectivity check only when the device has a network; a
 * positive result loads the member, a negative one with a network offers a login dialog whose
 * success loads the member. onMemberLoaded fills the fields and enables saving; saving sends the
 * current field values, and the result returns through onUserDataSaved. The single progress dialog
 * is shown before each load and dismissed when the load ends, when the check fails, or on destroy.
 */
package de.calvavio.norcamps;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import de.calvavio.norcamps.api.camp.Account;
import de.calvavio.norcamps.dialogs.LoginDialog;
import de.calvavio.norcamps.dialogs.ResetPasswordDialog;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.result.task.ConnectivityTask;
import de.calvavio.norcamps.result.task.LoginTask;
import de.calvavio.norcamps.task.member.LoadMemberTask;
import de.calvavio.norcamps.task.member.SetUserDataTask;
import de.calvavio.norcamps.util.NetworkUtils;

public class UserDataActivity extends LifecycleActivity implements LoadMemberTask.MemberListener,
		SetUserDataTask.UserDataListener, ConnectivityTask.ConnectivityCallback, LoginTask.LoginListener {

	private ProgressDialog progressDialog;
	/**
	 * Created once with the activity so the email from the loaded member can be handed to it
	 * before the user opens it.
	 */
	private final ResetPasswordDialog resetPasswordDialog = new ResetPasswordDialog();


	@Override
	public void onMemberLoaded(final Account member) {
		// Dismissed whether or not a member came back; on null the fields stay empty and saving is
		// not enabled here.
		DialogHelper.dismissProgressDialog(this, this.progressDialog);
		if (member != null) {
			findViewById(R.id.saveButton).setEnabled(true);
			((EditText) findViewById(R.id.emailInput)).setText(member.getEmail());
			this.resetPasswordDialog.setEmail(member.getEmail());
			((EditText) findViewById(R.id.nicknameInput)).setText(member.getNickname());
			((CheckBox) findViewById(R.id.newsletterInput)).setChecked(member.isNewsletter());
		}
	} // onMemberLoaded()


	@Override
	public void onLoginFinished(final boolean loggedIn) {
		if (loggedIn) {
			// The dialog was dismissed in onConnectionChecked, so it is shown again for the
			// reload; a failed login leaves the screen idle.
			this.progressDialog.show();
			new LoadMemberTask(this, this).execute();
		}
	} // onLoginFinished()

	// save Userdata


	@Override
	public void onUserDataSaved(final int result) {

		// Stores what is in the fields now, not what was sent, and only when the data was sent or
		// queued.
		if (result != 1) {
			// Any other result, for example 0, leaves the stored email and nickname as they were.
			return;
		}
		final EditText emailInput = findViewById(R.id.emailInput);
		final EditText nicknameInput = findViewById(R.id.nicknameInput);
		// Data persistent storage
		Preferences.setGenericSetting(this, "user_email", emailInput.getText().toString());
		Preferences.setGenericSetting(this, "member_nick", nicknameInput.getText().toString());
	} // onUserDataSaved()

	@Override
	public void onConnectionChecked(final boolean connected) {
		if (connected) {
			// The progress dialog stays open until onMemberLoaded dismisses it.
			new LoadMemberTask(UserDataActivity.this, this).execute();
		} else {
			DialogHelper.dismissProgressDialog(this, this.progressDialog);
			// Without any network only the progress dialog is dismissed; the login dialog is
			// offered only when the device is online but the check failed.
			if (NetworkUtils.isNetworkConnected(UserDataActivity.this)) {
				LoginDialog f = new LoginDialog();
				f.setLoginListener(UserDataActivity.this);
				try {
					f.show(this.getSupportFragmentManager(), "LoginDialog");
				} catch (final IllegalStateException e) {
					Log.w(UserDataActivity.class.getName(), "parent view already gone, dialog will not be opened", e);
				}
			}
		}
	} // onConnectionChecked()


	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_data);
		setProgressBarIndeterminateVisibility(true);
		setProgressBarVisibility(true);
		this.progressDialog = DialogHelper.createProgressDialog(this, getString(R.string.loading));

		// setup title in toolbar
		DialogHelper.setupToolbarTitle(getSupportActionBar(), getLayoutInflater(), getString(R.string.title_my_data), getResources());

		findViewById(R.id.forgotPasswordButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				UserDataActivity.this.resetPasswordDialog.show(UserDataActivity.this.getSupportFragmentManager(), "ResetPasswordDialog");
			}
		});

		final EditText emailInput = findViewById(R.id.emailInput);
		final EditText nicknameInput = findViewById(R.id.nicknameInput);
		final CheckBox newsletterInput = findViewById(R.id.newsletterInput);
		final UserDataActivity activity = this;
		// The activity serves as both context and result listener; values are read when the button
		// is clicked, not at creation.
		findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				new SetUserDataTask(
					activity,
					emailInput.getText().toString(),
					nicknameInput.getText().toString(),
					newsletterInput.isChecked(),
					activity
				).execute();
			}
		});



		// Offline at start means no progress dialog and no load, only a warning, and the fields
		// stay empty.
		if (NetworkUtils.isNetworkConnected(UserDataActivity.this)) {
			this.progressDialog.show();
			new ConnectivityTask(UserDataActivity.this, this, true).execute();
		} else {
			DialogHelper.showMessage(this, getString(R.string.warning_no_internet_connection_message));
		}
	} // onCreate()


	@Override
	public void onDestroy() {
		super.onDestroy();
		// The progress dialog is dismissed here so it does not outlive the activity's window.
		DialogHelper.dismissDialog(this.progressDialog);
	} // onDestroy()


	@Override
	protected void onStop() {
		super.onStop();
	} // onStop()
} // class UserDataActivity
