/*
 * Declares a service that accepts no binding, as onBind always returns null.
 */
package com.melririx.message;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HeadlessSmsSendService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
