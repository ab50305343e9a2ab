package de.calvavio.norcamps.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.ads.AdRequestFactory;
import de.calvavio.norcamps.q0.Flags;
import de.calvavio.norcamps.r0.EncodedStrings;
import de.calvavio.norcamps.dialogs2.DialogButtonStyler;
import de.calvavio.norcamps.ui2.ProgressListener;
import de.calvavio.norcamps.ui2.DateSpinnerListener;
import de.calvavio.norcamps.util.Logger;
import de.calvavio.norcamps.util.TextCodec;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Various Helper methods to communicate with the user via dialogs or alter existing dialog views
 *
 */
public class DialogHelper {

    private static final AtomicInteger nextGeneratedId = new AtomicInteger(1);

    private static final Logger LOG = Logger.getLogger(DialogHelper.class);

    /**
     * Dismiss a dialog if it is showing.
     *
     * @param dialog the dialog to dismiss, may be {@code null}
     */
    public static void dismissDialog(AlertDialog dialog) {
        // Only showing dialogs are dismissed; an IllegalArgumentException from dismiss, as when
        // the window is already detached, is logged and swallowed.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                LOG.logException("could not close dialog ", e);
            }
        }
    }

    /**
     * Dismiss a progress dialog unless its activity is already destroyed.
     */
    public static void dismissProgressDialog(Activity activity, ProgressDialog dialog) {
        // Skips dismissal once the activity is destroyed, as its window is gone.
        if (!activity.isDestroyed()) {
            dismissDialog(dialog);
        }
    }

    /**
     * Enables or disables the RatingBar and its reset button inside the given view.
     */
    public static void setRatingEnabled(View frame, boolean enabled) {
        frame.findViewById(R.id.ratingBar).setEnabled(enabled);
        frame.findViewById(R.id.resetRating).setEnabled(enabled);
    }

    /**
     * Create a new android ProgressDialog.
     * Shown unless the activity is finishing. Remember to dismiss again.
     *
     * @param context     a valid {@link Activity}
     * @param barMessage  a string value to use for the contained message
     * @return the created {@link ProgressDialog}
     */
    @NonNull
    public static ProgressDialog showProgressDialog(final Activity context,
                                                @Nullable final String barMessage) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(barMessage);
        progressDialog.setCancelable(false);
        progressDialog.setInverseBackgroundForced(false);
        // Always true for an Activity parameter, so the dialog is shown only while the activity is
        // not finishing.
        if (context instanceof Activity) {
            if (!context.isFinishing()) {
                progressDialog.show();
            }
        } else {
            progressDialog.show();
        }
        return progressDialog;
    }

    /**
     * Create a new android ProgressDialog without showing it.
     *
     * @param context     a valid {@link Context}
     * @param barMessage  a string value to use for the contained message
     * @return the created {@link ProgressDialog}
     */
    @NonNull
    public static ProgressDialog createProgressDialog(Context context, @Nullable String barMessage) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(barMessage);
        progressDialog.setCancelable(false);
        progressDialog.setInverseBackgroundForced(false);
        return progressDialog;
    }

    @NonNull
    public static ArrayAdapter<String> createDayAdapter(Context context) {
        // Position 0 is the "choose day" prompt, so list position n is day n for 1 to 31.
        String[] daysTime = new String[] {
                context.getResources().getString(R.string.map_filter_open_choose_day),
                "1",
                "2",
                "3",
                "4",
                "5",
                "6",
                "7",
                "8",
                "9",
                "10",
                "11",
                "12",
                "13",
                "14",
                "15",
                "16",
                "17",
                "18",
                "19",
                "20",
                "21",
                "22",
                "23",
                "24",
                "25",
                "26",
                "27",
                "28",
                "29",
                "30",
                "31"};
        ArrayAdapter<String> dayAdapter = new ArrayAdapter<>(
                context, R.layout.nc_spinner_layout, daysTime
        );
        dayAdapter.setDropDownViewResource(R.layout.nc_spinner_dropdown_layout);
        return dayAdapter;
    }

    @NonNull
    public static ArrayAdapter<String> createMonthAdapter(Context context, boolean isTimePeriod) {
        final String[] monthsTime;
        if (isTimePeriod) {
            // Position 0 is the "choose month" prompt, so list position n is month n for 1 to 12;
            // both arrays must stay in the same order.
            monthsTime = new String[]{
                    context.getResources().getString(R.string.map_filter_open_choose_month),
                    context.getResources().getString(R.string.month_with_day_1),
                    context.getResources().getString(R.string.month_with_day_2),
                    context.getResources().getString(R.string.month_with_day_3),
                    context.getResources().getString(R.string.month_with_day_4),
                    context.getResources().getString(R.string.month_with_day_5),
                    context.getResources().getString(R.string.month_with_day_6),
                    context.getResources().getString(R.string.month_with_day_7),
                    context.getResources().getString(R.string.month_with_day_8),
                    context.getResources().getString(R.string.month_with_day_9),
                    context.getResources().getString(R.string.month_with_day_10),
                    context.getResources().getString(R.string.month_with_day_11),
                    context.getResources().getString(R.string.month_with_day_12)
            };
        } else {
            monthsTime = new String[]{
                    context.getResources().getString(R.string.map_filter_open_choose_month),
                    context.getResources().getString(R.string.month_1),
                    context.getResources().getString(R.string.month_2),
                    context.getResources().getString(R.string.month_3),
                    context.getResources().getString(R.string.month_4),
                    context.getResources().getString(R.string.month_5),
                    context.getResources().getString(R.string.month_6),
                    context.getResources().getString(R.string.month_7),
                    context.getResources().getString(R.string.month_8),
                    context.getResources().getString(R.string.month_9),
                    context.getResources().getString(R.string.month_10),
                    context.getResources().getString(R.string.month_11),
                    context.getResources().getString(R.string.month_12)
            };
        }
        ArrayAdapter<String> monthAdapter = new ArrayAdapter<>(
                context, R.layout.nc_spinner_layout, monthsTime
        );
        monthAdapter.setDropDownViewResource(R.layout.nc_spinner_dropdown_layout);
        return monthAdapter;
    }

    /**
     * Display a modal dialog with a custom message and a simple ok button.
     *
     * @param context a valid {@link Activity} or {@link Context}
     * @param message a message to display inside the dialog
     */
    public static void showMessage(@NonNull Context context, @Nullable String message) {
        showDialog(context, null, message, null);
    }

    /**
     * Display a modal dialog with a custom message and a positive/ok button.
     *
     * @param context a valid {@link Activity} or {@link Context}
     * @param message a message to display inside the dialog
     * @param press   a listener which is notified if the user taps the positive dialog button
     */
    public static void showConfirm(@NonNull Context context, @Nullable String message,
                                   @Nullable DialogInterface.OnClickListener press) {
        showDialog(context, null, message, press);
    }

    public static void showTitledAlert(@NonNull Context context, @Nullable String title,
                                       @Nullable String message) {
        showDialog(context, title, message, null);
    }

    /**
     * Display a modal dialog with a custom title and message and a positive/ok button.
     *
     * @param context a valid {@link Activity} or {@link Context}
     * @param title   an optional title
     * @param message a message to display inside the dialog
     * @param press   a listener which is notified if the user taps the positive dialog button
     */
    public static void showDialog(@NonNull Context context, @Nullable String title,
                                  @Nullable String message, @Nullable final DialogInterface.OnClickListener press) {
        DialogHelper.showDialogWithButton(
                context, title, message, press, context.getString(android.R.string.ok), false, null
        );
    }

    /**
     * Display a modal dialog a custom message, title, a positive and optionally a bound negative
     * button, their actions and titles altered (change the positive dialog button's text to e.g.
     * "save" or so)
     *
     * @param context a valid {@link Activity} or {@link Context}
     * @param title   an optional title
     * @param message a message to display inside the dialog
     * @param press   a listener which is notified if the user taps the positive dialog button
     * @param okBtn   a text to set to the positive button
     * @param cancel  if  {@code true}, also shows a dismissive negative dialog button and sets up
     *                the "cancel" text and action; if {@code false}, those settings are ignored
     */
    public static void showDialogWithButton(@NonNull Context context, @Nullable String title,
                                            @Nullable String message,
                                            @Nullable final DialogInterface.OnClickListener press,
                                            @NonNull String okBtn, boolean cancel,
                                            @Nullable DialogInterface.OnClickListener cancelPress) {
        DialogHelper.showDialogFull(
                context, title, message, press, okBtn, cancel, context.getString(android.R.string.cancel), cancelPress
        );
    }

    /**
     * Display a modal dialog a custom message, title, a positive and optionally a bound negative
     * button, their actions and titles altered (change the positive dialog button's text to e.g.
     * "save" or so)
     *
     * @param context a valid {@link Activity} or {@link Context}
     * @param title   an optional title
     * @param message a message to display inside the dialog
     * @param press   a listener which is notified if the user taps the positive dialog button
     * @param okBtn   a text to set to the positive button
     * @param cancel  if  {@code true}, also shows a dismissive negative dialog button and sets up
     *                the "cancel" text and action; if {@code false}, those settings are ignored
     */
    public static void showDialogFull(@NonNull Context context, @Nullable String title,
                                      @Nullable String message, @Nullable final DialogInterface.OnClickListener press,
                                      @NonNull String okBtn, boolean cancel, @NonNull String cancelBtn,
                                      @Nullable DialogInterface.OnClickListener cancelPress) {
        LOG.logFormat("showAlertDialog() %s %s", title, message);

        // A no-op listener stands in for null, so the positive button only closes the dialog.
        final DialogInterface.OnClickListener fPress = ((press != null) ? press :
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // press means close/dismiss
                    }
                });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setPositiveButton(okBtn, fPress);
        if (cancel) {
            builder.setNegativeButton(cancelBtn, cancelPress);
        }
        // The message goes in a custom TextView so padding and text size come from dimension
        // resources.
        TextView t = new TextView(context);
        int pad = context.getResources().getDimensionPixelSize(R.dimen.content_margin_medium);
        t.setText(message);
        t.setPadding(pad, pad, pad, pad);
        // getDimension already returns pixels, hence COMPLEX_UNIT_PX, to avoid scaling it twice.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.fsize_dialog));
        builder.setView(t);

        AlertDialog alertDialog = builder.create();
        // Buttons are styled on show, since they do not exist before the dialog is shown.
        alertDialog.setOnShowListener(new DialogButtonStyler(alertDialog.getContext(), null));
        alertDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_color);

        // prevent accidental dismissal
        alertDialog.setCancelable(false);

        LOG.log("showAlertDialog() trying to show");
        // Showing a dialog for a finishing activity is skipped and only warned about.
        if (context instanceof Activity) {
            if (!((Activity) context).isFinishing()) {
                alertDialog.show();
            } else {
                LOG.warn("showAlertDialog() did not show alert dialog, activity is finishing");
            }
        } else {
            alertDialog.show();
        }
        LOG.log("showAlertDialog() shown");
    }

    public static void expandView(final View v, Integer durationMs) {
        // Measures the natural height first, then starts from height 0 so the view grows open.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                // At the end the height switches to WRAP_CONTENT so later content changes still
                // resize the view.
                layoutParams.height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        if (durationMs == null) {
            a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        } else {
            a.setDuration(durationMs);
        }
        v.startAnimation(a);

    }

    public static void collapseView(final View v, Integer durationMs) {
        // Uses the last measured height, so the view must have been laid out already.
        final int initialHeight = v.getMeasuredHeight();


        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // At the end the view becomes GONE; its layout height is left at the last animated
                // value.
                if(interpolatedTime == 1){
                    v.setVisibility(View.GONE);
                }else{
                    ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                    layoutParams.height = initialHeight - (int)(initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        if (durationMs == null) {
            a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        } else {
            a.setDuration(durationMs);
        }
        v.startAnimation(a);
    }

    /**
     * sets the displayed value of a {@link RatingBar}
     *
     * @param frame     a {@link View} (likely a layout) which contains the RatingBar somewhere
     *                  in its hierarchy
     * @param newRating a value from {@code 0.0f} to {@code 5f}
     */
    public static void setRating(View frame, float newRating) {
        RatingBar rating = frame.findViewById(R.id.ratingBar);
        rating.setRating(newRating);
    }

    /**
     * gets the displayed value of a {@link RatingBar}
     *
     * @param frame a {@link View} (likely a layout) which contains the RatingBar somewhere
     *              in its hierarchy
     * @return float value from {@code 0.0f} to {@code 5f}
     */
    public static float getRating(View frame) {
        RatingBar rating = frame.findViewById(R.id.ratingBar);
        return rating.getRating();
    }

    /**
     * Attaches a "reset"-button as well as an optional listener to a {@code RatingBar} and
     * rename the bar, if a name for such is given
     *
     * @param frame    a {@link View} (likely a layout) which contains the RatingBar somewhere
     *                 in its hierarchy
     * @param barName  a text title to set as the Rating Bar's title
     * @param listener a listener to notify on changes in the rating Bar
     */
    public static void bindRatingBar(final View frame, final String barName, ProgressListener listener) {
        final TextView ratingNameText = frame.findViewById(R.id.ratingName);
        if (barName != null) {
            ratingNameText.setText(barName);
        } else {
            ratingNameText.setVisibility(View.GONE);
        }
        final Button resetRating = frame.findViewById(R.id.resetRating);
        final RatingBar ratingBar = frame.findViewById(R.id.ratingBar);

        resetRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting to 0 fires the change listener, so the title drops its suffix and the
                // listener sees 0.
                ratingBar.setRating(0);
            }
        });
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // The description suffix is applied only when the name label is visible and
                // non-empty.
                if (ratingNameText != null && ratingNameText.getVisibility() == View.VISIBLE &&
                        ratingNameText.getText().length() > 0) {
                    if (rating > 0) {
                        // The rating is rounded to look up a rating_N string, for example 3.5
                        // gives rating_4; every reachable N must have a resource or getString
                        // fails on id 0.
                        final int id = frame.getContext().getResources().getIdentifier(
                                "rating_" + Math.round(rating), "string",
                                frame.getContext().getPackageName()
                        );
                        final String ratingDescription = frame.getContext().getString(id);
                        ratingNameText.setText(barName + " (" + ratingDescription + ")");
                    } else {
                        ratingNameText.setText(barName);
                    }
                }
                if (listener != null) {
                    listener.onProgress(rating);
                }
            }
        });
    }


    /**
     * Generate an adView
     * @param activity  the activity the action shall happen in
     * @param display   the screen dimensions
     * @param location  a {@link Location}
     * @param campId    the id of the camp in case the ad is shown for a camp,
     *                  null in case it is used for the map
     * @return an AdView
     */
    @NonNull
    public static AdView createAdView(final Activity activity, Display display, Location location,
                                                                Integer campId) {
        Bundle extras = new Bundle();
        // npa=1 is passed in a Bundle that is never attached to the request.
        extras.putString("npa", "1");

        AdView adView = new AdView(activity);
        if (Flags.useTestAds) {
            adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");
        } else {
            adView.setAdUnitId(TextCodec.decodeText(TextCodec.xorDecode(EncodedStrings.blobTwo)));
        }

        String contentUrl = activity.getString(R.string.admob_default_link);
        if (campId != null) {
            contentUrl = activity.getString(R.string.share_camp_link) + campId;
        }
        LOG.logFormat("getAdView() using content url %s ", contentUrl);
        AdRequest adRequest = AdRequestFactory.buildAdRequest(activity, contentUrl);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        float density = displayMetrics.density;
        // The adaptive banner width is in dp, for example 1080 px at density 3 gives 360 dp.
        int dpWidth = (int) (displayMetrics.widthPixels / density);
        adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, dpWidth));
        adView.loadAd(adRequest);
        return adView;
    }

    /**
     * Position 0 means no selection; clearing one spinner clears the other, and choosing a value
     * in one forces the other off position 0 onto position 1.
     */
    public static void linkSpinners(final Spinner daySpinner, final Spinner monthSpinner, final DateSpinnerListener selectionListener) {
        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The month spinner reports to onMonthSelected and the day spinner to
                // onDaySelected, passing the selected position.
                if (selectionListener != null) {
                    selectionListener.onMonthSelected(position);
                }
                if (position < 1) {
                    daySpinner.setSelection(0);
                } else {
                    if (daySpinner.getSelectedItemPosition() == 0) {
                        daySpinner.setSelection(1);
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        daySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (selectionListener != null) {
                    selectionListener.onDaySelected(position);
                }
                if (position < 1) {
                    monthSpinner.setSelection(0);
                } else {
                    if (monthSpinner.getSelectedItemPosition() == 0) {
                        monthSpinner.setSelection(1);
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    public static void setupToolbarTitle(ActionBar actionBar, LayoutInflater inflater,
                                         String title, Resources resources) {
        int maxTitleLength = resources.getInteger(R.integer.max_title_length);
        // Titles longer than the limit are cut and get "...", so the shown text is up to three
        // characters longer than the limit.
        if (title != null && title.length() > maxTitleLength) {
            title = title.substring(0, maxTitleLength) + "...";
        }
        // Null becomes an empty title.
        if (title == null) {
            title = "";
        }

        View titleRef = inflater.inflate(R.layout.bar_text_title, null);
        TextView titleTextView = titleRef.findViewById(R.id.title);
        titleTextView.setText(title);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT
        );
        actionBar.setCustomView(titleRef, params);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
}
