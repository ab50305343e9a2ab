/*
 * Lists messages with one row per message showing subject and creation date, and bolds subjects
 * whose status is not READ. Tapping the text cell opens the message in a NewMessagesDialog hosted
 * by the given activity and drops the bold at once. The remove button asks for confirmation, then
 * starts a SetMessageStatusTask marking the message DELETED and takes the row out of the list.
 * Rows cache their views in a holder kept as the view tag.
 */
package de.calvavio.norcamps.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.api.camp.Message;
import de.calvavio.norcamps.dialogs.NewMessagesDialog;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.r0.MessageStatus;
import de.calvavio.norcamps.task.member.SetMessageStatusTask;
import de.calvavio.norcamps.util.DateFormatUtil;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MessageAdapter extends ArrayAdapter< Message> {

    private Locale locale;
    private FragmentActivity fragment;

    public MessageAdapter(Context context, List< Message> messages, Locale locale,
                          FragmentActivity fragment) {
        super(context, R.layout.list_row_watchlist, messages);
        this.locale = locale;
        this.fragment = fragment;
    }

    private static class MessageViewHolder {
        TextView subjectView;
        TextView dateView;
        ImageButton removeButton;
        RelativeLayout cellLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Message message = this.getItem(position);

        boolean isRead;
        final MessageViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new MessageViewHolder();
            convertView = LayoutInflater.from(this.getContext()).inflate(
                    R.layout.list_row_message, parent, false);
            LinearLayout mainLayout = convertView.findViewById(R.id.mainReviewLayout);

            viewHolder.subjectView = convertView.findViewById(R.id.subject);
            viewHolder.dateView = convertView.findViewById(R.id.messageDate);
            viewHolder.removeButton = convertView.findViewById(R.id.removeMessage);
            viewHolder.cellLayout = convertView.findViewById(R.id.textCell);

            // Use view viewHolder as tag
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MessageViewHolder)convertView.getTag();
        }

        // Any status other than READ, including null, counts as unread; the click handler below
        // captures this flag so that opening the message can remove the bold.
        isRead = MessageStatus.READ.equals(message.getStatus());
        if (!isRead) {
            viewHolder.subjectView.setText(
                    Html.fromHtml("<b>" + message.getSubject() + "</b>"));
        } else {
            viewHolder.subjectView.setText(message.getSubject());
        }

        viewHolder.dateView.setText(DateFormatUtil.formatDate(locale, message.getCreationDate().getTime(), DateFormat.MEDIUM));

        // Listeners are set again on every bind, so a recycled row acts on the message it now
        // shows rather than the one it held before.
        viewHolder.cellLayout.setOnClickListener(v -> openMessage(message, isRead, viewHolder, v));

        viewHolder.removeButton.setOnClickListener(v -> confirmDelete(message, v));

        return convertView;
    }

    private void openMessage(Message message, boolean isRead, MessageViewHolder viewHolder, View v) {
        NewMessagesDialog messageDialog = new NewMessagesDialog();
        // The dialog is handed a one-element list, so only this message is shown.
        messageDialog.setMessages(Arrays.asList(new Message[] {(message)}), fragment, false);
        messageDialog.show(fragment.getSupportFragmentManager(), "NewMessagesDialog");
        if (!isRead) {
            viewHolder.subjectView.setText(message.getSubject());
        }
    }

    private void confirmDelete(Message message, View v) {
        DialogHelper.showDialogWithButton(fragment, null, fragment.getString(
                R.string.delete_message, message.getSubject()), (di, i) -> deleteMessage(message, di, i),
                fragment.getString(R.string.button_delete), true, null);
    }

    private void deleteMessage(Message message, DialogInterface di, int i) {
        // A message with a member-message id is sent with that id and the member flag true;
        // otherwise the other id is sent with the flag false, e.g. mmId 42 sends 42 with true.
        boolean isMemberMessage = message.getMmId() != null;
        Long messageId = isMemberMessage ? message.getMmId() : message.getAimId();
        new SetMessageStatusTask(fragment, messageId, isMemberMessage, MessageStatus.DELETED).execute();
        // The row is removed locally right after the task is started, and the task's outcome is
        // not checked here.
        this.remove(message);
        this.notifyDataSetChanged();
    }

}
