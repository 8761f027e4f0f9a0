/*
 * Searches a web service for libraries, lists them, and takes the user from picking one to opening
 * it in the web view. onCreate reads the search type and value from the launching intent, and
 * onResume shows a progress dialog and starts the search through BAWebServiceClient. Results come
 * back as Messages to the inner WebServiceResultHandler, which fills the list adapter or shows the
 * no-results view and error dialogs. Tapping a library first syncs its settings, then a chain of
 * dialogs offers saved logins, a fresh login through BAActivityLogin, or entry without login.
 * mCurrentChosenItem is set on the tap and read by each later step of that chain.
 */
package de.valridex.B24;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import dmax.dialog.SpotsDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

public class BAActivityResults extends AppCompatActivity {
    // Constants - Main Flow
    public static final int WS_MESSAGE_RESULT_LIB_LIST = 10000;
    /**
     * Along with the library-list code above, these are Message.what values; the handler below
     * acts only on the list, user-auth and library-settings codes, and any other value reaches its
     * empty default branch.
     */
    public static final int WS_MESSAGE_RESULT_USER_AUTH = 20000;
    public static final int WS_MESSAGE_RESULT_VERSION_UPDATE = 30000;
    public static final int WS_MESSAGE_RESULT_LIBRARY_SETTINGS = 40000;

    public static final int WS_MESSAGE_RESULT_LIB_SETTINGS_USER_AUTH_BULK = 20010;

    // Constants - Search Engine Values
    public static final String AResultsExtraSearchType = "SearchType";
    /**
     * Intent extra keys the launching screen uses to pass the search; SetupSearchTypeAndValues
     * reads only the value key that matches the SearchType extra.
     */
    public static final String AResultsExtraSearchTypeStringValue = "SearchTypeStringValue";
    public static final String AResultsExtraSearchTypeLocationLatitude = "SearchTypeLocationLatitude";
    public static final String AResultsExtraSearchTypeLocationLongitude = "SearchTypeLocationLongitude";
    public static final String AResultsExtraSearchTypeQRUrl = "SearchTypeQRUrl";

    /**
     * Values for the SearchType extra. SetupSearchTypeAndValues has no case for
     * AResultsSearchTypeAll, so that type carries no value of its own; it is also set by
     * showDialogConfirmShowAll.
     */
    public static final int AResultsSearchTypeString = 100;
    public static final int AResultsSearchTypeLocation = 200;
    public static final int AResultsSearchTypeQR = 300;
    public static final int AResultsSearchTypeAll = 400;

    // Instance Variables
    private AlertDialog mProgressDialog = null;
    /**
     * Kept apart from mProgressDialog so the auth result dismisses the authentication spinner,
     * while list and settings results dismiss the other one.
     */
    private AlertDialog mAuthProgressDialog = null;
    private ImageView mIvNoResultsNoInternet = null;
    private TextView mTvNoResults = null;
    private RelativeLayout mRlNoResultsNoInternetView = null;
    private BAWebServiceClient mWebServiceClient = null;
    private BAListViewAdapterLibraryResults mLvAdapter = null;
    /**
     * The library tapped last; set in the list's click listener and read by the settings sync,
     * login, bundle list and web view steps, which all assume it is non-null.
     */
    private BALibrary mCurrentChosenItem = null;
    private BASettings mSettings = null;

    /**
     * Search parameters copied from the intent once in onCreate and reused by every search
     * request. Values not set there keep these defaults; a string extra that is missing from the
     * intent becomes null, because getStringExtra returns null then.
     */
    private int mSearchType = 0;
    private double mSearchValueLatitude = 0;
    private double mSearchValueLongitude = 0;
    private String mSearchValueString = "";
    private String mSearchValueQRUrl = "";
    /**
     * Refers back to this activity; the get() != null and isFinishing() checks guard dialog show
     * and dismiss calls made from handler callbacks that may arrive after finish().
     */
    private WeakReference<BAActivityResults> m_ActivityResultsWeakReference;

    // Activity Lifecycle Methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);

        // Prepare ListView
        mLvAdapter = new BAListViewAdapterLibraryResults(this);
        ListView _lvResults = findViewById(R.id.lvResults);
        _lvResults.setAdapter(mLvAdapter);
        mIvNoResultsNoInternet = findViewById(R.id.ivNoResultsNoInternet);
        mTvNoResults = findViewById(R.id.tvNoResults);
        mRlNoResultsNoInternetView = findViewById(R.id.rlNoResultsNoInternet);
        m_ActivityResultsWeakReference = new WeakReference<BAActivityResults>(this);
        // Setup Search
        SetupSearchTypeAndValues();

        // Prepare Tools
        BAActivityResults.WebServiceResultHandler _handler = new BAActivityResults.WebServiceResultHandler();
        // The handler is created on the main thread here, so Messages sent to it are handled in
        // handleMessage on the UI thread, where the views and dialogs can be touched.
        mWebServiceClient = new BAWebServiceClient(_handler);
        mSettings = new BASettings(this);

        // onClickListener
        _lvResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped library is stored before syncing, because the settings result writes
                // its settings into mCurrentChosenItem rather than into the argument passed here.
                mCurrentChosenItem = (BALibrary) mLvAdapter.getItem(position);
                startLibrarySettingsSyncing(mCurrentChosenItem);
            }
        });

        try {
            // Setup the toolbar
            Objects.requireNonNull(getSupportActionBar()).setTitle((mSearchType == AResultsSearchTypeLocation) ? R.string.activityResultsTitleLoc : R.string.activityResultsTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception ex) {
            Log.e("ActivityResults", "Exception at getSupportActionBar():\n" + ex.toString());
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Show progress while searching
        mProgressDialog = new SpotsDialog.Builder().setContext(this).setMessage("Suche nach Bibliotheken...").setTheme(R.style.ProgressDialogStyle).build();
        mProgressDialog.show();
        hideNoResultsView();

        // Start Search
        mWebServiceClient.startSearchResultListTask(mSearchType, mSearchValueString, mSearchValueLatitude, mSearchValueLongitude, mSearchValueQRUrl);
    }

    // Menu Options
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int _id = item.getItemId();

        // Both the toolbar Up button and Back open BAActivityRegister and finish this screen,
        // instead of returning to whatever started it.
        if (_id == android.R.id.home) {
            Intent _intent = new Intent(this, BAActivityRegister.class);
            startActivity(_intent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Intent _intent = new Intent(this, BAActivityRegister.class);
        startActivity(_intent);
        finish();
    }

    // Intent Return Handling
    @Override
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        // Only the login started in showDialogLoginData is handled here. Results with any other
        // code fall through to the superclass.
        if (aRequestCode == BAActivityLogin.ARegisterRequestCodeLogin) {
            // A cancelled login leaves the user on this list; aData is read only for other result
            // codes.
            if (aResultCode == RESULT_CANCELED) {
                // stay inside the activity
                return;
            } else {
                // Get User input
                boolean _passwordResetRequired = aData.getBooleanExtra(BAActivityLogin.EXTRA_PASSWORD_RESET, false);
                boolean _registerRequired = aData.getBooleanExtra(BAActivityLogin.EXTRA_REGISTER, false);

                // Reset takes priority over register, and either one skips authentication; only
                // when both flags are false are the credentials sent.
                if (_passwordResetRequired) {
                    startPasswordReset();
                } else if (_registerRequired) {
                    startRegisterInLibrary();
                } else {
                    // Regular authentication
                    String _username = aData.getStringExtra(BAActivityLogin.EXTRA_USERNAME);
                    String _password = aData.getStringExtra(BAActivityLogin.EXTRA_PASSWORD);
                    startAuthenticationProcess(_username, _password);
                }
                return;
            }
        }

        super.onActivityResult(aRequestCode, aResultCode, aData);
    }

    // UI Methods
    public void onNoResultsView(View aView) {
        // Offers to widen the search; the positive button leads to a second confirmation before
        // any request is made.
        final BADialog dialog = new BADialog(this, getString(R.string.dlgTitleNoResultsDatro), getString(R.string.dlgTextNoResultsDatro), "Alle anzeigen", "Schließen");
        dialog.setPositiveButtonOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showDialogConfirmShowAll();
            }
        });
        dialog.setNegativeButtonOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // Dialog Methods
    private void showDialogConfirmShowAll() {
        final BADialog dialog = new BADialog(this, getString(R.string.dlgTitleConfirmAll), getString(R.string.dlgTextConfirmAll), "Trotzdem anzeigen", "Schließen");
        dialog.setPositiveButtonOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The switch to AResultsSearchTypeAll stays in the field, so later searches
                // started from onResume also use it. The earlier string, coordinates and QR values
                // are still passed unchanged.
                mSearchType = AResultsSearchTypeAll;
                mProgressDialog = new SpotsDialog.Builder().setContext(BAActivityResults.this).setMessage("Suche nach Bibliotheken...").setTheme(R.style.ProgressDialogStyle).build();
                mProgressDialog.show();
                hideNoResultsView();
                mWebServiceClient.startSearchResultListTask(mSearchType, mSearchValueString, mSearchValueLatitude, mSearchValueLongitude, mSearchValueQRUrl);
            }
        });
        dialog.setNegativeButtonOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showDialogAskForLogin() {
        final BADialog dialog = new BADialog(this, getString(R.string.dlgTitleAskForLogin), getString(R.string.dlgTextAskForLogin), "Anmelden", "Ohne Anmeldung");
        dialog.setPositiveButtonOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // A library with saved login bundles offers them first; otherwise the login screen
                // opens directly.
                if (mSettings.isLibraryInBundleList(mCurrentChosenItem)) {
                    showDialogLoginsAvailable();
                } else {
                    showDialogLoginData();
                }
            }
        });
        dialog.setNegativeButtonOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startWebView();
            }
        });

        // Guarded because this runs after an asynchronous settings sync, when the activity may
        // already be finishing.
        if (m_ActivityResultsWeakReference.get() != null && m_ActivityResultsWeakReference.get().isFinishing() == false) {
            dialog.show();
        }

    }

    private void showDialogAskForSaveLogin(final BAUser aUser) {
        final BADialog dialog = new BADialog(this, getString(R.string.dlgTitleStayLoggedIn), getString(R.string.dlgTextStayLoggedIn), "Ja", "Nein");
        dialog.setPositiveButtonOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bundle is saved before navigating. Either button then opens the web view;
                // the current user was already set in processSuccessfulAuth.
                mSettings.addLibraryUserBundle(mCurrentChosenItem, aUser);
                dialog.dismiss();
                startWebView();
            }
        });
        dialog.setNegativeButtonOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startWebView();
            }
        });
        dialog.show();
    }

    private void showDialogLoginsAvailable() {
        final BADialog dlg = new BADialog(this, getString(R.string.dlgTitleLoginsAvailable), getString(R.string.dlgTextLoginsAvailable), "Anzeigen", "Neue Anmeldung");
        dlg.setPositiveButtonOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                startBundleListView();
            }
        });
        dlg.setNegativeButtonOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                showDialogLoginData();
            }
        });
        dlg.show();
    }

    private void showDialogLoginData() {
        Intent _intent = new Intent(this, BAActivityLogin.class);
        // Tells the login screen which extra options to offer, using the settings synced for this
        // library in processSuccessfulLibrarySettingsSync.
        _intent.putExtra(BAActivityLogin.EXTRA_IS_REGISTER_ENABLED, mCurrentChosenItem.getSettings().isRegisterEnabled());
        _intent.putExtra(BAActivityLogin.EXTRA_IS_PASSWORD_RESET_ENABLED, mCurrentChosenItem.getSettings().isPasswordResetEnabled());
        startActivityForResult(_intent, BAActivityLogin.ARegisterRequestCodeLogin);
    }

    private void showDialogEmptyResultList() {
        final BADialog dialog = new BADialog(this, getString(R.string.dlgTitleEmptyResultList), getString(R.string.dlgTextEmptyResultList), "Liste anzeigen", "Abbrechen");
        dialog.setPositiveButtonOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Open Internet
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.dlgUrlEmptyResultList)));
                try {
                    startActivity(browserIntent);
                } catch (Exception ex) {
                    Toast.makeText(BAActivityResults.this, "Browser konnte nicht geöffnet werden: Bitte überprüfen Sie, ob auf Ihrem Gerät ein Browser installiert ist.", Toast.LENGTH_LONG).show();
                }
            }
        });
        dialog.setNegativeButtonOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // Methods
    private void SetupSearchTypeAndValues() {
        // A missing extra gives type 0, which reaches the default branch and leaves every search
        // value at its initial default.
        mSearchType = getIntent().getIntExtra(BAActivityResults.AResultsExtraSearchType, 0);

        switch (mSearchType) {
            case AResultsSearchTypeString:
                mSearchValueString = getIntent().getStringExtra(AResultsExtraSearchTypeStringValue);
                break;

            case AResultsSearchTypeLocation:
                mSearchValueLatitude = getIntent().getDoubleExtra(AResultsExtraSearchTypeLocationLatitude, 0);
                mSearchValueLongitude = getIntent().getDoubleExtra(AResultsExtraSearchTypeLocationLongitude, 0);
                break;

            case AResultsSearchTypeQR:
                mSearchValueQRUrl = getIntent().getStringExtra(AResultsExtraSearchTypeQRUrl);
                break;

            default:
                // Do nothing
                break;
        }
    }

    private void startAuthenticationProcess(String aUserMail, String aPassword) {
        mAuthProgressDialog = new SpotsDialog.Builder().setContext(this).setMessage("Authentifiziere Daten...").setTheme(R.style.ProgressDialogStyle).build();
        mAuthProgressDialog.show();
        hideNoResultsView();
        // The login goes to the chosen library's web OPAC URL along with its WebOPAC version from
        // the synced settings; the answer arrives as WS_MESSAGE_RESULT_USER_AUTH.
        mWebServiceClient.startAuthenticationResultTask(mCurrentChosenItem.getWebOpacUrl(), aUserMail, aPassword, mCurrentChosenItem.getSettings().getVersionNumberWebOPAC());
    }

    private void startLibrarySettingsSyncing(BALibrary aLibrary) {
        mProgressDialog = new SpotsDialog.Builder().setContext(this).setMessage("Synchronisiere Einstellungen...").setTheme(R.style.ProgressDialogStyle).build();
        mProgressDialog.show();
        hideNoResultsView();
        // The answer arrives as WS_MESSAGE_RESULT_LIBRARY_SETTINGS and is handled whether it
        // succeeded or not.
        mWebServiceClient.startLibrarySettingsTask(aLibrary.getWebOpacUrl());
    }

    private void startWebView() {
        // Records the chosen library in settings before launching; finish then removes this screen
        // from the back stack.
        mSettings.setCurrentLibrary(mCurrentChosenItem);
        Intent _intent = new Intent(this, BAActivityWebView.class);
        startActivity(_intent);
        finish();
    }

    private void startPasswordReset() {
        mSettings.setCurrentLibrary(mCurrentChosenItem);
        Intent _intent = new Intent(this, BAActivityWebView.class);
        // This flag is the only difference from startWebView; startRegisterInLibrary below follows
        // the same pattern with the register flag.
        _intent.putExtra(BAActivityWebView.AResultsExtraIsPasswordResetRequired, true);
        startActivity(_intent);
        finish();
    }

    private void startRegisterInLibrary() {
        mSettings.setCurrentLibrary(mCurrentChosenItem);
        Intent _intent = new Intent(this, BAActivityWebView.class);
        _intent.putExtra(BAActivityWebView.AResultsExtraIsRegisterRequired, true);
        startActivity(_intent);
        finish();
    }

    private void startBundleListView() {
        Intent _intent = new Intent(this, BAActivityBundleList.class);

        // Filters the bundle list to this library's id. Unlike the web view paths this does not
        // finish, so returning lands here again and onResume starts a new search.
        _intent.putExtra(BAActivityBundleList.ABundleListExtraLibraryFilter, mCurrentChosenItem.getId());
        // tells the bundle list which screen opened it
        _intent.putExtra(BAActivityBundleList.ABundleListExtraParent, BAActivityBundleList.BUNDLE_LIST_PARENT_TYPE_RESULT);
        startActivity(_intent);
    }

    private void processWsErrorMessage(BAWebResult aResult) {
        String _errorDisplayMessage;
        // Only WS_RESULT_ERROR gets the base text; any other non-success code gets the default
        // text.
        if (aResult.getMessageCode() == BAWebServiceClient.WS_RESULT_ERROR) {
            _errorDisplayMessage = getResources().getString(R.string.dlgTextWsErrorBase);
        } else {
            _errorDisplayMessage = getResources().getString(R.string.dlgTextWsErrorDefault);
        }

        // Check if there is a loaded ListView
        if (mLvAdapter.getCount() == 0) {
            showNoResultsView();
        }

        // Show dialog!!
        final BADialog _dlg = new BADialog(this, getString(R.string.dlgTitleWsError), _errorDisplayMessage, "OK", "Diagnose");
        _dlg.setPositiveButtonOnClick(view -> _dlg.dismiss());
        // The Diagnose button does not close the dialog; it replaces the dialog text with the raw
        // error message from the result.
        _dlg.setNegativeButtonOnClick(view -> _dlg.setText("Fehlerdiagnose:\n" + aResult.getErrorMessage()));

        if (m_ActivityResultsWeakReference.get() != null && m_ActivityResultsWeakReference.get().isFinishing() == false) {
            _dlg.show();
        }
    }

    private void processLoginErrorMessage(int aErrorCode, String aErrorMsg) {
        String _msg = "";
        // Codes -1 and -2 both build the wrong-credentials text with the server message between
        // its two parts, 0 uses the DroppedOut string, and any other code uses the default string.
        // Example: code -1 with message M gives WrongAuth, a newline, M, a blank line, then
        // WrongAuthNotice.
        switch (aErrorCode) {
            case 0:
                _msg = getResources().getString(R.string.dlgTextAuthErrorDroppedOut);
                break;

            case -2:
                _msg = getResources().getString(R.string.dlgTextAuthErrorWrongAuth) + "\n" + aErrorMsg + "\n \n" + getResources().getString(R.string.dlgTextAuthErrorWrongAuthNotice);
                break;

            case -1:
                _msg = getResources().getString(R.string.dlgTextAuthErrorWrongAuth) + "\n" + aErrorMsg + "\n \n" + getResources().getString(R.string.dlgTextAuthErrorWrongAuthNotice);
                break;

            default:
                _msg = getResources().getString(R.string.dlgTextAuthErrorDefault);
                break;
        }

        // Show dialog!!
        final BADialog _dialog = new BADialog(this, getString(R.string.dlgTitleWsError), _msg, "OK", null);
        _dialog.setPositiveButtonOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _dialog.dismiss();
            }
        });
        _dialog.show();
    }

    private void processSuccessfulAuth(BAUser aUser) {
        // The user is stored as current before the save question, so it stays set even if the user
        // declines to save the login.
        mSettings.setCurrentUser(aUser);
        showDialogAskForSaveLogin(aUser);
    }

    private void processSuccessfulLibrarySettingsSync(BALibrarySettings aSettings) {
        // Also reached when the sync failed, with a default BALibrarySettings, so the login flow
        // always continues; the login options then come from that default object.
        mCurrentChosenItem.setSettings(aSettings);
        if (m_ActivityResultsWeakReference.get() != null && m_ActivityResultsWeakReference.get().isFinishing() == false) {
            mProgressDialog.dismiss();
        }
        showDialogAskForLogin();
    }

    // Other Methods
    private void showNoResultsView() {
        mRlNoResultsNoInternetView.setVisibility(View.VISIBLE);
        mTvNoResults.setVisibility(View.VISIBLE);
        // Only showNoResultsView sets this image; hideNoResultsView hides the layout and text but
        // leaves the image as it is.
        mIvNoResultsNoInternet.setImageResource(R.drawable.ic_valridex_no_internet);
    }

    private void hideNoResultsView() {
        mRlNoResultsNoInternetView.setVisibility(View.GONE);
        mTvNoResults.setVisibility(View.GONE);
    }

    // Classes
    private class WebServiceResultHandler extends Handler {
        @Override
        public void handleMessage(Message aMessage) {
            // Each case casts aMessage.obj to a Pair whose second member is the BAWebResult status
            // and whose first member is the payload. The casts are unchecked, so the sender must
            // pair each code with the matching types or a ClassCastException follows.
            switch (aMessage.what) {
                case WS_MESSAGE_RESULT_LIB_LIST:
                    // Check if we had errors
                    Pair<ArrayList<BALibrary>, BAWebResult> _libListResult = (Pair<ArrayList<BALibrary>, BAWebResult>) aMessage.obj;
                    if (_libListResult.second.getMessageCode() == BAWebServiceClient.WS_RESULT_SUCCESS) {

                        // An empty successful list is treated as no results: the no-results view
                        // and a dialog offering an external list are shown, and nothing is added
                        // to the adapter.
                        if (_libListResult.first.isEmpty()) {
                            showNoResultsView();
                            if (m_ActivityResultsWeakReference.get() != null && m_ActivityResultsWeakReference.get().isFinishing() == false) {
                                mProgressDialog.dismiss();
                            }
                            showDialogEmptyResultList();
                            return;
                        }

                        // Entries are added to whatever the adapter already holds; the progress
                        // dialog is dismissed only after all of them are in.
                        for (BALibrary _l : _libListResult.first) {
                            mLvAdapter.addEntry(_l);
                        }
                        if (m_ActivityResultsWeakReference.get() != null && m_ActivityResultsWeakReference.get().isFinishing() == false) {
                            mProgressDialog.dismiss();
                        }
                    } else {
                        if (m_ActivityResultsWeakReference.get() != null && m_ActivityResultsWeakReference.get().isFinishing() == false) {
                            mProgressDialog.dismiss();
                        }
                        processWsErrorMessage(_libListResult.second);
                    }
                    break;

                case WS_MESSAGE_RESULT_USER_AUTH:
                    Pair<BAUser, BAWebResult> _userResult = (Pair<BAUser, BAWebResult>) aMessage.obj;
                    if (_userResult.second.getMessageCode() == BAWebServiceClient.WS_RESULT_SUCCESS) {
                        if (m_ActivityResultsWeakReference.get() != null && m_ActivityResultsWeakReference.get().isFinishing() == false) {
                            mAuthProgressDialog.dismiss();
                        }

                        // Check status Code
                        if (_userResult.first.getStatus() == 1) {
                            processSuccessfulAuth(_userResult.first);
                        } else if (_userResult.first.getStatus() == 3) {
                            processSuccessfulAuth(_userResult.first);
                        } else if (_userResult.first.getStatus() == -3) {
                            processSuccessfulAuth(_userResult.first);
                        } else {
                            processLoginErrorMessage(_userResult.first.getStatus(), _userResult.first.getErrorMsg());
                        }
                    } else {
                        if (m_ActivityResultsWeakReference.get() != null && m_ActivityResultsWeakReference.get().isFinishing() == false) {
                            mAuthProgressDialog.dismiss();
                        }
                        processWsErrorMessage(_userResult.second);
                    }
                    break;

                case WS_MESSAGE_RESULT_LIBRARY_SETTINGS:
                    Pair<BALibrarySettings, BAWebResult> _libSettingsResult = (Pair<BALibrarySettings, BAWebResult>) aMessage.obj;
                    // Starts from a default settings object so that a failed sync still passes a
                    // non-null value on; the web service error itself is not shown to the user
                    // here.
                    BALibrarySettings _settings = new BALibrarySettings();
                    if (_libSettingsResult.second.getMessageCode() == BAWebServiceClient.WS_RESULT_SUCCESS) {
                        _settings = _libSettingsResult.first;
                    }
                    processSuccessfulLibrarySettingsSync(_settings);
                    break;

                default:
                    // Do nothing
            }
        }
    }
}
