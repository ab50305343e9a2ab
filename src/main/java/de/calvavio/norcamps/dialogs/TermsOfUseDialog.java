/*
 * Shows the terms of use page, whose address comes from a string resource, in a WebView inside an
 * alert dialog with a single close button. A progress bar stays visible until the WebViewClient
 * reports a finished page, and links followed within the page load into the same WebView.
 */
package de.calvavio.norcamps.dialogs;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.dialogs2.DialogButtonStyler;

public class TermsOfUseDialog extends DialogFragment {

    private View contentView = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        contentView = inflater.inflate(R.layout.dialog_terms_of_use, null);
        final WebView webView = contentView.findViewById(R.id.webView);
        webView.loadUrl(getActivity().getString(R.string.url_terms));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                // Runs after every finished page load, including followed links, so later calls
                // just set the same visibility again.
                contentView.findViewById(R.id.progressBar).setVisibility(View.GONE);
                contentView.findViewById(R.id.webView).setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Loading the URL here and returning true keeps navigation inside this WebView
                // instead of handing the link to another app; this string overload is the one
                // called on versions before API 24.
                webView.loadUrl(url);
                return true;
            }

            // From API 24 the system calls this request-based overload instead, so both overloads
            // are needed to keep links inside the WebView on every version.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                webView.loadUrl(webResourceRequest.getUrl().toString());
                return true;
            }
        });

        builder.setView(contentView)
                .setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogButtonStyler(dialog.getContext(), null));
        dialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_color);
        return dialog;
    }
}
