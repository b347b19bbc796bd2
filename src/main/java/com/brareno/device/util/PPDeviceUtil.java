/*
 * Gathers device facts: a telephony device id and several uuids, each kept in a key-value cache,
 * this app's files, other apps' files or other apps' content providers. It also builds a
 * SHA1-based udid from a uuid and a device id, reads locale and country codes and the phone
 * number, and runs emulator and root checks. Each uuid lookup checks the cache first and falls
 * back through the other stores in a fixed order, writing a found or new value back so later calls
 * stop earlier. Failures in system calls are mostly logged and turned into defaults or null rather
 * than thrown.
 */
package com.brareno.device.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.manager.PPLoggerManager;
import com.brareno.base.util.PPFileUtil;
import com.brareno.base.util.PPLogger;
import com.brareno.core.internal.PPCore;
import com.brareno.device.model.LocalCd;

import java.io.File;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class PPDeviceUtil {

    /** 앱 간 uuid share를 위한 적용 */
    private static final String CONTENTS_PROVIDER_NAME = "com.brareno.ui.internal.PPProvider";
    /**
     * Formatted with each matching provider's authority to build the uri queried in
     * getUuidFromOtherApp.
     */
    private static final String PP_CONTENT_UUID_URI = "content://%s/uuid";
    public static final String KEY_DEVICE_UUID_SHARE = "pp_uuid_share";        // contents provider에 의해 UUID 생성 시 사용되는 Key


    /**
     * Appended last to the hashed text in getUdid, so changing it changes every udid already
     * handed out.
     */
    private static final String DEVICE_ID_SALT = "BrareNo!";
    /**
     * Cache keys: renaming one orphans the value already stored under the old key, and the next
     * call creates a new id.
     */
    private static final String KEY_DEVICE_UUID = "pp_uuid";
    private static final String KEY_DEVICE_ALONE_UUID = "pp_alone_uuid";
    private static final String KEY_DEVICE_ID = "pp_device_id";
    
    private static final String FILE_NAME_DEVICE_UUID_SHARE = "brareno_share.uuid";
    
    
    /**
     * getShareUuid also looks up this same name in other apps' storage, so the name has to stay
     * the same for the uuid to be found across apps.
     */
    private static final String FILE_NAME_DEVICE_UUID = "brareno.uuid";

    private static final String FILE_NAME_DEVICE_UUID_SHARE_BACKUP = "brareno_share_backup.uuid";     // uuid_backup(local) 파일명 선언

    private static PPLogger logger = PPLoggerManager.getLogger(PPDeviceUtil.class);

    public static String getTelephonyDeviceId(Context context, String defaultValue) {
        // A cached id is returned first, so the telephony lookup runs only until a non-null id has
        // been stored.
        String deviceId = PPDataCacheManager.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            try {
                // Only the three listed appId values query TelephonyManager; for any other app
                // deviceId stays null, nothing is cached, and null rather than defaultValue is
                // returned.
                if (PPCore.getInstance().getConfig().appId == 660
                        || PPCore.getInstance().getConfig().appId == 727
                        || PPCore.getInstance().getConfig().appId == 737)
                {
                    TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);// 디바이스ID를 얻어온다.
                    deviceId = telManager.getDeviceId();
                }
                if (deviceId != null) {
                    PPDataCacheManager.putString(KEY_DEVICE_ID, deviceId);
                }
            } catch (Throwable e) {
                // Any Throwable, such as a SecurityException when the phone-state permission is
                // missing, gives defaultValue and leaves the cache empty, so the next call tries
                // again.
                logger.w("failed to get telephony device id", e);
                return defaultValue;
            }

        }

        return deviceId;
    }

    public static String getShareUuid(Context context) {
        // Lookup order is cache, this app's file, another app's file, then a random UUID; the
        // first non-null value wins.
        String uuid = PPDataCacheManager.getString(KEY_DEVICE_UUID, null);
        if (uuid == null) {
            uuid = PPFileUtil.getFileStringFromAppContext(context, FILE_NAME_DEVICE_UUID);
            if (uuid == null) {
                uuid = PPFileUtil.getFileStringFromOtherAppContext(context, FILE_NAME_DEVICE_UUID);
                if (uuid == null) {
                    uuid = UUID.randomUUID().toString();
                    logger.d("generate new uuid");
                }
                
                // Written whenever this app's own file was empty, including when the value came
                // from another app's file; a write failure is only logged and does not stop the
                // caching below.
                try {
                    PPFileUtil.writeStringToAppContextFile(context, FILE_NAME_DEVICE_UUID, uuid);
                } catch (Exception e) {
                    logger.d("uuid file writing error" + e);
                    e.printStackTrace();
                }
            }
            // Cached even when the file write failed, so later calls return the same uuid from the
            // cache.
            PPDataCacheManager.putString(KEY_DEVICE_UUID, uuid);
        }

        return uuid;
    }

    public static String getShareUuid_share(Context context) { // udid_share용 (share_ver.)

        // The target SDK and OS version are read only for the log line below.
        int packTargetSdkVersion = context.getApplicationInfo().targetSdkVersion;
        String anVersion = android.os.Build.VERSION.RELEASE;

        logger.w("share uuid by using contents_provider version(중간앱) and targetSdkVersion is " + String.valueOf(packTargetSdkVersion)
                +" and android OS version is " + anVersion);

        String uuid_share = PPDataCacheManager.getString(KEY_DEVICE_UUID_SHARE, null);
        /** 새로운 UUID를 embed해야하는 케이스 체크용 key to cache storage */
        String contents_peovider_use = "yes";

        // Stores yes under contents_provider_use on every call, before any lookup runs.
        PPDataCacheManager.putString("contents_provider_use", contents_peovider_use);

        // Lookup order is cache, this app's share file, other apps' providers, other apps' share
        // files, then a random UUID.
        if (uuid_share == null) {
            logger.w("uuid is empty in local cache");

            uuid_share = PPFileUtil.getFileStringFromAppContext(context, FILE_NAME_DEVICE_UUID_SHARE);

            if (uuid_share == null) {

                logger.w("uuid is empty in local file");

                // A fail result matches neither branch below, so nothing is written or cached and
                // the next call queries the providers again.
                uuid_share = getUuidFromOtherApp(context);

                if (uuid_share == null) {// uuid가 다른 유저 앱에서 없을 때 시나리오

                    logger.w("uuid is empty in other app's cache");

                    uuid_share = PPFileUtil.getFileStringFromOtherAppContext(context, FILE_NAME_DEVICE_UUID_SHARE);

                    if (uuid_share == null) { // uuid가 다른 유저 앱에 file로 존재하지 않을때 시나리오

                        logger.w("uuid is empty in other app's share_file");
                        uuid_share = UUID.randomUUID().toString();

                        logger.w("generate new uuid");
                    }

                    // Tries this app's share file first and the local backup file only if that
                    // throws; either way the value is cached afterwards.
                    try {

                        PPFileUtil.writeStringToAppContextFile(context, FILE_NAME_DEVICE_UUID_SHARE, uuid_share);

                        logger.w("success to write uuid in my share_file");

                    } catch (Exception e) {
                        logger.w("fail to write uuid in my share_file");

                        try {
                            PPFileUtil.writeStringToLocalFile(context, FILE_NAME_DEVICE_UUID_SHARE_BACKUP, uuid_share);// brareno_share_backup.uuid 파일에 저장 시도

                            logger.w("success to write uuid in my local backup_file");

                        } catch (Exception e1) {
                            logger.w("fail to write uuid in my local backup_file");
                            e1.printStackTrace();
                        }

                    }

                    logger.w("uuid is not fail so write uuid in cache");
                    PPDataCacheManager.putString(KEY_DEVICE_UUID_SHARE, uuid_share);// local cache에 uuid_share 저장

                } else if (!uuid_share.equals("fail"))// 다른앱에서 가져온 uuid
                {

                    // A uuid supplied by another app's provider is stored in the same two places
                    // as one found in a file or newly created.
                    try {
                        PPFileUtil.writeStringToAppContextFile(context, FILE_NAME_DEVICE_UUID_SHARE, uuid_share);

                        logger.w("success to write uuid in my share_file");

                    } catch (Exception e) {
                        logger.w("fail to write uuid in my share_file");
                        try {
                            PPFileUtil.writeStringToLocalFile(context, FILE_NAME_DEVICE_UUID_SHARE_BACKUP, uuid_share);// backup 파일에 저장 시도

                            logger.w("success to write uuid in my local backup_file");

                        } catch (Exception e1) {
                            logger.w("fail to write uuid in my local backup_file");
                            e1.printStackTrace();
                        }

                    }

                    logger.w("uuid is not fail so write uuid in cache");
                    PPDataCacheManager.putString(KEY_DEVICE_UUID_SHARE, uuid_share);// local cache에 uuid_share 저장

                }
                      
            }

        }

        // A hit in this app's share file is returned without being cached, so each such call reads
        // the file again.
        return uuid_share;
    }

    /**
     * Queries every installed non-system app, except this one, that declares the brareno
     * provider class, reading every row of column 0. Returns "fail" if apps disagree, null if none
     * gave a value, otherwise the value they share.
     */
    public static String getUuidFromOtherApp(Context context) {

        String targePackageName = context.getPackageName();//(본인 패키지 이름)
        PackageManager packageManager = context.getPackageManager();
        // uuid is not reset between packages, so a qualifying app that yields no value keeps the
        // previous app's uuid and does not count as a disagreement.
        String uuid = "";
        String state = "";
        String packageUid = "";

        int flag = PackageManager.GET_PROVIDERS;// provider 정보 포함

        List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(flag);// 모든 설치 Application 정보 단위 추출

        for (PackageInfo packageInfo : packageInfoList) {

            ProviderInfo[] providers = packageInfo.providers;

            if ( providers != null ) {// provider 정보 null 여부 체크

                if( !targePackageName.equals(packageInfo.packageName) ) {// 자신의 앱을 제외한 나머지 모든 앱 정보 추출 (패키지 이름 기반 필터링)

                    if ( (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 ) {// 시스템 앱이 아닌 유저 앱만 필터링

                        for (ProviderInfo providerInfo : providers) {

                            if ( CONTENTS_PROVIDER_NAME.equals(providerInfo.name) ) {// brareno 컨텐츠 프로바이더를 가진 앱만 조회
                                Log.w("[uuid] Packagename : ", packageInfo.packageName.toString());

                                // Each app's own declared authority is used, so every matching
                                // provider is queried at its own uuid path.
                                Uri uri = Uri.parse(String.format(PP_CONTENT_UUID_URI, providerInfo.authority));

                                ContentResolver contentResolver = context.getContentResolver();

                                Cursor cursor = contentResolver.query(uri, null, null, null, null);
                                // A null cursor leaves uuid unchanged for this provider.
                                if (cursor != null) {
                                    try {
                                        while (cursor.moveToNext()) {
                                            String value = cursor.getString(0);
                                            if (!TextUtils.isEmpty(value)) {// 비어있지 않은 마지막 값을 사용
                                                uuid = value;
                                            }
                                        }
                                    } catch (Exception e) {
                                        // A read error is logged and the values read so far stand;
                                        // the finally block still closes the cursor.
                                        logger.w(e);
                                    } finally {
                                        cursor.close();
                                    }
                                }
                            }

                        }

                        // 앱마다 서로 다른 UUID가 조회되면 실패로 처리
                        if(!uuid.equals(packageUid) && !packageUid.equals(""))
                        {
                            // Example: app A gives x, so packageUid becomes x; app B gives nothing
                            // and keeps x; app C gives y, and y differs from x, so state becomes
                            // fail. The first app never fails because packageUid is still "".
                            state = "fail";
                        }

                        packageUid = uuid;
                    }
                }
            }
        }

        // A disagreement found anywhere wins, even if every later app agreed with the last value.
        if(state.equals("fail"))
        {
            logger.w("Different uuid are exsisted");
            return "fail";
        }
        else if(uuid.equals("")){

            logger.w("there is no contents_provider or uuid");
            return null;
        }
        else {
            logger.w("Success to fine uuid");
            // packageUid equals uuid here, since it was set after the last app that could change
            // uuid.
            return packageUid;
        }

    }

    /** udid_share 기능 테스트용 alone uuid 조회 */
    public static String getAloneUuid_test() {
        // Returns null when nothing was stored; unlike getAloneUuid it never creates a value.
        return PPDataCacheManager.getString(KEY_DEVICE_ALONE_UUID, null);
    }

    public static String setAloneUuid_test() {
        // Same create-if-missing logic and cache key as getAloneUuid, so a value fixed by either
        // call is the one the other returns.
        String uuid = PPDataCacheManager.getString(KEY_DEVICE_ALONE_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            logger.d("generate new uuid");

            PPDataCacheManager.putString(KEY_DEVICE_ALONE_UUID, uuid);
        }
        return uuid;
    }

    public static void clearAloneUuid_test() {
        // clear() is called on the whole cache manager, not only for KEY_DEVICE_ALONE_UUID.
        PPDataCacheManager.clear();
    }
    public static String getAloneUuid() {
        // Kept only in the cache and never written to a file or offered to other apps; once the
        // cache no longer holds it, the next call creates a new random UUID.
        String uuid = PPDataCacheManager.getString(KEY_DEVICE_ALONE_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            logger.d("generate new uuid");

            PPDataCacheManager.putString(KEY_DEVICE_ALONE_UUID, uuid);
        }

        return uuid;
    }

    /**
     * Returns the SHA1 digest of the joined inputs as 40 lowercase hex chars; null inputs enter as
     * the text null, and any exception gives null.
     */
    public static String getUdid(String uuid, String deviceId) {
        try {
            // generate udid base on SHA1 algorithm
            MessageDigest sha1Digest = MessageDigest.getInstance("SHA1");
            String sysId = uuid + Secure.ANDROID_ID + deviceId + DEVICE_ID_SALT;

            // getBytes uses the platform default charset, so the same text could hash differently
            // where that charset differs.
            byte[] hash = sha1Digest.digest(sysId.getBytes());

            // convert to hex string
            final char[] DIGITS_LOWER =
            {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
            };
            int l = hash.length;
            // Two hex digits per byte: the 20 SHA1 bytes give 40 chars.
            char[] out = new char[l << 1];

            // two characters form the hex value.
            for (int i = 0, j = 0; i < l; i++) {
                // Masking before the unsigned shift keeps the index in 0..15 for negative bytes:
                // byte 0xA7 (-89) gives (0xF0 & -89) >>> 4 = 10, which is 'a', and 0x0F & -89 = 7,
                // which is '7', so the byte becomes a7.
                out[j++] = DIGITS_LOWER[(0xF0 & hash[i]) >>> 4];
                out[j++] = DIGITS_LOWER[0x0F & hash[i]];
            }

            return new String(out);
        } catch (Exception e) {
            logger.e(e);
            return null;
        }
    }

    public static String getDeviceLanguage() {
        // Locale.toString joins language and country with an underscore, as in ko_KR, or gives
        // only the language when no country is set.
        return Locale.getDefault().toString();
    }

    public static String getCountryISO(Context context) {
        String countryIso = null;
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // get countryIso from SIM
            countryIso = manager.getSimCountryIso();
            // The SIM country wins over the network country, and either is upper-cased, so kr
            // becomes KR.
            if (!TextUtils.isEmpty(countryIso)) {
                return countryIso.toUpperCase();
            }
            // get countryIso from network
            countryIso = manager.getNetworkCountryIso();
            if (!TextUtils.isEmpty(countryIso)) {
                return countryIso.toUpperCase();
            }

            logger.e("countryIso is null in initContacts");
        } catch (Exception e) {
            logger.w(e);
        }

        // KR is returned both when both sources are empty and when the lookup throws.
        return "KR";
    }

    public static String getMyNumber(Context context) {
        String rst = null;

        try {
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String strRawPhoneNumber = telManager.getLine1Number();
            // An empty number, one shorter than three chars, or a failed lookup all give null.
            if (!TextUtils.isEmpty(strRawPhoneNumber) && strRawPhoneNumber.length() >= 3) {
                String countryISO = getCountryISO(context);

                // getCountryISO returns upper case, and equalsIgnoreCase lets the lowercase
                // literals match it; numbers for other countries are returned unchanged.
                if ("kr".equalsIgnoreCase(countryISO) || "kor".equalsIgnoreCase(countryISO)) {
	                if (strRawPhoneNumber.startsWith("01")) {
	                    rst = strRawPhoneNumber;
	                } else {
	                    if (strRawPhoneNumber.startsWith("+")) {
	                        // +821012345678 loses its first three chars and becomes 1012345678;
	                        // the same number without the plus, 821012345678, loses two chars in
	                        // the branch below with the same result, while 01012345678 is kept as
	                        // it is.
	                        rst = strRawPhoneNumber.substring(3, strRawPhoneNumber.length());
	                    } else {
	                        rst = strRawPhoneNumber.substring(2, strRawPhoneNumber.length());
	                    }
	                }                	
                } else {
                	rst = strRawPhoneNumber;
                }
            }

        } catch (Exception e) {
            logger.w(e);
        }
        
        return rst;
    }

    public static String getLocale() {
        String defaultLanguage = "en";
        String defaultCountry = "US";

        Locale locale = Locale.getDefault();

        String language = locale.getLanguage();
        String country = locale.getCountry();

        StringBuilder localeBuf = new StringBuilder();
        // Each part falls back on its own: language ko with an empty country gives ko_US, and an
        // empty language with country KR gives en_KR.
        if (TextUtils.isEmpty(language)) {
            localeBuf.append(defaultLanguage);
        } else {
            localeBuf.append(language);
        }

        localeBuf.append("_");

        if (TextUtils.isEmpty(country)) {
            localeBuf.append(defaultCountry);
        } else {
            localeBuf.append(country);
        }

        return localeBuf.toString();
    }

    public static LocalCd getLocaleCode() {

        Locale locale = Locale.getDefault();

        if (locale.getLanguage() != null) {
            return LocalCd.getLocalCdByLangCd(locale.getLanguage());
        } else {
            return LocalCd.ENG;
        }
    }

    public static boolean isVM() {
        // Short-circuits, so the kernel property is read only when the brand and product checks
        // both fail.
        return (isGenericBrand() || isEmulatorProduct() || isX86Kernel());
    }

    private static boolean isGenericBrand() {
        String brand = Build.BRAND;
        // Lower-casing makes the brand comparison case-insensitive.
        return ("generic".equals(brand.toLowerCase()));
    }

    private static boolean isEmulatorProduct() {
        // The first two product names must match exactly, while the third test is a
        // case-insensitive substring search.
        return ("google_sdk".equals(Build.PRODUCT) || "sdk".equals(Build.PRODUCT) || Build.PRODUCT.toLowerCase()
                .contains("bluestacks"));
    }

    private static boolean isX86Kernel() {
        String kernelVersion = System.getProperty("os.version");
        if (kernelVersion != null) {
            logger.d("isVM kernelVersion:" + kernelVersion);
        }
        // On Android os.version holds the kernel version string; a missing property counts as not
        // x86.
        return (kernelVersion != null && kernelVersion.contains("android-x86"));
    }

    public static boolean isRootedDevice() {
        // Checks run cheapest first and stop at the first hit, so the su process is started only
        // when the tag and file checks both find nothing.
        boolean rooted = checkRootTag() || checkRootFiles() || checkRootRuntime();
        logger.d("RootedDevice : %s", Boolean.toString(rooted));
        return rooted;
    }

    private static boolean checkRootTag() {
        String tag = Build.TAGS;

        // test-keys in the build tags marks a build signed with test keys instead of release keys.
        return tag != null && tag.contains("test-keys");
    }

    private static boolean checkRootFiles() {
        final String paths[] = {
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/data/data/com.noshufou.android.su",
        };

        for (String path : paths) {
            // Existence alone counts; the file is not checked for being executable.
            if (new File(path).exists())
                return true;
        }

        return false;
    }

    private static boolean checkRootRuntime() {
        try {
            // exec throws when no su binary can be started, so merely starting the process counts
            // as rooted; its output is never read, and the process is ended at once.
            Runtime.getRuntime().exec("su").destroy();

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void vibrate(Context context, long milisecond) {
        try {
            Vibrator vibe = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // A null service or a missing vibrate permission ends in the catch, so callers never
            // see an exception from here.
            vibe.vibrate(milisecond);
        } catch (Exception e) {
            logger.w("vibrate failed ", e);
        }
    }
}
