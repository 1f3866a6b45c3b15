// Stand-in for the native core's Java boundary (implemented in Java, called by the core); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

public abstract class SessionTransportKey {
    public abstract String getStkJwk();

    public abstract SessionKeyResult createSessionKeyFromJwe(String jwe, TelemetryInternal telemetry);
}
