/*
 * Tells the user that a feature needs premium and offers two ways in: buying premium through the
 * user area or watching a rewarded ad. The constructor looks up an ad unit for the unlock target
 * and starts loading the ad right away, before the dialog is built. When the ad reports a reward,
 * onUserEarnedReward stores an expiry time in preferences. onAdError shows ad failures as a
 * message.
 */
package de.calvavio.norcamps.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.common.collect.ImmutableMap;

import de.calvavio.norcamps.LoadingActivity;
import de.calvavio.norcamps.R;
import de.calvavio.norcamps.UserAreaActivity;
import de.calvavio.norcamps.ads.RewardListener;
import de.calvavio.norcamps.ads.RewardedAdManager;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.dialogs2.DialogButtonStyler;
import de.calvavio.norcamps.util.Logger;

import java.sql.Timestamp;
import java.util.Map;

public class PremiumNeededDialog extends DialogFragment implements RewardListener {

    private static final Logger log = Logger.getLogger(PremiumNeededDialog.class);

    private View view = null;
    private AlertDialog dialog = null;
    private final Activity activity;
    /**
     * Stays null when the unlock target has no ad unit; the unlock button checks for this.
     */
    private RewardedAdManager adLoader;

    /**
     * Keyed by the unlock target given to the constructor; a target without an entry gets no ad
     * and only a logged warning.
     */
    Map<String, String> adUnitIds = ImmutableMap.of(
        "watchlist", "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
    );


    public PremiumNeededDialog(Activity activity, String unlockTarget) {
        super();
        this.activity = activity;

        String adUnitId = adUnitIds.get(unlockTarget);
        if ( adUnitId != null ) {
            adLoader = new RewardedAdManager(activity, this, adUnitId);
            // Loading starts here in the constructor, so the ad may already be available when the
            // unlock button is tapped.
            adLoader.loadAd();

        } else {
            log.warn("PremiumNeededDialog() no adUnitId found for %s", unlockTarget);
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        view = inflater.inflate(R.layout.dialog_premium_needed, null);

        TextView hint = view.findViewById(R.id.premiumHint);
        hint.setText(activity.getString(R.string.only_for_premium_part_1) + " " + activity.getString(R.string.premium_part_2_plus_reward));

        Button unlockWithAdButton = view.findViewById(R.id.unlockWithAdVideoButton);
        unlockWithAdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a loader, the user sees a plain message instead of an ad. Either way the
                // dialog is dismissed afterwards.
                if ( adLoader != null ) adLoader.loadAndShowAd();
                else DialogHelper.showMessage(activity, "no ad video found");

                if ( dialog != null )
                    dialog.dismiss();
            }
        });

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view)
                // Add action buttons
                .setPositiveButton(R.string.button_buy_premium, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // open user area
                        Intent intent = new Intent(activity, LoadingActivity.class);
                        Bundle bundle = new Bundle();
                        // LoadingActivity receives the user area's canonical class name under
                        // load_activity_class, rather than UserAreaActivity being opened directly.
                        bundle.putString("load_activity_class", UserAreaActivity.class.getCanonicalName());
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        dialog = builder.create();

        // set dialog background
        dialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_color);

        // set button style
        dialog.setOnShowListener(new DialogButtonStyler(dialog.getContext(), null));

        return dialog;
    }


    @Override
    public void onUserEarnedReward(int amount, String type) {
        log.debug("rewardEarned() %s, %s", amount, type);

        if ( "Watchlist".equalsIgnoreCase(type) ) {

            long watchlistUntil = System.currentTimeMillis() + 24 * 60 * 60 * 1000 * amount;
            Preferences.setGenericSetting(activity, "reward_unlock_watchlist_to_date", watchlistUntil);
            log.debug("rewardEarned() watchlist unlocked until %s", new Timestamp(watchlistUntil));

            String rewardMessage = activity.getString(R.string.reward_gained, amount);
            DialogHelper.showMessage(activity, rewardMessage);
        }
    }

    @Override
    public void onAdError(String message) {
        DialogHelper.showMessage(activity, message);
    }

}
