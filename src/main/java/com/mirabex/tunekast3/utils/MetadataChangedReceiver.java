/*
 * Turns a metadata broadcast into artist and song text for the now-playing UI. onReceive
 * title-cases the Metadata extra, splits it on hyphens and passes the first part as artist and the
 * second as song to the CurrentMasterAccess set on this receiver. When that access reports the UI
 * ready, its text timer is cancelled before the update and restarted after it.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.Intent;

import com.mirabex.tunekast3.polling.CurrentPlayingPollingController;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;

import java.util.Locale;
import java.util.regex.Pattern;

public class MetadataChangedReceiver extends TunekastReceiver
{
    // ------------------- VARS -------------------
    private CurrentMasterAccess currentMasterAccess;

    /**
     * Until this is set, onReceive only logs.
     */
    public void setCurrentMasterAccess( CurrentMasterAccess currentMasterAccess )
    {
        this.currentMasterAccess = currentMasterAccess;
    }

    @Override
    public void onReceive( Context context, Intent intent )
    {
        String metadata = intent.getStringExtra( "Metadata" );
        LogFactory.get().i( CurrentPlayingPollingController.class, "metadata = " + metadata );
        // Null, empty and one-character strings are skipped.
        if ( StringUtils.isNotEmpty( metadata ) && metadata.length() > 1 )
        {
            // The bracket is a single character class, so its repeated commas add nothing: space,
            // comma, semicolon, equals, apostrophe, period and opening parenthesis each start a
            // new word. A hyphen is not in the class.
            Pattern pattern = Pattern.compile( "[ ,;,=,'',.,,,(]" );
            StringBuilder titleCased = new StringBuilder( metadata );
            boolean isUpCase = true;

            // Capitalize the first letter of each word, lower-case the rest
            for ( int i = 0; i < titleCased.length(); i++ )
            {
                // For "the BEATLES - let it be" the loop yields "The Beatles - Let It Be"; the
                // hyphen takes the upper-case slot after its space and stays unchanged.
                String symbol = String.valueOf( titleCased.charAt( i ) );
                if ( pattern.matcher( symbol ).find() )
                {
                    isUpCase = true;
                }
                else
                {
                    if ( isUpCase )
                    {
                        titleCased.replace( i, i + 1, titleCased.substring( i, i + 1 ).toUpperCase( Locale.US ) );
                        isUpCase = false;
                    }
                    else
                    {
                        titleCased.replace( i, i + 1, titleCased.substring( i, i + 1 ).toLowerCase( Locale.US ) );
                    }
                }
            }

            // Splits on every hyphen: the example gives "The Beatles " and " Let It Be", trimmed
            // below; text after a second hyphen is not used.
            String[] parts = titleCased.toString().split( "[-]" );

            // Metadata made only of hyphens, such as "--", splits into an empty array and is
            // ignored.
            if ( parts.length > 0 )
            {
                if ( currentMasterAccess != null )
                {
                    // Read once, so the cancel and the restart around updateUi happen as a pair.
                    boolean isUIReady = currentMasterAccess.isUIReady();
                    if ( isUIReady )
                    {
                        currentMasterAccess.cancelTimerForText();
                    }

                    String artist = parts[0].trim();
                    String song = "";
                    if ( parts.length > 1 )
                    {
                        song = parts[1].trim();
                    }
                    // Passes 0 as currentLine; song stays empty when there was no hyphen.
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
     * Hooks onReceive calls in the order isUIReady, cancelTimerForText, updateUi,
     * startTimerForText.
     */
    public interface CurrentMasterAccess
    {
        boolean isUIReady();

        void cancelTimerForText();

        void updateUi( String artist, String song, int currentLine );

        void startTimerForText();
    }
}
