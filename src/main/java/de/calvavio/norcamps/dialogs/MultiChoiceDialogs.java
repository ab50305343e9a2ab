/*
 * Builds and shows two multi-choice pickers, one for countries and one for languages, which follow
 * the same steps. Each keeps three structures by list position: the display strings, a boolean
 * array of checked rows, and a list of the selected short codes that row clicks toggle. The
 * positive-button logic goes to DialogButtonStyler as a View.OnClickListener, not to the builder.
 * It reports the selection, or runs the cancel callback when nothing is selected. The language
 * picker also refuses more than one language unless the "premium_enabled" setting is on, and
 * starts a PremiumSyncTask when it closes.
 */
package de.calvavio.norcamps.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.dialogs2.DialogButtonStyler;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.r0.Defaults;
import de.calvavio.norcamps.tasks.account.PremiumSyncTask;
import de.calvavio.norcamps.util.CountryData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Provides Dialogs for multiple choice listSelection Lists
 */
public class MultiChoiceDialogs {


    /**
     * creates a dialog for the user do pick countries
     *
     * @param context       the context
     * @param title         the lists title or null
     * @param description   a lists description (shown at the top in a TextView) or null
     * @param buttonLabelId the id of the positive buttons label string resource
     */
    public static void showCountryPicker(final Context context, final String title, final String description, final int buttonLabelId, final String[] countryShorts,
                                         final Set<String> checkedCountries, final List<String> extraStats, final CountrySelectionListener listener,
                                         final Runnable onCancelListener) {
        // Holds the pre-checked codes in input order, followed by codes added by clicks in click
        // order; this live list, not a copy, goes to the listener.
        final List<String> selectedShorts = new ArrayList<String>();
        final String[] countryItems = new String[countryShorts.length];
        // Index i here matches countryShorts[i] and row i of the list view.
        final boolean[] checkedCountriesBooleans = new boolean[countryShorts.length];

        // Set all booleans default to false
        Arrays.fill(checkedCountriesBooleans, false);

        // get name of countries by short and pre-check selection from argument
        int i = 0;
        String name;
        for (String country : countryShorts) {
            // set country name
            name = CountryData.getCountryName(context, country);
            // append extra stats to the list item text
            if (extraStats != null && extraStats.size() > 0) name += " " + extraStats.get(i);
            // Inside this loop i always runs from 0 to length-1, so the guard always picks i.
            countryItems[countryShorts.length > i ? i : 0] = name;

            // pre-check countries from given argument
            if (checkedCountries != null && checkedCountries.contains(country)) {
                checkedCountriesBooleans[countryShorts.length > i ? i : 0] = true;
                selectedShorts.add(country);
            }
            i++;
        }
        // Debug logs of the three parallel arrays, useful when rows and codes get out of step.
        Log.d(MultiChoiceDialogs.class.getName(), "countryShorts=" + Arrays.toString(countryShorts));
        Log.d(MultiChoiceDialogs.class.getName(), "countryItems=" + Arrays.toString(countryItems));
        Log.d(MultiChoiceDialogs.class.getName(), "checkedCountries=" + Arrays.toString(checkedCountriesBooleans));

        // load persisted country list from preferences
        Preferences.getStringList(context, "county_list");


        // Intantiate dialog builder
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_multi_choice, null);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setTitle(title);

        // setup listSelection for items
        final ListView listView = dialogView.findViewById(R.id.listView);
        // The platform multichoice row layout draws the checkbox that setItemChecked drives.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.select_dialog_multichoice);
        adapter.addAll(countryItems);
        listView.setAdapter(adapter);
        // Multiple-choice mode lets the ListView keep a checked state for each row, which the
        // click handler and the preselection loop set explicitly.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setItemsCanFocus(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                Log.d(MultiChoiceDialogs.class.getName(), "click on position=" + which + " id=" + id);

                // toggle checkbox based on current state
                checkedCountriesBooleans[which] ^= true;
                // Rewriting the row from the array keeps the visible checkbox equal to the boolean
                // array.
                listView.setItemChecked(which, checkedCountriesBooleans[which]);
                if (checkedCountriesBooleans[which]) {
                    selectedShorts.add(countryShorts[which]);
                } else {
                    // remove(Object) drops the first equal string, so the list stays in step with
                    // the array when each code occurs once.
                    selectedShorts.remove(countryShorts[which]);
                }
            }
        });
        // set preselection
        for (int j = 0; j < checkedCountriesBooleans.length; j++) {
            // Runs after the adapter is set, so the rows show the checks passed in through
            // checkedCountries.
            listView.setItemChecked(j, checkedCountriesBooleans[j]);
        }

        // show description text / remove if no description text is needed
        final TextView descriptionView = dialogView.findViewById(R.id.messageText);
        // A null description hides the text view completely instead of leaving an empty gap.
        if (description != null) {
            descriptionView.setText(description);
            descriptionView.setVisibility(View.VISIBLE);
        } else descriptionView.setVisibility(View.GONE);

        // No handler is given here; the positive action is dlgClkListener, which goes to
        // DialogButtonStyler once the dialog is shown.
        dialogBuilder.setPositiveButton(buttonLabelId, null);
        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // onCancelListener is called without a null check, so callers must pass one.
                onCancelListener.run();
            }
        });

        // create dialog
        final AlertDialog dialog = dialogBuilder.create();

        // manage click listener to have control over dialogs auto-close behaviour
        View.OnClickListener dlgClkListener = new View.OnClickListener() {
            public void onClick(View v) {
                // selectedShorts is final and always assigned, so only the size test matters; an
                // empty selection counts as a cancel.
                if (selectedShorts != null && selectedShorts.size() != 0) {
                    listener.onSelected(selectedShorts);
                } else {
                    onCancelListener.run();
                }
                // Dismisses after the callback in both cases, so the listener runs while the
                // dialog is still showing.
                dialog.dismiss();
            }
        };


        // The styler gets the dialog's own context along with the confirm logic.
        dialog.setOnShowListener(new DialogButtonStyler(dialog.getContext(), dlgClkListener));
        dialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_color);
        // Back presses and outside touches cannot close the dialog, so it ends only through its
        // buttons.
        dialog.setCancelable(false);
        dialog.show();
    }


    /**
     * creates a dialog for the user do pick languages
     *
     * @param activity      the activity
     * @param title         the lists title or null
     * @param description   a lists description (shown at the top in a TextView) or null
     * @param buttonLabelId the id of the positive buttons label string resource
     */
    public static void showLanguagePicker(final Activity activity, final String title, final String description, final int buttonLabelId, final String[] languageShorts,
                                          final Set<String> checkedLanguages, final List<String> extraStats, final CollectionConsumer listener,
                                          final Runnable onCancelListener) {
        // Same layout as the country picker: selected codes in order, with display names and check
        // flags by position.
        final List<String> selectedShorts = new ArrayList<String>();
        final String[] languageItems = new String[languageShorts.length];
        final boolean[] checkedLanguagesBooleans = new boolean[languageShorts.length];

        // Set all booleans default to false
        Arrays.fill(checkedLanguagesBooleans, false);

        // get name of language by short and pre-check selection from argument
        int i = 0;
        String name;
        // The name comes from the string resource "lang_" plus the code, for example "lang_de" for
        // "de"; a code with no such resource makes getIdentifier return 0, and getString then
        // throws Resources.NotFoundException.
        for (String shortName : languageShorts) {
            // set language name
            name = activity.getString(activity.getResources().getIdentifier("lang_" + shortName, "string", activity.getPackageName()));

            // append extra stats to the list item text
            if (extraStats != null && extraStats.size() > 0) name += " " + extraStats.get(i);
            // As in the country picker, i stays within the array here, so the guard always picks
            // i.
            languageItems[languageShorts.length > i ? i : 0] = name;

            // pre-check languages from given argument
            if (checkedLanguages != null && checkedLanguages.contains(shortName)) {
                // Pre-checked codes go into selectedShorts right away, so confirming with no
                // clicks returns them.
                checkedLanguagesBooleans[languageShorts.length > i ? i : 0] = true;
                selectedShorts.add(shortName);
            }
            i++;
        }
        Log.d(MultiChoiceDialogs.class.getName(), "langaugesShorts=" + Arrays.toString(languageShorts));
        Log.d(MultiChoiceDialogs.class.getName(), "languageItems=" + Arrays.toString(languageItems));
        Log.d(MultiChoiceDialogs.class.getName(), "checkedLanguages=" + Arrays.toString(checkedLanguagesBooleans));

        // Intantiate dialog builder
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_multi_choice, null);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setTitle(title);

        // setup list selection for items
        final ListView listView = dialogView.findViewById(R.id.listView);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.select_dialog_multichoice);
        adapter.addAll(languageItems);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setItemsCanFocus(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                Log.d(MultiChoiceDialogs.class.getName(), "click on position=" + which + " id=" + id);

                // toggle checkbox based on current state
                checkedLanguagesBooleans[which] ^= true;
                // Keeps the row checkbox equal to the flipped value in the array.
                listView.setItemChecked(which, checkedLanguagesBooleans[which]);
                if (checkedLanguagesBooleans[which]) {
                    selectedShorts.add(languageShorts[which]);
                } else {
                    selectedShorts.remove(languageShorts[which]);
                }
            }
        });
        // set preselection
        for (int j = 0; j < checkedLanguagesBooleans.length; j++) {
            // Shows the checkedLanguages preselection before the dialog opens.
            listView.setItemChecked(j, checkedLanguagesBooleans[j]);
        }

        // show description text / remove if no description text is needed
        final TextView descriptionView = dialogView.findViewById(R.id.messageText);
        if (description != null) {
            descriptionView.setText(description);
            descriptionView.setVisibility(View.VISIBLE);
        } else descriptionView.setVisibility(View.GONE);

        // As in the country picker, the confirm logic is supplied through DialogButtonStyler and
        // not here.
        dialogBuilder.setPositiveButton(buttonLabelId, null);
        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                onCancelListener.run();
            }
        });

        // create dialog
        final AlertDialog dialog = dialogBuilder.create();

        // manage click listener to have control over dialogs auto-close behaviour
        View.OnClickListener dlgClkListener = new View.OnClickListener() {
            public void onClick(View v) {
                // Without premium ("premium_enabled" read with Defaults.defaultFalse as its
                // default), two or more selected languages only show the limit message. The dialog
                // stays open and the selection is unchanged, so the user can uncheck rows and
                // confirm again.
                if (!Preferences.getGenericSetting(activity, "premium_enabled", Boolean.class, Defaults.defaultFalse) && selectedShorts.size() > 1) {
                    DialogHelper.showMessage(v.getContext(),
                            activity.getString(R.string.language_limit_reached) + " " + activity.getString(R.string.did_you_know_hint_premium_part_1) + " " + activity.getString(R.string.premium_part_2));
                } else {
                    // An empty selection runs the cancel callback instead of passing an empty
                    // list. In both branches a PremiumSyncTask is then started before the dialog
                    // closes.
                    if (selectedShorts.size() == 0) {
                        onCancelListener.run();
                    } else {
                        listener.accept(selectedShorts);
                    }
                    (new PremiumSyncTask(activity)).execute();
                    // Only reached when the limit check passes, so the limit message never closes
                    // the picker.
                    dialog.dismiss();
                }
            }
        };


        // Hands the premium-aware confirm logic to the styler, as the country picker does.
        dialog.setOnShowListener(new DialogButtonStyler(dialog.getContext(), dlgClkListener));
        dialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_color);
        dialog.setCancelable(false);
        // Not cancelable, like the country picker, so the user leaves only through confirm or
        // cancel.
        dialog.show();
    }
}
