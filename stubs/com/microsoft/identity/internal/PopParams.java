// Stand-in for the native core's Java boundary (a record); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

public class PopParams {
    private final String mHttpMethod;
    private final String mUriHost;
    private final String mUriPath;
    private final String mNonce;

    public PopParams(final String httpMethod, final String uriHost, final String uriPath, final String nonce) {
        mHttpMethod = httpMethod;
        mUriHost = uriHost;
        mUriPath = uriPath;
        mNonce = nonce;
    }

    public String getHttpMethod() {
        return mHttpMethod;
    }

    public String getUriHost() {
        return mUriHost;
    }

    public String getUriPath() {
        return mUriPath;
    }

    public String getNonce() {
        return mNonce;
    }
}
