// Stand-in for the Crittercism crash-report SDK: asks about the last launch. With no service
// there is no crash record, so makeRequest calls back at once with crashedOnLastLoad() false.
package com.crittercism.app;

public class CritterUserDataRequest {

    private final CritterCallback callback;

    public CritterUserDataRequest(CritterCallback callback) {
        this.callback = callback;
    }

    public CritterUserDataRequest requestDidCrashOnLastLoad() {
        return this;
    }

    public void makeRequest() {
        callback.onCritterDataReceived(new CritterUserData(false));
    }
}
