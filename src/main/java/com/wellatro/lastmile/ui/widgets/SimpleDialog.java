/*
 * Two-button confirmation dialog with a plain text message, created through Builder. Its Listener
 * interface is also used by NetworkWarningDialog for button callbacks. onCreate picks a night or
 * day layout from the application's nightMode flag, then fills in the message and labels that
 * Builder copied in.
 */
package com.wellatro.lastmile.ui.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;

public class SimpleDialog extends Dialog{
    /**
     * Each callback receives the dialog that was tapped; the dialog does not dismiss itself on a
     * button press.
     */
    public interface Listener {
        public void onLeftClick(Dialog dlg);
        public void onRightClick(Dialog dlg);
    }
    /**
     * Protected, so subclasses can read or set it.
     */
    protected String message;
    private Listener listener;
    private String leftText;
    private String rightText;
    private View.OnClickListener clickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.txv_left_btn) {
                if (listener != null) listener.onLeftClick(SimpleDialog.this);
            } else if (v.getId() == R.id.txv_right_btn) {
                if (listener != null) listener.onRightClick(SimpleDialog.this);
            }
        }
    };

    protected SimpleDialog(Context context) {
        super(context, R.style.SimpleDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Night mode is read when the dialog is created, so later changes do not affect a dialog
        // that is already open.
        if(HipuApplication.getInstance().nightMode)
        	setContentView(R.layout.simple_dialog_night);
        else
        	setContentView(R.layout.simple_dialog);
        TextView txvMessage = (TextView) findViewById(R.id.txv_message);
        txvMessage.setText(message);

        TextView txvCancel = (TextView) findViewById(R.id.txv_left_btn);
        txvCancel.setText(leftText);
        txvCancel.setOnClickListener(clickListener);

        TextView txvGo = (TextView) findViewById(R.id.txv_right_btn);
        txvGo.setText(rightText);
        txvGo.setOnClickListener(clickListener);
    }

    public static class Builder {
        private Listener listener;
        private String message;
        private String leftText;
        private String rightText;

        public Builder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setMessage(String msg) {
            this.message = msg;
            return this;
        }

        public Builder setLeftText(String text) {
            this.leftText = text;
            return this;
        }

        public Builder setRightText(String text) {
            this.rightText = text;
            return this;
        }

        /**
         * Returns null unless the message, both labels and the listener are all non-null. A built
         * dialog still needs show().
         */
        public SimpleDialog build(Context context) {
            SimpleDialog dialog = null;
            if (message != null &&
                    leftText != null &&
                    rightText != null &&
                    listener != null) {
                 dialog = new SimpleDialog(context);
                dialog.message = message;
                dialog.leftText = leftText;
                dialog.rightText = rightText;
                dialog.listener = listener;
            }
            return dialog;
        }
    }
}
