/*
 * A builder collects the message, type, title, button texts and listeners. create puts the shared
 * dialog_message layout into a dialog, fills it and wires both buttons through bind. Each button
 * dismisses the dialog before calling its listener, if any, with BUTTON_NEGATIVE or
 * BUTTON_POSITIVE. Only type 1 shows the title; any other type, including the default 0, hides it.
 */
package com.we.cjwords.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.we.cjwords.R;

/**
 * A message with a negative and a positive button; type 1 also shows a title.
 */
public class MessageDialog extends Dialog {

    public MessageDialog(Context context) {
        super(context, R.style.homedialog_style);
    }

    public static class MessageDialogBuilder {
        private final Context context;
        /**
         * Starts empty, so create sets an empty text rather than null when setMessage is never
         * called.
         */
        private String message = "";
        private int type;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        /**
         * Null button texts keep the labels the layout gives the buttons; the empty title is still
         * set on the view even when it is hidden.
         */
        private String title = "", negativeText, positiveText;

        public MessageDialogBuilder(Context context) {
            this.context = context;
        }

        public MessageDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public MessageDialogBuilder setType(int type) {
            this.type = type;
            return this;
        }

        public MessageDialogBuilder setPositiveButton(DialogInterface.OnClickListener listener) {
            this.positiveListener = listener;
            return this;
        }

        public MessageDialogBuilder setNegativeButton(DialogInterface.OnClickListener listener) {
            this.negativeListener = listener;
            return this;
        }

        public MessageDialog create() {
            final MessageDialog dialog = new MessageDialog(context);
            dialog.setContentView(R.layout.dialog_message);
            // e.g. setType(1) shows the title view, while setType(2) hides it just as the default
            // 0 does.
            dialog.findViewById(R.id.dialog_title).setVisibility(type == 1 ? View.VISIBLE : View.GONE);
            ((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
            if (negativeText != null) {
                ((TextView) dialog.findViewById(R.id.dialog_negative)).setText(negativeText);
            }
            if (positiveText != null) {
                ((TextView) dialog.findViewById(R.id.dialog_positive)).setText(positiveText);
            }
            ((TextView) dialog.findViewById(R.id.dialog_message)).setText(message);
            // Listeners are passed by value here, so a listener set on the builder after create is
            // not used.
            bind(dialog, R.id.dialog_negative, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            bind(dialog, R.id.dialog_positive, positiveListener, DialogInterface.BUTTON_POSITIVE);
            return dialog;
        }

        /**
         * which is the DialogInterface constant handed to the listener; dismissing first means a
         * listener that opens another dialog does so after this one has closed.
         */
        private void bind(final MessageDialog dialog, int id, final DialogInterface.OnClickListener listener, final int which) {
            dialog.findViewById(id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                }
            });
        }

        /**
         * Shown only when the type is 1.
         */
        public MessageDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public MessageDialogBuilder setNegativeText(String text) {
            this.negativeText = text;
            return this;
        }

        public MessageDialogBuilder setPositiveText(String text) {
            this.positiveText = text;
            return this;
        }
    }
}
