/*
 * Checks on a background thread whether a camp is on the watchlist and then wires up the checkbox
 * in the given view. If it is on the list, the box is ticked and gets an untoggle click listener;
 * otherwise it keeps its current checked state and gets a toggle listener. campId is stored in
 * doInBackground and read in onPostExecute, so both listeners receive the id passed to execute.
 */
package de.calvavio.norcamps.tasks;

import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;

import com.google.firebase.analytics.FirebaseAnalytics;

import androidx.appcompat.app.AppCompatActivity;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.database2.WatchlistStore;
import de.calvavio.norcamps.ui.click.WatchlistToggleListener;
import de.calvavio.norcamps.ui.click.WatchlistUntoggleListener;

/**
 * Task to load the watchlist state of a camp
 */
public class WatchListTask extends AsyncTask<Integer, Void, Boolean>
{
  private View view;
  private String campName;
  private FirebaseAnalytics analytics;
  private AppCompatActivity activity;
  private Integer campId;

  public WatchListTask(final View view, final String campName, final AppCompatActivity activity, final FirebaseAnalytics analytics)
  {
    this.view = view;
    this.campName = campName;
    this.analytics = analytics;
    this.activity = activity;
  }

  @Override
  protected Boolean doInBackground(Integer... params)
  {
    campId = params[0];

    // The store is opened and closed within this single background call.
    WatchlistStore watchlistStore = new WatchlistStore(activity);
    watchlistStore.open();
    boolean isOnWatchList = watchlistStore.isOnWatchlist(campId);
    watchlistStore.close();

    return isOnWatchList;
  }

  @Override
  protected void onPostExecute(Boolean result)
  {
    CheckBox watchlistCheckbox = view.findViewById(R.id.watchListCheckbox);
    // The Boolean is unboxed here and is never null, since doInBackground returns a primitive.
    if (result)
    {
      watchlistCheckbox.setChecked(true);
      watchlistCheckbox.setOnClickListener(new WatchlistUntoggleListener(activity, this.campId, this.campName, analytics));
    }
    else
    {
      // The box is not unchecked explicitly, so it relies on its initial state from the layout.
      watchlistCheckbox.setOnClickListener(new WatchlistToggleListener(activity, this.campId, this.campName, analytics));
    }
  }
}
