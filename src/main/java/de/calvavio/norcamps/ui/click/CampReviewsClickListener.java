/*
 * Opens CampReviewsActivity for a camp, passing its id and, when present, the list position and
 * the camp name as extras.
 */
package de.calvavio.norcamps.ui.click;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import de.calvavio.norcamps.CampReviewsActivity;
import de.calvavio.norcamps.api.camp.Camp;

public class CampReviewsClickListener implements View.OnClickListener {
    private Integer campId;
    private Camp camp;
    private Integer position;

    public CampReviewsClickListener(Integer campId, Camp camp, Integer position) {
        this.campId = campId;
        this.camp = camp;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        Context context = view.getContext();
        Intent intent = new Intent(context, CampReviewsActivity.class);
        Bundle bundle = new Bundle();
        // campId must be non-null, because putInt unboxes it; position and camp are optional.
        bundle.putInt("id", campId);
        if (position != null) {
            bundle.putInt("position", position);
        }
        if (camp != null) {
            bundle.putString("name", camp.getName());
        }
        intent.putExtras(bundle);
        // NEW_TASK lets the start succeed even when the view's context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
