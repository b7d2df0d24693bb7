/*
 * Static helpers for network state, a download-count threshold kept in shared preferences, path
 * checks and file-name cleanup; none of them keeps state of its own.
 */
package jalberex.com.jalberex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

public class Utils {

    public static boolean isInternetAvailable(@NonNull Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo gives null, so the result is false instead
        // of an exception.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isMoreDownloadsThenTen(@NonNull Context context) {
        // A missing key reads as 0. The test is strictly greater than, so a count of 10 gives
        // false and 11 gives true.
        return context.getSharedPreferences(API.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE).getInt("PREFERENCE_DOWNLOADS_COUNT", 0) > 10;
    }

    public static boolean isFileExists(@Nullable String path) {
        // A null path gives false. isFile is false for a directory, and isDirectory below is false
        // for a file.
        return path != null && new File(path).isFile();
    }

    public static boolean isDirectoryExists(@Nullable String path) {
        return path != null && new File(path).isDirectory();
    }

    /**
     * Replaces the characters a file name may not hold with underscores.
     */
    @NonNull
    public static String screeningFileName(@NonNull String name) {
        // The class matches backslash, slash, colon, asterisk, question mark, double quote, angle
        // brackets and pipe; for example, "a/b:c?.mp3" becomes "a_b_c_.mp3".
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
