// Stand-in for the identity common library's description of a broker app.
package com.microsoft.identity.common.internal.broker;

public class BrokerData {
    private final String mPackageName;

    public BrokerData(final String packageName) {
        mPackageName = packageName;
    }

    public String getPackageName() {
        return mPackageName;
    }
}
