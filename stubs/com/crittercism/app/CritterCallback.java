// Stand-in for the Crittercism crash-report SDK: receives the answer of a CritterUserDataRequest.
package com.crittercism.app;

public interface CritterCallback {
    void onCritterDataReceived(CritterUserData userData);
}
