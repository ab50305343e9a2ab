/*
 * Opens a NewMessagesDialog with the loaded messages, passing the context and the showDetails flag
 * through; a null or empty list opens nothing.
 */
package de.calvavio.norcamps.ui;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import de.calvavio.norcamps.api.camp.Message;
import de.calvavio.norcamps.dialogs.NewMessagesDialog;
import de.calvavio.norcamps.task.member.LoadMessagesTask;

import java.util.List;

/**
 * Listener that shows loaded messages in a NewMessagesDialog
 */
public class NewMessagesListener implements LoadMessagesTask.MessagesListener {
    private Context context;
    private FragmentManager fragmentManager;
    /**
     * Set once in the constructor and handed unchanged to NewMessagesDialog.setMessages.
     */
    private boolean showDetails;

    public NewMessagesListener(Context context, FragmentManager fragmentManager, boolean showDetails) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.showDetails = showDetails;
    }

    @Override
    public void onMessagesLoaded(List<Message> messages) {
        if (messages != null && messages.size() > 0) {
            NewMessagesDialog newMessages = new NewMessagesDialog();
            newMessages.setMessages(messages, context, showDetails);
            newMessages.show(fragmentManager, "NewMessagesDialog");
        }
    }
}
