/*
 * Posts push notifications whose look comes from a per-activity folder under the inbox storage
 * directory. prepareActivityFiles checks the activity id and reuses an existing folder, or
 * downloads and unzips one on a background thread. showNotificationUnit then reads json.txt and
 * chooses the icon, banner, big-image or animated-msg path by layoutType. With no id and no URL,
 * or with an id that resolves outside the storage folder, it posts the plain layout instead.
 * Instance fields hold the payload's alert, appData and resolved folder, while the static context
 * and notificationManager are shared by all instances and overwritten as they run.
 */
package com.quadavan.push.internal;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.quadavan.QuadaVanCore;
import com.quadavan.R;
import com.quadavan.activity.inappmessage.utils.InAppIconLoader;
import com.quadavan.core.log.Logger;
import com.quadavan.core.network.FileDownloader;
import com.quadavan.core.util.JsonUtils;
import com.quadavan.core.util.StreamUtils;
import com.quadavan.core.util.ZipUtils;
import com.quadavan.inbox.InboxStorage;
import com.quadavan.push.PushManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Call order: construct with the push extras, then call prepareActivityFiles. showNotificationUnit
 * and setActionButton read files relative to the folder that method records.
 */
public class PushNotificationHelper {

    /**
     * Reassigned from NotificationManagerCompat.from(context) just before each post in the simple,
     * gallery, banner and animated paths, so it holds whichever manager was set last.
     */
    public static NotificationManagerCompat notificationManager;
    /**
     * Push payload read on every build for bk, sound, bk_mdata, badge and isLocal. Only the
     * constructor checks it for null, so it must be non-null before any show method runs.
     */
    private final Bundle extras;
    /**
     * Stays empty when the payload has no alert key. It is the message text in every layout.
     */
    private String alertText = "";
    /**
     * Overwritten by every constructor, so all instances and the anonymous download and animation
     * callbacks use the Context passed most recently.
     */
    public static Context context;
    /**
     * Defaults to "{}". It is sent as the appData extra on content taps, while action-button taps
     * send an empty string instead.
     */
    private String appData = "{}";
    /**
     * Empty until prepareActivityFiles accepts the activity id. json.txt and every image path are
     * resolved against it.
     */
    private String activityDirPath = "";

    /**
     * With null extras the defaults stay. Bundle.getString returns null when the stored value is
     * not a String, so alertText or appData can become null even when the key is present.
     */
    public PushNotificationHelper(Context context, Bundle extras) {
        this.extras = extras;
        PushNotificationHelper.context = context;
        if (extras != null) {
            if (extras.containsKey("alert")) {
                alertText = this.extras.getString("alert");
            }
            if (extras.containsKey("appData")) {
                appData = extras.getString("appData");
            }
        }
    }

    /**
     * Downloads url to zipFilePath through FileDownloader, acting as its own listener. On
     * completion it unpacks the archive into extractDir, deletes the zip and calls onExtracted. A
     * download error calls onFailed.
     */
    private static abstract class ZipDownloadTask extends FileDownloader implements FileDownloader.DownloadListener {
        private final String extractDir;

        public ZipDownloadTask(String url, String zipFilePath, String extractDir, String activityID, String imageName) {
            super(url, zipFilePath);
            this.extractDir = extractDir;
            // Registering itself here means the callbacks below fire without the caller wiring a
            // listener.
            this.setDownloadListener(this);
        }

        @Override
        public void onDownloadStarted(String url, boolean isPartial) {
            Logger.debug("onDownloadStarted");
        }

        @Override
        public void onDownloadProgress(String url, int downloadedLength, int contentLength) {
            Logger.debug("onDownloadProgress: downloaded=" + downloadedLength + " contentLen=" + contentLength);
        }

        @Override
        public void onDownloadCompleted(String url, String zipFilePath) {
            Logger.debug("onDownloadCompleted");
            try {
                // extractDir is the shared bkEnhancedPush folder, not the activity folder.
                // showNotificationUnit looks for base/activityID/json.txt, so it finds the file
                // only when the archive's entries sit under a folder named after the activity id.
                ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFilePath));
                ZipUtils.unzip(zipInputStream, this.extractDir);
                // The zip is deleted and onExtracted called only after unzip returns. An
                // IOException from unzip skips both.
                File file = new File(zipFilePath);
                file.delete();
                this.onExtracted();
            } catch (IOException e) {
                e.printStackTrace();
            }

            Logger.debug("ZipDownloaderTask completed");
        }

        public abstract void onExtracted();

        public abstract void onFailed();

        @Override
        public void onDownloadError(Exception ex) {
            Logger.debug("onDownload onError =" + ex.getLocalizedMessage());
            this.onFailed();
        }
    }

    /**
     * Works out the activity folder from the id. Example: id "a12" gives folder
     * base/bkEnhancedPush/a12 and archive base/bkEnhancedPush/a12.zip. It then posts from that
     * folder, now or after the download, or falls back to the plain notification.
     */
    public void prepareActivityFiles(final String activityID, String activityZipUrl) {
        // Only when both id and URL are empty does it take the plain path. An empty id with a URL
        // gives the path "base/", which canonicalizes to the base itself, and isInsideDirectory
        // accepts that.
        if (!activityID.isEmpty() || !activityZipUrl.isEmpty()) {
            final String fileNameBase = InboxStorage.getStorageDirectory(context) + File.separator + "bkEnhancedPush";
            File fileDirectory = new File(fileNameBase);
            if (!fileDirectory.exists()) {
                // The mkdirs result is only logged. Execution continues either way.
                boolean dirCreation = fileDirectory.mkdirs();
                Logger.debug("file directory status:::" + dirCreation);
            }
            String activityPath = fileNameBase + File.separator + activityID;
            // Canonical check before activityDirPath is assigned. Example: id "../x" resolves
            // beside bkEnhancedPush, not inside it, so the plain notification is posted and
            // activityDirPath stays empty.
            if (!isInsideDirectory(fileDirectory, new File(activityPath))) {
                Logger.warn("Invalid activity id: " + activityID);
                showSimpleNotification(extras, context, null, null);
                return;
            }
            // setActionButton and showNotificationUnit read their files relative to this helper's
            // own field, so it must be set before either runs.
            activityDirPath = activityPath;
            Logger.debug("activityDirpath:" + activityDirPath);
            String zipFilePath = activityDirPath + ".zip";
            fileDirectory = new File(activityDirPath);
            // An existing folder counts as already downloaded. The archive is fetched only when
            // the path is missing or is not a directory, so a folder from an earlier run is reused
            // as it is.
            if (!fileDirectory.exists() || !fileDirectory.isDirectory()) {
                ZipDownloadTask zipDownloadTask = new ZipDownloadTask(activityZipUrl, zipFilePath, fileNameBase, activityID, "json.txt") {

                    @Override
                    public void onExtracted() {
                        Logger.debug(" zip extracted");
                        showNotificationUnit(activityID);
                    }

                    @Override
                    public void onFailed() {
                    }
                };
                // The download runs on a new thread named after the activity id, so this method
                // returns before anything is posted. In this branch posting happens in
                // onExtracted.
                new Thread(zipDownloadTask, activityID).start();
            } else {
                // Cached folder: the notification is built at once on the caller's thread.
                showNotificationUnit(activityID);
            }
        } else {
            showSimpleNotification(extras, context, null, null);
        }
    }

    /**
     * Posts the layout-free notification. simple_push_layout serves as both the collapsed and
     * expanded view, with title, alert, icon bitmap and a tap broadcast to EnhancedPushListener.
     * It then reports the display. A null bitmap falls back to the app icon. actIdDirName travels
     * in the tap intent; showNotificationUnit passes the activity id for the icon layout.
     */
    public void showSimpleNotification(final Bundle extras, Context context, Bitmap bitmap, String actIdDirName) {
        // Only this method's parameter becomes the application context. applyColor and
        // reportNotification still read the static field.
        context = context.getApplicationContext();
        Logger.debug("entered notify");
        notificationManager = NotificationManagerCompat.from(context);
        PackageManager packageManager = context.getPackageManager();
        // The same id is the notify() key and is also carried in the tap and delete intents, so
        // the receiver gets the id the notification was posted under.
        int notifId = NotificationUtils.nextNotificationId();
        Intent intent = new Intent(context, EnhancedPushListener.class);
        String bundle = extras.getString("bk");
        String sound = extras.getString("sound");
        intent.putExtra("appData", appData);
        intent.putExtra("action", "");
        intent.putExtra("bundle", bundle);
        intent.putExtra("notifId", notifId);
        intent.putExtra("actIdDirName", actIdDirName);
        intent.putExtra("bkMetadata", extras.getString("bk_mdata"));
        // These intents differ only in extras, which PendingIntent matching ignores. With
        // FLAG_UPDATE_CURRENT, a request code equal to a still-pending one would overwrite that
        // one's extras, so each PendingIntent takes its own nextRequestCode value.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, NotificationUtils.nextRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // From API 26 the app icon comes from InAppIconLoader. Below that, the small-icon resource
        // is decoded into a bitmap.
        if (bitmap == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                bitmap = InAppIconLoader.getAppIcon(packageManager, context.getPackageName());
            } else {
                Resources res = context.getResources();
                bitmap = BitmapFactory.decodeResource(res, NotificationUtils.getSmallIconResId(context));
            }
        }
        String title = NotificationUtils.getTitle(extras, context);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.simple_push_layout);
        setViewText(remoteViews, R.id.push_title_text, title);
        setViewText(remoteViews, R.id.push_msg_text, alertText);
        remoteViews.setImageViewBitmap(R.id.app_icon_image, bitmap);
        remoteViews.setOnClickPendingIntent(R.id.base_layout, pendingIntent);
        // The group key appends the current millis to the title. Example: title "Sale" at millis
        // 5000 gives "Sale5000", so two posts share a group only if built in the same millisecond
        // with the same title.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setContentTitle(getText(title))
                .setContentText(getText(alertText))
                .setSound(getSoundUri(sound, context))
                .setDeleteIntent(NotificationUtils.getDeleteIntent("", notifId, context))
                .setGroup(title + System.currentTimeMillis())
                .setOngoing(false);
        // Category and accent color are applied only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setCategory(Notification.CATEGORY_MESSAGE);
            applyColor(extras, mBuilder);
        }
        applySmallIcon(extras, context, mBuilder);
        NotificationStyler.applyStyle(context, mBuilder);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Both custom views are the same simple layout, so expanding shows the same content.
            mBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mBuilder.setCustomContentView(remoteViews);
            mBuilder.setCustomBigContentView(remoteViews);
        }
        // The badge must be a decimal integer string. "5" gives setNumber(5), while a non-numeric
        // value makes parseInt throw before anything is posted.
        if (extras.containsKey("badge")) {
            mBuilder.setNumber(Integer.parseInt(extras.getString("badge")));
        }

        // The notification is reported only after it has been posted.
        notificationManager.notify(notifId, mBuilder.build());
        Logger.debug("prepare simple Notification notify " + notifId + context.getPackageName());
        reportNotification(extras);
    }

    private void setViewText(RemoteViews remoteViews, int text_id, String text) {
        remoteViews.setTextViewText(text_id, text);
    }

    /**
     * Compares canonical paths, so "..", "." and symlinks are resolved before the prefix test.
     */
    private static boolean isInsideDirectory(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The separator is appended so a sibling such as "/data/bk2" does not pass as inside
            // "/data/bk". The base itself counts as inside.
            return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            // A path that cannot be canonicalized counts as outside, so callers fall back or skip
            // the file.
            return false;
        }
    }

    /**
     * Unless the payload has an isLocal key, creates and initializes a QuadaVanCore and swallows
     * any exception. It then calls both PushManager.onNotificationDisplayed overloads. Callers
     * invoke it after posting.
     */
    private void reportNotification(Bundle extras) {
        if (!extras.containsKey("isLocal")) {
            try {
                QuadaVanCore quadaVanCore = new QuadaVanCore(context);
                quadaVanCore.initialize(context, true);
            } catch (Exception e) {
            }
        }
        PushManager.onNotificationDisplayed(extras);
        PushManager.onNotificationDisplayed(context);
    }

    /**
     * Integer.MIN_VALUE from getSmallIcon means no custom icon, so the default small-icon resource
     * is used. Any exception is swallowed and leaves the builder's icon as it was.
     */
    private static void applySmallIcon(final Bundle extras, final Context context,
                                       final NotificationCompat.Builder builder) {
        try {
            int iconResId = PushManager.NotificationResources.getSmallIcon(extras, context);
            if (iconResId != Integer.MIN_VALUE) {
                builder.setSmallIcon(iconResId);
            } else {
                builder.setSmallIcon(NotificationUtils.getSmallIconResId(context));
            }
        } catch (Exception ignore) {

        }
    }

    /**
     * Reads the static context, not a parameter. Integer.MIN_VALUE means no accent color, so the
     * builder keeps its default. Exceptions are swallowed.
     */
    private static void applyColor(final Bundle extras, final NotificationCompat.Builder builder) {
        try {
            int color = PushManager.NotificationResources.getAccentColor(extras, context);
            if (color != Integer.MIN_VALUE) {
                builder.setColor(color);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Builds the shared notification for "banner" and "big-image" units. unitJsonObject is the unit
     * object holding "actionButtons". layoutType must be non-null, and any other value
     * posts nothing.
     */
    public void showNotification(JSONObject unitJsonObject, RemoteViews bigImageNotilayoutView, String layoutType, String actIdDirName) {
        Intent intent = new Intent(context, EnhancedPushListener.class);
        // This id and the Notification built below go together to the gallery or banner method,
        // which posts under it.
        int notifId = NotificationUtils.nextNotificationId();

        String bundle = extras.getString("bk");
        String sound = extras.getString("sound");
        intent.putExtra("appData", appData);
        intent.putExtra("action", "");
        intent.putExtra("bundle", bundle);
        intent.putExtra("notifId", notifId);
        intent.putExtra("actIdDirName", actIdDirName);
        intent.putExtra("bkMetadata", extras.getString("bk_mdata"));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, NotificationUtils.nextRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap bitmap;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            bitmap = InAppIconLoader.getAppIcon(context.getPackageManager(), context.getPackageName());
        } else {
            Resources res = context.getResources();
            bitmap = BitmapFactory.decodeResource(res, NotificationUtils.getSmallIconResId(context));
        }
        // The collapsed view is always simple_push_layout. The expanded view is the one the caller
        // passes in.
        RemoteViews simpleNotilayoutView = new RemoteViews(context.getPackageName(), R.layout.simple_push_layout);
        String title = NotificationUtils.getTitle(extras, context);
        setViewText(simpleNotilayoutView, R.id.push_title_text, title);
        setViewText(simpleNotilayoutView, R.id.push_msg_text, alertText);
        simpleNotilayoutView.setImageViewBitmap(R.id.app_icon_image, bitmap);
        simpleNotilayoutView.setOnClickPendingIntent(R.id.base_layout, pendingIntent);


        // No content intent is set, so taps reach EnhancedPushListener only through the click
        // intents on the custom views. The default icon set here stays unless applySmallIcon finds
        // a custom one.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(NotificationUtils.getSmallIconResId(context), 3)
                .setAutoCancel(true)
                .setContentTitle(getText(title))
                .setContentText(getText(alertText))
                .setSound(getSoundUri(sound, context))
                .setDeleteIntent(NotificationUtils.getDeleteIntent("", notifId, context))
                .setGroup(title + System.currentTimeMillis())
                .setOngoing(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setCategory(Notification.CATEGORY_MESSAGE);
            applyColor(extras, mBuilder);
        }
        applySmallIcon(extras, context, mBuilder);
        NotificationStyler.applyStyle(context, mBuilder);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mBuilder.setCustomContentView(simpleNotilayoutView);
            mBuilder.setCustomBigContentView(bigImageNotilayoutView);
        }
        // Each branch builds here and passes the built Notification with the same id. The helper
        // then fills the expanded view and posts.
        if (layoutType.equals("big-image")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                showGalleryNotification(unitJsonObject, notifId, mBuilder.build(), bigImageNotilayoutView, actIdDirName);
            } else {
                // Below API 16 a big-image unit is not posted; only a warning is logged.
                Logger.warn("BigContentView only supports API Level>= 16");
            }
        } else if (layoutType.equals("banner")) {
            showBannerNotification(notifId, mBuilder.build(), bigImageNotilayoutView, actIdDirName);
        }
    }

    /**
     * Fills the expanded view with title, alert and app icon. It then wires up to four buttons
     * from actionButtons, each a broadcast carrying its Action and btnId, and sets tap intents on
     * the image and main layout before posting.
     */
    private void showGalleryNotification(JSONObject unitJsonObject, int notificationId, Notification notification, RemoteViews bigImageNotilayoutView, String actIdDirName) {
        notificationManager = NotificationManagerCompat.from(context);
        PackageManager packageManager = context.getPackageManager();
        Bitmap bitmap;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            bitmap = InAppIconLoader.getAppIcon(packageManager, context.getPackageName());
        } else {
            Resources res = context.getResources();
            bitmap = BitmapFactory.decodeResource(res, NotificationUtils.getSmallIconResId(context));
        }
        String title = NotificationUtils.getTitle(extras, context);
        setViewText(bigImageNotilayoutView, R.id.push_title_text, title);
        setViewText(bigImageNotilayoutView, R.id.push_msg_text, alertText);
        bigImageNotilayoutView.setImageViewBitmap(R.id.app_icon_image, bitmap);

        String bundle = extras.getString("bk");

        List<String> action = new ArrayList<>();
        List<String> buttonId = new ArrayList<>();
        List<String> textColor = new ArrayList<>();
        List<String> bgColor = new ArrayList<>();
        try {
            JSONArray actionButtonJSONArray = unitJsonObject.getJSONArray("actionButtons");
            // Order matters: buttonName, Action and imageName are read before the colors, and
            // btnId after them. Any missing required key throws a JSONException that ends the
            // whole loop and keeps only the buttons already completed.
            for (int i = 0; i < actionButtonJSONArray.length(); i++) {
                JSONObject actionButtonJsonObject = actionButtonJSONArray.getJSONObject(i);
                // Example: three buttons where the second lacks btnId. Only the first is wired,
                // because action has one entry even though the color lists hold two.
                String buttonName = actionButtonJsonObject.getString("buttonName");
                String buttonAction = actionButtonJsonObject.getString("Action");
                String imageName = actionButtonJsonObject.getString("imageName");
                try {
                    // Optional keys: a missing buttonTextColor gives "#ffffff", and a missing
                    // bgColor gives "#458bba".
                    String txtColor = actionButtonJsonObject.getString("buttonTextColor");
                    textColor.add(txtColor);
                } catch (Exception e) {
                    textColor.add("#ffffff");
                }
                try {
                    String backColor = actionButtonJsonObject.getString("bgColor");
                    bgColor.add(backColor);
                } catch (Exception e) {
                    bgColor.add("#458bba");
                }
                String btnId = actionButtonJsonObject.getString("btnId");
                // setActionButton fills the view before the action is recorded. For index 4 and up
                // its switch does nothing, and the blocks below wire at most four buttons.
                setActionButton(buttonName, i, bigImageNotilayoutView, imageName);
                action.add(buttonAction);
                buttonId.add(btnId);
                Logger.debug("buttonName:" + buttonName + "  buttonAction" + buttonAction);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
      /*setting action buttons in style*/
        if (action.size() > 0) {
            Intent b1 = new Intent(context, EnhancedPushListener.class);
            b1.putExtra("action", action.get(0));
            b1.putExtra("buttonId", buttonId.get(0));
            Logger.debug("buttonactionvalue:::::" + action.get(0));
            b1.putExtra("bundle", bundle);
            b1.putExtra("appData", "");
            b1.putExtra("notifId", notificationId);
            b1.putExtra("actIdDirName", actIdDirName);
            b1.putExtra("bkMetadata", extras.getString("bk_mdata"));
            bigImageNotilayoutView.setInt(R.id.button1_layout, "setBackgroundColor", Color.parseColor(bgColor.get(0)));
            bigImageNotilayoutView.setInt(R.id.button1_text, "setTextColor", Color.parseColor(textColor.get(0)));
            final PendingIntent pendingButtonIntent1 = PendingIntent.getBroadcast(context, NotificationUtils.nextRequestCode(), b1, PendingIntent.FLAG_UPDATE_CURRENT);
            bigImageNotilayoutView.setOnClickPendingIntent(R.id.button1_layout, pendingButtonIntent1);
        }
        if (action.size() > 1) {
            Intent b2 = new Intent(context, EnhancedPushListener.class);
            b2.putExtra("action", action.get(1));
            b2.putExtra("buttonId", buttonId.get(1));
            b2.putExtra("appData", "");
            b2.putExtra("bundle", bundle);
            b2.putExtra("notifId", notificationId);
            b2.putExtra("actIdDirName", actIdDirName);
            b2.putExtra("bkMetadata", extras.getString("bk_mdata"));
            bigImageNotilayoutView.setInt(R.id.button2_layout, "setBackgroundColor", Color.parseColor(bgColor.get(1)));
            bigImageNotilayoutView.setInt(R.id.button2_text, "setTextColor", Color.parseColor(textColor.get(1)));
            final PendingIntent pendingButtonIntent2 = PendingIntent.getBroadcast(context, NotificationUtils.nextRequestCode(), b2, PendingIntent.FLAG_UPDATE_CURRENT);
            bigImageNotilayoutView.setOnClickPendingIntent(R.id.button2_layout, pendingButtonIntent2);
        }
        if (action.size() > 2) {
            Intent b3 = new Intent(context, EnhancedPushListener.class);
            b3.putExtra("action", action.get(2));
            b3.putExtra("buttonId", buttonId.get(2));
            b3.putExtra("bundle", bundle);
            b3.putExtra("appData", "");
            b3.putExtra("notifId", notificationId);
            b3.putExtra("actIdDirName", actIdDirName);
            b3.putExtra("bkMetadata", extras.getString("bk_mdata"));
            bigImageNotilayoutView.setInt(R.id.button3_layout, "setBackgroundColor", Color.parseColor(bgColor.get(2)));
            bigImageNotilayoutView.setInt(R.id.button3_text, "setTextColor", Color.parseColor(textColor.get(2)));
            final PendingIntent pendingButtonIntent3 = PendingIntent.getBroadcast(context, NotificationUtils.nextRequestCode(), b3, PendingIntent.FLAG_UPDATE_CURRENT);
            bigImageNotilayoutView.setOnClickPendingIntent(R.id.button3_layout, pendingButtonIntent3);
        }
        // The fourth button is the last; any further parsed actions are ignored.
        if (action.size() > 3) {
            Intent b4 = new Intent(context, EnhancedPushListener.class);
            b4.putExtra("action", action.get(3));
            b4.putExtra("buttonId", buttonId.get(3));
            b4.putExtra("bundle", bundle);
            b4.putExtra("appData", "");
            b4.putExtra("notifId", notificationId);
            b4.putExtra("actIdDirName", actIdDirName);
            b4.putExtra("bkMetadata", extras.getString("bk_mdata"));
            bigImageNotilayoutView.setInt(R.id.button4_layout, "setBackgroundColor", Color.parseColor(bgColor.get(3)));
            bigImageNotilayoutView.setInt(R.id.button4_text, "setTextColor", Color.parseColor(textColor.get(3)));
            final PendingIntent pendingButtonIntent4 = PendingIntent.getBroadcast(context, NotificationUtils.nextRequestCode(), b4, PendingIntent.FLAG_UPDATE_CURRENT);
            bigImageNotilayoutView.setOnClickPendingIntent(R.id.button4_layout, pendingButtonIntent4);
        }

        // The content-tap intent carries the real appData and no buttonId. It is shared by the
        // image and the main layout.
        Intent intent = new Intent(context, EnhancedPushListener.class);
        intent.putExtra("notifId", notificationId);
        intent.putExtra("bundle", bundle);
        intent.putExtra("appData", appData);
        intent.putExtra("action", "");
        intent.putExtra("actIdDirName", actIdDirName);
        intent.putExtra("bkMetadata", extras.getString("bk_mdata"));

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, NotificationUtils.nextRequestCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        bigImageNotilayoutView.setOnClickPendingIntent(R.id.push_image, pendingIntent);
        bigImageNotilayoutView.setOnClickPendingIntent(R.id.main_push_layout, pendingIntent);

        // Posts the Notification that showNotification built earlier, under the id it chose.
        notificationManager.notify(notificationId, notification);
        Logger.debug("prepare Gallery Notification notify ");
    }

    /**
     * Fills the banner view with title, alert and app icon and posts it. Only push_image gets a
     * click intent here; the collapsed view keeps the base_layout intent set in showNotification.
     */
    private void showBannerNotification(int notificationId, Notification notification, RemoteViews bannerLayoutView, String actIdDirName) {
        Bitmap bitmap;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            bitmap = InAppIconLoader.getAppIcon(context.getPackageManager(), context.getPackageName());
        } else {
            Resources res = context.getResources();
            bitmap = BitmapFactory.decodeResource(res, NotificationUtils.getSmallIconResId(context));
        }
        String title = NotificationUtils.getTitle(extras, context);
        setViewText(bannerLayoutView, R.id.push_title_text, title);
        setViewText(bannerLayoutView, R.id.push_msg_text, alertText);
        bannerLayoutView.setImageViewBitmap(R.id.app_icon_image, bitmap);
        notificationManager = NotificationManagerCompat.from(context);
        Intent intent = new Intent(context, EnhancedPushListener.class);
        String bundle = extras.getString("bk");
        intent.putExtra("notifId", notificationId);
        intent.putExtra("bundle", bundle);
        intent.putExtra("appData", appData);
        intent.putExtra("action", "");
        intent.putExtra("actIdDirName", actIdDirName);
        intent.putExtra("bkMetadata", extras.getString("bk_mdata"));

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, NotificationUtils.nextRequestCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        bannerLayoutView.setOnClickPendingIntent(R.id.push_image, pendingIntent);
        notificationManager.notify(notificationId, notification);
        Logger.debug("prepareBannerNotification notify ");
    }

    /**
     * Index 0 to 3 makes buttonN_layout visible and sets its label. The image is set only when the
     * file exists inside the activity folder and decodes; other indexes change nothing.
     */
    private void setActionButton(String buttonName, int i, RemoteViews bigImageNotilayoutView, String imageName) {
        File imageFile = new File(activityDirPath + File.separator + imageName);
        Bitmap bitmap = null;

        // Existence alone is not enough. Example: imageName "../x.png" resolves outside
        // activityDirPath, so the button shows text only.
        if (imageFile.exists() && isInsideDirectory(new File(activityDirPath), imageFile)) {
            bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        }
        switch (i) {
            case 0:
                bigImageNotilayoutView.setViewVisibility(R.id.button1_layout, View.VISIBLE);
                if (bitmap != null) {
                    bigImageNotilayoutView.setImageViewBitmap(R.id.button1, bitmap);
                }
                bigImageNotilayoutView.setTextViewText(R.id.button1_text, buttonName);
                break;
            case 1:
                bigImageNotilayoutView.setViewVisibility(R.id.button2_layout, View.VISIBLE);
                if (bitmap != null) {
                    bigImageNotilayoutView.setImageViewBitmap(R.id.button2, bitmap);
                }
                bigImageNotilayoutView.setTextViewText(R.id.button2_text, buttonName);
                break;
            case 2:
                bigImageNotilayoutView.setViewVisibility(R.id.button3_layout, View.VISIBLE);
                if (bitmap != null) {
                    bigImageNotilayoutView.setImageViewBitmap(R.id.button3, bitmap);
                }
                bigImageNotilayoutView.setTextViewText(R.id.button3_text, buttonName);

                break;
            case 3:
                bigImageNotilayoutView.setViewVisibility(R.id.button4_layout, View.VISIBLE);
                if (bitmap != null) {
                    bigImageNotilayoutView.setImageViewBitmap(R.id.button4, bitmap);
                }
                bigImageNotilayoutView.setTextViewText(R.id.button4_text, buttonName);
                break;
        }
    }

    /**
     * Reads activityDirPath/json.txt and chooses a path by Unit.layoutType. "icon" goes to
     * showSimpleNotification, "banner" and "big-image" go to showNotification, and "animated-msg"
     * goes to an AnimatedNotificationBase. A missing or unreadable file leaves layoutType empty.
     */
    private void showNotificationUnit(String activityID) {

        RemoteViews bigImageNotilayoutView = null;
        String imgName = "";
        JSONObject unitJsonObject = null;
        String json_path = activityDirPath + File.separator + "json.txt";
        File file = new File(json_path);
        Logger.debug("notification data:::" + activityDirPath + ":" + json_path + ":" + file.exists());
        JSONArray actionButtonJson = null;
        String layoutType = "";
        if (file.exists()) {
            try {
                FileInputStream fileInputStream = new FileInputStream(file);
                // The JSON must wrap its data in a top-level "Unit" object holding layoutType,
                // imageName and actionButtons.
                JSONObject jsonObject = JsonUtils.toJsonObject(StreamUtils.readStream(fileInputStream));
                if (jsonObject != null) {
                    Logger.debug("notification data:::" + jsonObject);
                    unitJsonObject = jsonObject.getJSONObject("Unit");

                }
                if (unitJsonObject != null) {
                    Logger.debug("notification unit data:::" + unitJsonObject);
                    // The reads stop at the first missing key. Example: a banner without
                    // actionButtons keeps layoutType and imgName and still posts. A missing
                    // imageName leaves imgName empty, so the image path is the folder itself,
                    // which decodeFile cannot decode.
                    layoutType = unitJsonObject.getString("layoutType");
                    imgName = unitJsonObject.getString("imageName");
                    actionButtonJson = unitJsonObject.getJSONArray("actionButtons");
                }
            } catch (FileNotFoundException | JSONException e) {
                Logger.error("Exception::", e);
            }
        }

        // The icon layout posts only when its image exists inside the folder and decodes.
        // Otherwise nothing is posted or reported.
        if (layoutType.equals("icon")) {
            File imageFile = new File(activityDirPath + File.separator + imgName);
            if (imageFile.exists() && isInsideDirectory(new File(activityDirPath), imageFile)) {

                Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                if (bitmap != null) {
                    showSimpleNotification(extras, context, bitmap, activityID);
                }
            }
        }
        if (layoutType.equals("big-image")) {
            int actionsCount = 0;
            if (actionButtonJson != null) {
                actionsCount = actionButtonJson.length();
            }
            // The layout is chosen by button count. Counts 1 to 4 use big_image_new_1 to
            // big_image_new_4.
            switch (actionsCount) {
                case 1:
                    bigImageNotilayoutView = new RemoteViews(context.getPackageName(), R.layout.big_image_new_1);
                    break;
                case 2:
                    bigImageNotilayoutView = new RemoteViews(context.getPackageName(), R.layout.big_image_new_2);
                    break;
                case 3:
                    bigImageNotilayoutView = new RemoteViews(context.getPackageName(), R.layout.big_image_new_3);
                    break;
                case 4:
                    bigImageNotilayoutView = new RemoteViews(context.getPackageName(), R.layout.big_image_new_4);
                    break;
                // A count of 0, or above 4, uses the one-button layout with main_buttons_layout
                // hidden.
                default:
                    bigImageNotilayoutView = new RemoteViews(context.getPackageName(), R.layout.big_image_new_1);
                    bigImageNotilayoutView.setViewVisibility(R.id.main_buttons_layout, View.GONE);
            }


        } else if (layoutType.equals("banner")) {
            bigImageNotilayoutView = new RemoteViews(context.getPackageName(), R.layout.push_banner_layout);
        }
        // A missing or undecodable image only leaves push_image unset; the notification is still
        // posted and reported.
        if (layoutType.equals("banner") || layoutType.equals("big-image")) {
            try {
                File imageFile = new File(activityDirPath + File.separator + imgName);
                if (imageFile.exists() && isInsideDirectory(new File(activityDirPath), imageFile)) {
                    Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                    if (bitmap != null) {
                        if (bigImageNotilayoutView != null) {
                            bigImageNotilayoutView.setImageViewBitmap(R.id.push_image, bitmap);
                        }
                        Logger.debug("remote views set bitmap");
                    } else {
                        Logger.debug("remote views set bitmap status::");
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            showNotification(unitJsonObject, bigImageNotilayoutView, layoutType, activityID);
            reportNotification(extras);
        }
        if (layoutType.equals("animated-msg")) {
            notificationManager = NotificationManagerCompat.from(context);
            Logger.debug("remote views animated");

            // The gif path is checked against the folder only just before the animation starts.
            final String gifImagePath = activityDirPath + File.separator + imgName;
            // createRemoteViews supplies a banner layout, and buildNotification turns those views
            // and a notifId into the Notification posted under that id.
            AnimatedNotificationBase animatedNotificationBase = new AnimatedNotificationBase(notificationManager) {
                @Override
                protected RemoteViews createRemoteViews() {
                    return new RemoteViews(context.getPackageName(), R.layout.push_banner_layout);
                }

                @Override
                protected Notification buildNotification(RemoteViews remoteViews, int notifId) {
                    String sound = extras.getString("sound");
                    String bundle = extras.getString("bk");

                    // A tap on the notification content opens LauncherActivity, which stops the
                    // animation under notifId, while taps on root_layout go to
                    // AnimatedLayoutListener.
                    Intent intent = new Intent(context, LauncherActivity.class);
                    intent.putExtra("notifId", notifId);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);

                    Bitmap bitmap;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        bitmap = InAppIconLoader.getAppIcon(context.getPackageManager(), context.getPackageName());
                    } else {
                        Resources res = context.getResources();
                        bitmap = BitmapFactory.decodeResource(res, NotificationUtils.getSmallIconResId(context));
                    }
                    String title = NotificationUtils.getTitle(extras, context);
                    setViewText(remoteViews, R.id.push_title_text, title);
                    setViewText(remoteViews, R.id.push_msg_text, alertText);
                    remoteViews.setImageViewBitmap(R.id.app_icon_image, bitmap);

                    // Expanded-view taps on root_layout broadcast to AnimatedLayoutListener with
                    // the id under both notificationId and notifId.
                    Intent animateIntent = new Intent(context, AnimatedLayoutListener.class);
                    animateIntent.putExtra("appData", appData);
                    animateIntent.putExtra("action", "");
                    animateIntent.putExtra("bundle", bundle);
                    animateIntent.putExtra("layoutType", "animated-msg");
                    animateIntent.putExtra("notificationId", notifId);
                    animateIntent.putExtra("notifId", notifId);
                    animateIntent.putExtra("bkMetadata", extras.getString("bk_mdata"));

                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, NotificationUtils.nextRequestCode(), animateIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    remoteViews.setOnClickPendingIntent(R.id.root_layout, pendingIntent);

                    PendingIntent resultPendingIntent = PendingIntent.getActivity(context, NotificationUtils.nextRequestCode(), intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                            .setAutoCancel(true)
                            .setContentIntent(resultPendingIntent)
                            .setContentTitle(getText(title))
                            .setContentText(getText(alertText))
                            .setWhen(0)
                            .setSound(getSoundUri(sound, context))
                            .setGroup(title + System.currentTimeMillis())
                            .setDeleteIntent(NotificationUtils.getAnimatedDeleteIntent("gifDelete", notifId, context));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mBuilder.setPriority(Notification.PRIORITY_HIGH);
                    }
                    /*creating simple notification view*/
                    RemoteViews simpleNotilayoutView = new RemoteViews(context.getPackageName(), R.layout.simple_push_layout);
                    setViewText(simpleNotilayoutView, R.id.push_title_text, title);
                    setViewText(simpleNotilayoutView, R.id.push_msg_text, alertText);
                    simpleNotilayoutView.setImageViewBitmap(R.id.app_icon_image, bitmap);

                    // The collapsed view reuses the activity intent, so taps on it follow the same
                    // route as the content intent.
                    simpleNotilayoutView.setOnClickPendingIntent(R.id.base_layout, resultPendingIntent);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mBuilder.setCustomContentView(simpleNotilayoutView);
                        mBuilder.setCustomBigContentView(remoteViews);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        applyColor(extras, mBuilder);
                    }
                    applySmallIcon(extras, context, mBuilder);
                    NotificationStyler.applyStyle(context, mBuilder);

                    return mBuilder.build();
                }
            };
            try {
                // A gif path outside the directory skips the animation, and nothing is reported.
                if (isInsideDirectory(new File(activityDirPath), new File(gifImagePath))) {
                    // If startAnimation throws FileNotFoundException, the report call after it is
                    // skipped.
                    animatedNotificationBase.startAnimation(gifImagePath, R.id.push_image);
                    reportNotification(extras);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        // "icon" is reported by showSimpleNotification; an empty or unknown type posts and
        // reports nothing.
    }

    private Uri getSoundUri(String sound, Context context) {
        Uri soundUri = null;
        if (sound != null) {
            // getIdentifier returns 0 when no raw resource has that name, which selects the
            // default ringtone branch.
            int soundResId = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
            Logger.debug("Sound file" + sound + " Uri:" + soundUri);
            if (soundResId == 0) {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            } else {
                soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundResId);
            }
        }
        return soundUri;
    }

    /**
     * Returns its argument unchanged. Every title and text setter passes through it.
     */
    private String getText(String val) {
        return val;
    }
}
