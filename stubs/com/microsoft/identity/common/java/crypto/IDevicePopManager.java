// Stand-in for the identity common library's device proof-of-possession key manager.
package com.microsoft.identity.common.java.crypto;

import java.net.URL;

public interface IDevicePopManager {
    /**
     * Signs an HTTP request description with the device PoP key and returns it as a compact
     * RS256 JWT.
     */
    String mintSignedHttpRequest(String httpMethod, long timestampMillis, URL requestUrl,
                                 String nonce, String clientClaims) throws Exception;
}
