/*
 * Sends a user's correction report for a campground to the server by turning a DataReport into a
 * JSON body on a background thread. The constructor shows a progress dialog at once, and
 * doInBackground builds the body and calls ApiClient.sendOrQueue. onPostExecute then dismisses the
 * dialog, shows any error text and passes DataReportCallback an integer code. The code is 1 when
 * sendOrQueue returned normally, 2 when it threw NoConnectionException, and 0 on an API or JSON
 * error.
 */
package de.calvavio.norcamps.tasks.camp;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.api.ApiClient;
import de.calvavio.norcamps.api.NoConnectionException;
import de.calvavio.norcamps.api.camp.DataReport;
import de.calvavio.norcamps.api.camp.Price;
import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.exception.ApiException;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.result.Result;
import de.calvavio.norcamps.r0.PitchOption;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataReportSendTask extends AsyncTask<DataReport, Void, Result<Integer>> {
    private Context context;
    private DataReportCallback listener;
    private ProgressDialog progressDialog;

    public DataReportSendTask(Context context, DataReportCallback listener) {
        this.context = context;
        this.listener = listener;
        // The dialog is created and shown in the constructor, so the task must be constructed
        // where a dialog can be shown. It stays up until onPostExecute dismisses it.
        progressDialog = DialogHelper.createProgressDialog(context, context.getString(R.string.loading_sent));
        progressDialog.show();
    }

    @Override
    protected Result<Integer> doInBackground(DataReport... params) {
        DataReport dataReport = params[0];
        String errorMsg = null;
        try {
            JSONObject postData = new JSONObject();
            postData.put("camp_id", dataReport.getCampId());

            // A stored member id identifies the sender. The free-text sender email is used only
            // when there is no member id, and in that case it is also written to the user_email
            // setting.
            Integer memberId = Preferences.getGenericSetting(context, "member_id", Integer.class, null);
            if (memberId != null) {
                postData.put("member_id", memberId);
            } else {
                if (dataReport.getSender() != null && dataReport.getSender().length() > 0) {
                    Preferences.setGenericSetting(context, "user_email", dataReport.getSender());
                    postData.put("sender_email", dataReport.getSender());
                }
            }

            // Each section is added only when it is non-empty. A report holding nothing but a camp
            // id therefore posts just camp_id, plus member_id or sender_email when one is
            // available.
            if (dataReport.getSingleValues().size() > 0) {
                JSONObject singleValues = new JSONObject();
                for (String property : dataReport.getSingleValues().keySet()) {
                    singleValues.put(property, dataReport.getSingleValues().get(property));
                }
                postData.put("single_values", singleValues);
            }

            // handle phone numbers
            if (dataReport.getPhoneNumbers() != null && dataReport.getPhoneNumbers().size() > 0) {
                JSONArray phoneNumbers = new JSONArray();
                for (String number : dataReport.getPhoneNumbers()) {
                    phoneNumbers.put(number);
                }
                postData.put("phone_numbers", phoneNumbers);
            }

            // handle phone numbers to delete
            if (dataReport.getPhoneNumbersToDelete() != null && dataReport.getPhoneNumbersToDelete().size() > 0) {
                JSONArray deleteNumbers = new JSONArray();
                for (String number : dataReport.getPhoneNumbersToDelete()) {
                    deleteNumbers.put(number);
                }
                postData.put("phone_numbers_to_delete", deleteNumbers);
            }

            // handle prices
            if (dataReport.getPriceVOs() != null && dataReport.getPriceVOs().size() > 0) {
                JSONArray pricesToAdd = new JSONArray();
                // Each price becomes an object that holds only its non-null fields. The alias and
                // the included pitch options are sent as their getCode values.
                for (Price price : dataReport.getPriceVOs()) {
                    JSONObject priceToAdd = new JSONObject();
                    if (price.getPriceId() != null) {
                        priceToAdd.put("price_id", price.getPriceId());
                    }
                    if (price.getPriceAlias() != null) {
                        priceToAdd.put("alias", price.getPriceAlias().getCode());
                    }
                    if (price.getFromPrice() != null) {
                        priceToAdd.put("from_price", price.getFromPrice());
                    }
                    if (price.getToPrice() != null) {
                        priceToAdd.put("to_price", price.getToPrice());
                    }
                    if (price.getForDays() != null) {
                        priceToAdd.put("for_days", price.getForDays());
                    }
                    if (price.getInclusiveAliases() != null && price.getInclusiveAliases().size() > 0) {
                        JSONArray incl_alias = new JSONArray();
                        for (PitchOption pt : price.getInclusiveAliases()) {
                            incl_alias.put(pt.getCode());
                        }
                        priceToAdd.put("incl_alias", incl_alias);
                    }
                    pricesToAdd.put(priceToAdd);
                }
                postData.put("prices", pricesToAdd);
            }

            // The request key ends with the current time in milliseconds, so reports built in
            // different milliseconds get different keys even for the same camp.
            ApiClient.sendOrQueue(context, "data.add_data_report", postData, "data.add_data_report" + System.currentTimeMillis());
            return new Result<>(1, null, null);
        } catch (ApiException e) {
            // Only an exception that carries a code produces a user-facing message. Without a code
            // the failure is logged, and 0 is returned without a dialog.
            if (e.getCode() != null) {
                errorMsg = e.buildMessage(context);
            }
            Log.w(DataReportSendTask.class.getName(), e);
            return new Result<>(0, e, errorMsg);
        } catch (NoConnectionException e) {
            Log.w(DataReportSendTask.class.getName(), e);
            return new Result<>(2, null, null);
        } catch (JSONException e) {
            Log.e(DataReportSendTask.class.getName(), "send data report failed " + dataReport, e);
            return new Result<>(0, e, null);
        }
    }

    @Override
    protected void onPostExecute(Result<Integer> result) {
        DialogHelper.dismissDialog(progressDialog);
        if (result.getMessage() != null) {
            DialogHelper.showMessage(context, result.getMessage());
        }
        // The callback runs whatever the outcome, and getValue is unboxed to the int code.
        listener.onReportSent(result.getValue());
    }

    public interface DataReportCallback {
        void onReportSent(int resultCode);
    }
}
