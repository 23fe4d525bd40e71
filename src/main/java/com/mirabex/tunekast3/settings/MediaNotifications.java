package com.mirabex.tunekast3.settings;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.mirabex.media.IMediaNotifications;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.google.inject.Inject;

/**
 * An Implementation of class built from Generic MediaService
 * 
 * <p> This class knows how to build media notifications objects.</p>
 * 
 *
 */
public class MediaNotifications implements IMediaNotifications {
    @Inject private Context context;
    
    @Override
    public String getNotificationMessage() throws RemoteException {
        // No message line is supplied; callers get null here, so only the title carries text.
        return null;
    }

    @Override
    public String getNotificationTitle() throws RemoteException {
        return context.getString(R.string.notification_message);
    }

    @Override
    public int getTargetLayoutId() throws RemoteException {
        return R.layout.main;
    }

    @Override
    public int getNotificationIconId() throws RemoteException {
        return R.drawable.icon_notifications;
    }

    @Override
    public PendingIntent getPendingIntent() throws RemoteException {
        Intent intent = new Intent();

        // create the intent that opens the app from the notification
        intent.setClass(context, SplashActivity.class);
        // Launcher action and category make the intent match the app's launcher entry, so a tap
        // behaves like starting the app from the home screen.
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // A launch flag goes on the intent; the pending intent takes only its own flags.
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier matching pending intent and
        // hands out a fresh one on every call.
        return PendingIntent.getActivity(context, 0, intent,    
            PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    public IBinder asBinder() {
        return null;
    }
}
