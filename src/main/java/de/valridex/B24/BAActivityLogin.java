/*
 * Collects login input and reports the outcome to its caller through setResult, without opening
 * another screen itself. OK with EXTRA_USERNAME and EXTRA_PASSWORD means the credentials passed
 * BAUtil.checkLoginData. OK with EXTRA_PASSWORD_RESET or EXTRA_REGISTER set to true means the user
 * chose that link instead. CANCELED returns the starting intent. The two link texts are shown only
 * when the caller sets the matching enable extras, and the keyboard Done action moves from user
 * name to password and from password to the login button.
 */
package de.valridex.B24;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Objects;

public class BAActivityLogin extends AppCompatActivity
{
    /* Extras die zwischen aufrufen und antwort ausgetauscht werden */
    public static final String IS_FROM_JS_INTERFACE = "de.valridex.B24.IS_FROM_JS_INTERFACE";

    /**
     * Result extras set by the click handlers below; callers read them from the returned intent.
     */
    public static final  String EXTRA_USERNAME                 = "de.valridex.B24.EXTRA_USERNAME";
    public static final  String EXTRA_PASSWORD                 = "de.valridex.B24.EXTRA_PASSWORD";
    /**
     * Boolean extras the caller sets to show the register and password reset links; both default
     * to false.
     */
    public static final  String EXTRA_IS_REGISTER_ENABLED      = "de.valridex.B24.EXTRA_IS_PASSWORD_REGISTER_ENABLED";
    /**
     * The key string ends with a space, so readers have to use this constant rather than retype
     * the text.
     */
    public static final  String EXTRA_REGISTER                 = "de.valridex.B24.EXTRA_REGISTER ";
    public static final  String EXTRA_IS_PASSWORD_RESET_ENABLED= "de.valridex.B24.EXTRA_IS_PASSWORD_RESET_ENABLED";
    public static final  String EXTRA_PASSWORD_RESET           = "de.valridex.B24.EXTRA_PASSWORD_RESET";

    public static final  int    ARegisterRequestCodeLogin = 4200;
    private              Button m_positiveBtn;
    private              EditText m_etUsername;

    private TextInputLayout m_passwordLayout;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_login );

        m_positiveBtn = findViewById( R.id.btnPositiveLogin );
        m_positiveBtn.setOnClickListener( this::onPositiveClick );

        Button btnNegative = findViewById( R.id.btnNegativeLogin );
        btnNegative.setOnClickListener( this::onNegativeClick );

        //Focus-Wechsel auf nächstes Feld
        m_etUsername = findViewById( R.id.etUserName );
        // Labels the Done action "Weiter", the action the listener below reacts to.
        m_etUsername.setImeActionLabel( "Weiter", EditorInfo.IME_ACTION_DONE );
        // The listener only runs after onCreate returns, by which time m_passwordLayout below has
        // been assigned.
        m_etUsername.setOnEditorActionListener( ( textView, actionId, event ) ->
        {
            if( actionId == EditorInfo.IME_ACTION_DONE )
            {
                m_passwordLayout.requestFocus();
                return true;
            }
            return false;
        } );

        m_passwordLayout = findViewById( R.id.etPassword );
        Objects.requireNonNull( m_passwordLayout.getEditText() )
                .setOnEditorActionListener( ( textView, actionId, event ) ->
                {
                    if( actionId == EditorInfo.IME_ACTION_DONE )
                    {
                        // Done on the password field goes through the same check as tapping the
                        // login button.
                        m_positiveBtn.performClick();
                        return true;
                    }
                    return false;
                } );
        boolean isPasswordReset=this.getIntent().getBooleanExtra( EXTRA_IS_PASSWORD_RESET_ENABLED, false );
        boolean isRegistrationPossible = this.getIntent().getBooleanExtra( EXTRA_IS_REGISTER_ENABLED, false );
        TextView resetPassword = findViewById( R.id.tvResetPassword );
        resetPassword.setOnClickListener( this::onPasswordResetClick );
        if( isPasswordReset )
        {
            resetPassword.setVisibility( View.VISIBLE );
        }
        else
        {
            // INVISIBLE keeps the link's space in the layout, so the other views keep their
            // positions whether or not the link is shown.
            resetPassword.setVisibility( View.INVISIBLE );
        }
        TextView register = findViewById( R.id.tvRegister );
        register.setOnClickListener( this::onRegisterClick );
        if( isRegistrationPossible  )
        {
            register.setVisibility( View.VISIBLE );
        }
        else
        {
            register.setVisibility( View.INVISIBLE );
        }

    }


    @Override
    protected void onPause()
    {
        // The window's token serves whether or not a view has focus at pause time. The keyboard is
        // hidden before super.onPause().
        BAUtil.hideKeyboard( this.getWindow().getDecorView() );
        super.onPause();
    }

    public void onPositiveClick( View v )
    {
        String username = m_etUsername.getText()
                .toString();
        String password = Objects.requireNonNull( m_passwordLayout.getEditText() ).getText()
                .toString();

        // The values are returned only when checkLoginData accepts the pair; otherwise a toast is
        // shown and the screen stays open for correction.
        if( BAUtil.checkLoginData( username, password ) )
        {
            Intent intent = new Intent();
            intent.putExtra( EXTRA_USERNAME, username );
            intent.putExtra( EXTRA_PASSWORD, password );

            this.setResult( RESULT_OK, intent );
            finish();
        }
        else
        {
            Toast.makeText( this, "Prüfen Sie Ihre Daten!", Toast.LENGTH_SHORT )
                    .show();
        }
    }

    public void onNegativeClick( View v )
    {
        // Returns the starting intent as data, so the caller gets its own extras back along with
        // the cancel.
        this.setResult( RESULT_CANCELED, this.getIntent() );
        finish();
    }
    public void onPasswordResetClick(View v)
    {
        Intent intent = new Intent();
        // Reports OK without a user name or password; the caller tells this apart from a login by
        // the true EXTRA_PASSWORD_RESET flag.
        intent.putExtra( EXTRA_PASSWORD_RESET, true );

        this.setResult( RESULT_OK, intent );
        finish();
    }
    public void onRegisterClick(View v)
    {
        Intent intent = new Intent();
        // Same pattern as the reset link, flagged with EXTRA_REGISTER instead.
        intent.putExtra( EXTRA_REGISTER , true );

        this.setResult( RESULT_OK, intent );
        finish();
    }
}
