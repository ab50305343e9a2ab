/*
 * Shows a login form with email and password fields, plus buttons that switch to the register or
 * reset-password dialogs. The login click listener is passed to DialogButtonStyler on show and
 * calls attemptLogin. attemptLogin checks that both fields are non-empty and then starts LoginTask
 * with the dialog and the listener set by setLoginListener. The register button passes the same
 * listener on to RegisterDialog, so both ways of signing in report to one place.
 */
package de.calvavio.norcamps.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.exception.InputException;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.result.task.LoginTask;
import de.calvavio.norcamps.dialogs2.DialogButtonStyler;

public class LoginDialog extends DialogFragment {

    private View dialogView = null;
    /**
     * Assigned near the end of onCreateDialog; the click handlers read it only when clicked, after
     * it exists.
     */
    private AlertDialog dialog = null;
    private LoginTask.LoginListener loginListener;

    public LoginDialog() {
    }

    /**
     * An empty email or password shows an alert and throws InputException, which the click handler
     * swallows. Otherwise LoginTask receives the raw field text.
     */
    private void attemptLogin() throws InputException {
        String email = ((EditText)dialogView.findViewById(R.id.intputEmail)).getText().toString();
        String password = ((EditText)dialogView.findViewById(R.id.intputPassword)).getText().toString();

        if (email == null || email.length() <= 0 || password == null || password.length() <= 0) {
            DialogHelper.showTitledAlert(dialog.getContext(), getString(R.string.error_missing_uncomplete_data), getString(R.string.error_missing_input_field));
            throw new InputException();
        }

        new LoginTask(dialog,  loginListener).execute(email, password);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_login, null);
        builder.setView(dialogView)
                .setPositiveButton(R.string.button_login, null)
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    // Cancel does nothing by itself.
                    public void onClick(DialogInterface dialog, int id) { }
                });

        Button btnRegister = dialogView.findViewById(R.id.registerButton);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The register dialog receives the same login listener, and then this dialog is
                // dismissed.
                RegisterDialog d = new RegisterDialog();
                d.setListener(loginListener);
                d.show(getActivity().getSupportFragmentManager(), "RegisterDialog");
                dialog.dismiss();
            }
        });

        Button btnResetPassword = dialogView.findViewById(R.id.forgotPasswordButton);
        btnResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Unlike RegisterDialog, the reset dialog is given no listener.
                ResetPasswordDialog d = new ResetPasswordDialog();
                d.show(getActivity().getSupportFragmentManager(), "ResetPasswordDialog");
                dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_color);

        dialog.setOnShowListener(new DialogButtonStyler(dialog.getContext(),
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try { attemptLogin(); } catch (InputException e) { /* nothing */ }
                }
            }
        ));
        // Resizes the window when the keyboard opens, so the fields stay visible.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return dialog;
    }

    /**
     * Read when login or register is clicked, so it must be set before either click.
     */
    public void setLoginListener(LoginTask.LoginListener loginListener) {
        this.loginListener = loginListener;
    }

}
