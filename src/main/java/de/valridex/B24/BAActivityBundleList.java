/*
 * Lists the saved library/user bundles from BASettings, optionally narrowed to one library ID
 * passed as an extra, and lets the user pick one. Picking a bundle makes it the current user and
 * library in BASettings and restarts the task at BAActivityWebView. The list is rebuilt from
 * settings on every onResume and after a pick. During each rebuild, bundles whose user status is
 * -2 are deleted from settings and reported together in one dialog. Leaving the screen goes to a
 * destination chosen by the parent type extra.
 */
package de.valridex.B24;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.Objects;

public class BAActivityBundleList extends AppCompatActivity
{
    /**
     * Intent extra keys read in onCreate: the library ID filter, and which parent type (one of the
     * constants below) opened the list.
     */
    public static final String ABundleListExtraLibraryFilter = "aBListLibFilter";
    public static final String ABundleListExtraParent = "aBListParent";

    /**
     * Parent type values compared in onCloseActivity, as plain ints 0x100, 0x200 and 0x300; an
     * absent extra counts as REGISTER.
     */
    public static final int BUNDLE_LIST_PARENT_TYPE_REGISTER = 0b0001_0000_0000;
    public static final int BUNDLE_LIST_PARENT_TYPE_RESULT   = 0b0010_0000_0000;
    public static final int BUNDLE_LIST_PARENT_TYPE_WEBVIEW  = 0b0011_0000_0000;

    private ListView                                mLvBundleList;
    private BAListViewAdapterLibraryUserBundles     mLvAdapter;
    private BASettings                              mSettings;
    /**
     * Library ID filter; it is -1 when the extra is absent, and any value of 0 or below loads the
     * bundles of all libraries.
     */
    private int                                     mLibIdToSearch;
    private int                                     mParent;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_bundle_list );

        mSettings = new BASettings( this );

        mLibIdToSearch = getIntent().getIntExtra( ABundleListExtraLibraryFilter, - 1 );
        mParent        = getIntent().getIntExtra( ABundleListExtraParent, BUNDLE_LIST_PARENT_TYPE_REGISTER );

        //Listview-Setup
        mLvBundleList = findViewById( R.id.lvBundles );
        mLvBundleList.setOnItemClickListener( ( parent, view, position, id ) ->
        {
            // The adapter is replaced on each refresh, so the item is taken from whichever adapter
            // is current, which is the one bound to the list.
            BALibraryUserBundle selectedBundle = ( BALibraryUserBundle ) mLvAdapter.getItem( position );

            mSettings.setCurrentUser( selectedBundle.getUser() );
            mSettings.setCurrentLibrary( selectedBundle.getLibrary() );

            // Rebuilds the list and runs the status -2 cleanup before this activity finishes.
            refreshBundleDataFromSetting();

            Intent nextActivityIntent = new Intent( BAActivityBundleList.this, BAActivityWebView.class );
            // NEW_TASK with CLEAR_TASK drops every activity in the current task so the web view
            // becomes its only screen; finish() then ends this one.
            nextActivityIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
            startActivity( nextActivityIntent );
            finish();
        } );

        try
        {
            // requireNonNull turns a missing action bar into an exception caught below, so the
            // title and up arrow are skipped and only a log line is written.
            Objects.requireNonNull( getSupportActionBar() ).setTitle( getString( R.string.activityBundleListTitle ) );
            getSupportActionBar().setDisplayHomeAsUpEnabled( true );
            getSupportActionBar().setDisplayShowHomeEnabled( true );
        }
        catch( Exception ex )
        {
            Log.e( "ActivityResults", "Exception at getSupportActionBar():\n" + ex );
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reloading on each resume picks up bundles that changed while another screen was in
        // front.
        refreshBundleDataFromSetting();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch ( item.getItemId() )
        {
            case android.R.id.home:
                onCloseActivity();
                return true;

            default:
                return super.onOptionsItemSelected( item );
        }
    }

    @Override
    public void onBackPressed()
    {
        onCloseActivity();
    }

    private void onCloseActivity()
    {
        Intent nextActivityIntent;

        // REGISTER opens BAActivityRegister on top of the existing stack, and RESULT just closes
        // so the caller comes back. WEBVIEW restarts the task at the web view, and any other value
        // restarts the task at BAActivityRegister.
        switch ( mParent )
        {
            case BUNDLE_LIST_PARENT_TYPE_REGISTER:
                nextActivityIntent = new Intent( BAActivityBundleList.this, BAActivityRegister.class );
                break;
            case BUNDLE_LIST_PARENT_TYPE_RESULT:
                finish();
                return;
            case BUNDLE_LIST_PARENT_TYPE_WEBVIEW:
                nextActivityIntent = new Intent( BAActivityBundleList.this, BAActivityWebView.class );
                nextActivityIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                break;
            default:
                nextActivityIntent = new Intent( BAActivityBundleList.this, BAActivityRegister.class );
                nextActivityIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                break;
        }

        startActivity( nextActivityIntent );
        finish();
    }

    /**
     * Fill ListView with entries
     */
    private void refreshBundleDataFromSetting()
    {
        // A fresh adapter per call keeps entries from piling up across refreshes.
        mLvAdapter = new BAListViewAdapterLibraryUserBundles( this );
        mLvBundleList.setAdapter( mLvAdapter );

        List<BALibraryUserBundle> library_user_bundle_list;
        StringBuilder             deleted_users_log = new StringBuilder();

        // Example: filter 7 loads only bundles for library ID 7, while filter -1 or 0 loads all of
        // them.
        if( mLibIdToSearch > 0 )
        {
            library_user_bundle_list = mSettings.getLibraryUserBundleList( mLibIdToSearch );
        }
        else
        {
            library_user_bundle_list = mSettings.getLibraryUserBundleList();
        }

        for( BALibraryUserBundle libraryUserBundle : library_user_bundle_list )
        {
            //Bundles mit nichtnutzbarem Status löschen
            if( libraryUserBundle.getUser().getStatus() == - 2 )
            {
                // Each removed bundle adds one line of the form "customer name / user name", so
                // two removals give two lines, which the dialog shows together.
                deleted_users_log.append( libraryUserBundle.getLibrary().getCustomerName() )
                        .append( " / " )
                        .append( libraryUserBundle.getUser().getUserName() )
                        .append( "\n" );

                // The bundle is removed from settings while the list returned by BASettings is
                // being iterated, and it is left out of the adapter.
                mSettings.deleteLibraryUserBundleWithWrongStatus( libraryUserBundle.getLibrary(), libraryUserBundle.getUser() );
            }
            else
            {
                mLvAdapter.addEntry( libraryUserBundle );
            }
        }

        //Wenn Benutzer gelöscht wurden
        if( !deleted_users_log.toString()
                .isEmpty() )
        {
            // One dialog per refresh lists every bundle removed in that pass; with none removed,
            // no dialog appears.
            showDialogNotSyncedBundlesDeleted( deleted_users_log.toString() );
        }
    }

    /**
     * Shows dialog informing about users that weren't synced and are therefore not in the list anymore
     */
    private void showDialogNotSyncedBundlesDeleted( String deleted_user )
    {
        String dialogMsg =
                "Aufgrund von veralteten Konto-Daten konnte folgendes Konto nicht synchronisiert werden und wurden daher aus Ihren gespeicherten Daten gelöscht: \n\n" +
                        deleted_user +
                        "\nBitte melden Sie sich mit den oben genannten Daten nochmals in der B24-App an um sie zu speichern!";
        BADialog dialog = new BADialog( this, "Hinweis", dialogMsg, "OK", null );
        dialog.setPositiveButtonOnClick( v -> dialog.dismiss() );
        // Not cancelable, so it can only be closed with the OK button.
        dialog.setCancelable( false );
        dialog.show();
    }

}
