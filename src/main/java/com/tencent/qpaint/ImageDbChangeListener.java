/*
 * A started service that watches the external image media table through a ScreenshotObserver and
 * can post a notification that opens a screenshot in MainActivity. onStartCommand registers the
 * observer and onDestroy unregisters it. When the app's task is removed and the
 * "screenshot_monitor" preference is on, an alarm restarts the service one second later, so
 * monitoring survives the user swiping the app away.
 */
package com.tencent.qpaint;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;

public class ImageDbChangeListener extends Service {
    private ContentObserver imageObserver;
	ContentResolver contentResolver;

	String lastUri = "";

    public ImageDbChangeListener() {
        // A Handler built without a Looper binds to the thread that constructs the service, so
        // observer callbacks are delivered there.
        imageObserver = new ScreenshotObserver(this, new Handler());
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		contentResolver = getApplicationContext().getContentResolver();
		// A repeated start registers the observer once, not once more.
		contentResolver.unregisterContentObserver(imageObserver);
		contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, imageObserver);// 登记一个观察者(observer)，注册到相册
		// START_STICKY asks the system to recreate the service after killing it, which runs this
		// registration again.
		return Service.START_STICKY;
	}

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The preference defaults to true, so the restart is skipped only if the user has turned
        // monitoring off.
        if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("screenshot_monitor", true)) {
            Intent intent = new Intent(getApplicationContext(), getClass());
            intent.setPackage(getPackageName());
            PendingIntent restartServicePI = PendingIntent.getService(
                    getApplicationContext(), 1,  intent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmService = (AlarmManager)
                    getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME does not wake the device, and the one-shot intent starts the
            // service once, 1000 ms later.
            alarmService.set(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + 1000, restartServicePI);
        }
    }
	
	@Override
	public void onDestroy() {
		contentResolver.unregisterContentObserver(imageObserver);//反注册
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients cannot bind; the service only runs when started.
		return null;
	}

    // Creates a Notification that opens the screenshot in the editor
    public void showScreenshotNotification(final Context context, final String uriString) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setSmallIcon(com.photomark.paint.jing.R.drawable.ic_stat_notify);
        notificationBuilder.setTicker("打开小Q画笔编辑截图");
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), com.photomark.paint.jing.R.drawable.ic_launcher));
        notificationBuilder.setContentTitle("截图提示");
        notificationBuilder.setContentText("打开小Q画笔编辑截图");
        notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
        notificationBuilder.setAutoCancel(true);
        final Intent editIntent = new Intent(context, MainActivity.class);
        // The screenshot uri travels to MainActivity as a string extra under the key
        // "uri_screenshot".
        editIntent.putExtra("uri_screenshot", uriString);
        notificationBuilder.setContentIntent(
                PendingIntent.getActivity(context, 0, editIntent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT));
        Notification notification = notificationBuilder.build();
        NotificationManager manager = (NotificationManager)context.getSystemService (Context.NOTIFICATION_SERVICE);
        // The fixed id 0 means each new screenshot notification replaces the previous one.
        manager.notify(0, notification);
    }
}
