/*
 * Collects email, nickname, password, terms acceptance and a newsletter choice, and starts a
 * RegisterTask with them. The register button gets no listener at build time; the click handler
 * given to DialogButtonStyler runs submitRegistration instead. An InputException from that method
 * keeps the dialog open after an alert has explained the problem. setListener should be called
 * first so the task has a LoginListener to report to.
 */
package de.calvavio.norcamps.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.exception.InputException;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.result.task.LoginTask.LoginListener;
import de.calvavio.norcamps.result.task.RegisterTask;
import de.calvavio.norcamps.dialogs2.DialogButtonStyler;

public class RegisterDialog extends DialogFragment {

    private LoginListener listener;

    private View view = null;
    private AlertDialog dialog = null;


    /**
     * Checks run in order: terms accepted first, then all three text fields non-empty. The first
     * failure shows a titled alert and throws, so no task starts. Example: terms ticked but an
     * empty nickname shows error_missing_input_field and throws.
     */
    private void submitRegistration() throws InputException {
        // Takes the context from the view's parent, which exists because this runs only from a
        // button click on the shown dialog.
        View viewParent = (View)view.getParent();
        final Context context = viewParent.getContext();

        CheckBox termsOfUseInput = view.findViewById(R.id.termsOfUseInput);
        if ( ! termsOfUseInput.isChecked() ) {
            DialogHelper.showTitledAlert(context,
                    getString(R.string.error_missing_uncomplete_data),
                    getString(R.string.terms_of_use_error)
            );
            throw new InputException();
        }

        EditText emailInput = view.findViewById(R.id.emailInput);
        EditText nicknameInput = view.findViewById(R.id.nicknameInput);
        EditText passwordInput = view.findViewById(R.id.passwordInput);

        CheckBox newsletterInput = view.findViewById(R.id.newsletterInput);

        String email = emailInput.getText().toString();
        String nickname = nicknameInput.getText().toString();
        String password = passwordInput.getText().toString();
        boolean subscribe = newsletterInput.isChecked();

        if ( email == null || email.length() <= 0
                || nickname == null || nickname.length() <= 0
                || password == null || password.length() <= 0
                ) {

            DialogHelper.showTitledAlert(context,
                    getString(R.string.error_missing_uncomplete_data),
                    getString(R.string.error_missing_input_field)
            );
            throw new InputException();
        }

        (new RegisterTask(dialog, listener, subscribe)).execute(email, password, nickname);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        view = inflater.inflate(R.layout.dialog_register, null);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view)
                // Add action buttons
                .setPositiveButton(R.string.button_register, null)
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        // Opens the terms dialog on top without closing registration, so the user can read the
        // terms and come back to tick the box.
        Button openTermsButton = view.findViewById(R.id.openTermsOfUseButton);
        openTermsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TermsOfUseDialog dialog = new TermsOfUseDialog();
                dialog.show(getActivity().getSupportFragmentManager(), "TermsOfUseDialog");
            }
        });

        dialog = builder.create();

        // set dialog background
        dialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_color);

        // set button style
        dialog.setOnShowListener(new DialogButtonStyler(dialog.getContext(), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Validation failures end here without rethrowing, so the click handler returns
                // normally with the form still filled in.
                try {
                    submitRegistration();
                } catch (InputException e) {
                    // do not close the dialog
                }
            }
        }));

        // Resizes the window when the keyboard opens, so the lower fields and buttons stay
        // reachable.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return dialog;
    }

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }
}
