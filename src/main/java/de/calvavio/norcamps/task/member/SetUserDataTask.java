/*
 * Saves the member's email, nickname and newsletter flag through ApiClient.sendOrQueue, showing a
 * progress dialog from construction until onPostExecute. The result carries status 1 when the call
 * returns and 0 on any caught failure, along with a message where one applies. onPostExecute
 * closes the dialog, shows the message and reports the status to the optional listener.
 */
package de.calvavio.norcamps.task.member;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.api.ApiClient;
import de.calvavio.norcamps.api.NoConnectionException;
import de.calvavio.norcamps.exception.ApiException;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.result.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class SetUserDataTask extends AsyncTask<Void, Void, Result<Integer>> {

    private Context context;
    private ProgressDialog progressDialog;
    private String email;
    private String nickname;
    private boolean newsletter;
    private UserDataListener listener;


    public interface UserDataListener {
        void onUserDataSaved(int status);
    }


    public SetUserDataTask(Context context, String email, String nickname, boolean newsletter, UserDataListener listener) {
        this.context = context;
        this.email = email;
        this.nickname = nickname;
        this.newsletter = newsletter;
        this.listener = listener;

        // The dialog is visible as soon as the task is created, before execute() runs.
        progressDialog = DialogHelper.createProgressDialog(context, this.context.getString(R.string.loading_sent));
        progressDialog.show();
    }


    @Override
    protected Result<Integer> doInBackground(Void... params) {
        try {
            JSONObject data = new JSONObject();
            data.put("email", email);
            data.put("nickname", nickname);
            // The boolean is sent as 1 or 0, not as a JSON boolean.
            data.put("newsletter", newsletter ? 1 : 0);

            ApiClient.sendOrQueue(context, "member.set.data", data, null);

            return new Result<Integer>(1, null, null);

        } catch (ApiException e) {
            Integer code = e.getCode();
            // ApiException is logged twice, once as an error with its message and once as a
            // warning below, under different tags.
            Log.e("SetUserdataTask", "doInBackground() " + e.getMessage(), e);
            String message = null;
            if (code != null) {
                // A message is built only when the exception has a code; otherwise the user sees
                // no dialog even though the status is 0.
                message = e.buildMessage(context);
            }
            Log.w(SetUserDataTask.class.getName(), e);
            return new Result<Integer>(0, e, message);
        } catch (JSONException e) {
            Log.w(SetUserDataTask.class.getName(), e);
            return new Result<Integer>(0, e, "json error");
        } catch (NoConnectionException e) {
            Log.w(SetUserDataTask.class.getName(), e);
            // Unlike the load tasks, a missing connection here counts as a failure and shows the
            // localized no-internet warning.
            return new Result<Integer>(0, e, context.getString(R.string.warning_no_internet_connection_message));
        }
    }

    protected void onPostExecute(Result<Integer> result) {

        DialogHelper.dismissDialog(progressDialog);

        if (result.getMessage() != null) {
            DialogHelper.showMessage(context, result.getMessage());
        }

        // The value is always 1 or 0 on the paths above, so unboxing to int is safe from null.
        if (listener != null) listener.onUserDataSaved(result.getValue());
    }
}
