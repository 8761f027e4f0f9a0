/*
 * Lets the user enter a new password twice and hands it back to the calling activity as a result.
 * The caller's EXTRA_IS_CANCEL_ENABLED flag decides two things: whether the cancel button is
 * visible and whether the back key may leave the screen. On confirm, onPositiveClick first checks
 * that both fields match and then runs checkNewPassword. A failure shows a dialog the user must
 * acknowledge, and the screen stays open. Success returns RESULT_OK with the password, while
 * cancel returns RESULT_CANCELED with the starting intent.
 */
package de.valridex.B24;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

public class BAActivityPasswordChange 
    extends AppCompatActivity 
{
    /* class constants */
    public static final String EXTRA_IS_CANCEL_ENABLED = "de.valridex.B24.EXTRA_IS_CANCEL_ENABLED";
    public static final String EXTRA_NEW_PASSWORD = "de.valridex.B24.EXTRA_NEW_PASSWORD";
    public static final int ARegisterRequestCodePasswordChange = 5300;
    
    /* members */
    private boolean m_isNegativeButtonEnabled;
    private Button m_positiveBtn;
    private EditText m_etPasswordFirst;
    private EditText m_etPasswordSecond;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_change);

        // Defaults to false when the extra is absent, so the cancel button is hidden and back
        // presses are swallowed.
        m_isNegativeButtonEnabled = getIntent().getBooleanExtra(EXTRA_IS_CANCEL_ENABLED, false);

        m_positiveBtn = findViewById(R.id.btnPwdChgPositive);
        m_positiveBtn.setOnClickListener(this::onPositiveClick);

        Button negativeBtn = findViewById(R.id.btnPwdChgNegative);
        negativeBtn.setOnClickListener(this::onNegativeClick);
        // INVISIBLE rather than GONE keeps the button's space in the layout, so the confirm button
        // does not shift.
        negativeBtn.setVisibility(m_isNegativeButtonEnabled ? View.VISIBLE : View.INVISIBLE);

        /* change password first field - etPwdChgFirstPw */
        m_etPasswordFirst = ((TextInputLayout)findViewById(R.id.etPwdChgFirstPw)).getEditText();

        /* change password second field - etPwdChgSecondPw */
        m_etPasswordSecond = ((TextInputLayout)findViewById(R.id.etPwdChgSecondPw)).getEditText();
        // getEditText can return null when the layout has no child edit text, so the listener is
        // only attached when a field exists.
        if (m_etPasswordSecond != null)
        {
            m_etPasswordSecond.setOnEditorActionListener((view, actionId, event) ->
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    // Done on the second field runs the same checks as tapping the confirm button.
                    m_positiveBtn.performClick();
                    return true;
                }

                return false;
            });
        }

        // define the done label of the keypad and move on to the second field
        m_etPasswordFirst.setImeActionLabel(getString(R.string.imeActDoneLblTxt), EditorInfo.IME_ACTION_DONE);
        // Done on the first field only moves focus to the second field and never submits.
        m_etPasswordFirst.setOnEditorActionListener((view, actionId, event) ->
        {
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                m_etPasswordSecond.requestFocus();
                return true;
            }

            return false;
        });

        /* change password info text */
        TextView tvInfo = findViewById(R.id.tvPwdChgInfo);
        // Appends the allowed-characters hint on a new line after whatever info text the layout
        // already holds.
        tvInfo.setText(String.format("%s\n%s", tvInfo.getText().toString(), getString(R.string.dlgPasswordChangeIncludedChars)));
    }

    @Override
    public void onBackPressed()
    {
        // super is not called, so with cancel disabled the back key does nothing and the user must
        // set a password to leave.
        if (m_isNegativeButtonEnabled)
            onNegativeClick(null);
    }

    @Override
    protected void onPause()
    {
        // The window's token serves whether or not a view has focus when the activity pauses.
        BAUtil.hideKeyboard(getWindow().getDecorView());

        super.onPause();
    }
    
    /* handling the positive button */
    public void onPositiveClick(View v)
    {
        // checks
        if (!m_etPasswordFirst.getText().toString().equals(m_etPasswordSecond.getText().toString()))
        {
            /* not same */
            showDialogPasswordChangeError(false);
        }
        else if (!checkNewPassword(m_etPasswordFirst.getText().toString()))
        {
            /* invalid char or wrong length */
            showDialogPasswordChangeError(true);
        }
        else
        {
            // call result
            Intent aReturnIntent = new Intent();
            // The password is returned as plain text in the result intent.
            aReturnIntent.putExtra(EXTRA_NEW_PASSWORD, m_etPasswordFirst.getText().toString());
            // Echoes the cancel flag back so the caller can tell in which mode the password was
            // set.
            aReturnIntent.putExtra(EXTRA_IS_CANCEL_ENABLED, m_isNegativeButtonEnabled);

            setResult(Activity.RESULT_OK, aReturnIntent);
            finish();
        }
    }

    /* handling the negative button */
    public void onNegativeClick(View v)
    {
        // call result
        setResult(Activity.RESULT_CANCELED, getIntent());
        // Returns the starting intent unchanged, so the caller gets its own extras back and no
        // password.
        finish();
    }
    
    /* display an error dialog */
    private void showDialogPasswordChangeError(boolean isWrongData)
    {
        final BADialog dlg = new BADialog(this,
                getString(R.string.dlgPasswordChangeErrorTitle),
                getString(isWrongData ? R.string.dlgPasswordChangeErrorTextWrongData : R.string.dlgPasswordChangeErrorTextNotSame),
                getString(R.string.dlgPasswordChangePosBtnTitle),
                null);

        dlg.setPositiveButtonOnClick(view -> dlg.dismiss());
        // Not cancelable, so the dialog closes only through its button and the fields stay as
        // typed.
        dlg.setCancelable(false);
        dlg.show();
    }

    /* check the new password */
    private boolean checkNewPassword(String sPassword)
    {
        // Length must be 3 to 20 inclusive, so "ab" and a 21-character string both fail before the
        // character loop runs.
        boolean bOK = (sPassword.length() >= 3 && sPassword.length() <= 20);

        if ( bOK )
        {
            /* check only allowed chars */
            for ( char c : sPassword.toCharArray() )
            {
                // isLetterOrDigit accepts any Unicode letter or digit, so "Müll7" passes, while
                // "abc!" fails at '!' and stops the loop.
                if ( !Character.isLetterOrDigit(c) )
                {
                    bOK = false;
                    break;
                }
            }
        }

        return bOK;
    }
}
