/*
 * Exposes device identifiers as static values, each filled on first use from PPDeviceUtil and the
 * app context that PPBase supplies. getUdid hashes either a uuid shared across apps through files
 * or one kept only in this app's cache, chosen by the shareUdid flag, together with the telephony
 * device id. setShareUdid drops the cached udid so the next getUdid rebuilds it from the other
 * source. The other udid variants recompute on every call. The caches are plain static fields
 * without locking, so concurrent first calls may each compute the value.
 */
package com.brareno.device;

import android.provider.Settings;

import com.brareno.base.PPBase;
import com.brareno.core.internal.util.PPLog;
import com.brareno.device.util.PPDeviceUtil;

public class PPDevice {
    private static String androidId;
    private static String deviceId;
    private static String udid;
    private static String udid_share;
    private static String phoneNumber;
    private static String email;

    private static final String FILE_NAME_DEVICE_UDID_SHARE = "brareno_share_udid.uuid";

    /**
     * volatile so that a flag change made on one thread is seen by getUdid on another.
     */
    private static volatile boolean shareUdid = true;

    public static String getAndroidId() {
        // Only a non-null result is kept; a null from Settings is looked up again on the next
        // call.
        if (androidId == null) {
            androidId = Settings.Secure.getString(PPBase.getAppContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return androidId;
    }

    public static String getDeviceId() {
        if (deviceId == null) {
            // The "" fallback is returned only when the lookup throws; a null result is not cached
            // and is retried on each call.
            deviceId = PPDeviceUtil.getTelephonyDeviceId(PPBase.getAppContext(), "");
        }
        return deviceId;
    }

    public static String getUdid() {
        // Runs once per flag setting, because setShareUdid resets udid to null whenever the flag
        // really changes.
        if (udid == null) {
            String uuid;
            
            // true takes the uuid shared through files, looked up in the cache, this app's file,
            // then another app's file; false takes one kept only in this app's cache.
            if (shareUdid) {
                uuid = PPDeviceUtil.getShareUuid(PPBase.getAppContext()); 
            } else {
                uuid = PPDeviceUtil.getAloneUuid();
            }
            
            // A throwing telephony lookup gives DEFAULT here, while a null id enters the hashed
            // string as the text null.
            udid = PPDeviceUtil.getUdid(uuid, PPDeviceUtil.getTelephonyDeviceId(PPBase.getAppContext(), "DEFAULT"));
            
            PPLog.d("pplus", "getUdid shareUdid : " + shareUdid + " uuid : " + uuid + " udid : " + udid);
        }

        PPLog.d("pplus", "getUdid shareUdid : " + shareUdid + " udid : " + udid);

        return udid;
    }

    public static String getUdid_providerSNSlogin() {
        PPLog.w("getUdid_forlogin start!!!");
        String uuid;
        if (shareUdid) {
            uuid = PPDeviceUtil.getShareUuid(PPBase.getAppContext());
        } else {
            uuid = PPDeviceUtil.getAloneUuid();
        }

        // Unlike getUdid, this always recomputes and replaces the cached udid, so a later getUdid
        // returns this value.
        udid = PPDeviceUtil.getUdid(uuid, PPDeviceUtil.getTelephonyDeviceId(PPBase.getAppContext(), "DEFAULT"));

        PPLog.d("pplus", "getUdid shareUdid : " + shareUdid + " uuid : " + uuid + " udid : " + udid);

        return udid;
    }

    public static String getUdid_share() {
        String uuid;

        uuid = PPDeviceUtil.getShareUuid_share(PPBase.getAppContext());
        PPLog.w(uuid+"in getUuid_share()");

        // The fail text is passed through unhashed as udid_share, so callers must check for it
        // before treating the result as an id.
        if (uuid.equals("fail")) { // 서로 다른 UUID가 가져와 지는 경우
            udid_share = "fail";
        } else {
            // 값을 정상적으로 찾음
            PPDeviceUtil.getTelephonyDeviceId(PPBase.getAppContext(), "DEFAULT");
            // The fixed text DEFAULT fills the device-id slot, so udid_share depends only on the
            // shared uuid and the fixed parts of the hash.
            udid_share = PPDeviceUtil.getUdid(uuid, "DEFAULT");

            PPLog.e("pplus", "getUdid shareUdid : " + shareUdid + " uuid : " + uuid + " udid : " + udid_share);
        }

        PPLog.d("(compose result)ppplus udid is : " + udid_share + " (by jdoe)");

        return udid_share;

    }
    public static String getUdid_forDmq() {

        // Reads the app-local uuid without creating one, so when none was stored the result is ""
        // rather than a fresh id.
        String old_uuid = PPDeviceUtil.getAloneUuid_test();
        String udid_old = "";

        if (old_uuid == null) {
            PPLog.e("old uuid is empty");
        } else {
            udid_old = PPDeviceUtil.getUdid(old_uuid, PPDeviceUtil.getTelephonyDeviceId(PPBase.getAppContext(), "DEFAULT"));
        }

        PPLog.e("pplus", "getUdid shareUdid : " + shareUdid + " DMQ_old_uuid : " + old_uuid + " DMQ_old_udid : " + udid_old + " {FOR DMQ}");

        PPLog.d("(compose result)ppplus Old DMQ udid is : " + udid_old + " (by jdoe) {FOR DMQ}");

        return udid_old;
    }

    public static String getPhoneNumber() {
        if (phoneNumber == null) {
            phoneNumber = PPDeviceUtil.getMyNumber(PPBase.getAppContext());
        }
        return phoneNumber;
    }

    public static String getEmail() {
        if (email == null) {
            // Nothing in this class fills email from the device, so this always returns empty
            // text.
            email = "";
        }
        return email;
    }

    public static void setShareUdid(boolean shareUdid) {
        // An unchanged flag keeps the cached udid; a real change clears it so the next getUdid
        // recomputes from the other uuid source.
        if (PPDevice.shareUdid == shareUdid) {
            return;
        } else {
            PPDevice.shareUdid = shareUdid;
            udid = null;
        }
    }

    public static boolean getShareUdid() {
        return shareUdid;
    }
}
