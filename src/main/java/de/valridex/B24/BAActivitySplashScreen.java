package de.valridex.B24;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launcher: opens the chosen library's WebOPAC, or the library search when none is chosen.
 */
public class BAActivitySplashScreen extends AppCompatActivity {

    /** Set once the update dialog was answered, so it is not shown again in this run. */
    public static boolean isUpdateVersionInfoShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() keeps the splash off the back stack, so Back never returns to this empty
        // screen.
        boolean isLibrarySet = new BASettings(this).isLibrarySet();
        startActivity(new Intent(this, isLibrarySet ? BAActivityWebView.class : BAActivityRegister.class));
        finish();
    }
}
