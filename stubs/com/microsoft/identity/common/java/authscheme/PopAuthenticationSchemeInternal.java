// Stand-in for the identity common library's proof-of-possession scheme: the HTTP request to sign
// and the device key and clock that sign it.
package com.microsoft.identity.common.java.authscheme;

import com.microsoft.identity.common.java.crypto.IDevicePopManager;
import com.microsoft.identity.common.java.util.IClockSkewManager;

import java.net.URL;

public class PopAuthenticationSchemeInternal extends AbstractAuthenticationScheme {
    private final IClockSkewManager mClockSkewManager;
    private final IDevicePopManager mDevicePopManager;
    private final String mHttpMethod;
    private final URL mUrl;
    private final String mNonce;
    private final String mClientClaims;

    public PopAuthenticationSchemeInternal(final IClockSkewManager clockSkewManager,
                                           final IDevicePopManager devicePopManager,
                                           final String httpMethod,
                                           final URL url,
                                           final String nonce,
                                           final String clientClaims) {
        super("PoP");
        mClockSkewManager = clockSkewManager;
        mDevicePopManager = devicePopManager;
        mHttpMethod = httpMethod;
        mUrl = url;
        mNonce = nonce;
        mClientClaims = clientClaims;
    }

    /** The signed HTTP request for this scheme, timed by the skew-corrected clock. */
    public String mintSignedHttpRequest() throws Exception {
        return mDevicePopManager.mintSignedHttpRequest(mHttpMethod,
                mClockSkewManager.getAdjustedReferenceTime(), mUrl, mNonce, mClientClaims);
    }
}
