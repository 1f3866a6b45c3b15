// Stand-in for the native core's Java boundary (a record); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

public class SsoTokenItemInternal {
    private final String mName;
    private final String mContent;

    public SsoTokenItemInternal(final String name, final String content) {
        mName = name;
        mContent = content;
    }

    public String getName() {
        return mName;
    }

    public String getContent() {
        return mContent;
    }
}
