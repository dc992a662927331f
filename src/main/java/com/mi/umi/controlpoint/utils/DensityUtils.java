/*
 * Static helpers with no state of their own, used across the app. They convert dip to pixels and
 * classify the screen, read the phone's connectivity, Wi-Fi name and address, bind the process to
 * Wi-Fi and release it, and format times, numbers and versions. They also hash, Base64-encode and
 * AES-encrypt text, round a bitmap's corners and download a file on a background thread. Each
 * method works only on its arguments and on the system services reached through the given Context.
 * Several helpers turn failures into null or false instead of throwing.
 */
package com.mi.umi.controlpoint.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;

import com.mi.umi.controlpoint.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers shared by the pages, the service and the providers: screen units, the phone's Wi-Fi
 * state, text formats, digests and ciphers, and a file download.
 */
public class DensityUtils {

    /**
     * All calls come on the download thread, not the caller's: onProgress with the running byte
     * total after each chunk, then the download ends with onComplete or onError.
     */
    public interface DownloadCallback {
        void onProgress(long bytes);

        void onComplete(String path);

        void onError(int code, String message);
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel: 3 dip at density 1.5 gives 4.5 +
     * 0.5 = 5 rather than a truncated 4.
     */
    public static int dip2px(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The size bits are compared as an ordered value, so both the large and the xlarge size
     * classes count as a pad.
     */
    public static boolean isPadDevice(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * A null view, or one that has no parent yet, counts as not added.
     */
    public static boolean isViewAdded(View view) {
        return view != null && view.getParent() != null;
    }

    public static boolean hasAlertWindowPermission(Context context) {
        return Settings.canDrawOverlays(context);
    }

    /**
     * ANDROID_ID: the phone's id towards the speaker (mDNS host name) and the providers.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Any connected active network counts, mobile or Wi-Fi; a missing ConnectivityManager or no
     * active network gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Asks about the Wi-Fi network itself, so this can be true even while another network is the
     * active one.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /**
     * The connected network's SSID without quotes, or null when there is none.
     */
    public static String getWifiSsid(Context context) {
        // The system puts readable SSIDs in double quotes; they are stripped only when both ends
        // carry one and the value is longer than one character, so "Home" in quotes becomes Home
        // while an unquoted value comes back unchanged.
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID)) return null;
        return ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"") ? ssid.substring(1, ssid.length() - 1) : ssid;
    }

    /**
     * The Wi-Fi address as dotted text, or null without one.
     */
    public static String getLocalIpAddress(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        // WifiInfo keeps the first octet in the lowest byte, so the address is read low byte
        // first: 0x0501A8C0 gives 192.168.1.5. An address of 0 means not connected and yields
        // null.
        int ip = info == null ? 0 : info.getIpAddress();
        if (ip == 0) return null;
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }

    /**
     * Binds the process to the Wi-Fi network, so setup traffic reaches a speaker's access point
     * that has no internet. False when no Wi-Fi network is up.
     */
    public static boolean isBoundToWifi(Context context) {
        // Binds to the first network in getAllNetworks that has Wi-Fi transport and returns
        // bindProcessToNetwork's result; from then on new sockets of the whole process use that
        // network until unbindWifi is called.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return cm.bindProcessToNetwork(network);
            }
        }
        return false;
    }

    /**
     * Passing null removes the binding that isBoundToWifi set, so traffic follows the system
     * default network again.
     */
    public static void unbindWifi(Context context) {
        ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).bindProcessToNetwork(null);
    }

    /**
     * The host of a description URL: "http://192.168.1.5:9999/x/device.xml" gives "192.168.1.5".
     */
    public static String parseLocation(String location) {
        return location == null ? null : Uri.parse(location).getHost();
    }

    /**
     * Pads to at least two digits: 5 gives 05, while 12 and 123 stay as they are.
     */
    public static String formatTwoDigits(int value) {
        return String.format(Locale.US, "%02d", value);
    }

    /**
     * Time of day of a moment in milliseconds, "HH:mm:ss".
     */
    public static String formatTime(long millis) {
        // SimpleDateFormat is not thread-safe, so a fresh one per call lets any thread use this;
        // the device's default time zone applies.
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(millis));
    }

    public static String formatDate(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
    }

    /**
     * Compares dotted versions part by part, numerically where both parts are numbers: negative,
     * zero or positive as a is lower, equal or higher than b.
     */
    public static int compareVersion(String a, String b) {
        // Missing parts count as "0", so 1.0 equals 1, and 1.10 is above 1.9 because 10 > 9. If
        // either part is not a number, the parts are compared as strings, so 1.10a sorts below
        // 1.9a since '1' < '9'.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i].trim() : "0", q = i < y.length ? y[i].trim() : "0";
            int c;
            try {
                c = Long.compare(Long.parseLong(p), Long.parseLong(q));
            } catch (NumberFormatException e) {
                c = p.compareTo(q);
            }
            if (c != 0) return c;
        }
        return 0;
    }

    /**
     * False for text with emoji or other symbols outside the names a speaker or playlist may
     * carry.
     */
    public static boolean isSupportedText(String text) {
        // Characters beyond the Basic Multilingual Plane, which include most emoji, are stored as
        // surrogate pairs, so any surrogate rejects the text; OTHER_SYMBOL catches single-char
        // symbols. Empty text passes.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isSurrogate(c) || Character.getType(c) == Character.OTHER_SYMBOL) return false;
        }
        return true;
    }

    /**
     * Lowercase hex MD5 of the UTF-8 text.
     */
    public static String signature(String text) {
        try {
            // Any exception, including one from a null text, yields null instead of a digest.
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            return null;
        }
    }

    public static String getFileMd5(String path) {
        // Reads in 8 KB chunks, so a large file is never held whole; a missing or unreadable file
        // gives null, and try-with-resources closes the stream either way.
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            return hex(md.digest());
        } catch (Exception e) {
            return null;
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two lowercase hex digits with a leading zero below 16, so 0x0a gives
        // 0a and an MD5 digest always gives 32 characters.
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    public static String encodeToString(byte[] bytes) {
        // NO_WRAP leaves out line breaks, and decodeToBytes reads the text back with the same
        // flag.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static byte[] decodeToBytes(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }

    /**
     * AES with a 16-character key; null on failure.
     */
    public static byte[] encrypt(String text, String key) {
        try {
            // AES needs a key of 16, 24 or 32 bytes, so a key whose UTF-8 form has another length
            // makes init throw and the result is null.
            return cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes("UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A wrong key, or data whose length or padding does not fit, makes doFinal throw, and null is
     * returned.
     */
    public static byte[] decrypt(byte[] data, String key) {
        try {
            return cipher(Cipher.DECRYPT_MODE, key).doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        // ECB takes no IV, so encrypt and decrypt need nothing but the same key; PKCS5 padding
        // makes the output a multiple of 16 bytes.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
        return cipher;
    }

    public static String readStream(InputStream in) throws IOException {
        // Collects every byte before decoding, so a UTF-8 character split across two reads still
        // decodes. It reads to the end of the stream and leaves closing it to the caller.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    /**
     * Rounds the corners with the image corner radius that MiSoundActivity sets.
     */
    public static Bitmap toRoundedCorners(Bitmap bitmap) {
        // A filled rounded rectangle is drawn as a mask, then SRC_IN keeps the bitmap's pixels
        // only inside it, so the corners become transparent. The result is a new ARGB_8888 bitmap
        // and the input is left as it is.
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float radius = AppConfig.retryCount;
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return out;
    }

    /**
     * Downloads url into path on a new thread, reporting the bytes received so far.
     */
    public static void downloadFile(final String url, final String path, final DownloadCallback callback) {
        new Thread() {
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // Any status other than 200 goes to onError with that status and message, and
                    // no file is opened.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        callback.onError(conn.getResponseCode(), conn.getResponseMessage());
                        return;
                    }
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(path)) {
                        byte[] buf = new byte[8192];
                        long total = 0;
                        // onProgress gets the running total, not the chunk size: chunks of 8192
                        // and 1000 bytes report 8192, then 9192.
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                            callback.onProgress(total += n);
                        }
                    }
                    // Reached only after both streams are closed, so the file is complete when
                    // onComplete sees it.
                    callback.onComplete(path);
                } catch (IOException e) {
                    // Network and file errors are reported with code -1 and the exception's
                    // message, which may be null.
                    callback.onError(-1, e.getMessage());
                }
            }
        }.start();
    }
}
