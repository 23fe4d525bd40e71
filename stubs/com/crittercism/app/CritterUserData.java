// Stand-in for the Crittercism crash-report SDK: the data a CritterUserDataRequest answers with.
package com.crittercism.app;

public class CritterUserData {

    private final boolean crashedOnLastLoad;

    CritterUserData(boolean crashedOnLastLoad) {
        this.crashedOnLastLoad = crashedOnLastLoad;
    }

    public boolean crashedOnLastLoad() {
        return crashedOnLastLoad;
    }
}
