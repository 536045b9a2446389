package com.quadavan.push.internal;

import android.app.Notification;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.quadavan.core.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays a GIF in a notification: each frame, after the delay of the one before, goes into fresh
 * views that the subclass builds into a notification, posted again under one id until stopped.
 */
public abstract class AnimatedNotificationBase {

    // Running animations by notification id; touched on the main looper only.
    private static final Map<Integer, Animation> RUNNING = new HashMap<>();

    private final NotificationManagerCompat notificationManager;

    public AnimatedNotificationBase(NotificationManagerCompat notificationManager) {
        this.notificationManager = notificationManager;
    }

    protected abstract RemoteViews createRemoteViews();

    protected abstract Notification buildNotification(RemoteViews remoteViews, int notifId);

    /**
     * Decodes the GIF at gifPath and starts posting its frames into imageViewId on the main looper.
     */
    public void startAnimation(String gifPath, int imageViewId) throws FileNotFoundException {
        File gifFile = new File(gifPath);
        StandardGifDecoder decoder = new StandardGifDecoder(new FrameProvider());
        decoder.read(new FileInputStream(gifFile), (int) gifFile.length());
        if (decoder.getFrameCount() == 0) {
            Logger.warn("No GIF frames in " + gifPath);
            return;
        }
        Animation animation = new Animation(decoder, imageViewId, NotificationUtils.nextNotificationId());
        animation.handler.post(animation);
    }

    /**
     * Stops the animation posted under notifId, if one runs. Call it on the main looper.
     */
    public static void stopAnimation(int notifId) {
        Animation animation = RUNNING.remove(notifId);
        if (animation != null) {
            animation.handler.removeCallbacks(animation);
        }
    }

    private final class Animation implements Runnable {
        final Handler handler = new Handler(Looper.getMainLooper());
        private final GifDecoder decoder;
        private final int imageViewId;
        private final int notifId;
        private boolean first = true;

        Animation(GifDecoder decoder, int imageViewId, int notifId) {
            this.decoder = decoder;
            this.imageViewId = imageViewId;
            this.notifId = notifId;
        }

        @Override
        public void run() {
            decoder.advance();
            RemoteViews remoteViews = createRemoteViews();
            remoteViews.setImageViewBitmap(imageViewId, decoder.getNextFrame());
            Notification notification = buildNotification(remoteViews, notifId);
            if (first) {
                RUNNING.put(notifId, this);
                first = false;
            } else {
                notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
            }
            notificationManager.notify(notifId, notification);
            handler.postDelayed(this, decoder.getNextDelay());
        }
    }

    /** Gives the decoder new bitmaps and arrays, so that every frame posted keeps its own. */
    private static final class FrameProvider implements GifDecoder.BitmapProvider {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    }
}
