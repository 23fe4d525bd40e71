/*
 * Checks the support log that SplashActivity mails out, reached in two ways: the send_log item of
 * its debug menu, and the dialog shown when the stream decoder library cannot be loaded. The
 * failed load is faked by the MissingDecoder shadow. offeredMail reads the chooser intent the
 * activity started and checks the mail's recipients and the header of the attached log file. It
 * then returns the mail so each test can check the subject.
 */
package com.mirabex.tunekast3.utils;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.view.Menu;

import com.mirabex.media.LibraryLoader;
import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.TestSupport;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.activities.StartFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The support log: written by LogCollector and offered by e-mail through LogCollectorUI. */
@RunWith(RobolectricTestRunner.class)
public class SupportLogTest {

    /** A device on which the stream decoder is missing. */
    @Implements(LibraryLoader.class)
    public static class MissingDecoder {
        /**
         * In tests configured with this shadow, Robolectric runs this body instead of
         * LibraryLoader's, so the library is reported as not loaded.
         */
        @Implementation
        protected static Pair<Boolean, Throwable> testIsNativeLibraryLoaded() {
            // The second test expects the mail subject to begin with this exception's text,
            // followed by a tab and its first stack frame.
            return Pair.create(false, (Throwable) new ClassNotFoundException("javazoom.jl.decoder.Decoder"));
        }
    }

    /** The e-mail a chooser offers: to support, with a saved log that holds the app's header. */
    private static Intent offeredMail(SplashActivity splash) throws Exception {
        // getNextStartedActivity consumes the intent, so offeredMail can inspect only one offered
        // mail per call.
        Intent chooser = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual mail intent as its EXTRA_INTENT extra.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(splash.getResources().getStringArray(R.array.cant_load_library_support_email),
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The attachment's Uri path is opened as a local file path, which is where the log was
        // saved.
        File log = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The log text is passed as the assertion message, so a failure shows what was written.
        assertTrue(text, text.startsWith("Time: ") && text.contains("App: com.mirabex.tunekast3 "));
        return mail;
    }

    @Test
    public void debugMenuSendsTheLog() throws Exception {
        // DEBUG_LOG is static, so it is turned off again in finally; later tests therefore never
        // start with it on, even when an assertion fails.
        Application.DEBUG_LOG = true;
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // RoboMenu is a Robolectric fake Menu that the activity fills with its options; it
            // lets findItem reach the send_log item.
            Menu menu = new RoboMenu(splash);
            assertTrue(splash.onCreateOptionsMenu(menu));
            assertTrue(splash.onOptionsItemSelected(menu.findItem(R.id.send_log)));
            assertEquals("Application log", offeredMail(splash).getStringExtra(Intent.EXTRA_SUBJECT));
        } finally {
            Application.DEBUG_LOG = false;
        }
    }

    @Test
    @Config(shadows = MissingDecoder.class)
    public void decoderFailureDialogMailsTheLogToSupport() throws Exception {
        // The start flow needs the test server to get past its early steps.
        TestSupport.startServer();
        SplashActivity splash = StartFlow.launch(false);
        // Two dialogs must have been shown; the test takes the later one as the decoder failure
        // dialog.
        TestSupport.waitFor("decoder dialog", () -> ShadowAlertDialog.getShownDialogs().size() == 2, 5000);
        // The test relies on the negative button of that dialog being the one that mails the log.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // peekNextStartedActivity does not consume the intent, so offeredMail can still take it
        // afterwards.
        TestSupport.waitFor("mail", () -> shadowOf(splash).peekNextStartedActivity() != null, 5000);

        String subject = offeredMail(splash).getStringExtra(Intent.EXTRA_SUBJECT);
        assertTrue(subject, subject.startsWith("java.lang.ClassNotFoundException: javazoom.jl.decoder.Decoder\tat "));
        // After offering the mail, the activity is finishing.
        assertTrue(splash.isFinishing());
    }
}
