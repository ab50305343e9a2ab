/*
 * Sends a review's helpful vote each time its toggle changes. When the device reports a network, a
 * progress dialog is shown and a connectivity check runs first. Its callback then submits at once,
 * offers a login dialog, or submits anyway if the network dropped. A successful login submits the
 * vote. Each submission is a new ReviewHelpfulTask carrying the latest checked state and the
 * review id.
 */
package de.calvavio.norcamps.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.widget.CompoundButton;

import androidx.fragment.app.FragmentActivity;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.dialogs.LoginDialog;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.result.task.ConnectivityTask;
import de.calvavio.norcamps.result.task.LoginTask;
import de.calvavio.norcamps.tasks.review.ReviewHelpfulTask;
import de.calvavio.norcamps.util.NetworkUtils;

public class HelpfulToggleListener implements CompoundButton.OnCheckedChangeListener, ConnectivityTask.ConnectivityCallback, LoginTask.LoginListener {

    private Context context;
    /**
     * Holds the latest checked state; the later callbacks read it, so a second toggle before they
     * run changes the vote they send.
     */
    private Boolean helpful;
    private Integer reviewId;
    private ReviewHelpfulTask.ReviewHelpfulCallback callback;
    private ProgressDialog progressDialog;

    public HelpfulToggleListener(Context context, Integer reviewId, ReviewHelpfulTask.ReviewHelpfulCallback callback) {
        this.context = context;
        this.reviewId = reviewId;
        this.callback = callback;
        // Created once and reused for every toggle.
        this.progressDialog = DialogHelper.createProgressDialog(context, context.getString(R.string.loading_sent));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.d(HelpfulToggleListener.class.getName(), "setting helpful " + isChecked);
        helpful = isChecked;
        submitHelpful();
    }

    private void submitHelpful() {
        if (NetworkUtils.isNetworkConnected(context)) {
            progressDialog.show();
            // check connection
            ConnectivityTask connTask = new ConnectivityTask(context, this, true);
            connTask.execute();
        } else {
            // no internet -> let ReviewHelpfulTask handle this
            ReviewHelpfulTask helpfulTask = new ReviewHelpfulTask(context, helpful, callback);
            helpfulTask.execute(reviewId);
        }
    }

    @Override
    public void onConnectionChecked(boolean connected) {
        // Dismissed first on every outcome, because it was shown before the check started.
        DialogHelper.dismissDialog(progressDialog);
        if (connected) {
            // server reachable, submit right away
            ReviewHelpfulTask helpfulTask = new ReviewHelpfulTask(context, helpful, callback);
            helpfulTask.execute(reviewId);
        } else if (NetworkUtils.isNetworkConnected(context)) {
            // the network connection was there, but the connection check failed => offer user to sign in
            LoginDialog loginDialog = new LoginDialog();
            loginDialog.setLoginListener(this);
            // The cast requires the context to be a FragmentActivity; the dialog reports back
            // through onLoginFinished.
            loginDialog.show(((FragmentActivity) context).getSupportFragmentManager(), "LoginDialog");
        } else {
            // the network dropped meanwhile -> let ReviewHelpfulTask handle this
            ReviewHelpfulTask helpfulTask = new ReviewHelpfulTask(context, helpful, callback);
            helpfulTask.execute(reviewId);
        }
    }

    @Override
    public void onLoginFinished(boolean succeeded) {
        // When login does not succeed the vote is not sent and the toggle is not reset.
        if (succeeded) {
            ReviewHelpfulTask helpfulTask = new ReviewHelpfulTask(context, helpful, callback);
            helpfulTask.execute(reviewId);
        }
    }
}
