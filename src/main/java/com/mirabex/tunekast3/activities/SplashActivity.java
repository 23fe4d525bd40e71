/*
 * Runs the app's launch screen and decides how the app starts. First it may close a duplicate copy
 * and may ask once about location. It then checks that the native library loads and hands loading
 * to a StationLoaderHelper, whose callbacks bring control back here. Those callbacks can open the
 * first-run station picker, continue with one or many stations, report errors, swap in the station
 * logo, or finish loading. After loading, it requests an interstitial video ad unless started for
 * an alarm, then launches MainActivity once and finishes. Guard flags are kept in preferences
 * between recreations, and a partial wake lock covers alarm starts.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.mirabex.media.LibraryLoader;
import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.ApplicationModuleFactory;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.GoogleAnalytics;
import com.mirabex.tunekast3.utils.ImageDecoder;
import com.mirabex.tunekast3.utils.ImageLoader;
import com.mirabex.tunekast3.utils.InterstitialController;
import com.mirabex.tunekast3.utils.LogCollector;
import com.mirabex.tunekast3.utils.LogCollectorUI;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.UiCalculations;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import roboguice.inject.InjectView;

public class SplashActivity extends BaseActivity
{
  static{
    // Runs once when the class is first loaded, so the log level is set before any instance logs
    // anything.
    LogFactory.setLogLevel(0);
  }

  /////////////////////////////////////////////////////////////////////////////////////////////
  ///Const area
  /////////////////////////////////////////////////////////////////////////////////////////////
  public static final int THREAD_POOL_SIZE = 4;
  public static final String SPLASH_NAME = "splash.png";
  /**
   * Preference keys for the root layout's measured width and height, written once the first layout
   * pass has run.
   */
  public static final String SHARED_SCREEN_WIDTH = "SHARED_SCREEN_WIDTH";
  public static final String SHARED_SCREEN_HEIGHT = "SHARED_SCREEN_HEIGHT";

  /////////////////////////////////////////////////////////////////////////////////////////////
  ///Injected dependencies
  /////////////////////////////////////////////////////////////////////////////////////////////
  @Inject
  private ImageLoader imageLoader;
  @Inject
  private Config config;
  @Inject
  private MirabexHttpUtils mirabexHttpUtils;
  @Inject
  private ApplicationModuleFactory factory;
  @Inject
  private ImageDecoder imageDecoder;
  /**
   * Package-visible, unlike the other injected fields. It is initialized for each ad request in
   * runAdVideo, and onDestroy disposes it and sets it to null.
   */
  @Inject
  InterstitialController interstitialController;
  @Inject
  private StorageDAO storageDAO;
  @Inject
  private LogCollectorUI logCollectorUI;
  @Inject
  private LogCollector logCollector;

  /////////////////////////////////////////////////////////////////////////////////////////////
  ///Views
  /////////////////////////////////////////////////////////////////////////////////////////////
  @InjectView(R.id.default_image_view)
  private ImageView defaultImageView;
  @InjectView(R.id.splash_image_view)
  private ImageView splashImageView;
  @InjectView(R.id.splash_viewswitcher)
  private ViewSwitcher splashViewSwitcher;
  @InjectView(R.id.version_text_view)
  private TextView versionTextView;
  @InjectView(R.id.indicator_image_view)
  private ImageView indicatorImageView;
  @InjectView(R.id.status_text_view)
  private TextView statusTextView;
  /**
   * Frame animation taken from the indicator's background in onCreate and started one second
   * later.
   */
  private AnimationDrawable indicatorAnimation;

  /////////////////////////////////////////////////////////////////////////////////////////////
  ///Fields
  /////////////////////////////////////////////////////////////////////////////////////////////
  private ExecutorService executor;
  /**
   * Created in setupLoadHelper only when the native library loads, so it stays null if that check
   * fails; onDestroy disposes it and sets it back to null.
   */
  private StationLoaderHelper loaderHelper;
  /**
   * True when this instance finished itself as a duplicate in closeAnotherCopy, or after onDestroy
   * has torn down. Loader callbacks and onDestroy check it so setup and teardown are not repeated.
   */
  private boolean closeActivity = false;
  /**
   * Set by openMainActivity when loading finishes, even if that callback skips the ad call;
   * onResume reads it to start the ad path on return.
   */
  private boolean isLoaded;
  /**
   * Limits the connection-error toast to one per resume; onResume clears it.
   */
  private boolean errorMessageShowed;
  /**
   * Never reassigned in this class, so the loader receives 0.
   */
  private int menuButtonHeight = 0;
  /**
   * Set after MainActivity is started. It stops onDestroy from clearing the running-instance flag
   * and from releasing the handoff wake lock; onResume clears it.
   */
  private boolean closingByMyself;
  /**
   * Partial wake lock for alarm starts: a 30 s lock from onCreate, later replaced by a
   * non-reference-counted lock in runMainActivity.
   */
  private PowerManager.WakeLock wakeLock;
  /**
   * Guard in runMainActivity, so this instance starts MainActivity at most once even if several
   * paths post the launch.
   */
  private boolean isMainStarted = false;
  /**
   * Guard in callMainActivity. It is persisted by onSave and onRestore and cleared in onLoad.
   */
  private boolean isMainActivityCalled = false;

  /**
   * Set before the ad is requested, so a second runAdVideo call does nothing. onResume treats true
   * as "ad already requested" and moves on to MainActivity.
   */
  private boolean isVideoRequested;
  /**
   * True from onCreate until the first image callback, so only the first loaded image replaces the
   * splash picture and updates the status text.
   */
  private boolean isMasterProfile;


  /*************************************************************************************************
   **                 onCreate
   ***********************************************************************************************/

  @Override
  protected void onCreate(final Bundle savedInstanceState)
  {
    // Runs before super.onCreate, using only the application context.
    MirabexAppUtils.resetRadioInBackground(getApplicationContext());
    super.onCreate(savedInstanceState);
    isMasterProfile = true;
    Intent startIntent = getIntent();
    if(startIntent != null){
      // Copies the alarm extras into stateController and saves them; runAdVideo and
      // runMainActivity later read them, and runMainActivity forwards them to MainActivity.
      boolean isCalledForAlarm = getIntent().getBooleanExtra("EXTRA_START_AND_PLAY_ALARM", false);
      boolean isCalledForPreAlarm = getIntent().getBooleanExtra("EXTRA_START_ONE_MINUTE_BEFORE", false);
      stateController.setCalledForAlarm(isCalledForAlarm);
      stateController.setCalledForPreAlarm(isCalledForPreAlarm);
      stateController.loadBreakingNewsLastPlayed();
      stateController.save();
    }
    // For alarm starts, keeps the CPU awake while stations load. Any lock this field already holds
    // is released first, and the new lock times out after 30000 ms even if never released.
    if(stateController.isStartedForAlarm()){
      if(wakeLock != null && wakeLock.isHeld()){
        wakeLock.release();
      }
      PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
      wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Splash");
      wakeLock.acquire(30000);
    }
    setContentView(R.layout.splash);
    final View rootView = findViewById(R.id.splash_root_layout);
    // Posting to the root view runs after layout, so the measured width and height are real rather
    // than 0.
    rootView.post(new Runnable() {
      @Override
      public void run() {
        int width = rootView.getMeasuredWidth();
        int height = rootView.getMeasuredHeight();
        preferences.edit().putInt(SHARED_SCREEN_WIDTH, width).putInt(SHARED_SCREEN_HEIGHT, height).commit();
      }
    });
    // Only on a fresh start, not on recreation from saved state: if another copy is marked
    // running, this one finishes.
    if(savedInstanceState == null){
      closeAnotherCopy();
    }
    // A duplicate instance skips the rest of setup; onDestroy skips teardown for it too.
    if(!closeActivity){
      // Analytics start events and the default background are set only on a fresh start, so
      // recreation does not send them again.
      if(savedInstanceState == null){
        GoogleAnalytics.start(this);
        GoogleAnalytics.sendEvent(this, "appStart_android");
        GoogleAnalytics.sendEvent(this, "appInForeground_android");
        Drawable drawable = MirabexAppUtils.getBackground(this, "default");
        if(drawable != null){
          defaultImageView.setImageDrawable(drawable);
        }
      }

      indicatorImageView.setBackgroundResource(R.drawable.activity_indicator_animation);
      indicatorAnimation = (AnimationDrawable)indicatorImageView.getBackground();
      // Starts the indicator animation 1000 ms after creation; the null check covers a background
      // that is not an AnimationDrawable.
      indicatorImageView.postDelayed(new Runnable() {
        @Override
        public void run() {
          if(indicatorAnimation != null){
            indicatorAnimation.start();
          }
        }
      },1000);

      String versionName = MirabexAppUtils.getVersionForSplash(this);
      versionTextView.setText(versionName);

      // Resets per-launch state: not yet loaded, no remembered last call sign, interstitial marked
      // as not shown.
      isLoaded = false;
      preferences.edit().remove("SHARED_LAST_CALL_SIGN").commit();
      StationLoaderHelper.setIsInterstitialShown(this, false);

      // The location question is asked only while "gps_enabled" has never been stored, since
      // either answer in showEnableGPSDialog writes it. Both answers continue to setupLoadHelper;
      // only accepting also requests a location update.
      if(!preferences.contains("gps_enabled")){
        // Initial GPS has been enabled?
        showEnableGPSDialog(new Runnable() {
          @Override
          public void run() {
            setupLoadHelper();
            locationProvider.requestUpdateLocation();
          }
        }, new Runnable() {
          @Override
          public void run() {
            setupLoadHelper();
          }
        });
      }
      else{
        setupLoadHelper();
      }
    }
  }

  /**
   * Clears the ad-request and main-launch guards so runAdVideo and callMainActivity can proceed
   * again, and restarts the state controller.
   */
  @Override
  protected void onLoad(){
    //Reset ads variables

    stateController.loadBreakingNewsLastPlayed();
    stateController.onStart();
    isVideoRequested = false;
    isMainActivityCalled = false;
  }

  /**
   * Stores the two guards under the keys onRestore reads back, so a recreated splash does not
   * request a second ad or launch MainActivity twice.
   */
  @Override
  protected void onSave(){
    //Save ads variable
    preferences.edit()
            .putBoolean("SHARED_SPLASH_IS_AD_VIDEO_REQUESTED", isVideoRequested)
            .putBoolean("SHARED_SPLASH_IS_MAIN_CALLED", isMainActivityCalled)
            .commit();
  }

  /**
   * After recreation, isVideoRequested true makes onResume go straight to MainActivity instead of
   * requesting another ad.
   */
  @Override
  protected void onRestore(){
    isVideoRequested= preferences.getBoolean("SHARED_SPLASH_IS_AD_VIDEO_REQUESTED", false);
    isMainActivityCalled = preferences.getBoolean("SHARED_SPLASH_IS_MAIN_CALLED", false);
    LogFactory.get().e(SplashActivity.class, "Splash was restored!");
  }

  /**
   * Loader callbacks may come from worker threads, so the text is set through runOnUiThread.
   */
  private void updateStatus(final String status)
  {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        statusTextView.setText(status);
      }
    });
  }

  /**
   * The running-instance flag is set in onResume and cleared in onDestroy unless this activity
   * launched MainActivity. If the flag is already set when a fresh instance is created, that
   * instance clears it and finishes. closeActivity makes onCreate and onDestroy skip setup and
   * teardown.
   */
  private void closeAnotherCopy()
  {
    boolean isCopy = MirabexAppUtils.getRunningInstance(this);
    if(isCopy){
      MirabexAppUtils.setRunningInstance(this, false);
      closeActivity = true;
      finish();
    }
  }


  /************************************************************************************************
   ***                      onDestroy
   ***********************************************************************************************/
  @Override
  protected void onDestroy()
  {
    // Teardown runs only for an instance that did setup. The executor is shut down, so it takes no
    // new tasks. closeActivity is set at the end so later callbacks treat the activity as gone.
    if(!closeActivity){
      if(loaderHelper != null){
        loaderHelper.dispose();
        loaderHelper = null;
      }
      if(executor != null){
        executor.shutdown();
      }
      if(interstitialController != null){
        interstitialController.dispose();
        interstitialController = null;
      }
      // When this activity launched MainActivity, the flag is left set for MainActivity.
      if(!closingByMyself){
        //This is the flag that balance by MainActivity
        MirabexAppUtils.setRunningInstance(this, false);
      }
      GoogleAnalytics.stop(this);
      closeActivity = true;
    }
    // The handoff lock runMainActivity takes is left to expire on its own.
    if(!closingByMyself && wakeLock != null && wakeLock.isHeld()){
      wakeLock.release();
    }
    super.onDestroy();
  }

  /**************************************************************************
   ***                             onResume and Pause
   **************************************************************************/
  @Override
  protected void onResume()
  {
    // Clearing errorMessageShowed allows one connection-error toast per resume.
    errorMessageShowed = false;
    closingByMyself = false;
    if(!closeActivity){
      // Marks this copy as running, so a second launch finishes itself in closeAnotherCopy.
      MirabexAppUtils.setRunningInstance(this, true);
      interstitialController.resume(this);
      // If loading finished while the activity was away, the ad path resumes here. runAdVideo
      // ignores the call once isVideoRequested is set.
      if(isLoaded){
        callAdVideo();
      }
    }
    // isVideoRequested is only true here if an ad was requested before this resume. The ad is
    // counted as displayed and MainActivity is requested; callMainActivity's guard blocks a second
    // launch if the ad-closed callback also fires. On the first resume after loading, callAdVideo
    // only posts runAdVideo, so the flag is still false at this point.
    if(isVideoRequested){
      stateController.onAdVideoDisplayed();
      this.callMainActivity();
      LogFactory.get().e(InterstitialController.class, "Splash: WTF Main activity calls not by ads!!!");
    }
    super.onResume();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
  }

  /************************************************************************************************
   ***                   Finish after returning from the multistation screen
   ***********************************************************************************************/
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // 200 is the request code used for the first-run station picker; when the picker returns, the
    // splash finishes.
    if(requestCode == 200){
      System.gc();
      finish();
    }
  }

  /************************************************************************************************
   ***                 Utils methods
   ***********************************************************************************************/
  private void showErrorMessage()
  {
    // Shows the toast at most once until onResume clears the flag.
    if(!this.errorMessageShowed){
      Toast.makeText(SplashActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
      errorMessageShowed = true;
    }
  }

  /**
   * Created lazily with a fixed pool of THREAD_POOL_SIZE threads, reused for every load and shut
   * down in onDestroy.
   */
  private Executor getExecutor()
  {
    if(executor == null){
      executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
    }
    return executor;
  }

  /**
   * First run only: the master station logo URL and MD5, and the master profile the picker reads,
   * are stored before the station picker is opened with "is_first".
   */
  StationLoaderHelper.LoadCompleteListener afterStationsFirstLoaded = new StationLoaderHelper.LoadCompleteListener() {
    @Override
    public void onComplete(Object sender) {
      // The first-run flag is cleared on the helper before the picker opens.
      loaderHelper.setIsFirstAppRun(false);
      Intent intent = new Intent();
      preferences.edit()
              .putString("MASTER_STATION_ICON_URL",
                      loaderHelper.getStationProfile().getLogoUrl())
              .putString("MASTER_STATION_ICON_MD5",
                      loaderHelper.getStationProfile().getLogoMd5())
              .commit();
      storageDAO.backupData(StationProfile.class, loaderHelper.getStationProfile());
      intent.setClass(SplashActivity.this, MultistationActivity.class);
      intent.putExtra("is_first", true);
      startActivityForResult(intent, 200);
    }
  };

  /**
   * Loader callback for continuing with one station. Alarm starts skip checkAppVersion and
   * continue loading at once. Otherwise the first continuation resumes loading through
   * handlerWrapper, and the second clears the cached station profiles and finishes the splash.
   */
  Runnable continueStartMasterStation = new Runnable() {
    @Override
    public void run() {
      // Ignores callbacks that arrive after this copy was closed as a duplicate or was destroyed.
      if(!closeActivity && !isClosed()){
        if(stateController.isStartedForAlarm()){
          loaderHelper.continueLoadSelectedStationProfile(loaderHelper.getStationProfile());
        }
        else{
          MirabexAppUtils.checkAppVersion(SplashActivity.this,
                  loaderHelper.getStationProfile(),
                  new Runnable() {
                    @Override
                    public void run() {
                      handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                          loaderHelper.continueLoadSelectedStationProfile(loaderHelper.getStationProfile());
                        }
                      });
                    }
                  },
                  new Runnable() {
                    @Override
                    public void run() {
                      loaderHelper.clearStatinProfilesCache();
                      finish();
                    }
                  },
                  handlerWrapper);
        }
      }
    }
  };

  /**
   * Same branching as continueStartMasterStation, but the continuation calls loadMultiStations
   * directly instead of posting it.
   */
  Runnable continueStartMultistation = new Runnable() {
    @Override
    public void run() {
      if(!closeActivity && !isClosed()){
        if(stateController.isStartedForAlarm()){
          loaderHelper.loadMultiStations();
        }
        else{
          MirabexAppUtils.checkAppVersion(SplashActivity.this,
                  loaderHelper.getStationProfile(),
                  new Runnable() {
                    @Override
                    public void run() {
                      loaderHelper.loadMultiStations();
                    }
                  },
                  new Runnable() {
                    @Override
                    public void run() {
                      loaderHelper.clearStatinProfilesCache();
                      finish();
                    }
                  },
                  handlerWrapper);
        }
      }
    }
  };

  /**
   * Loader callback for loading complete. isLoaded is recorded even when the guard below skips the
   * call, and onResume reads it to start the ad path.
   */
  Runnable openMainActivity = new Runnable() {
    @Override
    public void run() {
      isLoaded = true;
      if(!closeActivity && !isClosed()){
        LogFactory.get().i(SplashActivity.class, "Load complete, run MainActivity");
        //call main activity with ads
        callAdVideo();
      }
    }
  };

  /**
   * May be called off the UI thread, so the toast is posted with runOnUiThread; showErrorMessage
   * keeps it to one per resume.
   */
  Runnable onShowErrorMessage = new Runnable() {
    @Override
    public void run() {
      if(!isClosed()){
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            showErrorMessage();
          }
        });
      }
    }
  };

  /**
   * Image callback from the loader. Only the first call, while isMasterProfile is true, changes
   * the screen.
   */
  StationLoaderHelper.LoadImageComplete stationProfileImageLoaded
          = new StationLoaderHelper.LoadImageComplete() {
    @Override
    public void onComplete(final Object data, final String imageName) {
      if(!isClosed()){
        // Decodes the raw bytes into an ARGB_8888 bitmap, shows it in the splash view and switches
        // the ViewSwitcher to it. The default image is released 2000 ms after the switch.
        if(isMasterProfile){
          if(data != null){
            ImageLoader.ImageLoaderResult imageResult = (ImageLoader.ImageLoaderResult)data;
            byte[] image = imageResult.getRawImage();
            Bitmap bitmapImage
                    = imageDecoder.decode(image, false, false, Bitmap.Config.ARGB_8888);
            handlerWrapper.postDelayed(new Runnable() {
                                         @Override
                                         public void run() {
                                           defaultImageView.setImageBitmap(null);
                                         }
                                       }
                    , 2000);
            splashImageView.setImageBitmap(bitmapImage);
            splashViewSwitcher.showNext();
          }
        }
        // Runs even when data is null, so the status text changes and later image callbacks are
        // ignored whether or not a logo arrived.
        if(isMasterProfile){
          updateStatus(getString(R.string.splash_load_text));
          isMasterProfile=false;
        }
      }
    }
  };

  /**
   * Builds the device summary and logs it, then checks that the native library loads. On failure a
   * dialog offers to exit or to email support with a saved log. On success a StationLoaderHelper
   * is given every dependency and callback, and start is called last.
   */
  public void setupLoadHelper()
  {
    final String systemInfo = collectSystemInformation();
    LogFactory.get().i(SplashActivity.class, systemInfo);
    //first check if we can load native library
    final Pair<Boolean, Throwable> isNativeLibraryLoaded
            = LibraryLoader.testIsNativeLibraryLoaded();
    if(!isNativeLibraryLoaded.first){
      handlerWrapper.post(new Runnable() {
        @Override
        public void run() {
          AlertDialog.Builder builder
                  = new AlertDialog.Builder(SplashActivity.this);
          builder.setMessage(R.string.cant_load_library_message);
          builder.setCancelable(true);
          builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              finish();
            }
          });
          builder.setNegativeButton(R.string.cant_load_library_email_support_button,
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      String emailBodyTemplate = SplashActivity.this.getString(R.string.cant_load_library_email_body_template, systemInfo);
                      LogFactory.get().e(SplashActivity.class, systemInfo);
                      File logFile = logCollector.saveLog(Application.WRITE_HPROF);
                      logCollector.addToSentLogs(logFile);
                      String supportSubject = "Can't load native library";
                      // With an exception present, the subject is the first two stack-trace lines
                      // joined with no separator, usually the exception line plus the first "at"
                      // frame. If the trace has one line, only that line is used. Without an
                      // exception, the fixed text stays.
                      if(isNativeLibraryLoaded.second != null){
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        isNativeLibraryLoaded.second.printStackTrace(pw);
                        pw.flush();
                        String stackTrace = sw.getBuffer().toString();
                        String [] lines = stackTrace.split("\n");
                        supportSubject = "";
                        for(int i=0; i<Math.min(2, lines.length); i++){
                          supportSubject+=lines[i];
                        }
                      }
                      logCollectorUI.sendLog(
                              getResources().getStringArray(R.array.cant_load_library_support_email),
                              supportSubject,
                              emailBodyTemplate,
                              Uri.fromFile(logFile));
                      dialog.dismiss();
                      finish();
                    }
                  });
          builder.create().show();
        }
      });

    }
    else{
      // A new helper is built for each call, sharing the executor from getExecutor.
      loaderHelper = new StationLoaderHelper(this);
      loaderHelper.setMirabexHttpUtils(mirabexHttpUtils);
      loaderHelper.setImageLoader(imageLoader);
      loaderHelper.setImageDecoder(imageDecoder);
      loaderHelper.setConfig(config);
      loaderHelper.setContext(SplashActivity.this);
      loaderHelper.setStorageDAO(storageDAO);
      loaderHelper.setOmnitureHelper(omnitureHelper);
      loaderHelper.setMenuButtonHeight(menuButtonHeight);
      loaderHelper.setExecutor(getExecutor());
      loaderHelper.setAfterStationsFirstLoaded(afterStationsFirstLoaded);
      loaderHelper.setContinueStartMultistation(continueStartMultistation);
      loaderHelper.setContinueStartMaster(continueStartMasterStation);
      loaderHelper.setOpenMainActivity(openMainActivity);
      loaderHelper.setOnShowErrorMessage(onShowErrorMessage);
      loaderHelper.setStationProfileImageLoaded(stationProfileImageLoaded);
      loaderHelper.start();
    }
  }


  /**
   * Shown when the user allowed location but no provider is on. Each of the three exits (settings
   * button, cancel button, back) runs dialogFinished, so loading continues. A failure to open
   * settings shows a message, but the continuation still runs right away.
   */
  private void showEnableSettingsGPSDIalog(final Runnable dialogFinished){
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.gps_disabled_all_providers);
    builder.setPositiveButton(R.string.gps_open_settings_button, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if(!locationProvider.launchGPSOptions()){
          DialogUtils.showMessageBox(SplashActivity.this, getString(R.string.gps_fail_to_open_settings));
        }
        dialogFinished.run();
      }
    });
    builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialogFinished.run();
      }
    });
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        dialogFinished.run();
      }
    });
    builder.create().show();
  }
  
  /**
   * Asks once whether to use the current location. The answer goes to "gps_enabled", which
   * onCreate checks so the dialog is not shown again. Accepting stores true and continues with
   * dialogFinishedOk, first through the settings dialog if no provider is enabled. Declining or
   * backing out stores false and runs dialogFinishCancel.
   */
  private void showEnableGPSDialog(
          final Runnable dialogFinishedOk,
          final Runnable dialogFinishCancel)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.use_your_current_location_message);
    builder.setPositiveButton(R.string.use_your_current_location_ok_button, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        preferences.edit().putBoolean("gps_enabled", true).commit();
        if(locationProvider.isAnyLocationProviderEnabled()){
          dialogFinishedOk.run();
        }
        else{
          showEnableSettingsGPSDIalog(dialogFinishedOk);
        }
      }
    });
    builder.setNegativeButton(R.string.use_your_current_location_dont_allow_button, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        preferences.edit().putBoolean("gps_enabled", false).commit();
        dialogFinishCancel.run();
      }
    });
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        // Back or outside-tap counts as declining, so loading still continues.
        preferences.edit().putBoolean("gps_enabled", false).commit();
        dialog.dismiss();
        dialogFinishCancel.run();
      }
    });

    builder.create().show();
  }

  /**
   * Posting defers runAdVideo to handlerWrapper instead of running it inside the loader callback
   * or onResume that asked for it.
   */
  private void callAdVideo(){
    handlerWrapper.post(new Runnable() {
      @Override
      public void run() {
        runAdVideo();
      }
    });
  }

  /**
   * The first call sets the guard and posts runMainActivity; later calls only log. runMainActivity
   * has its own isMainStarted guard.
   */
  private void callMainActivity(){
    if(!isMainActivityCalled){
      isMainActivityCalled = true;
      handlerWrapper.post(new Runnable() {
        @Override
        public void run() {
          runMainActivity();
        }
      });
    }
    else{
      LogFactory.get().e(InterstitialController.class, "Splash: Problem! - Main activity calls twice!!!");
    }
  }

  /**
   * Alarm starts skip the ad: state is saved and MainActivity is requested. Otherwise the ad is
   * requested once, under the name "SplashVideo", using the station profile's parameters, partner
   * ID and site ID. A received ad is displayed through a posted call; a failed request, or closing
   * a shown ad, leads to callMainActivity.
   */
  private void runAdVideo(){
    if(!stateController.isStartedForAlarm()){
      if(!isVideoRequested){
        // Set before the request so a second call, from onResume as well as openMainActivity, does
        // not request another ad.
        isVideoRequested = true;
        interstitialController.init(this, locationProvider);
        if(loaderHelper != null && loaderHelper.getStationProfile() != null){
          LogFactory.get().i(InterstitialController.class, "Splash: request ad video");
          Map<String, Object> adParameters =
                  MirabexAppUtils.createMapFromAdParameters(loaderHelper.getStationProfile().getAdPrerollVideoParameters());
          String partnerID = loaderHelper.getStationProfile().getAdPrerollVideoPartnerId();
          String siteID = loaderHelper.getStationProfile().getAdPrerollVideoSiteId();
          interstitialController.createInterstitial(
                  "SplashVideo",
                  this,
                  adParameters,
                  partnerID,
                  siteID,
                  new InterstitialController.OperationComplete() {
                    @Override
                    public void onComplete(boolean isReceived) {
                      // The display call is posted to handlerWrapper rather than made inside the
                      // completion callback.
                      if(isReceived){
                        LogFactory.get().i(InterstitialController.class, "Splash: receive video - display it!");
                        handlerWrapper.post(new Runnable(){
                          @Override
                          public void run(){
                            interstitialController.tryDisplayInterstitial(
                                    "SplashVideo",
                                    SplashActivity.this);
                          }
                        });

                      }
                      else{
                        LogFactory.get().i(InterstitialController.class, "Splash: fail to receive ad video - open MainScreen");
                        callMainActivity();
                      }
                    }
                  },
                  new Runnable() {
                    @Override
                    public void run() {
                      LogFactory.get().i(InterstitialController.class, "Splash: ad closed - open MainScreen");
                      stateController.onAdVideoDisplayed();
                      callMainActivity();
                    }
                  }
                  );
        }
        else{
          // Without a loader or a station profile there are no ad parameters, so the splash goes
          // straight to MainActivity.
          LogFactory.get().i(InterstitialController.class, "Splash: LoaderHelper or StationProfile is null - fail to request - show main");
          stateController.save();
          callMainActivity();
        }
      }
    }
    else{
      stateController.save();
      callMainActivity();
    }
  }

  /**
   * Starts MainActivity at most once, only while the activity is not closed. Screen layout values
   * are pre-calculated from the current master station first. Alarm extras are forwarded, and the
   * splash images are cleared before finishing.
   */
  private void runMainActivity()
  {
    if(!isMainStarted && !isClosed()){
      UiCalculations.preCalculateAll(this, loaderHelper.getCurrentMaster());
      isMainStarted = true;
      // The action string is MainActivity.class.toString(), such as "class …MainActivity";
      // setClass then makes the intent explicit.
      Intent intent = new Intent(MainActivity.class.toString());
      intent.setClass(getApplicationContext(), MainActivity.class);
      boolean needWakeLock = false;
      if(stateController.isCalledForAlarm()){
        intent.putExtra("EXTRA_START_AND_PLAY_ALARM", true);
        needWakeLock = true;
      }
      if(stateController.isCalledForPreAlarm()){
        intent.putExtra("EXTRA_START_ONE_MINUTE_BEFORE", true);
        needWakeLock = true;
      }
      startActivity(intent);
      // Set right after startActivity, so onDestroy leaves the running-instance flag for
      // MainActivity and does not release the handoff wake lock.
      closingByMyself = true;
      splashImageView.setImageDrawable(null);
      defaultImageView.setImageDrawable(null);
      // For alarm starts, the 30 s lock from onCreate is replaced by one that is not
      // reference-counted and times out after AlarmSetup.LOCK_BEFORE_MAIN_ACTIVITY_DELAY, covering
      // the handoff to MainActivity.
      if(needWakeLock){
        if(wakeLock != null && wakeLock.isHeld()){
          wakeLock.release();
        }
        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Splash 2");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(AlarmSetup.LOCK_BEFORE_MAIN_ACTIVITY_DELAY);
      }
      System.gc();
      finish();
    }
  }


  /**
   * Builds one line of "KEY=value;\t" fields covering time, OS, device, screen, memory, module
   * names, external storage, root state and build fields. Any Throwable adds a prefix and the
   * error text, so whatever was gathered is still returned. The result goes to the log and the
   * support email body.
   */
  public String collectSystemInformation(){
    StringBuilder appState = new StringBuilder();
    try{
      appState.append("NOW="
              +(new SimpleDateFormat("dd-MM-yyyy hh:mm:ss SSSZ")).format(Calendar.getInstance().getTime())+";\t");
      //OS level
      appState.append("ID="+android.os.Build.ID+";\t");
      appState.append("SDK="+android.os.Build.VERSION.RELEASE+";\t");
      appState.append("Api level="+android.os.Build.VERSION.SDK_INT+";\t");
      appState.append("SDK INCREMENTAL="+android.os.Build.VERSION.INCREMENTAL+";\t");
      //Device level
      appState.append("Model="+android.os.Build.MODEL+";\t");
      appState.append("Device="+android.os.Build.DEVICE+";\t");

      appState.append("Product="+android.os.Build.PRODUCT+";\t");
      appState.append("User="+android.os.Build.USER+";\t");
      appState.append("CPU="+android.os.Build.CPU_ABI+";\t");
      appState.append("CPU2="+android.os.Build.CPU_ABI2+";\t");
      //Screen level
      int densityDPI = getResources().getDisplayMetrics().densityDpi;
      // Masking screenLayout with SCREENLAYOUT_SIZE_MASK keeps only the size bits, which
      // getDeviceScreenSizeName compares against the size constants.
      int screenSize =
              (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
      appState.append(getDeviceDensityName(densityDPI)+"("+densityDPI+")-");
      appState.append(getDeviceScreenSizeName(screenSize)+"("+screenSize+");\t");
      //Memory level
      appState.append("Total Memory="+Runtime.getRuntime().totalMemory()/1024/1024+"mb;\t");
      appState.append("Free Memory="+Runtime.getRuntime().freeMemory()/1024+"kb;\t");
      appState.append("Max Memory="+Runtime.getRuntime().maxMemory()/1024/1024+"mb;\t");
      //Application level
      appState.append("Supported modules=["+factory.listModuleNames()+"];\t");
      //external storage level
      if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
        appState.append("SD card installed;\t");
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Both factors are cast to long before multiplying, so 4,000,000 blocks × 4096 bytes =
        // 16,384,000,000 does not overflow int.
        long bytesAvailableOnSDCARD = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
        appState.append("Avalable on SD Card="+bytesAvailableOnSDCARD/1024/1024+"mb;\t");
      }
      else{
        appState.append("SD card not installed;\t");
      }
      //ROOT policy
      boolean rooted = false;
      String rootState = "";
      // Three root checks run in order and stop at the first hit: build tags containing
      // "test-keys", then the Superuser.apk file, then whether exec("su") starts. rootState
      // records which check matched.
      String buildTags = android.os.Build.TAGS;
      if (buildTags != null && buildTags.contains("test-keys")) {
        rooted = true;
        rootState = "(by build)";
      } else {
        // Any error while checking the file falls through to the su check.
        try {
          File file = new File("/system/app/Superuser.apk");
          if (file.exists()) {
            rooted = true;
            rootState = "(by apk)";
          }
        } catch (Throwable ex) {
        }
        if(!rooted){
          try {
            // If the su binary cannot be run, exec throws IOException and rooted stays false.
            Runtime.getRuntime().exec("su");
            rooted = true;
            rootState = "(by su)";
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
      if(rooted){
        appState.append("Device is under ROOT "+rootState+";\t");
      }
      else{
        appState.append("Device is not under ROOT;\t");
      }

      //Build level
      appState.append("BOARD="+android.os.Build.BOARD+";\t");
      appState.append("BRAND="+android.os.Build.BRAND+";\t");
      appState.append("HARDWARE="+android.os.Build.HARDWARE+";\t");
      appState.append("TYPE="+android.os.Build.TYPE+";\t");
      appState.append("FINGERPRINT="+android.os.Build.FINGERPRINT+";\t");
      appState.append("BOOTLOADER="+android.os.Build.BOOTLOADER+";\t");
      appState.append("DISPLAY="+android.os.Build.DISPLAY+";\t");
      appState.append("HOST="+android.os.Build.HOST+";\t");
      appState.append("TAGS="+android.os.Build.TAGS+";\t");
    }
    catch (Throwable ex){
      // The prefix goes in front of the fields already gathered, and the error text goes after
      // them.
      appState.insert(0, "can`t get full device info, part of info=");
      appState.append(" error="+ex.toString());
    }
    return appState.toString();
  }

  /**
   * Maps exact densityDpi values 120, 160, 240 and 320 to names; any other value, such as 480,
   * gives "unknown".
   */
  private static String getDeviceDensityName(int density){
    String densityName = "unknown";
    switch(density){
      case 120:
        densityName = "ldpi";
        break;
      case 160:
        densityName = "mdpi";
        break;
      case 240:
        densityName = "hdpi";
        break;
      case 320:
        densityName = "xhdpi (probably)";
        break;
      default:
        densityName = "unknown";
        break;
    }
    return densityName;
  }

  /**
   * Maps the masked size value to a name; a value outside the five listed constants gives
   * "unknown".
   */
  private static String getDeviceScreenSizeName(int screenSize){
    String screenSizeName = "unknown";
    switch (screenSize) {
      case Configuration.SCREENLAYOUT_SIZE_SMALL:
        screenSizeName = "small";
        break;
      case Configuration.SCREENLAYOUT_SIZE_NORMAL:
        screenSizeName = "normal";
        break;
      case Configuration.SCREENLAYOUT_SIZE_LARGE:
        screenSizeName = "large";
        break;
      case Configuration.SCREENLAYOUT_SIZE_XLARGE:
        screenSizeName = "xlarge (probably)";
        break;
      case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
        screenSizeName = "undefined";
        break;
      default:
        screenSizeName = "unknown";
        break;
    }
    return screenSizeName;
  }

}
