/*
 * Shows a two-button warning dialog whose message is the agreement string resource rendered from
 * HTML, with each link in it rewritten to open in HipuWebViewActivity. Instances come only from
 * Builder, which copies the two button labels and a SimpleDialog.Listener into the private fields
 * that onCreate reads later. Taps on either button go by view id through one shared click listener
 * to onLeftClick or onRightClick.
 */
package com.wellatro.lastmile.ui.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.content.HipuWebViewActivity;

public class NetworkWarningDialog extends Dialog {
    private SimpleDialog.Listener listener;
    private String leftText;
    private String rightText;
    /**
     * One handler serves both buttons and tells them apart by view id. It does nothing when no
     * listener is set, and it never dismisses the dialog itself.
     */
    private View.OnClickListener clickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.txv_left_btn) {
                if (listener != null) listener.onLeftClick(NetworkWarningDialog.this);
            } else if (v.getId() == R.id.txv_right_btn) {
                if (listener != null) listener.onRightClick(NetworkWarningDialog.this);
            }
        }
    };

    private NetworkWarningDialog(Context context) {
        super(context, R.style.SimpleDialog);
    }

    /**
     * Swaps one URLSpan for a ClickableSpan over the same range with the same flags. Start, end
     * and flags are read first because they are lost once the original span is removed. The new
     * span launches HipuWebViewActivity with the link target in the "url" extra.
     */
    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
    {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), HipuWebViewActivity.class);
                intent.putExtra("url", span.getURL());
                getContext().startActivity(intent);
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    private void setAgreementText(TextView textView, Context context) {
        String term = context.getString(R.string.agreement);
        CharSequence text = Html.fromHtml(term);
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        // getSpans returns an array, so replacing spans inside the loop does not disturb the
        // iteration.
        URLSpan[] urls = ssb.getSpans(0, text.length(), URLSpan.class);
        for (URLSpan span: urls) {
            makeLinkClickable(ssb, span);
        }
        textView.setText(ssb);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.network_warning_dialog);

        TextView txvMessage = (TextView) findViewById(R.id.txv_message);
        setAgreementText(txvMessage, getContext());
        // Without LinkMovementMethod the TextView would not deliver taps to the ClickableSpans.
        txvMessage.setMovementMethod(LinkMovementMethod.getInstance());

        TextView txvCancel = (TextView) findViewById(R.id.txv_left_btn);
        txvCancel.setText(leftText);
        txvCancel.setOnClickListener(clickListener);

        TextView txvGo = (TextView) findViewById(R.id.txv_right_btn);
        txvGo.setText(rightText);
        txvGo.setOnClickListener(clickListener);

        // Touches outside the dialog do not close it, so the user has to answer through a button
        // or the back key.
        setCanceledOnTouchOutside(false);
    }

    public static class Builder {
        private SimpleDialog.Listener listener;
        private String leftText;
        private String rightText;

        public Builder setListener(SimpleDialog.Listener listener) {
            this.listener = listener;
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
         * Returns null unless both labels and the listener have been set, so callers must check
         * the result before calling show().
         */
        public NetworkWarningDialog build(Context context) {
            NetworkWarningDialog dialog = null;
            if (leftText != null &&
                    rightText != null &&
                    listener != null) {
                dialog = new NetworkWarningDialog(context);
                dialog.leftText = leftText;
                dialog.rightText = rightText;
                dialog.listener = listener;
            }
            return dialog;
        }
    }
}
