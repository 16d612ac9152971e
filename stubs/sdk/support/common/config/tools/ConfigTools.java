// Stand-in for the SDK support library's config tools: config decryption and the device fields of
// sdk_init.
//
// Config encryption scheme (the config is data the app hands in):
//   cipher: AES/CBC/PKCS5Padding
//   key:    SHA-256 of the UTF-8 bytes of the key string (32 bytes, AES-256)
//   text:   standard Base64 (java.util.Base64) of the 16-byte IV followed by the ciphertext
//   result: the plaintext as UTF-8
package sdk.support.common.config.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class ConfigTools {
    private ConfigTools() {
    }

    /** Decrypts text made with the scheme above; a wrong key or damaged text throws. */
    public static String decryptConfig(String key, String text) throws Exception {
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        byte[] data = Base64.getDecoder().decode(text.trim());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"),
                new IvParameterSpec(Arrays.copyOfRange(data, 0, 16)));
        byte[] plain = cipher.doFinal(data, 16, data.length - 16);
        return new String(plain, StandardCharsets.UTF_8);
    }

    /**
     * The sdk_init fields: the device fields DeviceFingerprint.computeFingerprint reads, then the
     * ids, android_id and debug. Numbers that cannot be read are -1.
     */
    public static Map<String, Object> assembleSdkInitFields(Context context, boolean debug, Map<String, Object> ids) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("os_family", "android");
        fields.put("brand", Build.BRAND);
        fields.put("manufacturer", Build.MANUFACTURER);
        fields.put("model", Build.MODEL);
        fields.put("abi", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "");
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        fields.put("screen_width", metrics.widthPixels);
        fields.put("screen_height", metrics.heightPixels);
        fields.put("screen_dpi", metrics.densityDpi);
        fields.put("device_pixel_ratio", metrics.density);
        fields.put("cpu_cores", Runtime.getRuntime().availableProcessors());
        fields.put("device_memory_gb", memoryGb(context));
        fields.put("build_hardware", Build.HARDWARE);
        fields.put("build_product", Build.PRODUCT);
        fields.put("build_fingerprint", Build.FINGERPRINT);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        fields.put("has_baseband", tm == null ? -1 : tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ? 1 : 0);
        fields.putAll(ids);
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        fields.put("android_id", androidId == null ? "" : androidId);
        fields.put("debug", debug);
        return fields;
    }

    /** The network operator's name, "" when unknown. */
    public static String getCarrierName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String name = tm == null ? null : tm.getNetworkOperatorName();
        return name == null ? "" : name;
    }

    /** Total memory in whole GB (rounded), -1 when not known. */
    private static int memoryGb(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return -1;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        if (info.totalMem <= 0) {
            return -1;
        }
        return (int) Math.round(info.totalMem / (1024.0 * 1024.0 * 1024.0));
    }
}
