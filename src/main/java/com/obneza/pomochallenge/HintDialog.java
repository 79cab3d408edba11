/*
 * Builds, but does not show, a dark hint dialog with no title bar. Creating it also records hintId
 * as shown and saves the hint list, so the caller should only create it when it is about to be
 * shown. An empty title hides the title bar, and the hint text is parsed as HTML. A non-empty
 * buttonText adds a button and makes the dialog modal. Without one, back or a touch outside closes
 * it.
 */
package com.obneza.pomochallenge;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

class HintDialog {

    static Dialog create (Context context, int hintId, String title, String hintText, String buttonText) {

        final Dialog dialog = new Dialog(context, R.style.darkDialogBreakChoice);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_dark_hint);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // A transparent window background leaves only the root layout's own background visible; on
        // API 21+ its children are also clipped to that background's outline.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ViewGroup vg = dialog.findViewById(R.id.root_layout);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            vg.setClipToOutline(true);
        }

        // Save hint ID in shown hints
        if (!MyApplication.shownHintIds.contains(hintId)) {
            MyApplication.shownHintIds.add(hintId);
            MyApplication.instance.saveHints();
        }

        View titlebar = dialog.findViewById(R.id.hintTitlebar);
        TextView titleText = dialog.findViewById(R.id.tvHintTitleText);

        if (title != null && !title.isEmpty()) {
            titleText.setText(title);
        } else {
            titlebar.setVisibility(View.GONE);
        }

        TextView messageText = dialog.findViewById(R.id.tvHintText);
        messageText.setText(Html.fromHtml(hintText));

        Button button = dialog.findViewById(R.id.btnHintButton);


        // With no button text there is no button, so the dialog stays closable by back and by
        // touching outside.
        if (buttonText == null || buttonText.isEmpty()) {
            button.setVisibility(View.GONE);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);

        } else {

            // With a button, back and outside touches are disabled, so the button is the only way
            // to dismiss.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            button.setText(buttonText);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog.isShowing())
                        dialog.dismiss();
                }
            });
        }

        return dialog;
    }

}
