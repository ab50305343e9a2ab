/*
 * Loads the current member's Account in the background and passes it to an optional listener on
 * the UI thread. Errors are caught and mapped to a message: a fatal error shows its own text, and
 * an API error shows a message only when it carries a code. Any failure passes null to the
 * listener.
 */
package de.calvavio.norcamps.task.member;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.calvavio.norcamps.api.NoConnectionException;
import de.calvavio.norcamps.api.account.AccountService;
import de.calvavio.norcamps.api.camp.Account;
import de.calvavio.norcamps.exception.ApiException;
import de.calvavio.norcamps.exception.FatalException;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.result.Result;

public class LoadMemberTask extends AsyncTask<Void, Void, Result<Account>> {

    public interface MemberListener {
        void onMemberLoaded(Account account);
    }

    private Context context;
    private MemberListener listener;

    public LoadMemberTask(Context context, MemberListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Result<Account> doInBackground(Void... params) {
        try {
            // This is the only call; any exception other than the three caught ones escapes the
            // task.
            Account account = AccountService.getMemberVO(context);
            return new Result<Account>(account, null, null);
        } catch (FatalException e) {
            Log.e(LoadMemberTask.class.getName(), "fatal error", e);
            return new Result<Account>(null, e, e.getMessage());
        } catch (ApiException e) {
            String message = null;
            if (e.getCode() != null) message = e.buildMessage(context);
            Log.w(LoadMemberTask.class.getName(), e);
            return new Result<Account>(null, e, message);
        } catch (NoConnectionException e) {
            // A missing connection gives no message and no log entry, just a null account.
            return new Result<Account>(null, null, null);
        }
    }

    @Override
    protected void onPostExecute(Result<Account> result) {
        if (result.getMessage() != null) {
            DialogHelper.showMessage(context, result.getMessage());
        }
        // This is invoked on every outcome, so listeners must treat a null account as "not
        // loaded".
        if (listener != null) listener.onMemberLoaded(result.getValue());
    }
}
