// Stand-in for the native core's Java boundary (a record); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

import java.net.URI;

public class Authority {
    private static final String CONSUMERS_TENANT_ID = "9188040d-6c67-4c5b-b112-36a304b66dad";

    private final URI mAuthorityUri;
    private final AuthorityType mType;

    public Authority(final URI authorityUri, final AuthorityType type) {
        mAuthorityUri = authorityUri;
        mType = type;
    }

    public URI getAuthorityUri() {
        return mAuthorityUri;
    }

    public AuthorityType getType() {
        return mType;
    }

    /** The first path segment of the authority, such as "common" or a tenant id; null when absent. */
    public String getRealm() {
        final String path = mAuthorityUri.getPath();
        if (path == null) {
            return null;
        }
        for (final String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                return segment;
            }
        }
        return null;
    }

    public boolean hasConsumerRealm() {
        final String realm = getRealm();
        return "consumers".equalsIgnoreCase(realm) || CONSUMERS_TENANT_ID.equalsIgnoreCase(realm);
    }
}
