// Stand-in for the native core's Java boundary (implemented in Java, called by the core); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

public abstract class SessionKey {
    public abstract SessionKeyData createVerifySignature(byte[] context, String message, TelemetryInternal telemetry);

    public abstract SessionKeyData decryptUsingAuthenticatedAes(byte[] secretText, byte[] context,
            byte[] initializationVector, byte[] authenticationTag, byte[] additionalAuthenticatedData,
            TelemetryInternal telemetry);

    public abstract String getRaw();
}
