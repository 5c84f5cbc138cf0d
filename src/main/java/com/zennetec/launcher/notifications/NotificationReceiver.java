/*
 * Starts NotificationsService once the device reports that booting has completed; any other
 * broadcast is ignored.
 */
package com.zennetec.launcher.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

/**
 * Broadcast receiver for service launch at system startup.
 */
public final class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent arg) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(arg, "arg");
        String action = arg.getAction();
        // The null check keeps broadcasts without an action from starting the service.
        if (action != null && Intrinsics.areEqual(action, "android.intent.action.BOOT_COMPLETED")) {
            Intent intent = new Intent(context, NotificationsService.class);
            context.startService(intent);
        }
    }
}
