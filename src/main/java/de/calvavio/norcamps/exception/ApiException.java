package de.calvavio.norcamps.exception;

import android.content.Context;

import de.calvavio.norcamps.R;

/**
 * An exception obtained as a response from the camp api
 */
public class ApiException extends Exception {
    private Integer code = null;
    private String extra = null;
    private String responseKey = null;

    public ApiException() {}

    /**
     * The externalMessage argument is accepted but not stored.
     */
    public ApiException(String message, Integer code, String responseKey, String externalMessage, String extra) {
        super(message);
        this.code = code;
        this.responseKey = responseKey;
        this.extra = extra;
    }

    public ApiException(Throwable exception) {
        super(exception);
    }

    public String buildMessage(Context context) {
        String message = null;
        if(responseKey != null) {
            // The string resource is looked up by name, so a key "x" maps to api_response_x;
            // getIdentifier returns 0 when no such resource exists.
            int resId = context.getResources().getIdentifier("api_response_" + responseKey, "string", context.getPackageName());
            if (resId != 0) {
                message = context.getString(resId);
            }
        }
        // Fallback when there is no key or no matching resource.
        if(message == null) {
            message = context.getString(R.string.api_response_default);
        }
        // The extra text is appended after the looked-up or fallback message.
        if(extra != null) {
            message += " (" + extra + ")";
        }
        return message;
    }

    public Integer getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }
}
