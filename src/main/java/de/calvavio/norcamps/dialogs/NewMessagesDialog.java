/*
 * Shows a list of messages one at a time with previous and next paging, starting a
 * SetMessageStatusTask with READ for each message as it is displayed. setMessages must supply the
 * list, a context and the title flag before onCreateDialog builds the view. The field currentIndex then tracks the
 * current message and is shared by the paging methods, showMessage and the report action. Once the
 * dialog is shown, the positive button is re-wired to open a ReportDialog for the current message,
 * quoting its date and text, while this dialog stays open.
 */
package de.calvavio.norcamps.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.api.camp.Message;
import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.task.member.SetMessageStatusTask;
import de.calvavio.norcamps.r0.MessageStatus;
import de.calvavio.norcamps.dialogs2.DialogButtonStyler;

import java.util.List;

public class NewMessagesDialog extends DialogFragment {

    private View view = null;
    private AlertDialog dialog = null;
    private List<Message> messages;
    private Context context;
    /**
     * Zero-based index of the message on screen; it persists across paging and is read by the
     * report action at click time.
     */
    private int currentIndex = 0;


    /**
     * With exactly one message both buttons are hidden; otherwise each button is enabled only when
     * a step in its direction stays in range. Example: with three messages and currentIndex = 2, prev is
     * enabled and next is disabled.
     */
    private void updateNavigationButtons(Button prevButton, Button nextButton) {
        if ( messages == null || messages.size() != 1 ) {
            if ( currentIndex == 0 )
                prevButton.setEnabled(false);
            else
                prevButton.setEnabled(true);

            if ( messages != null && currentIndex+1 < messages.size() )
                nextButton.setEnabled(true);
            else
                nextButton.setEnabled(false);
        } else {
            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        }
    }


    /**
     * Moves back one message and redraws; at index 0 nothing happens, which matches the disabled
     * prev button.
     */
    private void showPreviousMessage(TextView subjectView, TextView messageView, Button prev, Button next, View v) {
        if ( currentIndex > 0 ) {
            currentIndex = currentIndex-1;
            Message oldMessage = messages.get(currentIndex);
            showMessage(oldMessage, subjectView, messageView, prev, next);
        }
    }


    /**
     * Advances only while currentIndex + 1 is below the list size, so the last message stays in place.
     */
    private void showNextMessage(TextView subjectView, TextView messageView, Button prev, Button next, View v) {
        if ( currentIndex+1 < messages.size() ) {
            currentIndex = currentIndex+1;

            Message nextMessage = messages.get(currentIndex);
            showMessage(nextMessage, subjectView, messageView, prev, next);
        }
    }


    private void showMessage(Message message, TextView subjectView, TextView messageView, Button prev, Button next) {
        // Resets the scroll position left over from the previous, possibly longer, message.
        messageView.scrollTo(0, 0);
        subjectView.setText(message.getSubject());
        messageView.setText(Html.fromHtml(message.getMessage()));

        Long id = null;
        // A message with an mmId is marked by that id with the flag set; otherwise its aimId is
        // used. The same flag tells the task which kind of id it received.
        boolean isMM = message.getMmId() != null;
        if ( isMM ) {
            id = message.getMmId();

        } else {
            id = message.getAimId();
        }

        SetMessageStatusTask task = new SetMessageStatusTask(this.context,
                id,
                isMM,
                MessageStatus.READ
        );
        // Runs on every display, so paging back to a message starts another READ update for it.
        task.execute();

        updateNavigationButtons(prev, next);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        view = inflater.inflate(R.layout.dialog_new_messages, null);

        Button prev = view.findViewById(R.id.prev);
        Button next = view.findViewById(R.id.next);

        // showTitle defaults to false, so the title is hidden unless setMessages asked for it.
        if ( ! showTitle ) view.findViewById(R.id.title).setVisibility(View.GONE);

        // With a null or empty list, the message views and paging listeners are never set up and
        // the buttons keep their layout state.
        if ( messages != null && messages.size() > 0 ) {
            final TextView messageView = view.findViewById(R.id.message);
            final TextView subjectView = view.findViewById(R.id.subject);

            messageView.setMovementMethod(new ScrollingMovementMethod());

            final Message message = this.messages.get(this.currentIndex);

            showMessage(message, subjectView, messageView, prev, next);
            prev.setOnClickListener(v->showPreviousMessage(subjectView, messageView, prev, next, v));
            next.setOnClickListener(v->showNextMessage(subjectView, messageView, prev, next, v));
        }

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view)
                // Add action buttons
                .setNegativeButton(R.string.button_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(R.string.message_reply, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        /* will be overwritten, so that we can keep the dialog open after click */
                    }
                });
        dialog = builder.create();

        // set dialog background
        dialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_color);

        // set button style
        dialog.setOnShowListener(new DialogButtonStyler(dialog.getContext(), null) {

            // Builds the report for messages.get(currentIndex) at click time, so it follows paging. The
            // comment quotes the creation date and the plain-text body with "> " before each line:
            // a body "a\nb" becomes "\n\n> date\n> a\n> b". The message reference becomes the
            // report prefix, with aimId preferred over mmId. prefillComment is true, so
            // ReportDialog puts the cursor before the quote.
            private void submitReport(View v) {
                // No message to report: the list is empty, or was lost when the dialog was recreated.
                if ( messages == null || messages.isEmpty() ) return;
                ReportDialog reportDialog = new ReportDialog();

                Integer memberId = Preferences.getGenericSetting(NewMessagesDialog.this.context, "member_id", Integer.class, null);

                Long appIdentMessageId = messages.get(currentIndex).getAimId();
                Long memberMessageId = messages.get(currentIndex).getMmId();
                String comment = "\n\n> " + messages.get(currentIndex).getCreationDate() + "\n> " + Html.fromHtml(messages.get(currentIndex).getMessage()).toString().replace("\n", "\n> ");
                String messageId = null;
                if ( appIdentMessageId != null )
                    messageId = "aimId=" + appIdentMessageId;
                else if ( memberMessageId != null )
                    messageId = "mmId=" + memberMessageId;
                reportDialog.setReportInfo(NewMessagesDialog.this.context, memberId, null, null, comment, true, messageId);

                if ( appIdentMessageId != null ) {
                    reportDialog.setAppIdentMessageId(appIdentMessageId);
                }
                if ( memberMessageId != null )
                    reportDialog.setMemberMessageId(memberMessageId);
                reportDialog.show(NewMessagesDialog.this.getActivity().getSupportFragmentManager(), "ReportDialog");
            }

            @Override
            public void onShow(DialogInterface dialogInterface) {
                super.onShow(dialogInterface);

                // Setting the button's own click listener after show replaces the handler given to
                // the builder, so the report opens without the dialog being dismissed.
                NewMessagesDialog.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                        view -> submitReport(view)
                );
            }
        });

        return dialog;
    }

    public void setMessages(List<Message> messages, Context context, boolean showTitle) {
        this.messages = messages;
        this.context = context;
        this.showTitle = showTitle;
    }

    private boolean showTitle = false;
}
