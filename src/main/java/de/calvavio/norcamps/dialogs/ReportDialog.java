/*
 * Lets the user write a report and sends it as JSON through a UserReportTask. setReportInfo, and
 * optionally the message-id setters, must be called before onCreateDialog, because building the view reads the
 * context, member id, comment and prefill flag. The send handler assembles the report text and
 * fields on each click. onReportResult receives the task's status and calls dismiss() only for statuses
 * 1 and 2. Known members are identified by member id; anyone else may give an email, which is
 * remembered in preferences for the next report.
 */
package de.calvavio.norcamps.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.result.task.UserReportTask;
import de.calvavio.norcamps.dialogs2.DialogButtonStyler;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportDialog extends DialogFragment implements UserReportTask.UserReportListener {

    private View view;
    private Context context;
    private Integer memberId;
    private String title;
    private String message;
    private String comment;
    /**
     * When true, the comment is treated as quoted context and the cursor starts before it.
     */
    private boolean prefillComment;
    /**
     * Becomes the first line of the report text, for example "aimId=5" when opened from
     * NewMessagesDialog.
     */
    private String reportPrefix;
    private Long appIdentMessageId;
    private Long memberMessageId;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        view = inflater.inflate(R.layout.dialog_report, null);

        EditText myEmailInput = view.findViewById(R.id.myEmailInput);

        String myEmail = null;
        // A member id hides the email field; otherwise the field is prefilled with the last email
        // saved on a send.
        if ( memberId != null ) {
            myEmailInput.setVisibility(View.GONE);
        } else {
            myEmail = Preferences.getGenericSetting(context, "user_email", String.class, null);

            if ( myEmail != null ) {
                myEmailInput.setText(myEmail);
            }
        }

        EditText commentInput = view.findViewById(R.id.commentInput);
        if ( comment != null ) {
            // A leading space plus a selection at index 1 puts the cursor before the quoted
            // comment; without prefill the cursor goes to the end. Example: the comment "\n\n> x"
            // becomes " \n\n> x" with the cursor right after the space.
            if ( prefillComment ) {
                commentInput.setText(" " + comment);
                commentInput.setSelection(1);
            } else {
                commentInput.setText(comment);
                commentInput.setSelection(commentInput.getText().length());
            }

        }
        // Focus goes to the email field only when it is visible and no saved email filled it;
        // otherwise the comment field gets focus.
        if ( memberId == null && myEmail == null )
            myEmailInput.requestFocus();
        else
            commentInput.requestFocus();

        // Uses the stored context, so setReportInfo must have supplied a non-null one before onCreateDialog
        // runs.
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(commentInput, InputMethodManager.SHOW_IMPLICIT);

        TextView messageView = view.findViewById(R.id.message);
        // Optional explanatory text, hidden when none was set.
        if ( message != null ) {
            messageView.setText(message);
        } else {
            messageView.setVisibility(View.GONE);
        }

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view)
                // Add action buttons
                .setPositiveButton(R.string.button_send, null)
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        if ( title != null ) {
            builder.setTitle(title);
        }


        AlertDialog dialog = builder.create();

        // make sure keyboard is shown
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // set dialog background
        dialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_color);

        // set button style
        dialog.setOnShowListener(new DialogButtonStyler(dialog.getContext(), new View.OnClickListener() {
            // Sending is driven by this listener, because the send button got none at build time.
            // It reads the inputs as they are at the moment of the click.
            @Override
            public void onClick(View v) {
                EditText commentInput = view.findViewById(R.id.commentInput);
                Log.d(ReportDialog.class.getName(), "onClick() commentInput=" + commentInput.getText());

                EditText emailInput = view.findViewById(R.id.myEmailInput);
                String myEmail = emailInput.getText().toString();

                try {
                    JSONObject report = new JSONObject();

                    // The text is the prefix line, then the comment, then the member id on its own
                    // line. Prefix "aimId=5", comment "spam" and member 7 give "aimId=5\nspam\n7".
                    String text = "";
                    if ( reportPrefix != null )
                        text += reportPrefix + "\n";
                    text += commentInput.getText();

                    if ( memberId != null )
                        text += "\n" + memberId;

                    // email address is not required -> empty string means we do not want to submit an address
                    if ( myEmail != null && myEmail.length() > 0 ) {
                        // A non-empty email is saved so the next report prefills it, and it is
                        // also added to the JSON.
                        Preferences.setGenericSetting(context, "user_email", myEmail);
                        report.put("email", myEmail);
                    }

                    if ( memberId != null )
                        report.put("member_id", memberId);

                    // Message ids are sent as separate fields, in addition to any reference
                    // already in the prefix text.
                    if ( appIdentMessageId != null )
                        report.put("app_ident_message_id", appIdentMessageId);
                    if ( memberMessageId != null )
                        report.put("member_message_id", memberMessageId);

                    report.put("report", text);

                    Log.d(ReportDialog.class.getName(), "onClick() memberId=" + memberId);
                    UserReportTask reportTask = new UserReportTask(view.getContext(), report, ReportDialog.this);
                    reportTask.execute();
                } catch (JSONException e) {
                    Log.e(getClass().getName(), "user report failed");
                    e.printStackTrace();
                }
            }
        }));
        return dialog;
    }


    @Override
    public void onReportResult(int sendStatus) {
        Log.d(ReportDialog.class.getName(), "reportSent() sentStatus=" + sendStatus);
        if ( sendStatus == 1 || sendStatus == 2 )
            dismiss();
    }

    /**
     * Stores what onCreateDialog displays. The context is also used later when saving the email and when the
     * keyboard is requested.
     */
    public void setReportInfo(Context context, Integer memberId, String title, String message, String comment, boolean prefillComment, String reportPrefix) {
        this.context = context;
        this.memberId = memberId;
        this.title = title;
        this.message = message;
        this.comment = comment;
        this.prefillComment = prefillComment;
        this.reportPrefix = reportPrefix;
    }


    public void setAppIdentMessageId(Long id) {
        this.appIdentMessageId = id;
    }


    public void setMemberMessageId(Long id) {
        this.memberMessageId = id;
    }


}
