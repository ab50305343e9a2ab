/*
 * Loads a camp's user reviews from ReviewService, capped by the given limit. When there is no
 * connection it falls back to the reviews stored in the local database. Server errors become a
 * Result carrying a message, which onPostExecute shows in a dialog using the view's context before
 * it calls the listener with the value, which is null after any error.
 */
package de.calvavio.norcamps.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import de.calvavio.norcamps.api.NoConnectionException;
import de.calvavio.norcamps.api.account.ReviewService;
import de.calvavio.norcamps.api.camp.CampSearchResult;
import de.calvavio.norcamps.database2.CampgroundDatabase;
import de.calvavio.norcamps.exception.ApiException;
import de.calvavio.norcamps.exception.FatalException;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.result.Result;

/**
 * AsyncTask that loads user reviews from the server<br>
 * Without a connection they are loaded from the database
 */
public class CampInfoTask extends AsyncTask<Integer, Void, Result<CampSearchResult>>
{
  private CampInfoListener listener;
  private Context context;
  private View view;
  private int limit;

  public CampInfoTask(final Context context, final View view, final int limit, final CampInfoListener listener)
  {
    this.context = context;
    this.view = view;
    // The limit is passed unchanged to both the server call and the database fallback, so both
    // filter the same way.
    this.limit = limit;

    this.listener = listener;
  }

  @Override
  protected Result<CampSearchResult> doInBackground(Integer... params)
  {
    Integer campId = params[0];

    CampSearchResult info = null;
    try
    {
      // The view's context is used here, while the database fallback below uses the context field.
      info = ReviewService.getCampReviews(view.getContext(), campId, limit);
    }
    catch (FatalException ex)
    {
      Log.e(CampInfoTask.class.getName(), "fatal error", ex);
      // For a fatal error the exception message itself is shown to the user.
      return new Result<>(null, ex, ex.getMessage());
    }
    catch (ApiException ex)
    {
      // A dialog message exists only when the API exception carries a code.
      String message = (ex.getCode() != null) ? ex.buildMessage(view.getContext()) : null;
      Log.w(CampInfoTask.class.getName(), ex);
      return new Result<>(null, ex, message);
    }
    catch (NoConnectionException ex)
    {
      CampgroundDatabase database = new CampgroundDatabase(context);
      database.openDatabase();
      // Offline data is returned as a normal successful Result, so the listener cannot tell stored
      // reviews from fresh ones.
      info = database.getReviews(campId, limit, true);
      database.close();
    }

    return new Result<>(info, null, null);
  }

  @Override
  protected void onPostExecute(Result<CampSearchResult> result)
  {
    if (result.getMessage() != null)
    {
      DialogHelper.showMessage(view.getContext(), result.getMessage());
    }
    // The listener is called without a null check.
    listener.onCampInfoLoaded(result.getValue());
  }

  public interface CampInfoListener
  {
    void onCampInfoLoaded(CampSearchResult result);
  }
}
