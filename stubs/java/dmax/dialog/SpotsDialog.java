/*
 * Builder stores context, message and theme; build() creates a dialog with a plain ProgressBar
 * beside the message text, not the real library's animated spots.
 */
package dmax.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Stand-in for SpotsDialog (dmax.dialog, which no registry serves): a progress dialog that shows a
 * spinning indicator beside its message.
 */
public class SpotsDialog extends AlertDialog {

    private SpotsDialog(Context context, int theme, String message) {
        super(context, theme);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(message);
        text.setPadding(padding, 0, 0, 0);
        layout.addView(text);
        setView(layout);
    }

    public static class Builder {
        private Context mContext;
        private String mMessage;
        private int mTheme;

        public Builder setContext(Context context) {
            mContext = context;
            return this;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setTheme(int theme) {
            mTheme = theme;
            return this;
        }

        public AlertDialog build() {
            return new SpotsDialog(mContext, mTheme, mMessage);
        }
    }
}
