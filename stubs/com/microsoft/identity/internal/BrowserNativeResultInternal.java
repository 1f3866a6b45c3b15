// Stand-in for the native core's Java boundary (a result record); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

public class BrowserNativeResultInternal {
    private final String mResult;

    private BrowserNativeResultInternal(final String result) {
        mResult = result;
    }

    public static BrowserNativeResultInternal create(final String result) {
        return new BrowserNativeResultInternal(result);
    }

    public String getResult() {
        return mResult;
    }
}
