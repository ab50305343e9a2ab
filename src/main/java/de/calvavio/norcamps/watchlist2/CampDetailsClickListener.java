/*
 * Starts CampDetailsActivity from the clicked view's context, putting the camp id in the extras
 * under "id" and not going through LoadingActivity.
 */
package de.calvavio.norcamps.watchlist2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import de.calvavio.norcamps.CampDetailsActivity;

/**
 * opens {@link de.calvavio.norcamps.CampDetailsActivity} with given camp id
 */
public class CampDetailsClickListener implements View.OnClickListener {

    private Integer campId;

    public CampDetailsClickListener(Integer campId) {
        this.campId = campId;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(v.getContext(), CampDetailsActivity.class);
        Bundle extras = new Bundle();
        // putInt unboxes campId, so a listener built with a null id throws NullPointerException on
        // click.
        extras.putInt("id", campId);
        intent.putExtras(extras);
        v.getContext().startActivity(intent);
    }
}
