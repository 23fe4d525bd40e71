/*
 * Shows a splash image for a fixed time when the app resumes, then closes itself. A worker thread
 * loads "splash.png", checking it against an MD5 kept in preferences, and decodes it as ARGB_8888.
 * If no image is decoded, it uses the "default" background instead. The picture is then shown by
 * switching the ViewSwitcher to the splash view, and the default view's bitmap is cleared. All
 * view changes are posted through handlerWrapper, and back presses are ignored, so only the timer
 * ends the screen.
 */
package com.mirabex.tunekast3.activities;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.ImageDecoder;
import com.mirabex.tunekast3.utils.ImageLoader;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

public class ResumeSplashActivity extends BaseActivity {
    /**
     * Preferences key for the MD5 passed to the image loader with "splash.png"; when it is absent,
     * null is passed.
     */
    public static final String SHARED_RESUME_ACTIVITY_BACKGROUND_MD5 = "SHARED_RESUME_ACTIVITY_BACKGROUND_MD5";

    public static final int REQUEST_CODE = 111;

    @InjectView(R.id.splash_viewswitcher)
    private ViewSwitcher splashViewSwitcher;
    @InjectView(R.id.splash_image_view)
    private ImageView splashImageView;
    @InjectView(R.id.default_image_view)
    private ImageView defaultImageView;
    @InjectView(R.id.version_text_view)
    private TextView versionTextView;

    @Inject
    private ImageLoader imageLoader;
    @Inject
    private ImageDecoder imageDecoder;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resume_splash_layout);

        // The close timer starts before any image is loaded, so the screen closes after
        // SHOW_RESUME_SPLASH_TIME whether the image has arrived or not.
        handlerWrapper.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, BaseAdActivity.SHOW_RESUME_SPLASH_TIME);

        final String version = MirabexAppUtils.getVersionForSplash(this);
        versionTextView.setText(version);

        new Thread(new Runnable() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void run() {
                boolean haveImage = false;
                Bitmap image = null;
                // Loading is skipped when the activity has already closed, and the second isClosed
                // check avoids decoding after a late close. Either case falls through to the
                // default image.
                if (!isClosed()) {
                    //load new one
                    final String backgroundMd5 = preferences.getString(SHARED_RESUME_ACTIVITY_BACKGROUND_MD5, null);
                    final ImageLoader.ImageLoaderResult imageLoaderResult = imageLoader.loadImage(null, "splash.png",
                            backgroundMd5, true);
                    if (imageLoaderResult != null && imageLoaderResult.hasRawImage() && !isClosed()) {
                        image = imageDecoder.decode(imageLoaderResult.getRawImage(), false, false, Bitmap.Config.ARGB_8888);
                        if (image != null) {
                            haveImage = true;
                        }
                    }
                }
                if (haveImage) {
                    final Bitmap localImage = image;
                    // The worker thread must not touch views, so the bitmap is handed to the UI
                    // thread in a final local.
                    handlerWrapper.post(new Runnable() {
                        /**
                         * {@inheritDoc}
                         */
                        @Override
                        public void run() {
                            splashImageView.setImageBitmap(localImage);
                            splashViewSwitcher.showNext();
                        }
                    });
                } else {
                    //set default image
                    final Drawable localImage = MirabexAppUtils.getBackground(ResumeSplashActivity.this, "default");
                    handlerWrapper.post(new Runnable() {
                        /**
                         * {@inheritDoc}
                         */
                        @Override
                        public void run() {
                            // With no default drawable, the switcher stays on its first view.
                            if (localImage != null) {
                                splashImageView.setBackgroundDrawable(localImage);
                                splashViewSwitcher.showNext();
                            }
                        }
                    });
                }
                //clear background
                handlerWrapper.post(new Runnable() {
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void run() {
                        // Queued after the image post, so it runs in both branches and frees the
                        // default view's bitmap.
                        defaultImageView.setImageBitmap(null);
                    }
                });
            }
        }).start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onLoad() {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSave() {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestore() {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Bitmaps are released only when the activity is actually finishing, not on a pause that
        // may resume.
        if (isFinishing()) {
            defaultImageView.setImageBitmap(null);
            splashImageView.setImageBitmap(null);
        }
    }
}
