/*
 * Reads a camp's summary prices from the database in the background and, on the UI thread, renders
 * them into the activity's price section. Each price becomes an icon and a text view added to a
 * RelativeLayout. Each icon is placed below the icon of the previous row, and its text sits right
 * of the icon with their bottoms aligned. With no prices, an "unknown" text and an add button are
 * shown instead, and the button forwards clicks to the listener. The views are looked up by id on
 * the activity without null checks, so its layout must contain them.
 */
package de.calvavio.norcamps.tasks;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.api.camp.Price;
import de.calvavio.norcamps.database2.CampgroundDatabase;
import de.calvavio.norcamps.util.CountryData;
import de.calvavio.norcamps.util.PriceFormatter;

import java.util.List;
import java.util.Locale;

/**
 * AsyncTask that tries to load prices from the database and shows them
 */
public class PriceTask extends AsyncTask<Integer, Void, List<Price>>
{
  private final AddPriceListener listener;
  private final FragmentActivity activity;
  private final String currencyCode;
  private Integer campId;

  public PriceTask(final FragmentActivity activity, final String currencyCode, final AddPriceListener listener)
  {
    this.currencyCode = currencyCode;
    this.activity = activity;
    this.listener = listener;
  }

  @Override
  protected List<Price> doInBackground(Integer... params)
  {
    campId = params[0];

    CampgroundDatabase database = new CampgroundDatabase(activity);
    database.openDatabase();
    List<Price> prices = database.getSummaryPrices(campId);
    database.close();

    return prices;
  }

  @Override
  protected void onPostExecute(List<Price> result)
  {
    // The progress indicator is hidden in both branches below.
    activity.findViewById(R.id.pricesProgress).setVisibility(View.GONE);

    // The locale comes from app string resources, so number formatting follows the app's language
    // resources rather than the device default.
    Locale userLocale = new Locale(activity.getString(R.string.language_short), activity.getString(R.string.country_short));

    // A null list and an empty list both lead to the "price unknown" branch.
    if (result != null && result.size() >= 1)
    {
      View pricesLayout = activity.findViewById(R.id.pricesLayout);
      pricesLayout.setVisibility(View.VISIBLE);
      pricesLayout.setBackground(activity.getResources().getDrawable(R.drawable.list_click_effect));

      RelativeLayout priceValues = pricesLayout.findViewById(R.id.priceValues);

      int marginEnd = (int) activity.getResources().getDimension(R.dimen.content_margin_small);
      int paddingTop = (int) activity.getResources().getDimension(R.dimen.table_content_padding_y);

      int valueSize = activity.getResources().getDimensionPixelSize(R.dimen.fsize_table_sub_content);

      // Holds the id of the previous row's icon; -1 marks the first row, which gets no BELOW rule
      // and sits at the top.
      int lastView = -1;

      for (Price price : result)
      {
        try
        {
          // The drawable is resolved by name, so an alias code "TENT" looks up "ic_tent".
          // getIdentifier returns 0 when no such drawable exists, and getDrawable then throws; the
          // catch below skips that row.
          int iconId = activity.getResources().getIdentifier("ic_" + price.getPriceAlias().getCode().toLowerCase(Locale.ROOT), "drawable", activity.getPackageName());

          ImageView icon = new ImageView(activity);
          icon.setImageDrawable(activity.getDrawable(iconId));
          RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
          iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

          TextView priceTextView = new TextView(activity);
          priceTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueSize);
          RelativeLayout.LayoutParams priceParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
          priceTextView.setGravity(Gravity.BOTTOM);
          priceTextView.setTypeface(Typeface.SANS_SERIF);

          if (lastView != -1)
          {
            iconParams.addRule(RelativeLayout.BELOW, lastView);
          }
          iconParams.setMargins(0, paddingTop, marginEnd, 0);

          // A generated id lets the text be anchored to this icon and the next row's icon be
          // placed below it.
          lastView = View.generateViewId();
          icon.setId(lastView);

          priceParams.addRule(RelativeLayout.RIGHT_OF, lastView);
          priceParams.addRule(RelativeLayout.ALIGN_BOTTOM, lastView);

          StringBuilder priceText = new StringBuilder();
          priceText.append(PriceFormatter.formatNumber(price.getFromPrice(), userLocale));
          // The range is shown only when the upper bound is higher, so 10 to 15 reads "10 - 15",
          // while 10 to 10 or a null upper bound shows just "10".
          if (price.getToPrice() != null && price.getToPrice() > price.getFromPrice())
          {
            priceText.append(" - ").append(PriceFormatter.formatNumber(price.getToPrice(), userLocale));
          }
          priceText.append(' ').append(CountryData.getCountryProperty(currencyCode, "currency"));

          // Texts longer than 21 characters are cut to 18 characters plus "...", so a 25-character
          // text is shown as exactly 21 characters.
          if (priceText.length() > 21)
          {
            priceTextView.setText(priceText.toString().substring(0, 18) + "...");
          }
          else
          {
            priceTextView.setText(priceText.toString());
          }

          // Views are added only after all formatting succeeded, so a failing price leaves no
          // half-built row behind.
          priceValues.addView(icon, iconParams);
          priceValues.addView(priceTextView, priceParams);
          lastView = icon.getId();
        }
        catch (Exception ex)
        {
          // Any exception while building a row is logged, and the loop continues with the next
          // price.
          Log.e(PriceTask.class.getName(), "onPostExecute() could not get resource icon for price alias " + price.getPriceAlias(), ex);
        }
      }
    }
    else
    {
      // Without prices the section offers adding one; the listener must be non-null by the time
      // the button is clicked.
      TextView priceUnknown = activity.findViewById(R.id.priceUnknown);
      priceUnknown.setVisibility(View.VISIBLE);

      ImageButton addPriceBtn = activity.findViewById(R.id.addPriceButton);
      addPriceBtn.setVisibility(View.VISIBLE);
      addPriceBtn.setOnClickListener(new OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          listener.onAddPriceClicked();
        }
      });
    }
  }

  public interface AddPriceListener
  {
    void onAddPriceClicked();
  }
}
