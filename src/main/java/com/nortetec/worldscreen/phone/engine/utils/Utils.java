/*
 * Static helpers: loading an image file as a bitmap bounded by a size and turned upright from its
 * EXIF orientation, the fit and sample-size arithmetic behind that, URL coding, MD5 hex signing,
 * mapping image addresses to cache paths, reading a UTF-8 file and keeping a token in preferences.
 * loadBitmap chains createNativeAllocOptions, calcFitinSize, calcSampleSize and rotate. Most
 * failures are caught, printed and turned into null or a fallback instead of being thrown.
 */
package com.nortetec.worldscreen.phone.engine.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Build;

import com.nortetec.worldscreen.phone.common.Common;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {
    /**
     * Keys published for other classes; none is read in this class, and the token methods use
     * their own literals.
     */
    public static final String KEY_SEARCH_KEY_WORD = "search_key_word";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_VP_DAYS = "vp_days";
    public static final String KEY_USER_TYPE = "user_type";
    public static final String KEY_VP_ID = "vp_id";
    public static final String KEY_MESSAGE_REFID = "message_refid";
    public static final String KEY_MESSAGE_VP_DAYS = "message_key_vp_days";
    public static final String KEY_MESSAGE_URL = "message_url";
    public static final String KEY_MESSAGE_TYPE = "message_type";
    public static final String KEY_ITEM_ID = "item_name";
    public static final String KEY_MESSAGE_MAGAZINE_ID = "message_magazine_id";

    public static final String KEY_OLD_VERSION = "key_old_version";
    public static final String KEY_PRICE_CHANGED = "key_price_changed";
    public static final String KEY_MAX_DATE = "max_date";

    public static final String KEY_LAST_MAGAZINEID = "last_magazineId";

    public static final String KEY_IS_TRIAL = "is_rial";

    public static final String KEY_PRICE = "price";

    public static final String KEY_ORDER_ID = "order_id";
    public static final String KEY_PURCHASE_TYPE = "key_purchase_type";

    public static final String KEY_NOTIFICATION = "message_key_notification";
    public static final String KEY_NOTIFICATION_ID = "notification_id";

    public static final String KEY_ARTICLE_CHANNEL_ID = "article_channel_id";

    public static final String KEY_EXTERNAL_INTENT_VIEW_ARTICLE = "external_intent_view_article";

    /**
     * Ids use -1 as their sentinel but request ids use 0, so each needs its own constant.
     */
    public final static int INVALID_ID = -1;
    public static final int INVALID_REQUEST_ID = 0;
    public static final String KEY_REQUEST_ID = "id";

    /**
     * Swallows every Throwable, errors included, so a failing close never reaches the caller.
     */
    public static void closeSilently(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (Throwable t) {
            // do nothing
        }
    }

    /**
     * Returns b as is for 0 degrees or null. Otherwise it turns the bitmap about its centre, with
     * the bounds following the turn, so 400x300 at 90 degrees becomes 300x400. It then recycles
     * the input, so callers must use only the result. On out of memory, the original comes back
     * unrotated.
     */
    public static Bitmap rotate(Bitmap b, int degrees) {
        if (degrees != 0 && b != null) {
            Matrix m = new Matrix();
            m.setRotate(degrees, (float) b.getWidth() / 2,
                    (float) b.getHeight() / 2);
            try {
                Bitmap rotated = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
                        b.getHeight(), m, true);
                if (b != rotated) {
                    b.recycle();
                    b = rotated;
                }
            } catch (OutOfMemoryError ex) {
            }
        }
        return b;
    }

    // We are not allowed to access the field inNativeAlloc directly.
    // So we use introspection here.
    public static BitmapFactory.Options createNativeAllocOptions() {
        Field inNativeAlloc = null;

        BitmapFactory.Options options = new BitmapFactory.Options();

        try {
            inNativeAlloc = BitmapFactory.Options.class
                    .getDeclaredField("inNativeAlloc");
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            // A missing field is reported only below Ice Cream Sandwich and ignored silently above
            // it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                e.printStackTrace();
        }
        if (inNativeAlloc != null) {
            inNativeAlloc.setAccessible(true);

            try {
                inNativeAlloc.setBoolean(options, true);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

        }

        // Set on every path, so decoding is always 32-bit ARGB, four bytes per pixel.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return options;
    }

    /**
     * Returns null when decoding fails or memory runs out; a size of zero or below keeps the
     * stored dimensions.
     */
    public static Bitmap loadBitmap(String filePath, int size) {
        Bitmap resultBitmap = null;
        Bitmap tempBitmap = null;
        BitmapFactory.Options options = Utils.createNativeAllocOptions();

        BitmapFactory.Options optionsTemp = new BitmapFactory.Options();
        optionsTemp.inJustDecodeBounds = true;// 只解码边框
        // Header-only decode; an undecodable file leaves outWidth and outHeight at -1.
        BitmapFactory.decodeFile(filePath, optionsTemp);
        int orgWidth = optionsTemp.outWidth;
        int orgHeight = optionsTemp.outHeight;
        Point fitinSize = new Point(orgWidth, orgHeight);

        // Example: 3000x2000 with size 1000 fits to 1000x666 with sample size 3. The decoder may
        // round that down to 2, giving 1500x1000, which is then scaled to 1000x666.
        if (size > 0) {
            fitinSize = calcFitinSize(orgWidth, orgHeight, size,
                    size);
            options.inSampleSize = calcSampleSize(orgWidth, orgHeight,
                    fitinSize.x, fitinSize.y);
        }

        try {
            tempBitmap = BitmapFactory.decodeFile(filePath, options);
            // 缩放
            if (tempBitmap != null
                    && (tempBitmap.getWidth() > fitinSize.x || tempBitmap
                            .getHeight() > fitinSize.y)) {
                // Runs only when the decoded bitmap still exceeds the fit box; smaller results are
                // never enlarged.
                resultBitmap = Bitmap.createScaledBitmap(tempBitmap,
                        fitinSize.x, fitinSize.y, true);
            } else {
                resultBitmap = tempBitmap;
            }
        } catch (OutOfMemoryError e) {
            // resultBitmap stays null, so null is returned and rotation is skipped.
            if (tempBitmap != null) {
                tempBitmap.recycle();
                tempBitmap = null;
            }
            e.printStackTrace();
        }
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // rotate
        if (resultBitmap != null) {
            int degree = 0;
            if (exif != null) {
                int orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED);
                // Only the three plain rotations map to an angle. Normal, undefined and mirrored
                // tags leave the bitmap as is, as does a failed EXIF read.
                if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    degree = 270;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    degree = 180;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    degree = 90;
                }
                if (degree > 0) {
                    resultBitmap = rotate(resultBitmap, degree);
                }
            }
        }

        return resultBitmap;
    }

    /**
     * Shrinks uniformly to fit the output box and never enlarges; 800x600 into 400x400 gives
     * stretch 0.5 and 400x300.
     */
    public static Point calcFitinSize(int orgWidth, int orgHeight,
            int outputWidth, int outputHeight) {
        Point size = new Point(orgWidth, orgHeight);

        if (orgWidth > outputWidth || orgHeight > outputHeight) {
            float horistretch = (float) outputWidth / (float) orgWidth;
            float verstretch = (float) outputHeight / (float) orgHeight;

            float stretch;

            // Cross-multiplied aspect test: a relatively wider source is limited by width,
            // otherwise by height.
            if ((orgWidth * outputHeight) > (outputWidth * orgHeight)) {
                stretch = horistretch;
            } else {
                stretch = verstretch;
            }

            size.x = (int) (orgWidth * stretch);
            size.y = (int) (orgHeight * stretch);

            // Truncation could give 0: 10000x5 into 100x100 scales to 100x0, which is clamped to
            // 100x1.
            if (size.x < 1) {
                size.x = 1;
            }

            if (size.y < 1) {
                size.y = 1;
            }
        }

        return size;
    }

    /**
     * Takes the larger of the floored side ratios, or 1 unless the output is strictly smaller on
     * both sides; 4000x3000 to 1000x750 gives 4.
     */
    public static int calcSampleSize(int orgWidth, int orgHeight,
            int outputWidth, int outputHeight) {
        int size = 1;

        if (outputWidth < orgWidth && outputHeight < orgHeight) {
            int hori = orgWidth / outputWidth;
            int ver = orgHeight / outputHeight;
            size = hori > ver ? hori : ver;
        }

        return size;
    }

    /**
     * Only the header is read, so a file with a valid header but damaged pixel data still counts
     * as valid.
     */
    public static boolean isValidImage(String file) {
        boolean result = false;
        File f = new File(file);
        if (f.exists()) {// 有些文件不存在
            int[] size = Utils.getImageSize(file, false);
            if (size[0] > 0 && size[1] > 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns width then height, -1 each on decode failure. With adjust, a ROTATE_90 or ROTATE_270
     * tag swaps them, so a 4000x3000 image tagged ROTATE_90 reports 3000x4000.
     */
    public static int[] getImageSize(String filePath, boolean adjust) {
        int[] imageSize = new int[2];

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        imageSize[0] = options.outWidth;
        imageSize[1] = options.outHeight;

        // judge if bitmap rotate
        if (adjust) {
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(filePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (exif != null) {
                int orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED);
                if ((orientation == ExifInterface.ORIENTATION_ROTATE_90)
                        || (orientation == ExifInterface.ORIENTATION_ROTATE_270)) {
                    imageSize[0] = options.outHeight;
                    imageSize[1] = options.outWidth;
                }
            }
        }

        return imageSize;
    }

    /**
     * UTF-8 form encoding, so a space becomes +; null gives null. Java platforms must support
     * UTF-8, so the catch is not expected to run.
     */
    public static String URLEncode(String str) {
        String resultString = null;
        if (str != null) {
            resultString = new String(str);
            try {
                resultString = URLEncoder.encode(resultString, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return resultString;
    }

    /**
     * Null gives null; a malformed percent escape throws IllegalArgumentException, which is not
     * caught here.
     */
    public static String URLDecode(String str) {
        String resultString = null;
        if (str != null) {
            try {
                resultString = URLDecoder.decode(str, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return resultString;
    }

    /**
     * MD5 of the UTF-8 bytes as 32 lowercase hex characters; a null rawStr throws
     * NullPointerException.
     */
    public static String sign(String rawStr) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            byte[] byteArray = messageDigest.digest(rawStr.getBytes("UTF-8"));

            return convert(byteArray);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    // 字节流转换成十六进制表示
    private static String convert(byte[] byteArray) {
        StringBuffer md5StrBuff = new StringBuffer();

        for (int i = 0; i < byteArray.length; i++) {
            // Masking reads each byte as 0 to 255, so -1 becomes ff. Values under 16 get a leading
            // zero, so 0x0A becomes 0a and each byte yields two characters.
            if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
                md5StrBuff.append("0").append(
                        Integer.toHexString(0xFF & byteArray[i]));
            else
                md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));

        }

        return md5StrBuff.toString();
    }

    /**
     * The same type and address always give the same path. IMAGE_HOST is removed wherever it
     * occurs, slashes become dots and question marks become underscores, and the name is
     * URL-decoded with the platform default charset. For example, type thumb and IMAGE_HOST plus
     * a/b.jpg?w=1 give thumb_a.b.jpg_w=1 in the cache directory.
     */
    public static String getFilePath(String type, String address) {

        File f = new File(Common.getBasePath() + Common.IMAGE_CACHE_DIR);

        if (!(f.exists() && f.isDirectory())) {
            f.mkdirs();
        }

        String name = address.replace(Common.IMAGE_HOST, "").replace("/", ".")
                .replace("?", "_");
        String filePath = Common.getBasePath() + Common.IMAGE_CACHE_DIR + type
                + "_" + URLDecoder.decode(name);

        return filePath;
    }

    /**
     * Line breaks are dropped, so lines a and b give ab. An empty file gives an empty string, and
     * any exception, such as a missing file, gives null.
     */
    public static String readFile(String fileName) {
        String result = null;
        BufferedReader reader = null;
        try {
            StringBuffer buffer = new StringBuffer("");
            InputStreamReader isr = new InputStreamReader(new FileInputStream(
                    fileName), "UTF-8");
            reader = new BufferedReader(isr);
            String inputString = null;
            while ((inputString = reader.readLine()) != null) {
                buffer.append(inputString);
            }
            result = buffer.toString();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // If opening failed, reader is still null and this does nothing; closing the reader
            // also closes the wrapped stream.
            closeSilently(reader);
        }

        return result;
    }

    /**
     * Reads key token from the private preferences file token; returns an empty string, not null,
     * when nothing is stored.
     */
    public static String getToken(Context context) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences("token", Context.MODE_PRIVATE);
        String token = sharedPreferences.getString("token", "");
        return token;
    }

    /**
     * commit blocks until written; a null token removes the entry, so getToken then returns an
     * empty string.
     */
    public static void setToken(Context context, String token) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences("token", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("token", token);
        editor.commit();
    }
}
