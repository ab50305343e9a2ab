/*
 * Reads a campground's stored price list from the local database off the UI thread and passes it
 * to PriceListCallback. The camp id used is the one given to execute, and the database is opened
 * and closed within each run.
 */
package de.calvavio.norcamps.tasks.price;

import android.content.Context;
import android.os.AsyncTask;

import de.calvavio.norcamps.api.camp.Price;
import de.calvavio.norcamps.database2.CampgroundDatabase;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.result.Result;

import java.util.List;

public class PriceListLoadTask extends AsyncTask<Integer, Void, Result<List<Price>>> {

    private Context context;
    private PriceListCallback listener;

    public PriceListLoadTask(Context context, int campId, PriceListCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Result<List<Price>> doInBackground(Integer... params) {
        Integer campId = params[0];

        CampgroundDatabase database = new CampgroundDatabase(context);
        database.openDatabase();
        List<Price> prices = database.getPrices(campId);
        database.close();
        // The value may be whatever getPrices returns, and the message is always null here.
        return new Result<>(prices, null, null);
    }

    @Override
    protected void onPostExecute(Result<List<Price>> result) {
        if (result.getMessage() != null) {
            DialogHelper.showMessage(context, result.getMessage());
        }
        // The listener is called on the UI thread with the list exactly as getPrices returned it.
        listener.onPricesLoaded(result.getValue());
    }

    public interface PriceListCallback {
        void onPricesLoaded(List<Price> prices);
    }
}
