/*
 * On each click, builds a new WatchlistRemoveDialog, gives it the camp name, id and list position
 * as arguments, and shows it through the stored FragmentManager.
 */
package de.calvavio.norcamps.watchlist2;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import de.calvavio.norcamps.dialogs.WatchlistRemoveDialog;

public class WatchlistRemoveClickListener implements View.OnClickListener {

    private Integer listPos;
    private Integer campId;
    private String campName;
    private FragmentManager fragmentManager;

    public WatchlistRemoveClickListener(Integer listPos, Integer campId, String campName, FragmentManager fragmentManager) {
        this.listPos = listPos;
        this.campId = campId;
        this.campName = campName;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void onClick(View view) {
        WatchlistRemoveDialog removeDialog = new WatchlistRemoveDialog();
        Bundle args = new Bundle();
        args.putString("arg_camp_name", campName);
        // putInt unboxes campId and listPos, so either being null throws NullPointerException on
        // click.
        args.putInt("arg_camp_id", campId);
        args.putInt("arg_list_pos", listPos);
        removeDialog.setArguments(args);
        // The dialog is added under the tag "WatchlistRemoveDialog", which can be used to look it
        // up in the FragmentManager.
        removeDialog.show(fragmentManager, "WatchlistRemoveDialog");
    }
}
