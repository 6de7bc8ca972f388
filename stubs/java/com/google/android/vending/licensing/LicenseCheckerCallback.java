// Stand-in for the licensing library's callback interface (the library is not served here).
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    public void allow(int reason);

    public void dontAllow(int reason);

    public void applicationError(int errorCode);
}
