/*
 * Keeps the app running as a foreground service by showing a notification that reopens the app
 * when tapped. onCreate registers the channel, builds the notification and enters the foreground
 * state. The static service field points to the live instance between onCreate and onDestroy. If
 * the system times the service out, onTimeout removes the notification and stops the service, and
 * the removed flag tells onDestroy not to remove it again.
 */
package com.selvovel.courier.general_plugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class BluetoothForegroundService extends Service {
    public static BluetoothForegroundService service;
    private Notification notification;
    boolean removed = false;

    @Override
    public void onCreate() {
        super.onCreate();

        NotificationChannel channel = new NotificationChannel(
                "your_channel_id", "yourChannel", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Description of your channel");
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);

        PackageManager pm = getPackageManager();
        // When the package has no launch activity, the empty Intent keeps
        // PendingIntent.getActivity from receiving null.
        Intent intent = pm.getLaunchIntentForPackage(this.getPackageName());
        if (intent == null) {
            intent = new Intent();
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE keeps whoever fires the PendingIntent from changing the wrapped intent,
        // and Android 12 and later require a mutability flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        service = this;
        // The channel id must match the one registered above, or on Android 8 and later the
        // notification cannot be shown.
        notification = new NotificationCompat.Builder(this, "your_channel_id")
                .setContentTitle("Bluetooth Service")
                .setContentText("")
                .setSmallIcon(R.mipmap.ll_ic_launcher)
                .setContentIntent(pendingIntent)
                .build();
        Log.i("BluetoothForegroundService", "onCreate");
        // Android 11 and later receive the foreground service types explicitly, and both branches
        // use the same notification id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(123, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else {
            startForeground(123, notification);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!removed)
            stopForeground(true);
        service = null;
    }

    @Override
    public void onTimeout(int startId) {
        super.onTimeout(startId);

        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        removed = true;
        Log.i("BluetoothForegroundService", "onTimeout");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it. The intent is
        // ignored because all setup happens in onCreate.
        return START_STICKY;
    }
}
