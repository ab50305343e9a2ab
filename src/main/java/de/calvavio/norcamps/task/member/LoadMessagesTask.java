/*
 * Requests a page of messages from "message.get_messages", filtered by paging values, optional
 * statuses and a stored member id, and turns the JSON reply into Message objects. Entries whose
 * type or status does not map to a known TextStyle or MessageStatus are logged and dropped rather
 * than failing the load. JSON and API errors become a message shown on the UI thread. The optional
 * listener always receives the list, or null on any failure.
 */
package de.calvavio.norcamps.task.member;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.calvavio.norcamps.api.ApiClient;
import de.calvavio.norcamps.api.NoConnectionException;
import de.calvavio.norcamps.api.camp.Message;
import de.calvavio.norcamps.exception.ApiException;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.r0.MessageStatus;
import de.calvavio.norcamps.r0.TextStyle;
import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.result.Result;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadMessagesTask extends AsyncTask<Void, Void, Result<List<Message>>> {

    public interface MessagesListener {
        void onMessagesLoaded(List<Message> messages);
    }

    private Context context;
    private MessagesListener listener;
    /**
     * number and offset are boxed. With org.json, putting a null value removes the key, so null
     * leaves the field out of the request.
     */
    private Integer number;
    private Integer offset;
    private List<Integer> statuses;

    public LoadMessagesTask(Context context, MessagesListener listener, Integer number, Integer offset, List<Integer> statuses) {
        this.context = context;
        this.listener = listener;
        this.number = number;
        this.offset = offset;
        this.statuses = statuses;
    }

    @Override
    protected Result<List<Message>> doInBackground(Void... params) {
        try {
            JSONObject data = new JSONObject();
            data.put("offset", offset);
            data.put("number", number);
            // a single status is sent as a plain value, several as an array
            if (statuses != null && statuses.size() > 0) {
                if (statuses.size() == 1) {
                    data.put("status", statuses.get(0));
                } else {
                    JSONArray status = new JSONArray();
                    for (Integer sts : statuses) {
                        status.put(sts);
                    }
                    data.put("status", status);
                }
            }

            // member_id is added only when it is stored in preferences; otherwise the request
            // carries no member id.
            Integer memberId = Preferences.getGenericSetting(context, "member_id", Integer.class, null);
            if(memberId != null) data.put("member_id", memberId);

            JSONObject response = ApiClient.send(context, "message.get_messages", data);
            // A reply without a "messages" array throws JSONException, and the whole load fails
            // with that message.
            JSONArray messageJson = response.getJSONArray("messages");

            int size = messageJson.length();
            List<Message> messages = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                JSONObject messageData = messageJson.getJSONObject(i);

                // "tp" and "st" are required; a missing one aborts the entire load instead of
                // skipping the entry.
                TextStyle style = TextStyle.fromValue(messageData.getInt("tp"));

                MessageStatus status = MessageStatus.fromValue(messageData.getInt("st"));

                // aimid and mmid are optional: getLong throws when a key is absent or not numeric,
                // and the exception is swallowed so the value stays null.
                Long aimid = null, mmid = null;
                try {
                    aimid = messageData.getLong("aimid");
                } catch (JSONException e) {
                }
                try {
                    mmid = messageData.getLong("mmid");
                } catch (JSONException e) {
                }

                Map<String, String> messageParams = new HashMap<String, String>();
                try {
                    // If "prs" is absent, a warning is logged and the message keeps an empty
                    // parameter map. Keys already copied before a failure stay in the map.
                    JSONObject jsonParams = messageData.getJSONObject("prs");
                    Iterator<String> iter = jsonParams.keys();
                    while(iter.hasNext()){
                        String key = iter.next();
                        messageParams.put(key, jsonParams.getString(key));
                    }

                } catch (JSONException e) {
                    Log.w("could not read params", e);
                }

                // Null here means the code did not map to a known value, so the entry is skipped
                // rather than built.
                if (style != null && status != null) {

                    // "sbj", "msg" and "cd" are required. Timestamp.valueOf expects the form
                    // yyyy-mm-dd hh:mm:ss[.fffffffff] and throws IllegalArgumentException for
                    // anything else.
                    Message message = new Message(aimid,
                            mmid,
                            messageData.getString("sbj"),
                            messageData.getString("msg"),
                            messageParams,
                            style,
                            status,
                            Timestamp.valueOf(messageData.getString("cd")));
                    messages.add(message);
                } else {
                    Log.w(LoadMessagesTask.class.getName(), "doInBackground() unknown message type or status " + messageData.getInt("tp") + " / " + messageData.getInt("st"));
                }
            }
            return new Result<>(messages, null, null);
        } catch (JSONException e) {
            Log.e(LoadMessagesTask.class.getName(), "doInBackground() json error", e);
            // For a JSON error, the raw exception text becomes the message shown to the user.
            return new Result<>(null, e, e.getMessage());
        } catch (ApiException e) {
            String message = null;
            if (e.getCode() != null) message = e.buildMessage(context);
            Log.w(LoadMessagesTask.class.getName(), e);
            return new Result<>(null, e, message);
        } catch (NoConnectionException e) {
            // A missing connection gives null with no message and no log.
            return new Result<>(null, null, null);
        }
    }

    @Override
    protected void onPostExecute(Result<List<Message>> result) {
        if (result.getMessage() != null) {
            DialogHelper.showMessage(context, result.getMessage());
        }
        // The listener gets an empty list when the reply has no usable entries, and null when the
        // load failed.
        if (listener != null) listener.onMessagesLoaded(result.getValue());
    }
}
