/*
 * Loads the user's messages and lists them. If the device is online, onCreate shows a progress
 * dialog and runs ConnectivityTask. A positive check starts LoadMessagesTask; a negative check on
 * an online device opens LoginDialog, and a successful login starts the same load.
 * onMessagesLoaded closes the progress dialog, sets the toolbar title and fills the list.
 */
package de.calvavio.norcamps;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import de.calvavio.norcamps.adapters.MessageAdapter;
import de.calvavio.norcamps.api.camp.Message;
import de.calvavio.norcamps.r0.MessageStatus;
import de.calvavio.norcamps.dialogs.LoginDialog;
import de.calvavio.norcamps.gui.BannerAds;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.result.task.ConnectivityTask;
import de.calvavio.norcamps.result.task.LoginTask;
import de.calvavio.norcamps.task.member.LoadMessagesTask;
import de.calvavio.norcamps.util.NetworkUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MessagesActivity extends AppCompatActivity
        implements LoadMessagesTask.MessagesListener, ConnectivityTask.ConnectivityCallback, LoginTask.LoginListener {
    /**
     * Shared across the async callbacks: it is shown before each load and dismissed when messages
     * arrive or the connectivity check fails.
     */
    private ProgressDialog progressDialog;


    @Override
    public void onLoginFinished(boolean loginSuccess) {
        // A failed login triggers nothing further; the progress dialog was already dismissed in
        // onConnectionChecked.
        if (loginSuccess) {
            progressDialog.show();
            // Requests messages in the NEW, RECEIVED and READ states with the arguments 100 and 0;
            // onConnectionChecked makes the identical call.
            LoadMessagesTask task = new LoadMessagesTask(this, this, 100, 0,
                    Arrays.asList(MessageStatus.NEW.getValue(),
                            MessageStatus.RECEIVED.getValue(), MessageStatus.READ.getValue()));
            task.execute();
        }
    }

    @Override
    public void onConnectionChecked(boolean isConnected) {
        if (isConnected) {
            LoadMessagesTask task = new LoadMessagesTask(this, this, 100, 0,
                    Arrays.asList(MessageStatus.NEW.getValue(),
                            MessageStatus.RECEIVED.getValue(), MessageStatus.READ.getValue()));
            task.execute();
        } else {
            // The device has a network but the check came back negative, so the user is asked to
            // log in. Without any network, nothing appears beyond the dismissed dialog.
            DialogHelper.dismissProgressDialog(this, progressDialog);
            if (NetworkUtils.isNetworkConnected(this)) {
                LoginDialog loginDialog = new LoginDialog();
                loginDialog.setLoginListener(this);
                try {
                    loginDialog.show(getSupportFragmentManager(), "LoginDialog");
                } catch (IllegalStateException e) {
                    Log.w(MessagesActivity.class.getName(),
                            "parent view already gone, dialog will not be opened", e);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        setProgressBarIndeterminateVisibility(true);
        setProgressBarVisibility(true);


        progressDialog = DialogHelper.createProgressDialog(this, getString(R.string.loading));

        BannerAds.addBanner(this, R.id.mainSurroundLayout, R.id.messageList, 1, null);

        // Without a network the check never runs and only a message is shown, so none of the
        // callbacks above fire.
        if (NetworkUtils.isNetworkConnected(this)) {
            progressDialog.show();
            new ConnectivityTask(this, this, true).execute();
        } else {
            DialogHelper.showMessage(this, getString(R.string.warning_no_internet_connection_message));
        }
    }

    @Override
    public void onMessagesLoaded(List<Message> messages) {
        DialogHelper.dismissProgressDialog(this, progressDialog);
        // setup toolbar
        ActionBar actionBar = getSupportActionBar();
        // The title is set only here, after loading has finished.
        DialogHelper.setupToolbarTitle(actionBar, getLayoutInflater(), getString(R.string.title_messages), getResources());

       // A null or empty result leaves the list without an adapter. The adapter's locale is built
       // from the language and country string resources.
       if (messages != null && messages.size() > 0) {
           Locale locale = new Locale(getString(R.string.language_short), getString(R.string.country_short));
            MessageAdapter adapter =
                    new MessageAdapter(MessagesActivity.this, messages, locale, MessagesActivity.this);

            ListView listView = findViewById(R.id.messageList);
            listView.setVisibility(View.VISIBLE);
            listView.setAdapter(adapter);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DialogHelper.dismissDialog(progressDialog);
    }
}
