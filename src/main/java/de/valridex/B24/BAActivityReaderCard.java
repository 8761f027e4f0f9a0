/*
 * Shows a reader card built from intent extras: the library name, the reader id with an optional
 * personal name, and a barcode image. onCreate reads the extras and fills the views. It then calls
 * encodeAsBitmap, which has ZXing encode the id as a Code 39 BitMatrix and copies it pixel by
 * pixel into a black-and-white bitmap. The up arrow in the action bar closes the screen.
 */
package de.valridex.B24;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

public class BAActivityReaderCard 
        extends AppCompatActivity 
{
    public static final String AReaderCardBarcodeValueExtra     = "barcodeValue";
    public static final String AReaderCardBibNameValueExtra     = "libNameValue";
    public static final String AReaderCardPersonalNameValueExtra = "personalNameValue";

    /**
     * Opaque ARGB colours for the bitmap pixels, with the alpha byte set to FF.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;
    /**
     * Requested barcode size in pixels; the bitmap takes its real size from the matrix the writer
     * returns.
     */
    private static final int BARCODE_WIDTH = 600;
    private static final int BARCODE_HEIGHT = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader_card);

        /* set the needed functions of the private header */
        try
        {
            // requireNonNull throws when there is no action bar; the catch below then skips both
            // title and up-arrow setup.
            Objects.requireNonNull(getSupportActionBar()).setTitle("B24 - Ausweis:");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        catch (Exception e)
        {
            // ignore a missing action bar
        }

        /* get all important values */
        String sBarcodeValue = getIntent().getStringExtra(AReaderCardBarcodeValueExtra);
        String sLibNameValue = getIntent().getStringExtra(AReaderCardBibNameValueExtra);
        String sPersonalNameValue = getIntent().getStringExtra(AReaderCardPersonalNameValueExtra);

        /* get instance objects */
        ImageView ivBarcode = findViewById(R.id.ivBarcode);
        TextView tvBarcode = findViewById(R.id.tvBarcode);
        TextView tvReaderId = findViewById(R.id.tvReaderId);
        TextView tvLibNameCard = findViewById(R.id.tvLibNameCard);

        /* set library name */
        sLibNameValue = sLibNameValue.trim();
        // Breaks the name after its first word, for example "Stadt Bibliothek Nord" becomes
        // "Stadt\nBibliothek Nord". The regex " " matches a literal space.
        sLibNameValue = sLibNameValue.replaceFirst(" ", "\n");
        // The name has already been trimmed, so a leading space cannot produce an empty first
        // line.
        tvLibNameCard.setText(sLibNameValue);

        /* set barcode name */
        tvReaderId.setText(sBarcodeValue);

        /* set personal name */
        if (sPersonalNameValue != null && !sPersonalNameValue.equals(""))
            tvReaderId.setText(String.format("%s\n%s", tvReaderId.getText(), sPersonalNameValue));
        
        /* encode the barcode to an image */
        try
        {
            // encodeAsBitmap returns null for null or unencodable input, which leaves the image
            // view empty. The text below is set only if no WriterException was thrown.
            ivBarcode.setImageBitmap(encodeAsBitmap(sBarcodeValue));
            tvBarcode.setText(sBarcodeValue);
        }
        catch(WriterException e)
        {
            e.printStackTrace();
        }

        // shake barcode
        ivBarcode.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // android.R.id.home is the up arrow enabled in onCreate; it closes this screen instead of
        // navigating to a parent.
        if (item.getItemId() == android.R.id.home) 
        {
            this.finish();
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }


    /* create a barcode image  */
    private Bitmap encodeAsBitmap(String contents) throws WriterException 
    {
        BitMatrix result;
        
        // Null contents produce no image and skip the writer entirely.
        if (contents != null) 
        {
            Map<EncodeHintType,Object> hints = null;
            String encoding = guessAppropriateEncoding(contents);
            // The character set hint is passed only when guessAppropriateEncoding finds a
            // character outside the single-byte range; otherwise hints stay null and the writer
            // uses its default.
            if (encoding != null) 
            {
                hints = new EnumMap<>(EncodeHintType.class);
                hints.put(EncodeHintType.CHARACTER_SET, encoding);
            }
            
            MultiFormatWriter writer = new MultiFormatWriter();
            try 
            {
                // Code 39 covers a limited character set; the writer signals unsupported
                // characters with IllegalArgumentException, which is turned into a null bitmap.
                result = writer.encode(contents, BarcodeFormat.CODE_39, BARCODE_WIDTH, BARCODE_HEIGHT, hints);
            } 
            catch (IllegalArgumentException iae) 
            {
                return null;
            }
            
            // Uses the matrix's own dimensions, because the writer may return a size different
            // from the 600 by 300 requested.
            int width = result.getWidth();
            int height = result.getHeight();
            int[] pixels = new int[width * height];
            
            for (int y = 0; y < height; y++) 
            {
                // Row-major index of the row start, for example row 2 at width 600 starts at index
                // 1200.
                int offset = y * width;
                
                for (int x = 0; x < width; x++) 
                {
                    pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
                }
            }
            
            // ARGB_8888 matches the 32-bit colour ints in the pixel array, so setPixels copies
            // them as they are.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            
            return bitmap;
        }
        else 
        {
            return null;
        }
    }

    private static String guessAppropriateEncoding(CharSequence contents) 
    {
        // Very crude at the moment
        for (int i = 0; i < contents.length(); i++) 
        {
            // Any char above 0xFF lies outside ISO-8859-1, so the whole string is flagged as UTF-8
            // at the first such char.
            if (contents.charAt(i) > 0xFF) 
            {
                return "UTF-8";
            }
        }
        return null;
    }
 }
