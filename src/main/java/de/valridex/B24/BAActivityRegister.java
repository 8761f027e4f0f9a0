/*
 * Start screen for searching libraries by typed text, by the device location or by a scanned QR
 * code; each path opens BAActivityResults with a search type and its value as extras. The location
 * path runs as a chain. onGpsBtn checks permission and enabled providers, shows a progress dialog
 * and registers mLocationListener on the available providers. The first fix unregisters the
 * listener and starts the search if mIsSearchUponLocationUpdateRequested is still set; cancelling
 * the dialog clears the flag. The QR path starts the scanner for a result and turns the returned
 * value into a URL extra. On resume, a version check may post a message to
 * WebServiceResultHandler, which shows the update dialog.
 */
package de.valridex.B24;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.barcode.Barcode;

import dmax.dialog.SpotsDialog;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

public class BAActivityRegister
    extends AppCompatActivity
{
    /**
     * Extra key and values that tell BAActivityScanner what kind of code to scan; this screen only
     * sends the QR value.
     */
    public static final String ARegisterExtraScanMode   = "ScanMode";
    public static final int ARegisterExtraValueScanModeQR     = 100;
    public static final int ARegisterExtraValueScanModeBarcode     = 200;

    /**
     * Request code that routes the scanner's result to the matching branch in onActivityResult.
     */
    public static final int ARegisterRequestCodeScanner = 1000;

    /**
     * Permission request code; onRequestPermissionsResult does not compare against it and only
     * rechecks the permission state.
     */
    private static final int LOCATION_REQUEST = 1001;
    /**
     * Only fine location is requested, although hasPermission also accepts an already granted
     * coarse permission.
     */
    private static final String[] LOCATION_PERMS= {
            android.Manifest.permission.ACCESS_FINE_LOCATION
    };

    /* all member */
    private EditText mEtTextSearch = null;
    private Button   mBtnLibraryBundle = null;
    private Button   mBtnLibraryBundleCount = null;
    /**
     * Holds the progress dialog of the latest location request so the listener can dismiss it on
     * the first fix.
     */
    private AlertDialog mProgressDialog = null;
    
    /**
     * Non-null only while a location request is being set up or is running; it is reset to null on
     * each failed check, on cancel and on the first fix.
     */
    private LocationManager mLocationManager = null;
    private BASettings mSettings = null;
    private BAWebServiceClient mWebServiceClient = null;

    // gps indication thread sync. init all sync. methods
    private final AtomicBoolean mIsSearchUponLocationUpdateRequested = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        
        mSettings = new BASettings(this);

        // The handler is created on the main thread, so the version result is handled there and
        // may show dialogs.
        mWebServiceClient = new BAWebServiceClient(new WebServiceResultHandler());
        
        // get the used member-EditText for the search text
        mEtTextSearch = findViewById(R.id.etSearchBibName);

        // define the OK response for keypad enter key
        mEtTextSearch.setOnKeyListener(new View.OnKeyListener() 
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) 
            {
                // Acting only on ACTION_DOWN runs the search once per Enter press. Returning false
                // lets the key event continue to the field.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
                {
                    onSearchBtn(null);
                }
                
                return false;
            }
        });

        // get the library bundle button
        mBtnLibraryBundle = findViewById(R.id.btnLibraryBundle);

        // get the library bundle count button
        mBtnLibraryBundleCount = findViewById(R.id.btnLibraryBundleCount);
        // Runs after both bundle buttons are looked up, because it changes their visibility.
        triggerBundleListViewIndicators();

        /* for small devices forbidden landscape view */
        if (BAUtil.isSmallDevice(this))
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }
    
    @Override
    protected void onResume() 
    {
        // if splash screen cannot show version info - dialog will be present here. 
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        // has to be checked first
        if (!BAActivitySplashScreen.isUpdateVersionInfoShown)
            mWebServiceClient.startVersionResultTask();
        
        // When the splash screen has not shown the version info, a version check is started on
        // every resume until one of the dialog buttons sets the flag.
        super.onResume();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,  String[] permissions, int[] grantResults) 
    {
        // Request code and results are ignored; the permission is read again, and only when
        // granted does the GPS flow restart. A denial does nothing.
        if( hasPermission())
            onGpsBtn(null);  // start location update
    }

    
    /* trigger the text indication for library list bundle   */
    private void triggerBundleListViewIndicators()
    {
        // Example: a count of 3 shows both buttons with "3" on the badge, while 0 hides both.
        int iBundleListCount = mSettings.getLibraryUserBundleListCount();
        
        if ( iBundleListCount != 0 )
        {
            // set order and red text
            mBtnLibraryBundleCount.setVisibility(Button.VISIBLE);
            mBtnLibraryBundle.setVisibility(Button.VISIBLE);
            // Raises the count badge above the bundle button so the number stays visible where
            // they overlap.
            mBtnLibraryBundleCount.bringToFront();
            
            // get the number of library list
            mBtnLibraryBundleCount.setText(Integer.toString(iBundleListCount));
        } 
        else 
        {
            // set default
            mBtnLibraryBundleCount.setVisibility(Button.GONE);
            mBtnLibraryBundle.setVisibility(Button.GONE);
        }
    }
    
    private class WebServiceResultHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg) 
        {
            // Only the version update message is handled; any other message is ignored.
            switch (msg.what)
            {
                // app version result
                case BAActivityResults.WS_MESSAGE_RESULT_VERSION_UPDATE:
                {
                    /* show the information dialog */
                    BAVersionRequestResult oVersionRequestResult = (BAVersionRequestResult) msg.obj;
                    showDialogVersionUpdate(oVersionRequestResult);

                    break;
                }
             
                default:
                    break;
            }
        }
    }
    
    
    /* handling the button for 'Merkliste'   */
    public void onLibraryBundleButton(View v)
    {
        // set the indication of the bundle items library count line
        mBtnLibraryBundleCount.bringToFront();

        Intent aBundleListIntent = new Intent(this, BAActivityBundleList.class);
        aBundleListIntent.putExtra(BAActivityBundleList.ABundleListExtraParent, BAActivityBundleList.BUNDLE_LIST_PARENT_TYPE_REGISTER);
        // NEW_TASK with CLEAR_TASK makes the bundle list the only activity in the task, so back
        // does not return here.
        aBundleListIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK); // delete all old activities 
        startActivity(aBundleListIntent);
        
        finish();
    }
    
    /* handling of the button for 'Suchen' */
    public void onSearchBtn(View v)
    {
        String sSearchText = mEtTextSearch.getText().toString();
        mEtTextSearch.clearFocus();

        // Only an empty string is skipped; whitespace-only text still starts a search.
        if ( !sSearchText.equals("") )
        {
            Intent aResultsIntent = new Intent( this, BAActivityResults.class );
            aResultsIntent.putExtra(BAActivityResults.AResultsExtraSearchType, BAActivityResults.AResultsSearchTypeString);
            aResultsIntent.putExtra(BAActivityResults.AResultsExtraSearchTypeStringValue, sSearchText);
            startActivity(aResultsIntent);
            
            // Finishing here means back from the results does not return to this screen.
            finish();
        }
    }

    /* handling of the button for 'GPS' */
    public void onGpsBtn(View v)
    {
        // init
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        
        // Without permission the system dialog is shown and the flow stops;
        // onRequestPermissionsResult calls this method again if access is granted.
        if( !canAccessLocation() ) 
        {
            RequestPermission();
            // Resetting the manager keeps the cancel handler and the listener from acting on a
            // request that never started.
            mLocationManager = null;
            return;
        }
        
        // checkLocation shows the settings dialog when no provider is enabled; the user must tap
        // again after turning location on.
        if( !checkLocation() )
        {
            mLocationManager = null;
            return;
        }
        
        try
        {
            /* show spots progress dialog */
            mProgressDialog = new SpotsDialog.Builder().setContext(this).setMessage("Suche GPS-Signal").setTheme(R.style.ProgressDialogStyle).build();
            mProgressDialog.show();
            // Cancelling the dialog clears the search flag and removes the listener, so a fix
            // arriving later starts no search.
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
            {
                @Override
                public void onCancel(DialogInterface dialog) 
                {
                    // if we call the searching function but need to wait for this
                    mIsSearchUponLocationUpdateRequested.set(false);
                    
                    /* remove the location listener */
                    if ( mLocationManager != null )
                    {
                        mLocationManager.removeUpdates(mLocationListener);
                        mLocationManager = null;
                    }
                }
            });

            /* Get all listener - but only if a provider is existing; GPS needs the precise location permission */
            if (mLocationManager != null && mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 0, mLocationListener);
            
            // GPS and network may both be registered with the same listener, with a minimum time
            // of 1 ms and no minimum distance. The first fix from either one wins, because the
            // listener then removes itself. The search flag is set after registering, but fixes
            // are delivered later on the main thread, so the flag is already set when they arrive.
            if (mLocationManager != null && mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1, 0, mLocationListener);

            // indicate that we want to search upon an update
            mIsSearchUponLocationUpdateRequested.set(true);
        }
        catch (SecurityException ex)
        {
            // A SecurityException from requestLocationUpdates is only logged, and the progress
            // dialog stays open until the user cancels it.
            ex.printStackTrace();
        }
    }

    /* handling of the button for 'QR Code - scannen' */
    public void onQrBtn(View v)
    {
        final Intent intent = new Intent(this, BAActivityScanner.class);
        intent.putExtra(ARegisterExtraScanMode, ARegisterExtraValueScanModeQR);
        // The scanner's answer comes back in onActivityResult under ARegisterRequestCodeScanner.
        startActivityForResult(intent, ARegisterRequestCodeScanner);
    }

    /* handling of the button for 'QR Code - Beschreibung' */
    public void onQrDescBtn(View v)
    {
        Toast.makeText(this, getString(R.string.dlgTextQrDesc), Toast.LENGTH_LONG).show();
    }
    
    /* handling of the button for 'App' info */
    public void onMainImageView(View v)
    {
        // The about text is filled with the build's version name and the current calendar year.
        final BADialog dialog = new BADialog(this, "\u00DCber uns",
                getString(R.string.dlgTextAbout, BuildConfig.VERSION_NAME, Integer.toString(Calendar.getInstance().get(Calendar.YEAR))),
                "Schlie\u00DFen",
                 null);

        dialog.setPositiveButtonOnClick(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
    
    /* handling of the QR-return */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        switch( requestCode )
        {
            case ARegisterRequestCodeScanner:
            {
                if (resultCode == RESULT_OK)
                {
                    if (data != null)
                    {
                        // The scanner returns the scanned code under the "Barcode" key.
                        Barcode barcode = data.getParcelableExtra("Barcode");
    
                        final Intent aResultsIntent = new Intent(this, BAActivityResults.class);
                        aResultsIntent.putExtra(BAActivityResults.AResultsExtraSearchType, BAActivityResults.AResultsSearchTypeQR);
                        // Removes that page path from the scanned value and passes the remaining
                        // URL on as the QR search value.
                        aResultsIntent.putExtra(BAActivityResults.AResultsExtraSearchTypeQRUrl, barcode.displayValue.replace("/mobile/index.aspx", ""));
                        startActivity(aResultsIntent);
    
                        // Finishes only after a usable result; a cancelled scan keeps this screen
                        // open.
                        finish();
                    }
                }
                break;
            }
            
            default:
            {
                // Any other request code goes to the default handling.
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }
    
    // check for permission
    private boolean canAccessLocation() 
    {
        return( hasPermission() );
    }

    // check the permission for location
    private boolean hasPermission() 
    {
        // Either fine or coarse location counts as permission.
        return(ActivityCompat.
                        checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.
                        checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED );
    }

    private void RequestPermission()
    {
        // The result arrives in onRequestPermissionsResult.
        ActivityCompat.requestPermissions( this, LOCATION_PERMS, LOCATION_REQUEST );
    }

    private boolean checkLocation() 
    {
        // isLocationEnabled is evaluated again for the return value, so this returns false
        // whenever the alert was shown.
        if ( !isLocationEnabled() ) 
        {
            showLocationAlert();
        }
        
        return isLocationEnabled();
    }

    // check the enabled location providers
    private boolean isLocationEnabled() 
    {
        // Needs mLocationManager already set, which onGpsBtn does before calling checkLocation;
        // with a null manager it returns false.
        return( mLocationManager != null &&
                (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                 mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) );
    }


    // Show a dialog, that means to switch on the location 
    private void showLocationAlert() 
    {
        final BADialog dialog = new BADialog(this, getString(R.string.dlgTitleSwitchLocationOn), getString(R.string.dlgTextSwitchLocationOn),
                "Einstellungen", "Abbrechen");

        dialog.setPositiveButtonOnClick(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
                // Opens the system location settings; the search is not resumed when the user
                // comes back.
                final Intent intent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                startActivity(intent);
            }
        });

        dialog.setNegativeButtonOnClick(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
    
    /* listener for location events */
    private final LocationListener mLocationListener = new LocationListener()
    {
        @Override
        public void onLocationChanged(Location location) 
        {
            // cancel the locationManager
            if ( mLocationManager != null )
            {
                // removeUpdates(this) unregisters the listener from every provider it was
                // registered on, so only the first fix is handled.
                mLocationManager.removeUpdates(this);
                mLocationManager = null;
            }

            // abort the process dialog - if exists
            if ( mProgressDialog != null && mProgressDialog.isShowing() )
                mProgressDialog.dismiss();

            // search without user pressing the 'suchen' button
            if ( mIsSearchUponLocationUpdateRequested.get() )
            {
                // The flag is cleared before the search starts, so a second fix could not trigger
                // another search.
                mIsSearchUponLocationUpdateRequested.set(false);
                
                final Intent resultsIntent = new Intent( BAActivityRegister.this, BAActivityResults.class );
                resultsIntent.putExtra(BAActivityResults.AResultsExtraSearchType, BAActivityResults.AResultsSearchTypeLocation);
                resultsIntent.putExtra(BAActivityResults.AResultsExtraSearchTypeLocationLatitude, location.getLatitude());
                resultsIntent.putExtra(BAActivityResults.AResultsExtraSearchTypeLocationLongitude, location.getLongitude());

                // Unlike the text and QR searches, this screen is not finished, so back from the
                // results returns here.
                startActivity(resultsIntent);
            }
        }

        @Override
        public void  onStatusChanged(String provider, int status, Bundle extras) 
        { }

        @Override
        public void onProviderEnabled(String provider) 
        { }

        @Override
        public void onProviderDisabled(String provider) 
        { }
    };

    // Show a dialog, to update the version 
    private void showDialogVersionUpdate(BAVersionRequestResult oRequestResult)
    {
        // A blocking version gets the forced-update text, and any additional message from the
        // server is appended on its own line.
        String sMessage = getString(oRequestResult.getHasToBlockAppForVersion() ? R.string.dlgTextNewUpdateAvailableForce : R.string.dlgTextNewUpdateAvailable );
        sMessage += (!oRequestResult.getAdditionalMessageForVersion().equals("")? "\n" + oRequestResult.getAdditionalMessageForVersion(): "");

        // With a blocking version the negative title is null and only a download button is shown.
        final BADialog dlg = new BADialog(this, getString(R.string.dlgTitleNewUpdateAvailable), sMessage,
                "Update herunterladen",
                oRequestResult.getHasToBlockAppForVersion() ? null : "Sp\u00E4ter");

        if (!oRequestResult.getHasToBlockAppForVersion())
        {
            // later
            dlg.setNegativeButtonOnClick(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dlg.dismiss();
                    // Setting the shared flag stops onResume from requesting the version again.
                    BAActivitySplashScreen.isUpdateVersionInfoShown = true;
                }
            });

            // download
            dlg.setPositiveButtonOnClick(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dlg.dismiss();
                    BAActivitySplashScreen.isUpdateVersionInfoShown = true; // already downloading

                    final Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=de.valridex.B24"));
                    startActivity( intent );
                }
            });
        }
        else // force -> undismissable
        {
            // download
            dlg.setPositiveButtonOnClick(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // In forced mode the dialog is not dismissed and the flag stays unset, so
                    // every resume checks the version again.
                    final Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=de.valridex.B24"));
                    startActivity( intent );
                }
            });

            // Not cancelable, so back or an outside tap cannot close the forced update dialog.
            dlg.setCancelable(false);
        }

        dlg.show();
    }
}
