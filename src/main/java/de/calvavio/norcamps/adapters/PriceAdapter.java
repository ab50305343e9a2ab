/*
 * Renders one row per price of a camp: a type icon found by the alias code, the price or price
 * range with the country's currency and a per-night label, the included extras, and the year of
 * the last update. The edit button passes the row's price back to the CampPricesActivity through
 * editPrice. Resource lookups by name are wrapped so that a missing icon or text is logged instead
 * of breaking the row. Views are held in a holder kept as the row's tag.
 */
package de.calvavio.norcamps.adapters;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.calvavio.norcamps.CampPricesActivity;
import de.calvavio.norcamps.R;
import de.calvavio.norcamps.api.camp.Price;
import de.calvavio.norcamps.r0.PitchOption;
import de.calvavio.norcamps.util.CountryData;
import de.calvavio.norcamps.util.PriceFormatter;

import java.util.List;
import java.util.Locale;

public class PriceAdapter extends ArrayAdapter<Price> {

    private final CampPricesActivity activity;
    private final String countryCode;
    private final Locale locale;

    /**
     * campId is accepted but not stored or used.
     */
    public PriceAdapter(CampPricesActivity context, Integer campId, String countryCode, List< Price> prices, Locale locale) {
        super(context, R.layout.list_row_review, prices);
        this.activity = context;
        this.countryCode = countryCode;
        this.locale = locale;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Price price = this.getItem(position);

        final PriceViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new PriceViewHolder();
            convertView = LayoutInflater.from(this.getContext()).inflate(
                    R.layout.list_row_price, parent, false);
            viewHolder.typeIcon = convertView.findViewById(R.id.typeIcon);
            viewHolder.priceText = convertView.findViewById(R.id.priceText);
            viewHolder.editButton = convertView.findViewById(R.id.editPriceButton);
            viewHolder.inclusiveText = convertView.findViewById(R.id.inclText);
            viewHolder.updateDateText = convertView.findViewById(R.id.updateDateText);

            // Use viewHolder as tag
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (PriceViewHolder)convertView.getTag();
        }

        try {
            // The icon is looked up by name, e.g. alias code "TENT" maps to drawable ic_tent; an
            // unknown name gives id 0, and the failing lookup is caught below, clearing the icon.
            int resourceId = activity.getResources().getIdentifier(
                    "ic_" + price.getPriceAlias().getCode().toLowerCase(Locale.ROOT),
                    "drawable", activity.getPackageName());
            // An id of 0 from the lookup makes getDrawable throw, which lands in the catch; a null
            // alias or code fails the same way.
            Drawable icon = activity.getDrawable(resourceId);
            viewHolder.typeIcon.setImageDrawable(icon);
        } catch (Exception e) {
            Log.e(PriceAdapter.class.getName(),
                    "getView() could not get resource icon for price alias " + price.getPriceAlias(), e);
            viewHolder.typeIcon.setImageDrawable(null);
        }

        StringBuilder priceTextBuilder = new StringBuilder();
        priceTextBuilder.append(PriceFormatter.formatNumber(
                price.getFromPrice(),
                locale));

        // The upper bound is shown only when it is present and higher than the lower one: from 20
        // and to 30 gives the formatted 20, a dash and the formatted 30, while to 20 or to null
        // gives only the formatted 20, before the currency and per-night text.
        if (price.getToPrice() != null
                && price.getToPrice() > price.getFromPrice()) {
            priceTextBuilder.append(" - ");
            priceTextBuilder.append(PriceFormatter.formatNumber(
                    price.getToPrice(),
                    locale));
        }
        priceTextBuilder
                .append(' ')
                .append(CountryData.getCountryProperty(countryCode, "currency"))
                .append(" ")
                .append(activity.getResources().getString(R.string.price_edit_for_night));
        viewHolder.priceText.setText(priceTextBuilder.toString());

        // With no included extras the line is hidden, so a recycled row does not keep an earlier
        // price's text.
        List<PitchOption> inclusiveAliases = price.getInclusiveAliases();
        if (inclusiveAliases != null && inclusiveAliases.size() > 0) {
            StringBuilder inclusiveLineBuilder = new StringBuilder();
            inclusiveLineBuilder.append(activity.getString(R.string.price_line_inclusive));
            inclusiveLineBuilder.append(": ");
            for (int i = 0; i < inclusiveAliases.size(); i++) {
                PitchOption alias = inclusiveAliases.get(i);
                try {
                    // Each code maps to a string named price_incl_ plus the code; a missing one
                    // throws from getString and is logged and skipped, while the rest of the line
                    // is still built.
                    int resourceId = activity.getResources().getIdentifier(
                            "price_incl_" + alias.getCode(),
                            "string", activity.getPackageName());
                    inclusiveLineBuilder.append(activity.getString(resourceId));
                    // A separator follows each entry except the one at the last index, e.g. three
                    // found codes give "A, B, C".
                    if (i != inclusiveAliases.size() - 1) {
                        inclusiveLineBuilder.append(", ");
                    }
                } catch (Exception e) {
                    Log.e(PriceAdapter.class.getName(),
                            "getView() could not get resource text for inclusive price alias " + alias.getCode(), e);
                }
            }
            viewHolder.inclusiveText.setText(inclusiveLineBuilder.toString());
            viewHolder.inclusiveText.setVisibility(View.VISIBLE);
        } else {
            viewHolder.inclusiveText.setVisibility(View.GONE);
        }

        String lastUpdateText = activity.getString(R.string.price_line_last_update);
        // The year is turned into text as it is and placed after the localized label and a colon.
        String lastUpdate = String.valueOf(price.getUpdateYear());
        viewHolder.updateDateText.setText(lastUpdateText + ": " + lastUpdate);
        // The listener is replaced on every bind, so the button edits the price now shown, not the
        // one the recycled view last held.
        viewHolder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.editPrice(price);
            }
        });

        return convertView;
    }

    private static class PriceViewHolder {
        ImageView typeIcon;
        TextView priceText;

        TextView inclusiveText;

        TextView updateDateText;

        ImageButton editButton;
    }
}
