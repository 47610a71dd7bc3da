/*
 * Keeps a disk cache of remote widget icons so that drawing a widget only reads local files.
 * Rendering code calls loadBitmap, which returns only what is already cached, while prefetchImage
 * queues missing URLs on one background thread. Each successful download schedules a delayed
 * refresh of the large portfolio and market widgets, whose redraw then finds the new file. A URL
 * always maps to the same cache file through its hash, and the in-flight set and refresh flag are
 * static state shared by all callers in the process.
 */
package com.gardalix.app;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

final class WidgetImageLoader {

    private static final String CACHE_DIR = "widget-icons";

    /**
     * One worker thread, so downloads run one after another rather than in parallel.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * URLs currently queued or downloading, used to stop two prefetches of the same URL from both
     * queueing work.
     */
    private static final Set<String> IN_FLIGHT = Collections.synchronizedSet(new HashSet<String>());
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * True while a refresh is posted but not yet run, so that several downloads finishing close
     * together cause one redraw.
     */
    private static final AtomicBoolean REFRESH_SCHEDULED = new AtomicBoolean(false);

    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 12000;

    private WidgetImageLoader() {}

    /**
     * Never downloads; returns null for non-http(s) URLs or when nothing is cached yet, so callers
     * must prefetch the URL and rely on the later refresh to draw it.
     */
    static Bitmap loadBitmap(Context context, String imageUrl, int targetSizePx) {
        if (!isRemoteUrl(imageUrl)) {
            return null;
        }

        File cacheFile = getCacheFile(context, imageUrl);
        if (!cacheFile.exists()) {
            return null;
        }

        return decodeSampledBitmap(cacheFile.getAbsolutePath(), targetSizePx);
    }

    static void prefetchImages(Context context, Collection<String> imageUrls) {
        if (imageUrls == null || imageUrls.isEmpty()) {
            return;
        }

        // The application context is handed to background work, which may outlive the caller's
        // context.
        Context appContext = context.getApplicationContext();
        for (String imageUrl : imageUrls) {
            prefetchImage(appContext, imageUrl);
        }
    }

    static void prefetchImage(Context context, String imageUrl) {
        if (!isRemoteUrl(imageUrl)) {
            return;
        }

        File cacheFile = getCacheFile(context, imageUrl);
        // add returns false when the URL is already in flight, which makes this check and the
        // claim a single step.
        if (cacheFile.exists() || !IN_FLIGHT.add(imageUrl)) {
            return;
        }

        Context appContext = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            boolean didDownload;
            try {
                didDownload = downloadToCache(appContext, imageUrl, cacheFile);
            } finally {
                // Released in finally, even if the download throws, so a failed URL can be queued
                // again by a later prefetch.
                IN_FLIGHT.remove(imageUrl);
            }

            if (didDownload) {
                scheduleWidgetRefresh(appContext);
            }
        });
    }

    /**
     * Returns true only when the cache file was replaced by a complete download; any failure
     * leaves no partial file under the cache name.
     */
    private static boolean downloadToCache(Context context, String imageUrl, File cacheFile) {
        File parent = cacheFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }

        HttpURLConnection connection = null;
        // Download into a temporary file first, then move it into place
        File tempFile = new File(cacheFile.getAbsolutePath() + ".tmp");
        try (FileOutputStream outputStream = new FileOutputStream(tempFile)) {
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            connection.setUseCaches(true);
            connection.connect();

            // Only 2xx responses are stored, so error pages are never cached as images.
            if (connection.getResponseCode() < 200 || connection.getResponseCode() >= 300) {
                return false;
            }

            try (InputStream inputStream = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
            }

            outputStream.flush();
            // The old file is removed first so that renameTo has no existing target; if that
            // removal fails, the old image stays in use.
            if (cacheFile.exists() && !cacheFile.delete()) {
                return false;
            }

            return tempFile.renameTo(cacheFile);
        } catch (Exception ignored) {
            if (tempFile.exists()) {
                tempFile.delete();
            }
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Decodes at a reduced sample size to limit memory, then scales to an exact square of
     * targetSizePx; returns null if the file cannot be decoded.
     */
    private static Bitmap decodeSampledBitmap(String path, int targetSizePx) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // This bounds-only pass fills outWidth and outHeight without allocating pixels.
            BitmapFactory.decodeFile(path, options);

            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            decodeOptions.inSampleSize = calculateInSampleSize(options, targetSizePx);

            Bitmap bitmap = BitmapFactory.decodeFile(path, decodeOptions);
            if (bitmap == null || targetSizePx <= 0) {
                return bitmap;
            }

            if (bitmap.getWidth() == targetSizePx && bitmap.getHeight() == targetSizePx) {
                return bitmap;
            }

            return Bitmap.createScaledBitmap(bitmap, targetSizePx, targetSizePx, true);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Doubles the factor until both sides are at most twice the target; for a 512x512 file and
     * target 64, 512/1 and 512/2 exceed 128 but 512/4 does not, so it returns 4 and decodes
     * 128x128 before scaling to 64.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int targetSizePx) {
        // Clamping to 1 covers bounds of -1 from an undecodable file, which then gives a factor of
        // 1.
        int height = Math.max(options.outHeight, 1);
        int width = Math.max(options.outWidth, 1);
        int inSampleSize = 1;

        while ((height / inSampleSize) > (targetSizePx * 2) || (width / inSampleSize) > (targetSizePx * 2)) {
            inSampleSize *= 2;
        }

        return Math.max(inSampleSize, 1);
    }

    /**
     * Accepts only http and https, ignoring case and surrounding spaces; null, file, content and
     * any other scheme are refused.
     */
    private static boolean isRemoteUrl(String imageUrl) {
        if (imageUrl == null) {
            return false;
        }

        String normalized = imageUrl.trim().toLowerCase(Locale.US);
        return normalized.startsWith("https://") || normalized.startsWith("http://");
    }

    /**
     * Hashing gives a fixed-length file name free of URL characters, so the same URL always
     * resolves to the same file for both prefetch and load.
     */
    private static File getCacheFile(Context context, String imageUrl) {
        File cacheDir = new File(context.getCacheDir(), CACHE_DIR);
        return new File(cacheDir, hashUrl(imageUrl) + ".img");
    }

    private static String hashUrl(String imageUrl) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(imageUrl.getBytes());
            StringBuilder builder = new StringBuilder(hash.length * 2);
            for (byte item : hash) {
                // Each byte becomes two lowercase hex digits, so a 16-byte digest gives a
                // 32-character name.
                builder.append(String.format(Locale.US, "%02x", item));
            }
            return builder.toString();
        } catch (Exception ignored) {
            // Falls back to the string hash if the digest is unavailable, which still gives a
            // stable name for a given URL.
            return String.valueOf(imageUrl.hashCode());
        }
    }

    private static void scheduleWidgetRefresh(Context context) {
        // Only the caller that flips the flag from false to true posts the refresh; later callers
        // within the 300 ms window are absorbed.
        if (!REFRESH_SCHEDULED.compareAndSet(false, true)) {
            return;
        }

        Context appContext = context.getApplicationContext();
        MAIN_HANDLER.postDelayed(() -> {
            // Cleared before refreshing so a download that completes during the redraw can
            // schedule another one.
            REFRESH_SCHEDULED.set(false);
            refreshProvider(appContext, LargePortfolioWidgetProvider.class, new LargePortfolioWidgetProvider());
            refreshProvider(appContext, MarketLargeWidgetProvider.class, new MarketLargeWidgetProvider());
        }, 300);
    }

    /**
     * Runs the provider's onUpdate directly for every placed widget of that class, and does
     * nothing when none are placed.
     */
    private static void refreshProvider(Context context, Class<?> providerClass, BasePortfolioWidgetProvider provider) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, providerClass));
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            provider.onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }
}
