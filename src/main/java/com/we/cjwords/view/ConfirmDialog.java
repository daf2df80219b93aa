/*
 * A builder holds the activity and an optional confirm listener. create puts the shared
 * dialog_message layout into a dialog with the homedialog_style theme, hides the title and sets a
 * fixed question. The positive button reads the builder's listener field only when clicked, so a
 * listener set on the builder after create still takes effect.
 */
package com.we.cjwords.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.we.cjwords.R;

/**
 * Asks the user to confirm closing an order: 取消 only dismisses, 确定 dismisses and calls the
 * confirm listener.
 */
public class ConfirmDialog extends Dialog {

    public ConfirmDialog(Context context) {
        // Same style as MessageDialog, so both dialogs look alike.
        super(context, R.style.homedialog_style);
    }

    public static class ConfirmDialogBuilder {
        private final Activity activity;
        private DialogInterface.OnClickListener confirmListener;

        public ConfirmDialogBuilder(Activity activity) {
            this.activity = activity;
        }

        public ConfirmDialogBuilder setOnConfirmListener(DialogInterface.OnClickListener listener) {
            this.confirmListener = listener;
            return this;
        }

        public ConfirmDialog create() {
            final ConfirmDialog dialog = new ConfirmDialog(activity);
            dialog.setContentView(R.layout.dialog_message);
            dialog.findViewById(R.id.dialog_title).setVisibility(View.GONE);
            ((TextView) dialog.findViewById(R.id.dialog_message)).setText("确定要取消这个订单吗？");
            // The negative button only dismisses; the confirm listener is never told about it.
            dialog.findViewById(R.id.dialog_negative).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.findViewById(R.id.dialog_positive).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dismiss runs before the listener, so the listener sees the dialog already
                    // closed; BUTTON_POSITIVE is passed as which.
                    dialog.dismiss();
                    if (confirmListener != null) {
                        confirmListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                }
            });
            return dialog;
        }
    }
}
