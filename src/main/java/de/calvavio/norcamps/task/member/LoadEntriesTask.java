/*
 * Fetches the member's photo list in the background and hands it to an optional listener on the UI
 * thread. Every failure delivers null to the listener. A fatal error shows the exception's own
 * text, an API error with a code shows a built message, and a lost connection stays silent.
 */
package de.calvavio.norcamps.task.member;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.calvavio.norcamps.api.NoConnectionException;
import de.calvavio.norcamps.api.account.PhotoService;
import de.calvavio.norcamps.api.camp.MemberPhotoList;
import de.calvavio.norcamps.exception.ApiException;
import de.calvavio.norcamps.exception.FatalException;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.result.Result;

public class LoadEntriesTask extends AsyncTask<Void, Void, Result<MemberPhotoList>> {

    public interface EntriesListener {
        void onEntriesLoaded(MemberPhotoList entries);
    }

    private Context context;
    private EntriesListener listener;

    public LoadEntriesTask(Context context, EntriesListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Result<MemberPhotoList> doInBackground(Void... params) {
        try {
            // The arguments 0 and 1000 are fixed, so each load asks for the same slice.
            MemberPhotoList entries = PhotoService.getMemberPhotos(context, 0, 1000);
            return new Result<>(entries, null, null);
        } catch (FatalException e) {
            Log.e(LoadEntriesTask.class.getName(), "fatal error", e);
            return new Result<>(null, e, e.getMessage());
        } catch (ApiException e) {
            String message = null;
            if (e.getCode() != null) message = e.buildMessage(context);
            Log.w(LoadEntriesTask.class.getName(), e);
            return new Result<>(null, e, message);
        } catch (NoConnectionException e) {
            // With no connection there is no message and no log, so the listener simply receives
            // null.
            return new Result<>(null, null, null);
        }
    }

    @Override
    protected void onPostExecute(Result<MemberPhotoList> result) {
        if (result.getMessage() != null) {
            DialogHelper.showMessage(context, result.getMessage());
        }
        // The listener must handle null, which it gets for every failure path.
        if (listener != null) listener.onEntriesLoaded(result.getValue());
    }

}
