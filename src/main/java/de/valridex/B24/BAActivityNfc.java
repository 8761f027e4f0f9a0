/*
 * Reads NfcV (ISO 15693) tags in one of two modes chosen by the ExtraScanForUnlock extra, and
 * returns the result to the caller. Foreground dispatch is enabled in onResume and disabled in
 * onPause, and it routes scanned NfcV tags back into this same activity through onNewIntent. In
 * checkout mode, onReadTag sends a read command built from the tag ID, turns the answer into a
 * media number and refuses media packages. In unlock mode, onUnlockTag reads the number, checks it
 * against the expected one, then sends the unlock command. Every finishing path goes through
 * finishActivityCustom, which returns the media number and the mode.
 */
package de.valridex.B24;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

public class BAActivityNfc extends AppCompatActivity
{
    // ------------------------------------------------------------------Konstanten--------------------------------------------------------------------------------------
    public static       int    ARegisterRequestCodeNfc = 1056;
    /**
     * Result extra holding the media number read from the tag; it is empty on cancel or when there
     * is no NFC adapter.
     */
    public static       String ExtraMediaNoFromNfc     = "ExtraMediaNoFromNfc";

    /**
     * Input extras for unlock mode: the expected media number, its title for the dialogs, and the
     * mode flag itself, which finishActivityCustom also echoes back in the result.
     */
    public static       String ExtraMediaNoForUnlock   = "ExtraMedianNoForUnlock";
    public static       String ExtraMediaNameForUnlock = "ExtraMedianNameForUnlock";
    public static       String ExtraScanForUnlock      = "ExtraScanForUnlock";

    /**
     * Tech filter passed to enableForegroundDispatch; with no intent filters given, only tags
     * offering NfcV are delivered to this activity.
     */
    private static final String[][] TechListNfc = new String[][]{ new String[]{ NfcV.class.getName() } };

    // -----------------------------------------------------------------Variablen----------------------------------------------------------------------------------------
    private NfcAdapter   mAdapter;
    private PendingIntent mPendingIntent;
    /**
     * Unlock mode switches the title, the image, the back handling, and which tag handler
     * onNewIntent calls.
     */
    private boolean      mScanForUnlock;
    private String       mScanForUnlockMediaNo;
    private String       mScanForUnlockMediaName;

    // ---------------------------------------------------------------Activity-Methoden--------------------------------------------------------------------------------------
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_nfc );

        mScanForUnlock = getIntent().getBooleanExtra( ExtraScanForUnlock, false );
        mScanForUnlockMediaNo = getIntent().getStringExtra( ExtraMediaNoForUnlock );
        mScanForUnlockMediaName = getIntent().getStringExtra( ExtraMediaNameForUnlock );

        try
        {
            // In unlock mode the up arrow is not shown, so the action bar offers no way out before
            // unlocking.
            Objects.requireNonNull( getSupportActionBar() ).setTitle( mScanForUnlock ? "2. RFID-Entsichern" : "1. RFID-Ausleihe" );

            if( ! mScanForUnlock )
            {
                getSupportActionBar().setDisplayHomeAsUpEnabled( true );
                getSupportActionBar().setDisplayShowHomeEnabled( true );
            }
        }
        catch( Exception ignore )
        {
        }

        TextView tvNfcTitle = findViewById( R.id.tvNfcTitle );
        if( tvNfcTitle != null )
        {
            tvNfcTitle.setText( mScanForUnlock ? "Entsichern" : "Ausleihe" );
        }

        ImageView ivNfc = findViewById( R.id.ivNfc );
        if( ivNfc != null )
        {
            ivNfc.setImageResource( mScanForUnlock ? R.drawable.entsichern_big : R.drawable.selbstausleihe_big );
        }

        mAdapter = NfcAdapter.getDefaultAdapter( this );

        // Without an NFC adapter the activity finishes canceled with an empty media number.
        // finish() does not stop onCreate, so the code below still runs; onResume and onPause skip
        // dispatch because mAdapter stays null.
        if( mAdapter == null )
        {
            Toast.makeText( getApplicationContext(), "Fehler mit dem NFC-Adapter Ihres Mobilen Gerätes!", Toast.LENGTH_LONG )
                    .show();
            finishActivityCustom( "", false );
        }

        // The PendingIntent targets this same class with SINGLE_TOP, so a scan reaches onNewIntent
        // of the running instance instead of starting a new one. It is mutable because the system
        // adds the tag extras to it.
        mPendingIntent = PendingIntent.getActivity( this,
                                                    0,
                                                    new Intent( this, getClass() ).addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP ),
                                                    PendingIntent.FLAG_MUTABLE );

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if( mAdapter != null )
        {
            // Dispatch is active only while this activity is in the foreground, paired with
            // disableForegroundDispatch in onPause.
            mAdapter.enableForegroundDispatch( BAActivityNfc.this, mPendingIntent, null, TechListNfc );
        }

    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if( mAdapter != null )
        {
            mAdapter.disableForegroundDispatch( this );
        }

    }

    @Override
    public void onBackPressed()
    {
        // In checkout mode, back cancels; in unlock mode it only shows a reminder of the medium
        // still to be unlocked, and the activity stays open.
        if( ! mScanForUnlock )
        {
            finishActivityCustom( "", false );
        }
        else
        {
            showDialogLeaveWithoutUnlock( mScanForUnlockMediaNo, mScanForUnlockMediaName );
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch ( item.getItemId() )
        {
            case android.R.id.home:
                finishActivityCustom( "", false );
                return true;

            default:
                return super.onOptionsItemSelected( item );
        }
    }

    /**
     * is called when the NFC-Reader scanned an NFC-Tag
     */
    @Override
    protected void onNewIntent( Intent intent )
    {
        super.onNewIntent( intent );

        // If the extra is missing, the handlers fail on tag.getId() inside their try blocks and
        // show their generic error toast.
        Tag nfcTag = intent.getParcelableExtra( NfcAdapter.EXTRA_TAG );

        if( mScanForUnlock )
        {
            onUnlockTag( nfcTag );
        }
        else
        {
            onReadTag( nfcTag );
        }

    }

    // --------------------------------------------------------------------Methoden------------------------------------------------------------------------------------

    /**
     * if the NFC-Reader scanned the Tag unlock the book
     */
    private void onUnlockTag( Tag nfcTag )
    {
        // Each failure branch closes the connection, shows a message and returns, leaving the
        // activity open for another scan; only a fully successful unlock finishes it. Codes: (04)
        // no read answer, (06) no usable media number, (00) unlock refused, (03) any exception.
        try
        {
            // Medienummer auslesen
            byte[] mediaNoReadCmd = getMediaNoReadCmd( nfcTag );
            byte[] unlockCmd  = getUnlockCmd( nfcTag );

            NfcV nfv = NfcV.get( nfcTag );
            nfv.connect();

            byte[] mediaNoRaw = nfv.transceive( mediaNoReadCmd );

            if( mediaNoRaw == null )
            {
                try
                {
                    nfv.close();
                }
                catch( Exception ignore )
                {
                }

                Toast.makeText( getApplicationContext(), "Fehler beim Auslesen des RFID-Transponders - (04)", Toast.LENGTH_LONG )
                        .show();
                return;
            }

            String mediaNoRead = getReadMediaNo( mediaNoRaw );

            if( mediaNoRead.isEmpty() )
            {
                try
                {
                    nfv.close();
                }
                catch( Exception ignore )
                {
                }

                Toast.makeText( getApplicationContext(), "Fehler beim Auslesen des RFID-Transponders - (06)", Toast.LENGTH_LONG )
                        .show();
                return;
            }

            // The cleaned number must equal the expected one exactly, letter case included; a null
            // expected number also counts as a mismatch.
            if( ! mediaNoRead.equals( mScanForUnlockMediaNo ) )
            {
                try
                {
                    nfv.close();
                }
                catch( Exception ignore )
                {
                }

                // The mismatch dialog leaves the activity open so the correct medium can be
                // scanned.
                showDialogMediaNoMismatch( mScanForUnlockMediaNo, mScanForUnlockMediaName );
                return;
            }

            // The unlock command is sent only after the tag is confirmed to be the expected
            // medium.
            byte[] ret = nfv.transceive( unlockCmd );

            // ISO 15693: bit 0 of the answer's flags byte reports that the tag refused the command
            if( ret == null || ( ret[ 0 ] & 0x01 ) != 0 )
            {
                try
                {
                    nfv.close();
                }
                catch( Exception ignore )
                {
                }

                Toast.makeText( getApplicationContext(), "Fehler beim Beschreiben des RFID-Transponders - (00)", Toast.LENGTH_LONG )
                        .show();
                return;
            }

            try
            {
                nfv.close();
            }
            catch( Exception ignore )
            {
            }

            // Returns the expected number, which at this point equals the one read from the tag.
            finishActivityCustom( mScanForUnlockMediaNo, true );

        }
        catch( Exception ex )
        {
            Toast.makeText( getApplicationContext(), "Fehler beim Auslesen des RFID-Transponders - (03)", Toast.LENGTH_LONG )
                    .show();
        }
    }

    /**
     * if the NFC-Reader scanned the Tag read the Tag
     */
    private void onReadTag( Tag nfcTag )
    {
        // Same flow as onUnlockTag without the unlock step. Codes: (01) no answer, (05) empty
        // media number, (00) any exception.
        try
        {
            // Medienummer auslesen
            byte[] mediaNoReadCmd = getMediaNoReadCmd( nfcTag );

            NfcV nfv = NfcV.get( nfcTag );
            nfv.connect();

            byte[] mediaNoRaw = nfv.transceive( mediaNoReadCmd );

            if( mediaNoRaw == null )
            {
                try
                {
                    nfv.close();
                }
                catch( Exception ignore )
                {
                }

                Toast.makeText( getApplicationContext(), "Fehler beim Auslesen des RFID-Transponders - (01)", Toast.LENGTH_LONG )
                        .show();
                return;
            }

            Pair<String, Boolean> mediaNoAndPackage = getReadMediaNoAndPackage( mediaNoRaw );

            // The package check comes before the empty-number check, so a package answer always
            // yields the package dialog.
            if( mediaNoAndPackage.second )
            { //Ist ein Paket
                try
                {
                    nfv.close();
                }
                catch( Exception ignore )
                {
                }

                showDialogPackagesNotSupported();
                return;
            }

            String mediaNoRead = mediaNoAndPackage.first;

            if( mediaNoRead.isEmpty() )
            {
                try
                {
                    nfv.close();
                }
                catch( Exception ignore )
                {
                }

                Toast.makeText( getApplicationContext(), "Fehler beim Auslesen des RFID-Transponders - (05)", Toast.LENGTH_LONG )
                        .show();
                return;
            }

            try
            {
                nfv.close();
            }
            catch( Exception ignore )
            {
            }

            finishActivityCustom( mediaNoRead, true );
        }
        catch( Exception ex )
        {
            Toast.makeText( getApplicationContext(), "Fehler beim Auslesen des RFID-Transponders - (00)", Toast.LENGTH_LONG )
                    .show();
        }
    }

    /**
     * Show dialog if mediaNumber on Tag and mediaNumber the last checked out don't match
     * @param unlock_mediaNo mediaNumber of the book that should be unlocked
     * @param unlock_title title of the book that should be unlocked
     */
    private void showDialogMediaNoMismatch( String unlock_mediaNo, String unlock_title )
    {
        BADialog dialog = new BADialog( BAActivityNfc.this,
                                        "Falsches Medium",
                                        "Sie versuchen ein Medium zu entsichern, welches Sie vorher nicht ausgeliehen haben.\n\n" +
                                                "Bitte entsichern Sie folgendes Medium:\n" +
                                                "Titel: " + unlock_title + "\n" +
                                                "Mediennummer: " + unlock_mediaNo,
                                        "OK",
                                        null );

        dialog.setPositiveButtonOnClick( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                dialog.dismiss();
            }
        } );

        dialog.show();
    }

    /**
     * Show dialog if the user wants to leave the NFC Activity although a book is still not unlocked
     * @param unlock_mediaNo mediaNumber of the book that should be unlocked
     * @param unlock_title title of the book that should be unlocked
     */
    private void showDialogLeaveWithoutUnlock( String unlock_mediaNo, String unlock_title )
    {
        BADialog dialog = new BADialog( BAActivityNfc.this,
                                        "Wichtiger Hinweis",
                                        "Bitte entsichern Sie folgendes Medium:\n" +
                                                "Titel: " + unlock_title + "\n" +
                                                "Mediennummer: " + unlock_mediaNo,
                                        "OK",
                                        null );

        dialog.setPositiveButtonOnClick( v -> dialog.dismiss() );

        dialog.show();
    }

    /**
     * Show dialog if user tries to check out a media package
     */
    private void showDialogPackagesNotSupported()
    {
        BADialog dialog = new BADialog( BAActivityNfc.this,
                                        "Wichtiger Hinweis",
                                        "Medienpakete können mit der B24-App nicht ausgeliehen werden. Bitte verbuchen Sie das Medienpaket am Selbstverbucher oder an der Ausleihtheke!",
                                        "OK",
                                        null );

        dialog.setPositiveButtonOnClick( v -> dialog.dismiss() );

        dialog.show();
    }

    /**
     * Finishes the Activity with result
     * @param mediaNo media number read from the nfc Tag
     * @param success true when finished successfully
     */
    private void finishActivityCustom( String mediaNo, boolean success )
    {
        // The result is set and the activity finished inside a runnable passed to runOnUiThread.
        runOnUiThread( () ->
        {
            Intent data = new Intent();
            // Both extras are always set, so the caller reads the mode back along with the media
            // number, even on cancel.
            data.putExtra( ExtraMediaNoFromNfc, mediaNo );
            data.putExtra( ExtraScanForUnlock, mScanForUnlock );
            this.setResult( success ? RESULT_OK : RESULT_CANCELED, data );
            finish();
        } );
    }

    /**
     * get nfc CMD for reading the Tag
     */
    private byte[] getMediaNoReadCmd( Tag tag )
    {
        // The tag ID is copied over bytes 2 to 9 of this 12-byte template; bytes 0, 1, 10 and 11
        // stay as written.
        byte[] readMediaNoCmd = new byte[]{ (byte) 0x60,
                                            (byte) 0x23,
                                            (byte) 0x00,
                                            (byte) 0x00,
                                            (byte) 0x00,
                                            (byte) 0x00,
                                            (byte) 0x00,
                                            (byte) 0x00,
                                            (byte) 0x00,
                                            (byte) 0x00,
                                            (byte) 0x00,
                                            (byte) 0x02 };
        System.arraycopy( tag.getId(), 0, readMediaNoCmd, 2, 8 );

        return readMediaNoCmd;
    }

    /**
     * get cmd for writing/unlocking the Tag
     */
    private byte[] getUnlockCmd( Tag tag )
    {
        // Same layout as the read command, but 11 bytes long: the tag ID goes into bytes 2 to 9,
        // and bytes 0, 1 and 10 stay fixed.
        byte[] unlockMediaNoCmd = new byte[]{ (byte) 0x20,
                                              (byte) 0x27,
                                              (byte) 0x00,
                                              (byte) 0x00,
                                              (byte) 0x00,
                                              (byte) 0x00,
                                              (byte) 0x00,
                                              (byte) 0x00,
                                              (byte) 0x00,
                                              (byte) 0x00,
                                              (byte) 0xC2 };
        System.arraycopy( tag.getId(), 0, unlockMediaNoCmd, 2, 8 );

        return unlockMediaNoCmd;
    }

    /**
     * translate raw data from nfc into mediaNumber
     * @param mediaNoRaw raw data from nfc
     * @return mediaNumber as string if sucessfully translated else empty string
     */
    private String getReadMediaNo( @Nullable byte[] mediaNoRaw )
    {
        String mediaNoRaw_readable;
        String mediaNo;

        if( mediaNoRaw == null )
        {
            return "";
        }

        // Decodes with the platform default charset, then keeps only ASCII letters and digits. For
        // example, bytes 0x00 'A' '1' '2' 0x0D give "A12".
        mediaNoRaw_readable = new String( mediaNoRaw );

        if( mediaNoRaw_readable.isEmpty() )
        {
            return "";
        }

        mediaNo = mediaNoRaw_readable.replaceAll( "[^A-Za-z0-9]", "" );

        return mediaNo;
    }

    /**
     * translate raw data from nfc into mediaNumber and if book is a media package
     * @param mediaNoRaw raw data from nfc
     * @return Pair (mediaNumber as String, hasPackage as Boolean)
     */
    private Pair<String, Boolean> getReadMediaNoAndPackage( byte[] mediaNoRaw )
    {
        // A package is flagged when the answer has at least 4 bytes and byte 3 is neither 0x00 nor
        // 0x01; the length check keeps shorter answers from indexing past the end. For example,
        // byte 3 = 0x05 gives true and byte 3 = 0x01 gives false.
        boolean hasPackage = mediaNoRaw.length >= 4 && mediaNoRaw[ 3 ] != 0x01 && mediaNoRaw[ 3 ] != 0x00;
        String  mediaNoRaw_readable;
        String  mediaNo;

        mediaNoRaw_readable = new String( mediaNoRaw );

        // An empty decoded answer returns no number and no package.
        if( mediaNoRaw_readable.isEmpty() )
        {
            return new Pair<>( "", false );
        }

        mediaNo = mediaNoRaw_readable.replaceAll( "[^A-Za-z0-9]", "" );

        return new Pair<>( mediaNo, hasPackage );
    }
}
