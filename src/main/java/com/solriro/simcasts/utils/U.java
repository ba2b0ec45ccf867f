package com.solriro.simcasts.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.solriro.simcasts.R;
import com.solriro.simcasts.entities.CarData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Static helpers shared by the screens, the service and the network code. Holds no state.
 */
public class U {

    /**
     * Keys of a server error body, e.g. {"error_code":1,"message":"Wrong login or password"}.
     */
    private static final String API_KEY_MESSAGE = "message";
    private static final int ERROR_CODE_WRONG_CREDENTIALS = 1;
    private static final int ERROR_CODE_UNKNOWN_USER = 2;
    private static final String TEXT_WRONG_CREDENTIALS = "wrong login or password";
    private static final String TEXT_UNKNOWN_USER = "unknown user";

    private static final String API_KEY_WIDTH = "width";
    private static final String API_KEY_HEIGHT = "height";
    private static final String EMPTY_JSON_ARRAY = "[]";

    private U() {
    }

    //================================Text========================================

    /**
     * True for text that carries no real value: null, blank, the literal "null" or "(No Data)".
     */
    public static boolean isTextWrong(@Nullable String text) {
        return text == null
                || text.trim().isEmpty()
                || C.NULL.equalsIgnoreCase(text.trim())
                || C.NO_DATA.equals(text);
    }

    public static boolean isAnyStringNullOrEmpty(String... strings) {
        for (String string : strings) {
            if (string == null || string.isEmpty()) return true;
        }
        return false;
    }

    /**
     * Removes every whitespace character, so " dealer .com " becomes "dealer.com". Null gives "".
     */
    @NonNull
    public static String getNonSpacedStringFrom(@Nullable String text) {
        if (text == null) return "";
        return text.replaceAll("\\s+", "");
    }

    /**
     * Turns what the user typed into the bare domain the API urls are built from: lower case,
     * without scheme, "www." or path. "http://www.Dealer.com/" becomes "dealer.com", and a port
     * is kept: "https://dealer.test:8443/" becomes "dealer.test:8443".
     */
    @NonNull
    public static String getProperDomain(@NonNull String domain) {
        String properDomain = domain.toLowerCase(Locale.ROOT);
        int schemeEnd = properDomain.indexOf("://");
        if (schemeEnd >= 0) properDomain = properDomain.substring(schemeEnd + 3);
        if (properDomain.startsWith(C.WWW)) properDomain = properDomain.substring(C.WWW.length());
        int pathStart = properDomain.indexOf('/');
        if (pathStart >= 0) properDomain = properDomain.substring(0, pathStart);
        return properDomain;
    }

    /**
     * Null and the literal "null" show as nothing.
     */
    @NonNull
    public static String hideNullIn(@Nullable String text) {
        if (text == null || C.NULL.equals(text)) return "";
        return text;
    }

    /**
     * "2015 Ford Focus"; a zero year and empty or "null" make and model are left out.
     */
    @NonNull
    public static String getYearMakeModel(@NonNull CarData carData) {
        StringBuilder sb = new StringBuilder();
        if (carData.getYear() > 0) sb.append(carData.getYear());
        appendPart(sb, carData.getMake());
        appendPart(sb, carData.getModel());
        return sb.toString();
    }

    private static void appendPart(@NonNull StringBuilder sb, @Nullable String part) {
        if (isTextWrong(part)) return;
        if (sb.length() > 0) sb.append(C.SPACE);
        sb.append(part.trim());
    }

    //================================Prices======================================

    /**
     * The price format from the server holds the mark "%" where the amount goes, with the
     * currency around it: "$%" or "% €". The marker is the format without the mark, e.g. "$" or
     * "€". Without a usable format the marker is "$".
     */
    @NonNull
    public static String getCurrencyMarker(@Nullable String priceFormat) {
        if (priceFormat == null || !priceFormat.contains(C.MARK)) return C.DOLLAR;
        String marker = priceFormat.replace(C.MARK, "").trim();
        return marker.isEmpty() ? C.DOLLAR : marker;
    }

    /**
     * Puts the already formatted amount in place of the mark: ("12,500", "$%") gives "$12,500",
     * ("12,500", "% €") gives "12,500 €". Without a usable format the amount follows "$". An
     * empty amount gives "--/--".
     */
    @NonNull
    public static String getProperPrice(@Nullable String price, @Nullable String priceFormat) {
        if (price == null || price.isEmpty()) return C.NO_PRICE;
        if (priceFormat == null || !priceFormat.contains(C.MARK)) return C.DOLLAR + price;
        return priceFormat.replace(C.MARK, price);
    }

    //================================Server messages=============================

    /**
     * String resource for a server answer that is not a success, usually an error body like
     * {"error_code":1,"message":"Wrong login or password"}. A known error_code decides; otherwise
     * the message text (or the whole answer when it is not JSON) is matched. An empty answer is
     * "no answer", anything unknown a server error.
     */
    public static int getMessageIdByMessage(@Nullable String message) {
        if (message == null || message.trim().isEmpty()) return R.string.msgNoAnswer;
        String text = message;
        try {
            JSONObject jsonObject = new JSONObject(message);
            int errorCode = jsonObject.optInt(C.API_ERROR_CODE);
            if (errorCode == ERROR_CODE_WRONG_CREDENTIALS) return R.string.msgWrongCredentials;
            if (errorCode == ERROR_CODE_UNKNOWN_USER) return R.string.msgUnknownUser;
            text = jsonObject.optString(API_KEY_MESSAGE, message);
        } catch (JSONException e) {
            // not JSON: the answer itself is the message
        }
        text = text.toLowerCase(Locale.ROOT);
        if (text.contains(TEXT_WRONG_CREDENTIALS)) return R.string.msgWrongCredentials;
        if (text.contains(TEXT_UNKNOWN_USER)) return R.string.msgUnknownUser;
        return R.string.msgServerError;
    }

    /**
     * String resource for an HTTP status of a failed request. The http library reports 0 when no
     * answer came at all (no route, refused, timed out).
     */
    public static int getMessageIdByErrorCode(int httpStatus) {
        switch (httpStatus) {
            case 0:
            case 408:
                return R.string.msgNoAnswer;
            case 401:
            case 403:
                return R.string.msgUnauthorized;
            case 404:
                return R.string.msgNotFound;
            default:
                return R.string.msgServerError;
        }
    }

    //================================Device======================================

    /**
     * "Samsung SM-G950F"; when the model already names the maker, the model alone.
     */
    @NonNull
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        if (model.toLowerCase(Locale.ROOT).startsWith(manufacturer.toLowerCase(Locale.ROOT))) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + C.SPACE + model;
    }

    @NonNull
    private static String capitalize(@NonNull String text) {
        if (text.isEmpty()) return text;
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * The sizes camera 0 can record, as a JSON array: [{"width":1920,"height":1080},...]. Preview
     * sizes stand in when the camera has no separate video sizes. "[]" when there is no camera or
     * it cannot be opened.
     */
    @NonNull
    public static String getSupportedVideoSettings() {
        Camera camera = null;
        try {
            if (Camera.getNumberOfCameras() > 0) {
                camera = Camera.open(0);
                Camera.Parameters parameters = camera.getParameters();
                List<Camera.Size> sizes = parameters.getSupportedVideoSizes();
                if (sizes == null) sizes = parameters.getSupportedPreviewSizes();
                JSONArray jsonArray = new JSONArray();
                if (sizes != null) {
                    for (Camera.Size size : sizes) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put(API_KEY_WIDTH, size.width);
                        jsonObject.put(API_KEY_HEIGHT, size.height);
                        jsonArray.put(jsonObject);
                    }
                }
                return jsonArray.toString();
            }
        } catch (RuntimeException | JSONException e) {
            Timber.e(e, "getSupportedVideoSettings");
        } finally {
            if (camera != null) camera.release();
        }
        return EMPTY_JSON_ARRAY;
    }

    //================================Network=====================================

    @Nullable
    private static NetworkInfo getActiveNetworkInfo(@NonNull Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isInetEnabled(@NonNull Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * A network is there, even if it is still connecting.
     */
    public static boolean isNetworkAvailable(@NonNull Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * Connected through wifi, ethernet, or a mobile network of 3G speed or better.
     */
    public static boolean isInetFast(@NonNull Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && isConnectionFast(info.getType(), info.getSubtype());
    }

    private static boolean isConnectionFast(int type, int subType) {
        switch (type) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
                return true;
            case ConnectivityManager.TYPE_MOBILE:
                switch (subType) {
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_NR:
                        return true;
                    default: // GPRS, EDGE, CDMA, 1xRTT, IDEN, unknown
                        return false;
                }
            default:
                return false;
        }
    }

    //================================Intents=====================================

    public static void printLogFor(@Nullable Intent intent) {
        if (intent == null) {
            Timber.d("intent is null");
            return;
        }
        StringBuilder sb = new StringBuilder("intent action = ").append(intent.getAction());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                sb.append(", ").append(key).append(" = ").append(extras.get(key));
            }
        }
        Timber.d(sb.toString());
    }

    /**
     * The push "type" the app was started with (a push opened from the tray carries its data as
     * extras), or "no_command".
     */
    @NonNull
    public static String getCommandFromIntent(@Nullable Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) return C.NO_COMMAND;
        String command = extras.getString(C.TYPE);
        return command == null || command.isEmpty() ? C.NO_COMMAND : command;
    }

    /**
     * The push "stamp" the app was started with; push data arrives as text, so both a number and
     * its text are read. 0 when absent or not a number.
     */
    public static int getStampFromIntent(@Nullable Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) return 0;
        Object stamp = extras.get(C.KEY_STAMP);
        if (stamp instanceof Integer) return (Integer) stamp;
        if (stamp instanceof String) {
            try {
                return Integer.parseInt(((String) stamp).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    //================================Ui==========================================

    /**
     * The callers pass Toast lengths (Toast.LENGTH_SHORT = 0, Toast.LENGTH_LONG = 1); these are
     * turned into the Snackbar ones. Other values are taken as Snackbar lengths.
     */
    public static void showSnackbar(@NonNull View view, @NonNull String text, int duration) {
        int snackbarDuration;
        switch (duration) {
            case Toast.LENGTH_LONG:
                snackbarDuration = Snackbar.LENGTH_LONG;
                break;
            case Toast.LENGTH_SHORT:
                snackbarDuration = Snackbar.LENGTH_SHORT;
                break;
            default:
                snackbarDuration = duration;
                break;
        }
        Snackbar.make(view, text, snackbarDuration).show();
    }

    public static void launchMainSite(@NonNull Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(C.HTTP_WWW_WEBXLOO_COM))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Black on white, one pixel per matrix cell. Text the format cannot hold (e.g. empty) also
     * fails with WriterException.
     */
    @NonNull
    public static Bitmap encodeAsBitmap(@NonNull String contents, @NonNull BarcodeFormat format,
                                        int width, int height) throws WriterException {
        BitMatrix bitMatrix;
        try {
            bitMatrix = new MultiFormatWriter().encode(contents, format, width, height);
        } catch (IllegalArgumentException e) {
            throw new WriterException(e);
        }
        int matrixWidth = bitMatrix.getWidth();
        int matrixHeight = bitMatrix.getHeight();
        int[] pixels = new int[matrixWidth * matrixHeight];
        for (int y = 0; y < matrixHeight; y++) {
            int offset = y * matrixWidth;
            for (int x = 0; x < matrixWidth; x++) {
                pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
        return bitmap;
    }
}
