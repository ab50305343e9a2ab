/*
 * Collects a user's review of one campground in a form, restores an earlier draft or review into
 * it, and sends it. onCreate reads the camp id from the intent, hides fact rows that the
 * campground's pitch counts make irrelevant, fills the month and year spinners and starts
 * CampInfoLoadTask, whose onInfoLoaded callback fills the form. The send button runs sendReview,
 * which builds reviewJson from the form and passes it to submitReview; that saves at once when no
 * network is reported, or first checks connectivity, possibly through a login dialog, before
 * ReviewSaveTask answers through onReviewSaved. When the activity stops without a submission, or a
 * send fails, storeReviewTemporarily writes the form into preferences under a per-camp key for the
 * next visit. fillForm, sendReview and storeReviewTemporarily share the same accommodation numbers
 * and fact codes, with 1 for yes and 0 for no.
 */
package de.calvavio.norcamps;

import static de.calvavio.norcamps.r0.Atmosphere.CROWDED;
import static de.calvavio.norcamps.r0.Atmosphere.FAMILY_FRIENDLY;
import static de.calvavio.norcamps.r0.Atmosphere.MOBILE_HOME_FRIENDLY;
import static de.calvavio.norcamps.r0.Atmosphere.RELAX_FRIENDLY;
import static de.calvavio.norcamps.r0.Atmosphere.TENT_FRIENDLY;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import de.calvavio.norcamps.database2.CampgroundDatabase;
import de.calvavio.norcamps.dialogs.LoginDialog;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.gui.NCRadioGroupFlexLayout;
import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.model.CampReview;
import de.calvavio.norcamps.result.task.ConnectivityTask;
import de.calvavio.norcamps.result.task.LoginTask;
import de.calvavio.norcamps.tasks.review.CampInfoLoadTask;
import de.calvavio.norcamps.tasks.review.ReviewSaveTask;
import de.calvavio.norcamps.util.Logger;
import de.calvavio.norcamps.util.NetworkUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own callback for four tasks, so the review flow is a chain of calls into this one
 * instance: CampInfoLoadTask calls onInfoLoaded, ConnectivityTask calls onConnectionChecked, the
 * login dialog calls onLoginFinished and ReviewSaveTask calls onReviewSaved.
 */
public class CampReviewActivity extends AppCompatActivity implements CampInfoLoadTask.CampInfoCallback, ReviewSaveTask.ReviewSaveCallback, ConnectivityTask.ConnectivityCallback, LoginTask.LoginListener {
    private static final Logger LOG = Logger.getLogger(CampReviewActivity.class);
    /**
     * Stays -1 until onCreate reads the "id" extra; it is the key for the database lookup, the
     * task calls and the stored draft.
     */
    private int campId = -1;
    /**
     * Created and shown in onCreate while the camp info loads, shown again during the connectivity
     * check, and dismissed in the callbacks and in onDestroy.
     */
    private ProgressDialog progressDialog;
    /**
     * Filled in onCreate with the current year and the four before it, newest first;
     * selectSpinnerValue searches it by index, so it must match the year spinner's adapter order.
     */
    private Integer[] years = null;
    /**
     * Makes the unrealistic-rating hint appear at most once per activity instance, so a second
     * press of the send button submits even if the average is still 1 or 5.
     */
    private boolean ratingWarningShown = false;
    /**
     * Set once ReviewSaveTask reports a saved or queued review; it only stops
     * storeReviewTemporarily from showing its toast.
     */
    private boolean reviewSaved = false;
    /**
     * True when the intent carries the "opened_from_user_area" key, whatever its value; it
     * suppresses the "already reviewed" message and the confirmation dialogs.
     */
    private boolean openedFromUserArea = false;
    /**
     * Built by sendReview and read later by onConnectionChecked and onLoginFinished, which send
     * nothing while it is still null.
     */
    private JSONObject reviewJson;
    /**
     * Once true it stays true for this instance, so onStop no longer stores a draft after a send
     * has started.
     */
    private boolean submitting = false;

    @Override
    public void onInfoLoaded(CampReview memberCampReviewPO) {
        // onInfoLoaded may arrive after the activity is gone; dismissProgressDialog takes the activity
        // for that check.
        DialogHelper.dismissProgressDialog(this, progressDialog);
        // A draft on the device wins over the member's review from the task: when both exist the
        // draft fills the form, and the member review only feeds the "already reviewed" message.
        CampReview campReviewPO = loadLocalReview();
        // The message shows whenever a member review exists and the screen was not opened from the
        // user area, even if a local draft then fills the form.
        if (memberCampReviewPO != null && !openedFromUserArea) {
            DialogHelper.showMessage(this, getString(R.string.already_reviewed, DateFormat.getDateFormat(this).format(memberCampReviewPO.getSaveDate())));
        }
        if (campReviewPO != null) {
            LOG.debug("memberReviewLoaded() loading campReviewPO");
            fillForm(campReviewPO);
        } else if (memberCampReviewPO != null) {
            LOG.debug("memberReviewLoaded() loading memberCampReviewPO");
            fillForm(memberCampReviewPO);
        }
    }

    /***
     * fills form with data from previous visit
     */
    private void fillForm(CampReview campReviewPO) {
        if (campReviewPO.getComment() != null) {
            ((EditText) findViewById(R.id.commentInput)).setText(campReviewPO.getComment());
        }
        // Each rating bar is set only when a value is stored, so bars with no value keep their
        // default; the stored value is turned into a float because setRating takes one.
        if (campReviewPO.getComplexRating() != null) {
            DialogHelper.setRating(findViewById(R.id.complexRating), Float.valueOf(campReviewPO.getComplexRating()));
        }
        if (campReviewPO.getAmbienceRating() != null) {
            DialogHelper.setRating(findViewById(R.id.ambienceRating), Float.valueOf(campReviewPO.getAmbienceRating()));
        }
        if (campReviewPO.getLtfRating() != null) {
            DialogHelper.setRating(findViewById(R.id.ltfRating), Float.valueOf(campReviewPO.getLtfRating()));
        }
        if (campReviewPO.getHutsRating() != null) {
            DialogHelper.setRating(findViewById(R.id.hutsRating), Float.valueOf(campReviewPO.getHutsRating()));
        }
        if (campReviewPO.getSanitaryRating() != null) {
            DialogHelper.setRating(findViewById(R.id.sanitaryRating), Float.valueOf(campReviewPO.getSanitaryRating()));
        }
        if (campReviewPO.getCprRating() != null) {
            DialogHelper.setRating(findViewById(R.id.cprRating), Float.valueOf(campReviewPO.getCprRating()));
        }
        // Codes 0 to 6 match the accommodation buttons in the same order as sendReview and
        // storeReviewTemporarily write them; any other code leaves the group unchanged.
        Integer accommodationType = campReviewPO.getAccommodationType();
        if (accommodationType != null) {
            NCRadioGroupFlexLayout radioGroup = findViewById(R.id.accommodationRadioGroup);
            if (accommodationType == 0) {
                radioGroup.setCheckedRadioButton((RadioButton) findViewById(R.id.rvRadioButton));
            } else if (accommodationType == 1) {
                radioGroup.setCheckedRadioButton((RadioButton) findViewById(R.id.caravanRadioButton));
            } else if (accommodationType == 2) {
                radioGroup.setCheckedRadioButton((RadioButton) findViewById(R.id.tentRadioButton));
            } else if (accommodationType == 3) {
                radioGroup.setCheckedRadioButton((RadioButton) findViewById(R.id.cabinRadioButton));
            } else if (accommodationType == 4) {
                radioGroup.setCheckedRadioButton((RadioButton) findViewById(R.id.roomRadioButton));
            } else if (accommodationType == 5) {
                radioGroup.setCheckedRadioButton((RadioButton) findViewById(R.id.glampingRadioButton));
            } else if (accommodationType == 6) {
                radioGroup.setCheckedRadioButton((RadioButton) findViewById(R.id.holidayHomeRadioButton));
            }
        }
        // 1 checks yes and 0 checks no; any other stored value leaves both buttons as they are.
        if (campReviewPO.getWouldIReturn() != null) {
            if (campReviewPO.getWouldIReturn() == 1) {
                ((RadioButton) findViewById(R.id.wouldIReturnYes)).setChecked(true);
            } else if (campReviewPO.getWouldIReturn() == 0) {
                ((RadioButton) findViewById(R.id.wouldIReturnNo)).setChecked(true);
            }
        }

        // Each known fact code is turned into the id of its yes or no button; unknown codes and
        // values other than 0 or 1 leave viewId at -1 and are skipped.
        Map<String, Integer> facts = campReviewPO.getFacts();
        if (facts != null) {
            for (String factKey : facts.keySet()) {
                int viewId = -1;
                if (FAMILY_FRIENDLY.getCode().equals(factKey)) {
                    if (facts.get(factKey) == 1) {
                        viewId = R.id.suitableForFamiliesYes;
                    } else if (facts.get(factKey) == 0) {
                        viewId = R.id.suitableForFamiliesNo;
                    }
                } else if (RELAX_FRIENDLY.getCode().equals(factKey)) {
                    if (facts.get(factKey) == 1) {
                        viewId = R.id.suitableForRelaxingYes;
                    } else if (facts.get(factKey) == 0) {
                        viewId = R.id.suitableForRelaxingNo;
                    }
                } else if (CROWDED.getCode().equals(factKey)) {
                    if (facts.get(factKey) == 1) {
                        viewId = R.id.crowdedYes;
                    } else if (facts.get(factKey) == 0) {
                        viewId = R.id.crowdedNo;
                    }
                } else if (MOBILE_HOME_FRIENDLY.getCode().equals(factKey)) {
                    if (facts.get(factKey) == 1) {
                        viewId = R.id.suitableMobileHomesYes;
                    } else if (facts.get(factKey) == 0) {
                        viewId = R.id.suitableMobileHomesNo;
                    }
                } else if (TENT_FRIENDLY.getCode().equals(factKey)) {
                    if (facts.get(factKey) == 1) {
                        viewId = R.id.suitableTentsYes;
                    } else if (facts.get(factKey) == 0) {
                        viewId = R.id.suitableTentsNo;
                    }
                }
                if (viewId != -1) {
                    RadioButton button = findViewById(viewId);
                    //only check button if its visible
                    if (button.getVisibility() == View.VISIBLE) {
                        button.setChecked(true);
                    }
                }
            }
        }



        // Stored months run 1 to 12 while spinner positions run 0 to 11, so month 7 selects
        // position 6; a month of 0 or below keeps the current selection.
        if(campReviewPO.getLastVisitMonth() != null){
            Integer visitMonth = campReviewPO.getLastVisitMonth();
            Spinner spinner = findViewById(R.id.lastVisitMonthSpinner);
            if(visitMonth != null) {
                if(visitMonth > 0) {
                    spinner.setSelection(visitMonth - 1);
                }
            }
        }
        // The year is matched by value, not position, because the spinner's years shift with the
        // current year.
        if(campReviewPO.getLastVisitYear() != null){
            Spinner spinner = findViewById(R.id.lastVisitYearSpinner);
            //Spinner optionen durchlaufen und wert vergleichen und auswählen
            selectSpinnerValue(campReviewPO.getLastVisitYear(), spinner);
        }
    }

    /**
     * Reads the draft that storeReviewTemporarily wrote under the same key, for example
     * "camp_review42" for camp 42; returns null when none is stored.
     */
    private CampReview loadLocalReview() {
        return Preferences.getGenericSetting(this, "camp_review" + campId, CampReview.class, null);
    }

    /**
     * Reads the whole form into a fresh reviewJson each time the send button is pressed; nothing
     * is sent unless the comment is non-empty, and a first average of exactly 1 or 5 only shows a
     * hint and returns.
     */
    private void sendReview() {
        reviewJson = new JSONObject();
        try {
            // Both are floats so the average at the end is a float division; ratingCount counts
            // only the bars with a value above zero.
            float cumulatedRating = 0;
            float ratingCount = 0;
            float complexRating = DialogHelper.getRating(findViewById(R.id.complexRating));
            float ambienceRating = DialogHelper.getRating(findViewById(R.id.ambienceRating));
            float ltfRating = DialogHelper.getRating(findViewById(R.id.ltfRating));
            float hutsRating = DialogHelper.getRating(findViewById(R.id.hutsRating));
            float sanitaryRating = DialogHelper.getRating(findViewById(R.id.sanitaryRating));
            float cprRating = DialogHelper.getRating(findViewById(R.id.cprRating));

            String comment = ((EditText) findViewById(R.id.commentInput)).getText().toString();
            // The comment is the one required field; with an empty comment the else branch shows
            // an error and nothing else is added to the JSON.
            if(comment != null && comment.length() > 0) {
                // Removes one fixed character sequence from the comment before it goes into the
                // JSON; the stored draft keeps the comment unchanged.
                reviewJson.put("comment", comment.replaceAll("\uD83E\uDD17", ""));
                reviewJson.put("campground_id", campId);
                // Each rating is sent only when set and is rounded to a whole number, while the
                // unrounded value feeds the average: ratings of 4.5 and 3 send 5 and 3 and add 7.5
                // over 2 ratings.
                if (complexRating > 0) {
                    reviewJson.put("complex", Math.round(complexRating));
                    cumulatedRating += complexRating;
                    ratingCount++;
                }

                if (ambienceRating > 0) {
                    reviewJson.put("ambience", Math.round(ambienceRating));
                    cumulatedRating += ambienceRating;
                    ratingCount++;
                }

                if (ltfRating > 0) {
                    reviewJson.put("leisure_time_facilities", Math.round(ltfRating));
                    cumulatedRating += ltfRating;
                    ratingCount++;
                }

                if (hutsRating > 0) {
                    reviewJson.put("huts", Math.round(hutsRating));
                    cumulatedRating += hutsRating;
                    ratingCount++;
                }

                if (sanitaryRating > 0) {
                    reviewJson.put("sanitary_facilities", Math.round(sanitaryRating));
                    cumulatedRating += sanitaryRating;
                    ratingCount++;
                }

                if (cprRating > 0) {
                    reviewJson.put("cost_performance_ratio", Math.round(cprRating));
                    cumulatedRating += cprRating;
                    ratingCount++;
                }

                // getCheckedRadioButtonId returns -1 when no accommodation button is checked, and
                // then no accommodation_type key is added.
                NCRadioGroupFlexLayout radioGroup = findViewById(R.id.accommodationRadioGroup);
                int typeRadioButtonId = radioGroup.getCheckedRadioButtonId();
                if (typeRadioButtonId != -1) {
                    // These numbers 0 to 6 must stay in step with the same mapping in fillForm and
                    // storeReviewTemporarily, or a stored draft restores the wrong accommodation
                    // button.
                    if (typeRadioButtonId == R.id.rvRadioButton) {
                        reviewJson.put("accommodation_type", 0);
                    } else if (typeRadioButtonId == R.id.caravanRadioButton) {
                        reviewJson.put("accommodation_type", 1);
                    } else if (typeRadioButtonId == R.id.tentRadioButton) {
                        reviewJson.put("accommodation_type", 2);
                    } else if (typeRadioButtonId == R.id.cabinRadioButton) {
                        reviewJson.put("accommodation_type", 3);
                    } else if (typeRadioButtonId == R.id.roomRadioButton) {
                        reviewJson.put("accommodation_type", 4);
                    } else if (typeRadioButtonId == R.id.glampingRadioButton) {
                        reviewJson.put("accommodation_type", 5);
                    } else if (typeRadioButtonId == R.id.holidayHomeRadioButton) {
                        reviewJson.put("accommodation_type", 6);
                    }
                }

                RadioButton wouldIReturnYes = findViewById(R.id.wouldIReturnYes);
                RadioButton wouldIReturnNo = findViewById(R.id.wouldIReturnNo);
                if (wouldIReturnYes.isChecked()) {
                    reviewJson.put("would_i_return", 1);
                } else if (wouldIReturnNo.isChecked()) {
                    reviewJson.put("would_i_return", 0);
                }

                // Each fact is added only when one of its two buttons is checked, so an unanswered
                // question is left out rather than sent as 0.
                JSONObject facts = new JSONObject();

                RadioButton suitableForFamiliesYes = findViewById(R.id.suitableForFamiliesYes);
                RadioButton suitableForFamiliesNo = findViewById(R.id.suitableForFamiliesNo);
                if (suitableForFamiliesYes.isChecked()) {
                    facts.put(FAMILY_FRIENDLY.getCode(), 1);
                } else if (suitableForFamiliesNo.isChecked()) {
                    facts.put(FAMILY_FRIENDLY.getCode(), 0);
                }

                RadioButton suitableForRelaxingYes = findViewById(R.id.suitableForRelaxingYes);
                RadioButton suitableForRelaxingNo = findViewById(R.id.suitableForRelaxingNo);
                if (suitableForRelaxingYes.isChecked()) {
                    facts.put(RELAX_FRIENDLY.getCode(), 1);
                } else if (suitableForRelaxingNo.isChecked()) {
                    facts.put(RELAX_FRIENDLY.getCode(), 0);
                }

                RadioButton crowdedYes = findViewById(R.id.crowdedYes);
                RadioButton crowdedNo = findViewById(R.id.crowdedNo);
                if (crowdedYes.isChecked()) {
                    facts.put(CROWDED.getCode(), 1);
                } else if (crowdedNo.isChecked()) {
                    facts.put(CROWDED.getCode(), 0);
                }


                RadioButton suitableMobileHomesYes = findViewById(R.id.suitableMobileHomesYes);
                RadioButton suitableMobileHomesNo = findViewById(R.id.suitableMobileHomesNo);
                if (suitableMobileHomesYes.isChecked()) {
                    facts.put(MOBILE_HOME_FRIENDLY.getCode(), 1);
                } else if (suitableMobileHomesNo.isChecked()) {
                    facts.put(MOBILE_HOME_FRIENDLY.getCode(), 0);
                }

                RadioButton suitableTentsYes = findViewById(R.id.suitableTentsYes);
                RadioButton suitableTentsNo = findViewById(R.id.suitableTentsNo);
                if (suitableTentsYes.isChecked()) {
                    facts.put(TENT_FRIENDLY.getCode(), 1);
                } else if (suitableTentsNo.isChecked()) {
                    facts.put(TENT_FRIENDLY.getCode(), 0);
                }

                // The facts object is attached only when at least one question was answered, so an
                // empty object is never sent.
                if (facts.length() > 0) {
                    reviewJson.put("facts", facts);
                }
                // Month and year are always sent, because both spinners always have a selection
                // after onCreate sets their adapters.
                Integer month = ((Spinner) findViewById(R.id.lastVisitMonthSpinner)).getSelectedItemPosition() + 1; //monat startet bei 0 weswegen 1 addiert werden muss
                reviewJson.put("last_visit_month", month);
                // The year goes in as the text of the selected item, while storeReviewTemporarily
                // parses the same text to an Integer so selectSpinnerValue can compare it.
                String year = ((Spinner) findViewById(R.id.lastVisitYearSpinner)).getSelectedItem().toString();
                reviewJson.put("last_visit_year", year);

                // With no rating set this is 0 divided by 0, which in float arithmetic gives NaN;
                // NaN equals neither 1 nor 5, so the review is submitted. Ratings 5 and 5 give 5
                // and trigger the hint on the first press; 5 and 4 give 4.5 and submit at once.
                float rating = cumulatedRating / ratingCount;
                if (!ratingWarningShown && (rating == 1 || rating == 5)) {
                    DialogHelper.showTitledAlert(this, null, getString(R.string.rating_unrealistic_hint));
                    ratingWarningShown = true;
                } else {
                    submitReview();
                }
            }else{
                DialogHelper.showTitledAlert(this, getString(R.string.error_missing_uncomplete_data), getString(R.string.error_missing_comment_message));
            }
        } catch (JSONException e) {
            //save the review on the device instead
            storeReviewTemporarily();
            // When the JSON cannot be built the form is stored as a device draft, so the user's
            // input is kept.
            LOG.error("sendReview() set campground rating failed");
            e.printStackTrace();
        }
    }

    /**
     * Starts the send chain for the reviewJson that sendReview just built.
     */
    private void submitReview() {
        // Set only once the review really goes out, so a refused send (missing comment,
        // unrealistic-rating hint) still lets onStop store the draft.
        submitting = true;
        // With a network the send waits for ConnectivityTask and goes on in onConnectionChecked;
        // without one ReviewSaveTask runs at once and reports its outcome through onReviewSaved.
        if (NetworkUtils.isNetworkConnected(this)) {
            progressDialog.show();
            new ConnectivityTask(this, this, true).execute();
        } else {
            new ReviewSaveTask(this, reviewJson, this).execute(campId);
        }
    }

    /**
     * Reached from the login dialog opened in onConnectionChecked; a failed login, or no
     * reviewJson, sends nothing, and any draft handling is left to onStop.
     */
    @Override
    public void onLoginFinished(boolean loginSuccessful) {
        if (loginSuccessful && reviewJson != null) {
            new ReviewSaveTask(this, reviewJson, this).execute(campId);
        }
    }

    /**
     * Dismisses the dialog shown by submitReview before either sending the review or asking the
     * user to log in.
     */
    @Override
    public void onConnectionChecked(boolean connected) {
        DialogHelper.dismissProgressDialog(this, progressDialog);
        if (connected) {
            if (reviewJson != null) {
                new ReviewSaveTask(this, reviewJson, this).execute(campId);
            }
        } else {
            //only open login dialog if there is actually an internet connection
            if (NetworkUtils.isNetworkConnected(this)) {
                LoginDialog loginDialog = new LoginDialog();
                loginDialog.setLoginListener(this);
                // Showing a dialog fragment can throw IllegalStateException once the activity has
                // saved its state or is going away; the dialog is then skipped and only a warning
                // is logged.
                try {
                    loginDialog.show(getSupportFragmentManager(), "LoginDialog");
                } catch (IllegalStateException e) {
                    LOG.warn("afterCheckLogin() parent view already gone, dialog will not be opened", e);
                }
            }
        }
    }

    /**
     * Sets the form up in a fixed order: layout, progress dialog, camp id, title, rating bars,
     * hidden rows, spinners, send button, and last the info load whose callback fills the form.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camp_review);

        // Stays visible until onInfoLoaded dismisses it.
        progressDialog = DialogHelper.createProgressDialog(this, getString(R.string.loading));
        progressDialog.show();

        // The intent must carry an extras bundle with an "id"; a missing "id" gives 0 from getInt.
        Bundle extras = getIntent().getExtras();
        campId = extras.getInt("id");
        openedFromUserArea = extras.containsKey("opened_from_user_area");

        // The database is opened only for this one lookup and closed right after.
        CampgroundDatabase database = new CampgroundDatabase(this);
        database.openDatabase();
        // Returns the listed columns of this camp as strings, or null; with null the title falls
        // back to the "name" extra and no rows are hidden.
        Map<String, String> values = database.getCampgroundColumns(campId, "name", "tent_pitches", "campervan_pitches", "caravan_pitches");
        database.close();

        //set activity title
        if (values != null) {
            DialogHelper.setupToolbarTitle(getSupportActionBar(), getLayoutInflater(), values.get("name"), getResources());
        } else if (extras.containsKey("name")) {
            DialogHelper.setupToolbarTitle(getSupportActionBar(), getLayoutInflater(), extras.getString("name"), getResources());
        }

        // Each rating bar gets its label here; fillForm, sendReview and storeReviewTemporarily
        // later read and write the same bars by id through DialogHelper.
        DialogHelper.bindRatingBar(findViewById(R.id.complexRating), getString(R.string.rating_complex), null);
        DialogHelper.bindRatingBar(findViewById(R.id.ambienceRating), getString(R.string.rating_ambience), null);
        DialogHelper.bindRatingBar(findViewById(R.id.ltfRating), getString(R.string.rating_ltf), null);
        DialogHelper.bindRatingBar(findViewById(R.id.hutsRating), getString(R.string.rating_huts), null);
        DialogHelper.bindRatingBar(findViewById(R.id.sanitaryRating), getString(R.string.rating_sanitary), null);
        DialogHelper.bindRatingBar(findViewById(R.id.cprRating), getString(R.string.rating_cpr), null);

        //hide not needed views
        if (values != null) {
            // The mobile-home row is hidden only when both the campervan and the caravan pitch
            // counts are 0; these columns must hold integer text for Integer.valueOf to parse.
            if (Integer.valueOf(values.get("campervan_pitches")) == 0 && Integer.valueOf(values.get("caravan_pitches")) == 0) {
                findViewById(R.id.suitableMobileHomesHead).setVisibility(View.GONE);
                findViewById(R.id.suitableMobileHomesContent).setVisibility(View.GONE);
                findViewById(R.id.suitableMobileHomesLine).setVisibility(View.GONE);
            }

            // The tent row is hidden when the campground has no tent pitches.
            if (Integer.valueOf(values.get("tent_pitches")) == 0) {
                findViewById(R.id.suitableTentsHead).setVisibility(View.GONE);
                findViewById(R.id.suitableTentsContent).setVisibility(View.GONE);
                findViewById(R.id.suitableTentsLine).setVisibility(View.GONE);
            }
        }

        //set required defaults for spinners
        //month
        Spinner monthSpinner = findViewById(R.id.lastVisitMonthSpinner);
        // The adapter order defines the month mapping: position 0 is the first month, and
        // sendReview and storeReviewTemporarily add 1 to the position.
        String[] monthArray = new String[]{
                getResources().getString(R.string.month_1),
                getResources().getString(R.string.month_2),
                getResources().getString(R.string.month_3),
                getResources().getString(R.string.month_4),
                getResources().getString(R.string.month_5),
                getResources().getString(R.string.month_6),
                getResources().getString(R.string.month_7),
                getResources().getString(R.string.month_8),
                getResources().getString(R.string.month_9),
                getResources().getString(R.string.month_10),
                getResources().getString(R.string.month_11),
                getResources().getString(R.string.month_12)
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.nc_spinner_layout, monthArray);
        adapter.setDropDownViewResource(R.layout.nc_spinner_dropdown_layout);
        monthSpinner.setAdapter(adapter);

        //year = letzte 5 jahre
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        // If the current year is Y the list is Y, Y-1, Y-2, Y-3, Y-4, so the spinner starts on Y;
        // a stored year outside this range cannot be selected again.
        years = new Integer[]{currentYear, currentYear - 1, currentYear - 2, currentYear - 3, currentYear - 4};
        Spinner yearSpinner = findViewById(R.id.lastVisitYearSpinner);
        ArrayAdapter<Integer> yearAdapter = new ArrayAdapter<>(this, R.layout.nc_spinner_layout, years);
        yearAdapter.setDropDownViewResource(R.layout.nc_spinner_dropdown_layout);
        yearSpinner.setAdapter(yearAdapter);


        // Each press calls sendReview again, which rebuilds reviewJson from the current form.
        Button button = findViewById(R.id.sendRatingButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReview();
            }
        });

        //dont overlap content with keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Started last so the fact rows are already hidden when onInfoLoaded checks button
        // visibility.
        CampInfoLoadTask campInfoLoadTask = new CampInfoLoadTask(this, this);
        campInfoLoadTask.execute(campId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a still-open progress dialog from outliving the window of the
        // destroyed activity.
        DialogHelper.dismissDialog(progressDialog);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        //noinspection SimplifiableIfStatement
        if (item.getItemId() == android.R.id.home) {
            // Finishing through the Up button still runs onStop, which stores a draft if nothing
            // was submitted.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs whenever the screen leaves the foreground, including after finish, so an unsent review
     * is kept as a draft.
     */
    @Override
    public void onStop() {
        super.onStop();

        //dont store rating if user just sent it
        if (!submitting) {
            storeReviewTemporarily();
        }
    }

    /**
     * Linear search through years; on the first match, for example Y-2 at index 2, the spinner
     * selects that index and returns, and with no match the selection is left unchanged.
     */
    private void selectSpinnerValue(Integer value, Spinner spinner) {
        for (int i = 0; i < years.length; i++) {
            if (years[i].equals(value)) {
                spinner.setSelection(i);
                return;
            }
        }
    }

    /**
     * Writes the form into a CampReview and saves it under the per-camp key that loadLocalReview
     * reads, replacing any earlier draft; nothing is written unless at least one rating, the
     * comment or a fact is set.
     */
    private void storeReviewTemporarily() {
        LOG.debug("storeReviewTemporarily() called");
        // Only ratings, the comment and facts set this flag; month and year always have a value
        // and do not count, and an accommodation type or return answer alone does not save a
        // draft.
        boolean noEmpty = false;
        CampReview review = new CampReview();
        float complexRating = DialogHelper.getRating(findViewById(R.id.complexRating));
        float ambienceRating = DialogHelper.getRating(findViewById(R.id.ambienceRating));
        float ltfRating = DialogHelper.getRating(findViewById(R.id.ltfRating));
        float hutsRating = DialogHelper.getRating(findViewById(R.id.hutsRating));
        float sanitaryRating = DialogHelper.getRating(findViewById(R.id.sanitaryRating));
        float cprRating = DialogHelper.getRating(findViewById(R.id.cprRating));

        // Ratings are rounded before storing, so a bar at 3.5 comes back as 4 when fillForm
        // restores it.
        if (complexRating > 0) {
            review.setComplexRating(Math.round(complexRating));
            noEmpty = true;
        }

        if (ambienceRating > 0) {
            review.setAmbienceRating(Math.round(ambienceRating));
            noEmpty = true;
        }

        if (ltfRating > 0) {
            review.setLtfRating(Math.round(ltfRating));
            noEmpty = true;
        }

        if (hutsRating > 0) {
            review.setHutsRating(Math.round(hutsRating));
            noEmpty = true;
        }

        if (sanitaryRating > 0) {
            review.setSanitaryRating(Math.round(sanitaryRating));
            noEmpty = true;
        }

        if (cprRating > 0) {
            review.setCprRating(Math.round(cprRating));
            noEmpty = true;
        }

        String comment = ((EditText) findViewById(R.id.commentInput)).getText().toString();
        if (comment != null && comment.length() > 0) {
            review.setComment(comment);
            noEmpty = true;
        }

        // Same mapping as sendReview: position 0 becomes month 1, and fillForm subtracts 1 again.
        Integer month = ((Spinner) findViewById(R.id.lastVisitMonthSpinner)).getSelectedItemPosition()+1;
        review.setLastVisitMonth(month);
        // Parsed to an Integer so it compares with the entries of years when the draft is
        // restored.
        Integer year = Integer.valueOf(((Spinner) findViewById(R.id.lastVisitYearSpinner)).getSelectedItem().toString());
        review.setLastVisitYear(year);

        // Same codes 0 to 6 as sendReview and fillForm; with nothing checked no accommodation type
        // is stored.
        NCRadioGroupFlexLayout radioGroup = findViewById(R.id.accommodationRadioGroup);
        int checkedRadioButton = radioGroup.getCheckedRadioButtonId();
        if (checkedRadioButton != -1) {
            if (checkedRadioButton == R.id.rvRadioButton) {
                review.setAccommodationType(0);
            } else if (checkedRadioButton == R.id.caravanRadioButton) {
                review.setAccommodationType(1);
            } else if (checkedRadioButton == R.id.tentRadioButton) {
                review.setAccommodationType(2);
            }else if (checkedRadioButton == R.id.cabinRadioButton) {
                review.setAccommodationType(3);
            }else if (checkedRadioButton == R.id.roomRadioButton) {
                review.setAccommodationType(4);
            }else if (checkedRadioButton == R.id.glampingRadioButton) {
                review.setAccommodationType(5);
            }else if (checkedRadioButton == R.id.holidayHomeRadioButton) {
                review.setAccommodationType(6);
            }
        }

        RadioButton wouldIReturnYes = findViewById(R.id.wouldIReturnYes);
        RadioButton wouldIReturnNo = findViewById(R.id.wouldIReturnNo);
        if (wouldIReturnYes.isChecked()) {
            review.setWouldIReturn(1);
        } else if (wouldIReturnNo.isChecked()) {
            review.setWouldIReturn(0);
        }


        RadioButton suitableForFamiliesYes = findViewById(R.id.suitableForFamiliesYes);
        RadioButton suitableForFamiliesNo = findViewById(R.id.suitableForFamiliesNo);

        // Only answered questions go into the map, under the same codes fillForm looks up.
        Map<String, Integer> facts = new HashMap<>();
        if (suitableForFamiliesYes.isChecked()) {
            facts.put(FAMILY_FRIENDLY.getCode(), 1);
        } else if (suitableForFamiliesNo.isChecked()) {
            facts.put(FAMILY_FRIENDLY.getCode(), 0);
        }

        RadioButton suitableForRelaxingYes = findViewById(R.id.suitableForRelaxingYes);
        RadioButton suitableForRelaxingNo = findViewById(R.id.suitableForRelaxingNo);
        if (suitableForRelaxingYes.isChecked()) {
            facts.put(RELAX_FRIENDLY.getCode(), 1);
        } else if (suitableForRelaxingNo.isChecked()) {
            facts.put(RELAX_FRIENDLY.getCode(), 0);
        }

        RadioButton crowdedYes = findViewById(R.id.crowdedYes);
        RadioButton crowdedNo = findViewById(R.id.crowdedNo);
        if (crowdedYes.isChecked()) {
            facts.put(CROWDED.getCode(), 1);
        } else if (crowdedNo.isChecked()) {
            facts.put(CROWDED.getCode(), 0);
        }


        RadioButton suitableMobileHomesYes = findViewById(R.id.suitableMobileHomesYes);
        RadioButton suitableMobileHomesNo = findViewById(R.id.suitableMobileHomesNo);
        if (suitableMobileHomesYes.isChecked()) {
            facts.put(MOBILE_HOME_FRIENDLY.getCode(), 1);
        } else if (suitableMobileHomesNo.isChecked()) {
            facts.put(MOBILE_HOME_FRIENDLY.getCode(), 0);
        }

        RadioButton suitableTentsYes = findViewById(R.id.suitableTentsYes);
        RadioButton suitableTentsNo = findViewById(R.id.suitableTentsNo);
        if (suitableTentsYes.isChecked()) {
            facts.put(TENT_FRIENDLY.getCode(), 1);
        } else if (suitableTentsNo.isChecked()) {
            facts.put(TENT_FRIENDLY.getCode(), 0);
        }

        // An empty map is not stored, so fillForm then finds no facts and leaves every fact button
        // as it is.
        if (facts.size() > 0) {
            review.setFacts(facts);
            noEmpty = true;
        }
        

        if (noEmpty) {
            Preferences.setGenericSetting(this, "camp_review" + campId, review);
            // The toast is not shown once ReviewSaveTask has reported a saved or queued review.
            if (!reviewSaved) {
                Toast.makeText(this, getString(R.string.review_saved_on_device), Toast.LENGTH_LONG).show();
            }
        }
    }

    // status 0: sending failed, 1: review saved, 2: review queued
    @Override
    public void onReviewSaved(int status) {
        // A failed send keeps the form as a device draft; any status other than 0, 1 or 2 does
        // nothing.
        if (status == 0) {
            storeReviewTemporarily();
        } else if (status == 1) {
            // Marks the review as sent before the dialog, so any later draft store shows no toast.
            reviewSaved = true;
            // From the user area the screen closes at once; otherwise it closes only when the user
            // confirms the dialog.
            if (!openedFromUserArea) {
                DialogHelper.showConfirm(this, getString(R.string.set_review_successful), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            } else {
                finish();
            }
        } else if (status == 2) {
            // A queued review is handled like a saved one, with only the confirmation message
            // different.
            reviewSaved = true;
            if (!openedFromUserArea) {
                DialogHelper.showConfirm(this, getString(R.string.set_review_queued), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            } else {
                finish();
            }
        }
    }
}
