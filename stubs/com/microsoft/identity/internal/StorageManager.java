// Stand-in for the native core's Java boundary (implemented in Java, called by the core); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

import java.util.ArrayList;
import java.util.HashSet;

public abstract class StorageManager {
    public abstract ReadCredentialsResponse readCredentials(String correlationId, String homeAccountId,
            String environment, String realm, String clientId, String accountClientId, String familyId,
            String scope, String claimsRequest, HashSet<CredentialTypeInternal> credentialTypes,
            TelemetryInternal telemetry);

    public abstract ErrorInternal writeCredentials(String correlationId, ArrayList<CredentialInternal> credentials,
            boolean deleteExpired, TelemetryInternal telemetry);

    public abstract ErrorInternal deleteCredentials(String correlationId, String homeAccountId, String environment,
            String realm, String clientId, String accountClientId, String familyId, String scopeToDelete,
            String claimsRequestToDelete, HashSet<CredentialTypeInternal> credentialTypes,
            TelemetryInternal telemetry);

    public abstract ReadAccountsResponse readAllAccounts(String correlationId, TelemetryInternal telemetry);

    public abstract ReadAccountsResponse readAllAdalAccounts(String correlationId);

    public abstract ReadAccountResponse readAccount(String correlationId, String homeAccountId, String environment,
            String realm, TelemetryInternal telemetry);

    public abstract ErrorInternal writeAccount(String correlationId, AccountInternal account,
            TelemetryInternal telemetry);

    public abstract ErrorInternal writeAccountMergeStringArraysUnion(String correlationId, AccountInternal account,
            TelemetryInternal telemetry);

    public abstract ErrorInternal writeAccountStringArraysDifference(String correlationId, AccountInternal account,
            TelemetryInternal telemetry);

    public abstract ErrorInternal deleteAccount(String correlationId, String homeAccountId, String environment,
            String realm, TelemetryInternal telemetry);

    public abstract AppMetadata readAppMetadata(String environment, String clientId, TelemetryInternal telemetry);

    public abstract void writeAppMetadata(AppMetadata appMetadata, TelemetryInternal telemetry);

    public abstract void clearStorageForTest();

    public abstract HashSet<String> readTrustedAuthority();

    public abstract EnvironmentInfo readAuthorityValidationEnvironment(String host, TelemetryInternal telemetry);

    public abstract ErrorInternal writeAuthorityValidationEnvironment(String host, EnvironmentInfo environmentInfo,
            TelemetryInternal telemetry);

    public abstract ErrorInternal deleteAuthorityValidationEnvironment(String host, TelemetryInternal telemetry);

    public abstract String getTelemetryPrefix();

    public abstract String readEnrollmentIdForUsername(String correlationId, String username);

    public abstract void updateAccountSignInState(String homeAccountId, String correlationId);

    public abstract void setFileLockTimeoutMs(int timeoutMs);
}
