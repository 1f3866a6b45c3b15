// Stand-in for the native core's Java boundary (implemented in Java, called by the core); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

public abstract class SessionKeyFactory {
    public abstract SessionTransportKeyResult generateSessionTransportKey();

    public abstract SessionTransportKeyResult loadSessionTransportKey(String keyId, String keyData, String tenantId,
            TelemetryInternal telemetry);

    public abstract SessionKeyResult generateSessionKeyFromBytes(byte[] bytes);

    public abstract boolean isPersisted();

    public abstract SessionKeyResult generateSessionKeyFromString(String rawSessionKey);
}
