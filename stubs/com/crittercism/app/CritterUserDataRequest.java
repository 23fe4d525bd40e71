// Stand-in for the Crittercism crash-report SDK: asks about the last launch. makeRequest calls
// back at once, from the note of a crash that Crittercism.initialize left on the last launch.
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
        callback.onCritterDataReceived(new CritterUserData(Crittercism.takeCrashOnLastLoad()));
    }
}
