/*
 * Records a referral-open event, with the referral alias and an optional country, through
 * ApiClient.sendOrQueue. Status 1 means the call returned, 2 means there was no connection, and 0
 * means an API or JSON failure. onPostExecute is empty, so the status is never used and nothing is
 * shown to the user.
 */
package de.calvavio.norcamps.task.statistic;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.calvavio.norcamps.api.ApiClient;
import de.calvavio.norcamps.api.NoConnectionException;
import de.calvavio.norcamps.exception.ApiException;
import de.calvavio.norcamps.result.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferralStatTask  extends AsyncTask<Void, Void, Result<Integer>> {

    private String refAlias;
    private String country;
    private Context context;

    public ReferralStatTask(Context context, String refAlias, String country) {
        this.context = context;
        this.refAlias = refAlias;
        this.country = country;
    }


    @Override
    protected Result<Integer> doInBackground(Void... params) {

        try {
            JSONObject data = new JSONObject();
            data.put("ref_alias", refAlias);

            // country is left out of the request when it is null.
            if(country != null) data.put("country", country);

            // The other tasks pass null as the fourth argument. This one passes the method name
            // followed by the current time in milliseconds, so the value differs from one call to
            // the next.
            ApiClient.sendOrQueue(context, "statistic.add_ref_open_event", data, "statistic.add_ref_open_event" + System.currentTimeMillis());

            return new Result<>(1, null, null);
        } catch (ApiException e) {
            String message = null;
            if (e.getCode() != null) message = e.buildMessage(context);
            Log.w(ReferralStatTask.class.getName(), e);
            return new Result<>(0, e, message);
        } catch (NoConnectionException e) {
            Log.w(ReferralStatTask.class.getName(), e);
            // Status 2 sets this case apart from other failures and carries no exception or
            // message.
            return new Result<>(2, null, null);
        } catch (JSONException e) {
            Log.e(ReferralStatTask.class.getName(), "send stat failed " + refAlias, e);
            // A JSON failure logs the alias and returns status 0 without a message.
            return new Result<Integer>(0, e, null);
        }
    }

    @Override
    protected void onPostExecute(Result<Integer> result) {
    }

}
