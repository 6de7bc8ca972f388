// Stand-in for the licensing library's checker (the library is not served here): a licence
// server that always refuses.
package com.google.android.vending.licensing;

public class LicenseChecker {
    public static final int NOT_LICENSED = 0x0231;

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(NOT_LICENSED);
    }

    public synchronized void onDestroy() {
    }
}
