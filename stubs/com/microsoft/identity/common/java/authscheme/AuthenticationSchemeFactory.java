// Stand-in for the identity common library's authentication scheme factory.
package com.microsoft.identity.common.java.authscheme;

import com.microsoft.identity.common.java.exception.ClientException;
import com.microsoft.identity.common.java.interfaces.IPlatformComponents;

public final class AuthenticationSchemeFactory {
    private AuthenticationSchemeFactory() {
    }

    /** The scheme to use on this platform; a PoP scheme needs a device PoP key. */
    public static AbstractAuthenticationScheme createScheme(final IPlatformComponents components,
                                                            final AbstractAuthenticationScheme scheme)
            throws ClientException {
        if (scheme instanceof PopAuthenticationSchemeInternal
                && (components == null || components.getDefaultDevicePopManager() == null)) {
            throw new ClientException("no_device_pop_key", "No device PoP key manager on this platform.");
        }
        return scheme;
    }
}
