/*
 * Restyles the positive, neutral and negative buttons of an AlertDialog when the dialog is shown.
 * Each button present gets a shared text color state list, a background drawable, a bold typeface,
 * a pixel text size and wrap-content layout params with small right and bottom margins. It has to
 * be registered as the dialog's show listener, because AlertDialog buttons can be null before the
 * dialog is created. After styling, it can replace the positive button's click handling with the
 * listener passed in.
 */
package de.calvavio.norcamps.dialogs2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import de.calvavio.norcamps.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class DialogButtonStyler implements DialogInterface.OnShowListener {

    private Context context;
    private View.OnClickListener clickListener;

    public DialogButtonStyler(Context context, View.OnClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;
    }

    @Override
    public void onShow(DialogInterface dialogParam) {
        // Only android.app.AlertDialog works here; any other dialog type throws ClassCastException
        // on this cast.
        AlertDialog d = (AlertDialog) dialogParam;
        // A button that was never set on the dialog comes back null, which is why every styling
        // block below checks for null first.
        Button btnPrio = d.getButton(AlertDialog.BUTTON_POSITIVE);
        Button btnMid = d.getButton(AlertDialog.BUTTON_NEUTRAL);
        Button btnSec = d.getButton(AlertDialog.BUTTON_NEGATIVE);
        // The parser is opened once for all three buttons and closed after the try block, whether
        // or not parsing succeeded.
        XmlResourceParser textColors = context.getResources().getXml(R.drawable.button_default_text_effect);
        // getDimension already returns pixels, so setTextSize below uses COMPLEX_UNIT_PX to keep
        // the value from being scaled a second time.
        float buttonTextSize = context.getResources().getDimension(R.dimen.fsize_listbutton);
        // One LayoutParams instance is shared by all three buttons, so changing it affects every
        // styled button.
        LinearLayout.LayoutParams dialogParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogParams.setMargins(0,0,2,2);
        try {
            // If parsing throws, no button is styled at all, because the failure happens before
            // any setter runs; the catches only log.
            ColorStateList csl = ColorStateList.createFromXml(context.getResources(), textColors);
            if (btnPrio != null) {
                btnPrio.setTextColor(csl);
                btnPrio.setBackgroundResource(R.drawable.button_default_effect);
                btnPrio.setTypeface(Typeface.DEFAULT_BOLD);
                btnPrio.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
                btnPrio.setLayoutParams(dialogParams);
            }
            if (btnMid != null) {
                btnMid.setTextColor(csl);
                btnMid.setBackgroundResource(R.drawable.button_default_effect);
                btnMid.setTypeface(Typeface.DEFAULT_BOLD);
                btnMid.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
                btnMid.setLayoutParams(dialogParams);
            }
            if (btnSec != null) {
                btnSec.setTextColor(csl);
                btnSec.setBackgroundResource(R.drawable.button_default_effect);
                btnSec.setTypeface(Typeface.DEFAULT_BOLD);
                btnSec.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
                btnSec.setLayoutParams(dialogParams);
            }
        } catch (IOException e) {
            Log.e(DialogButtonStyler.class.getName(), "io error", e);
        } catch (XmlPullParserException e) {
            Log.e(DialogButtonStyler.class.getName(), "io error", e);
        }
        textColors.close();
        // A View click listener replaces the dialog's own button handler, so the positive button
        // no longer dismisses the dialog by itself; the given listener has to do that if it is
        // wanted.
        if (btnPrio != null && clickListener != null) {
            btnPrio.setOnClickListener(clickListener);
        }
    }
}
