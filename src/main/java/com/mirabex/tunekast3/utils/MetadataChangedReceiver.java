package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.Intent;

import com.mirabex.tunekast3.polling.CurrentPlayingPollingController;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Parses the "Metadata" extra into artist and song, title-cased, and passes them to the UI.
 */
public class MetadataChangedReceiver extends TunekastReceiver
{
    // ------------------- VARS -------------------
    private CurrentMasterAccess currentMasterAccess;

    public void setCurrentMasterAccess( CurrentMasterAccess currentMasterAccess )
    {
        this.currentMasterAccess = currentMasterAccess;
    }

    @Override
    public void onReceive( Context context, Intent intent )
    {
        String metadata = intent.getStringExtra( "Metadata" );
        LogFactory.get().i( CurrentPlayingPollingController.class, "metadata = " + metadata );
        // Text of one character or less is ignored.
        if ( StringUtils.isNotEmpty( metadata ) && metadata.length() > 1 )
        {
            // Any character in this class starts a new word: space , ; = ' . (. The hyphen is not
            // in the class, so "AC-DC" becomes "Ac-dc".
            Pattern pattern = Pattern.compile( "[ ,;,=,'',.,,,(]" );
            StringBuilder temp = new StringBuilder( metadata );
            boolean isUpCase = true;

            // Capitalize the first letter of each word, lower-case the rest
            for ( int i = 0; i < temp.length(); i++ )
            {
                String symbol = String.valueOf( temp.charAt( i ) );
                if ( pattern.matcher( symbol ).find() )
                {
                    isUpCase = true;
                }
                else
                {
                    if ( isUpCase )
                    {
                        StringBuilder builder = new StringBuilder( temp.substring( i, i + 1 ) );
                        temp.replace( i, i + 1, builder.toString().toUpperCase( Locale.US ) );
                        isUpCase = false;
                    }
                    else
                    {
                        StringBuilder builder = new StringBuilder( temp.substring( i, i + 1 ) );
                        temp.replace( i, i + 1, builder.toString().toLowerCase( Locale.US ) );
                    }
                }
            }

            // Text before the first hyphen is the artist, and text after it is the song. Any later
            // parts are dropped, so "A - B - Live" gives the song "B".
            String[] arrayString = temp.toString().split( "[-]" );

            // Input made only of hyphens, such as "--", splits into zero parts and is skipped.
            if ( arrayString.length > 0 )
            {
                // Metadata is dropped until an access object is set.
                if ( currentMasterAccess != null )
                {
                    // The text timer is stopped around the update and restarted afterwards, but
                    // only when the UI is ready.
                    boolean isUIReady = currentMasterAccess.isUIReady();
                    if ( isUIReady )
                    {
                        currentMasterAccess.cancelTimerForText();
                    }

                    String artist = arrayString[0].trim();
                    String song = "";
                    if ( arrayString.length > 1 )
                    {
                        song = arrayString[1].trim();
                    }
                    // When there is no hyphen, the song is empty.
                    currentMasterAccess.updateUi( artist, song, 0 );

                    if ( isUIReady )
                    {
                        currentMasterAccess.startTimerForText();
                    }
                }
            }
        }
    }

    /**
     * Callbacks into the screen that shows the current track.
     */
    public interface CurrentMasterAccess
    {
        boolean isUIReady();

        void cancelTimerForText();

        void updateUi( String band, String riff, int size );

        void startTimerForText();
    }
}
