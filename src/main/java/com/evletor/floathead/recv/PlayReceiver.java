package com.evletor.floathead.recv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evletor.floathead.Service.FloatingWidgetService;

/**
 * Receives the alarms and hands their msg (such as play_hskay) to the floating head's service.
 */
public class PlayReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent command = new Intent(FloatingWidgetService.FLOAT_RECV);
        command.setPackage(context.getPackageName());
        command.putExtra("COMMAND", intent.getStringExtra("msg"));
        context.sendBroadcast(command);
    }
}
