/*
 * Fetches a camp's booking links and external map links from the server on a background thread and
 * hands them to a listener on the UI thread. doInBackground sends the camp id through ApiClient.
 * It turns each JSON entry whose type id maps to a known BookingSource or MapService into a
 * BookingUrl or ExternalUrl, and wraps both lists in a CampUrls inside a Result. onPostExecute
 * first shows any message in a dialog and then passes the value, which is null on every failure
 * path, to the listener.
 */
package de.calvavio.norcamps.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.calvavio.norcamps.api.ApiClient;
import de.calvavio.norcamps.api.NoConnectionException;
import de.calvavio.norcamps.api.camp.BookingUrl;
import de.calvavio.norcamps.api.camp.CampUrls;
import de.calvavio.norcamps.api.camp.ExternalUrl;
import de.calvavio.norcamps.exception.ApiException;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.r0.BookingSource;
import de.calvavio.norcamps.r0.MapService;
import de.calvavio.norcamps.result.Result;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncTask used to retrieve the booking and external urls from the server
 */
public class BookingUrlsTask extends AsyncTask<Integer, Void, Result<CampUrls>>
{
  private BookingUrlsListener listener;
  private Context context;

  public BookingUrlsTask(final Context context, final BookingUrlsListener listener)
  {
    this.context = context;
    this.listener = listener;
  }

  @Override
  protected Result<CampUrls> doInBackground(Integer... params)
  {
    // Only the first execute parameter is read, so execute must be given at least one id or this
    // line throws.
    Integer campId = params[0];
    JSONObject request;
    JSONObject response;
    CampUrls result;

    try
    {
      request = new JSONObject();
      request.put("camp_id", campId);

      response = ApiClient.send(context, "camping.get_camp_urls", request);

      JSONArray bookingUrls = response.getJSONArray("booking_urls");
      int count = bookingUrls.length();
      List<BookingUrl> finalBookingUrls = new ArrayList<>();

      for (int i = 0; i < count; i++)
      {
        JSONObject bookingUrl = bookingUrls.getJSONObject(i);

        // Entries with an unrecognised type id are logged and skipped, so the list can be shorter
        // than the response array; a missing "type" or "url" key throws JSONException and fails
        // the whole call.
        BookingSource bookingSource = BookingSource.fromId(bookingUrl.getInt("type"));
        if (bookingSource != null)
        {
          finalBookingUrls.add(new BookingUrl(bookingSource, bookingUrl.getString("url")));
        }
        else
        {
          Log.w(BookingUrlsTask.class.getName(), "doInBackground() unknown booking type id " + bookingUrl.getInt("type"));
        }
      }

      // The "external_urls" key must be present, even if empty, because getJSONArray throws when
      // it is absent.
      JSONArray externalUrls = response.getJSONArray("external_urls");
      count = externalUrls.length();
      List<ExternalUrl> finalExternalUrls = new ArrayList<>();

      for (int i = 0; i < count; i++)
      {
        JSONObject externalUrl = externalUrls.getJSONObject(i);

        MapService mapService = MapService.fromId(externalUrl.getInt("type"));
        if (mapService != null)
        {
          finalExternalUrls.add(new ExternalUrl(mapService, externalUrl.getString("url")));
        }
        else
        {
          Log.w(BookingUrlsTask.class.getName(), "doInBackground() unknown external url type id " + externalUrl.getInt("type"));
        }
      }

      result = new CampUrls(finalBookingUrls, finalExternalUrls);
    }
    catch (JSONException ex)
    {
      Log.e(BookingUrlsTask.class.getName(), "doInBackground() json error", ex);
      // On a JSON error the raw exception message becomes the Result message, which onPostExecute
      // shows to the user.
      return new Result<>(null, ex, ex.getMessage());
    }
    catch (ApiException ex)
    {
      // A user-facing message is built only when the exception carries a code; without one the
      // error is only logged and no dialog appears.
      String message = (ex.getCode() != null) ? ex.buildMessage(context) : null;
      Log.w(BookingUrlsTask.class.getName(), ex);
      return new Result<>(null, ex, message);
    }
    catch (NoConnectionException ex)
    {
      // without a connection no urls are shown
      return new Result<>(null, null, null);
    }

    return new Result<>(result, null, null);
  }

  @Override
  protected void onPostExecute(Result<CampUrls> result)
  {
    // A null message means the failure, if any, stays silent to the user.
    if (result.getMessage() != null)
    {
      DialogHelper.showMessage(context, result.getMessage());
    }
    // The listener is optional; when it is present it also receives null after an error or
    // offline.
    if (listener != null)
    {
      listener.onBookingUrlsLoaded(result.getValue());
    }
  }

  public interface BookingUrlsListener
  {
    void onBookingUrlsLoaded(CampUrls urls);
  }
}
