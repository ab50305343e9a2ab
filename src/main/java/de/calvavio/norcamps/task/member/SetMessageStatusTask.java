/*
 * Sends one message's new status to "message.set_message_status" and keeps the server's integer
 * status in the result. No listener or dialog is involved: onPostExecute does nothing, so the
 * outcome is never reported and failures are only logged.
 */
package de.calvavio.norcamps.task.member;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.calvavio.norcamps.api.ApiClient;
import de.calvavio.norcamps.api.NoConnectionException;
import de.calvavio.norcamps.exception.ApiException;
import de.calvavio.norcamps.r0.MessageStatus;
import de.calvavio.norcamps.result.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class SetMessageStatusTask extends AsyncTask<Void, Void, Result<Integer>> {


    private Context context;
    private Long messageId;
    /**
     * This flag decides which id key the request uses: member_message_id when true,
     * app_ident_message_id when false.
     */
    private boolean isMember;
    private MessageStatus status;

    public SetMessageStatusTask(Context context, Long messageId, boolean isMember, MessageStatus status) {
        this.context = context;
        this.messageId = messageId;
        this.isMember = isMember;
        this.status = status;
    }

    @Override
    protected Result<Integer> doInBackground(Void... params) {
        try {
            JSONObject data = new JSONObject();
            if(isMember){
                data.put("member_message_id", messageId);
            } else {
                data.put("app_ident_message_id", messageId);
            }
            // status must not be null; getValue() is called on it directly.
            data.put("status", this.status.getValue());

            JSONObject response = ApiClient.send(context, "message.set_message_status", data);
            // The reply must contain an integer "status"; if it is missing, the JSONException
            // branch returns a null value.
            return new Result<Integer>(response.getInt("status"), null, null);
        } catch (JSONException e) {
            Log.e(SetMessageStatusTask.class.getName(), "doInBackground() json error", e);
            return new Result<Integer>(null, e, e.getMessage());
        } catch (ApiException e) {
            String message = null;
            if (e.getCode() != null) message = e.buildMessage(context);
            Log.w(SetMessageStatusTask.class.getName(), e);
            return new Result<Integer>(null, e, message);
        } catch (NoConnectionException e) {
            // A missing connection is silent: no log and a null value.
            return new Result<Integer>(null, null, null);
        }
    }

    /**
     * The result, including any error message built above, is discarded here.
     */
    @Override
    protected void onPostExecute(Result<Integer> result) {
    }
}
