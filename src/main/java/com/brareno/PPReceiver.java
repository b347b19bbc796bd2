package com.brareno;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.brareno.badge.PPBadge;
import com.brareno.badge.internal.PPBadgeImpl;
import com.brareno.base.PPBase;
import com.brareno.base.manager.PPLoggerManager;
import com.brareno.base.util.PPLogger;
import com.brareno.core.internal.util.PPLog;
import com.brareno.push.PPPush;
import com.brareno.push.PPPushLocal;
import com.brareno.push.internal.PPPushImpl;
import com.brareno.push.internal.PPPushLocalImpl;
import com.brareno.ui.internal.Utility;

/**
 * A WakefulBroadcastReceiver, handling boot, local push, push click and badge actions. Any other
 * action is ignored.
 */
public class PPReceiver extends WakefulBroadcastReceiver {
    private static PPLogger logger = PPLoggerManager.getLogger(PPReceiver.class);

    private static final String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
    private static final String ACTION_REFERRER = "com.android.vending.INSTALL_REFERRER";

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.d("receive action : %s", intent.getAction());
        // Runs before any action branch and outside the try, because the receiver may start in a
        // fresh process, such as after boot.
        PPBase.initialize(context);
        // Exceptions from any branch are logged and swallowed, so one failing action does not
        // crash the receiver.
        try {
            // Alarms do not survive a reboot, so pending local pushes and badges are registered
            // again here.
            if (ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                // 부팅시 호출되야 하는 내용들
                ((PPPushLocalImpl)PPPushLocal.Factory.getInstance()).reRegisterPush(context);
                ((PPBadgeImpl)PPBadge.Factory.getInstance()).reRegisterBadge(context);
            } else if ("com.brareno.push.local".equals(intent.getAction())) {
                // When local push is not allowed, this returns before removePushMsg, so the stored
                // entry for push_id is kept.
                if (!Utility.isLocalPushAllow(context)) {
                    PPLog.d("pplus_gcm", "Local Push Allow : false");
                    return;
                }
                ((PPPushImpl) PPPush.Factory.getInstance()).notifyPush(context, intent.getStringExtra("message"), "local");
                ((PPPushLocalImpl) PPPushLocal.Factory.getInstance()).removePushMsg(intent.getIntExtra("push_id", 0));  // delete pushID
            } else if ("com.brareno.push.click".equals(intent.getAction())) {
                PPLog.e("푸시 클릭함");
                ((PPPushImpl) PPPush.Factory.getInstance()).clickPush(context, intent.getStringExtra("push_click_info"));
            } else if ("com.brareno.badge".equals(intent.getAction())) {
                ((PPBadgeImpl)PPBadge.Factory.getInstance()).notifyBadgeCount(context, intent.getIntExtra("badge_count", 0));
            }
        } catch (Exception e) {
            logger.e("Receiver Error : ", e);
        }
    }
}
