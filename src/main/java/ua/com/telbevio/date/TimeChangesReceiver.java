/*
 * Starts an SNTP sync through SntpService.requestSync for every broadcast it receives, whatever
 * the intent holds.
 */
package ua.com.telbevio.date;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TimeChangesReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SntpService.requestSync();
    }
}
