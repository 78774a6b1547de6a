// Stand-in for Umeng's Meizu push channel receiver (org.android.agoo.mezu): a plain stand-in for
// that push service; it receives nothing here.
package org.android.agoo.mezu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MeizuPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
