// Stand-in for the native core's Java boundary (implemented by the core and handed in); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

public abstract class SsoTokenEventSink {
    public abstract void onComplete(SsoTokenResultInternal result);
}
