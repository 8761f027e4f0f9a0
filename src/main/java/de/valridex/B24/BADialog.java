/*
 * A dialog without a window title that fills the dialog_ba layout with a title, a text and up to
 * two buttons. The text can be changed after construction, and click listeners are attached
 * afterwards through the setters.
 */
package de.valridex.B24;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * The app's dialog: a title, a text, a positive button and an optional negative button (none when
 * its text is null).
 */
public class BADialog extends Dialog {
    private final TextView mTvText;
    private final Button mBtnPositive;
    private final Button mBtnNegative;

    public BADialog(Context context, String title, String text, String positiveButtonText, String negativeButtonText) {
        super(context);
        // The no-title feature has to be requested before setContentView, because Android rejects
        // feature requests once content is present.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_ba);

        ((TextView) findViewById(R.id.tvDialogTitle)).setText(title);
        mTvText = findViewById(R.id.tvDialogText);
        mTvText.setText(text);
        mBtnPositive = findViewById(R.id.btnDialogPositive);
        mBtnPositive.setText(positiveButtonText);
        mBtnNegative = findViewById(R.id.btnDialogNegative);
        // GONE takes the negative button out of the layout instead of leaving an empty button in
        // place.
        if (negativeButtonText == null) {
            mBtnNegative.setVisibility(View.GONE);
        } else {
            mBtnNegative.setText(negativeButtonText);
        }
    }

    public void setText(String text) {
        mTvText.setText(text);
    }

    /**
     * Nothing in this class dismisses the dialog on a click, so a listener that should close it
     * has to call dismiss itself.
     */
    public void setPositiveButtonOnClick(View.OnClickListener listener) {
        mBtnPositive.setOnClickListener(listener);
    }

    public void setNegativeButtonOnClick(View.OnClickListener listener) {
        mBtnNegative.setOnClickListener(listener);
    }
}
