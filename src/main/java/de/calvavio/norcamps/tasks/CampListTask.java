/*
 * Requests camp entries from PhotoService on a background thread and delivers the ChoiceResult to
 * an optional listener on the UI thread. Fatal and API errors become a Result with a message,
 * which is shown in a dialog. A missing connection yields an empty Result with no message, so the
 * listener just receives null.
 */
package de.calvavio.norcamps.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.calvavio.norcamps.api.NoConnectionException;
import de.calvavio.norcamps.api.account.PhotoService;
import de.calvavio.norcamps.api.camp.ChoiceResult;
import de.calvavio.norcamps.exception.ApiException;
import de.calvavio.norcamps.exception.FatalException;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.result.Result;

/**
 * AsyncTask that loads the first 20 entries for a camp from the server
 */
public class CampListTask extends AsyncTask<Integer, Void, Result<ChoiceResult>>
{
  private CampListListener listener;
  private Context context;

  public CampListTask(final Context context, final CampListListener listener)
  {
    this.context = context;
    this.listener = listener;
  }

  @Override
  protected Result<ChoiceResult> doInBackground(Integer... params)
  {
    Integer campId = params[0];
    ChoiceResult result;
    try
    {
      // Called with 0 and 20, matching the class comment's first 20 entries.
      result = PhotoService.getCampPhotos(context, campId, 0, 20);
    }
    catch (FatalException ex)
    {
      Log.e(CampListTask.class.getName(), "fatal error", ex);
      return new Result<>(null, ex, ex.getMessage());
    }
    catch (ApiException ex)
    {
      // Only coded API errors produce text for a dialog; the others are only logged.
      String message = (ex.getCode() != null) ? ex.buildMessage(context) : null;
      Log.w(CampListTask.class.getName(), ex);
      return new Result<>(null, ex, message);
    }
    catch (NoConnectionException ex)
    {
      // Offline is not reported to the user; the listener gets null as its value.
      return new Result<>(null, null, null);
    }

    return new Result<>(result, null, null);
  }

  @Override
  protected void onPostExecute(Result<ChoiceResult> result)
  {
    if (result.getMessage() != null)
    {
      DialogHelper.showMessage(context, result.getMessage());
    }
    // A null listener is allowed, and the dialog is still shown.
    if (listener != null)
    {
      listener.onCampListLoaded(result.getValue());
    }
  }

  public interface CampListListener
  {
    void onCampListLoaded(ChoiceResult result);
  }
}
