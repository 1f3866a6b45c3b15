// Stand-in for the identity common library's account and credential store interface.
package com.microsoft.identity.common.java.cache;

import com.microsoft.identity.common.java.dto.AccountRecord;
import com.microsoft.identity.common.java.dto.Credential;
import com.microsoft.identity.common.java.dto.CredentialType;

import java.util.List;

public interface IAccountCredentialCache {
    void saveAccount(AccountRecord account);

    void saveCredential(Credential credential);

    /** Every stored account, in a new mutable list. */
    List<AccountRecord> getAccounts();

    /** Every stored credential, in a new mutable list. */
    List<Credential> getCredentials();

    /** Same as the 12-argument form with mustMatchExactClaims false. */
    List<Credential> getCredentialsFilteredBy(
            String homeAccountId,
            String environment,
            CredentialType credentialType,
            String clientId,
            String applicationIdentifier,
            String mamEnrollmentIdentifier,
            String realm,
            String target,
            String authScheme,
            String requestedClaims,
            List<Credential> inputCredentials);

    /**
     * The credentials of inputCredentials that pass every non-null filter, in a new mutable list.
     */
    List<Credential> getCredentialsFilteredBy(
            String homeAccountId,
            String environment,
            CredentialType credentialType,
            String clientId,
            String applicationIdentifier,
            String mamEnrollmentIdentifier,
            String realm,
            String target,
            String authScheme,
            String requestedClaims,
            boolean mustMatchExactClaims,
            List<Credential> inputCredentials);

    boolean removeAccount(AccountRecord account);

    boolean removeCredential(Credential credential);

    void clearAll();
}
