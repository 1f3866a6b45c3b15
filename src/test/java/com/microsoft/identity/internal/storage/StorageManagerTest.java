/*
 * Drives StorageManager against the Robolectric application context. Credentials of each type are
 * written, read back through filters and deleted. Accounts, app metadata, authority validation
 * data, managed restrictions and the Android platform defaults are checked as well. Shared
 * constants fix the home account id, environment and realm. The read helper always passes "cid"
 * and those constants, so each test varies only the client id, family id, scope and credential
 * types. Writes and deletes return null on success and an error carrying a tag on failure.
 */
package com.microsoft.identity.internal.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.microsoft.identity.internal.AccountInternal;
import com.microsoft.identity.internal.AppMetadata;
import com.microsoft.identity.internal.AuthorityType;
import com.microsoft.identity.internal.CredentialInternal;
import com.microsoft.identity.internal.CredentialTypeInternal;
import com.microsoft.identity.internal.EnvironmentInfoFactory;
import com.microsoft.identity.internal.ReadAccountResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {
    private static final String HOME = "uid.utid";
    private static final String ENV = "login.example.com";
    private static final String REALM = "utid";
    /**
     * Epoch seconds, computed once when the class loads. Expiries are offsets from it, such as NOW
     * + 3600 for an hour ahead or NOW - 10 for already expired.
     */
    private static final long NOW = System.currentTimeMillis() / 1000;

    private StorageManager mStorage;

    @Before
    public void setUp() {
        mStorage = new StorageManager(RuntimeEnvironment.getApplication());
    }

    private static HashSet<CredentialTypeInternal> types(final CredentialTypeInternal... types) {
        return new HashSet<>(Arrays.asList(types));
    }

    /**
     * Builds an access token with two scopes, cached at NOW, with additional JSON fields. Only the
     * client id, secret and expiry vary between callers.
     */
    private static CredentialInternal accessToken(final String clientId, final String secret, final long expiresOn) {
        return CredentialInternal.createAccessToken(HOME, ENV, REALM, clientId, "app://redirect", "user.read mail.read",
                NOW, expiresOn, 0L, 0L, secret, false, "", "", "", "", "{\"extra\":1}");
    }

    /**
     * Reads with the fixed home account, environment and realm plus the given filters. The tests
     * pass "" for family id and scope where they do not filter on them.
     */
    private ArrayList<CredentialInternal> read(final String clientId, final String familyId, final String scope,
                                               final CredentialTypeInternal... types) {
        return mStorage.readCredentials("cid", HOME, ENV, REALM, clientId, "", familyId, scope, null,
                types(types), null).getCredentials();
    }

    @Test
    public void writesReadsAndDeletesCredentials() {
        final ArrayList<CredentialInternal> credentials = new ArrayList<>(Arrays.asList(
                accessToken("client", "at-secret", NOW + 3600),
                CredentialInternal.createRefreshToken(HOME, ENV, "client", NOW, "rt-secret", "", "", 0L),
                CredentialInternal.createIdToken(HOME, ENV, REALM, "client", "app://redirect", NOW, "id-secret", ""),
                CredentialInternal.createPrimaryRefreshToken(HOME, ENV, "broker", "1", NOW, NOW + 90, "sk", "",
                        NOW, "3.0", "", "prt-secret", "")));
        // All four credential types are written in a single call.
        assertNull(mStorage.writeCredentials("cid", credentials, false, null));

        // Asking for one scope finds a token whose stored scope string holds two. calendars.read,
        // which the token does not have, finds nothing.
        final CredentialInternal at = read("client", "", "user.read", CredentialTypeInternal.OAUTH2_ACCESS_TOKEN).get(0);
        assertEquals("at-secret", at.getSecret());
        assertEquals("app://redirect", at.getRedirectUri());
        assertEquals("{\"extra\":1}", at.getAdditionalFieldsJson());
        assertEquals(NOW + 3600, at.getExpiresOn());
        assertEquals("rt-secret", read("client", "", "", CredentialTypeInternal.OAUTH2_REFRESH_TOKEN).get(0).getSecret());
        assertEquals("id-secret", read("client", "", "", CredentialTypeInternal.OIDC_ID_TOKEN).get(0).getSecret());
        // The primary refresh token was written for client "broker" but is found with client id
        // "other", so the client id does not restrict this type in the lookup. Its session key and
        // protocol version survive the round trip.
        final CredentialInternal prt = read("other", "", "", CredentialTypeInternal.OAUTH2_PRIMARY_REFRESH_TOKEN).get(0);
        assertEquals("sk", prt.getSessionKey());
        assertEquals("3.0", prt.getPrtProtocolVersion());
        assertTrue(read("client", "", "calendars.read", CredentialTypeInternal.OAUTH2_ACCESS_TOKEN).isEmpty());

        // Deleting access and refresh tokens leaves the id token of the same client in place.
        assertNull(mStorage.deleteCredentials("cid", HOME, ENV, REALM, "client", "", "", "user.read", null,
                types(CredentialTypeInternal.OAUTH2_ACCESS_TOKEN, CredentialTypeInternal.OAUTH2_REFRESH_TOKEN), null));
        assertTrue(read("client", "", "user.read", CredentialTypeInternal.OAUTH2_ACCESS_TOKEN,
                CredentialTypeInternal.OAUTH2_REFRESH_TOKEN).isEmpty());
        assertEquals(1, read("client", "", "", CredentialTypeInternal.OIDC_ID_TOKEN).size());
    }

    @Test
    public void familyRefreshTokenServesOtherClientsOfTheFamily() {
        // A family refresh token written for client-a is returned for client-b only when the read
        // names family "1". Without a family id, the same read finds nothing.
        assertNull(mStorage.writeCredentials("cid", new ArrayList<>(List.of(CredentialInternal.createFamilyRefreshToken(
                HOME, ENV, "client-a", "1", NOW, "frt-secret", "", "", 0L))), false, null));

        final ArrayList<CredentialInternal> found = read("client-b", "1", "", CredentialTypeInternal.OAUTH2_REFRESH_TOKEN);
        assertEquals("frt-secret", found.get(0).getSecret());
        assertEquals("1", found.get(0).getFamilyId());
        assertTrue(read("client-b", "", "", CredentialTypeInternal.OAUTH2_REFRESH_TOKEN).isEmpty());
    }

    @Test
    public void writingWithDeleteExpiredRemovesExpiredAccessTokens() {
        // The first write stores a token that has already expired. The second write passes true
        // for its flag and stores a fresh token, after which only the fresh one remains.
        mStorage.writeCredentials("cid", new ArrayList<>(List.of(accessToken("client", "old", NOW - 10))), false, null);
        assertNull(mStorage.writeCredentials("cid", new ArrayList<>(List.of(accessToken("client", "new", NOW + 3600)
        )), true, null));

        final ArrayList<CredentialInternal> remaining = read("client", "", "", CredentialTypeInternal.OAUTH2_ACCESS_TOKEN);
        assertEquals(1, remaining.size());
        assertEquals("new", remaining.get(0).getSecret());
        // Writing an empty list is rejected with an error tag rather than silently ignored.
        assertEquals(590874077, mStorage.writeCredentials("cid", new ArrayList<>(), false, null).getTag());
    }

    @Test
    public void writesReadsAndDeletesAccounts() {
        // The authority type and the additional JSON fields must both survive the round trip.
        final AccountInternal account = AccountInternal.create(HOME, ENV, REALM, "uid", AuthorityType.MS_STS,
                "user@example.com", "Given", "Family", "", "Given Family", "", "client-info", new HashMap<>(), 0L,
                "", "", "{\"fpcid\":\"x\"}");
        assertNull(mStorage.writeAccount("cid", account, null));

        final AccountInternal read = mStorage.readAccount("cid", HOME, ENV, REALM, null).getAccount();
        assertEquals("user@example.com", read.getUsername());
        assertEquals(AuthorityType.MS_STS, read.getAuthorityType());
        assertEquals("{\"fpcid\":\"x\"}", read.getAdditionalFieldsJson());
        assertEquals(1, mStorage.readAllAccounts("cid", null).getAccounts().size());

        assertNull(mStorage.deleteAccount("cid", HOME, ENV, REALM, null));
        // After a delete, reading the account returns neither an account nor an error, so absence
        // is not a failure.
        final ReadAccountResponse missing = mStorage.readAccount("cid", HOME, ENV, REALM, null);
        assertNull(missing.getError());
        assertNull(missing.getAccount());
        // A null account, the string-array union write and the string-array difference write each
        // fail with their own tag.
        assertEquals(590874081, mStorage.writeAccount("cid", null, null).getTag());
        assertEquals(522303713, mStorage.writeAccountMergeStringArraysUnion("cid", account, null).getTag());
        assertEquals(507318682, mStorage.writeAccountStringArraysDifference("cid", account, null).getTag());
    }

    @Test
    public void storesAppMetadataAndAuthorityValidation() {
        // Missing app metadata reads as null, unlike authority validation data, which reads as an
        // empty JSON string.
        assertNull(mStorage.readAppMetadata(ENV, "client", null));
        mStorage.writeAppMetadata(AppMetadata.create(ENV, "client", "1", "{\"a\":2}"), null);
        final AppMetadata metadata = mStorage.readAppMetadata(ENV, "client", null);
        assertEquals("1", metadata.getFamilyId());
        assertEquals("{\"a\":2}", metadata.getAdditionalFieldsJson());

        assertEquals("", mStorage.readAuthorityValidationEnvironment("host", null).getJsonString());
        assertNull(mStorage.writeAuthorityValidationEnvironment("host",
                EnvironmentInfoFactory.createFromJsonString("{\"cloud\":1}"), null));
        assertEquals("{\"cloud\":1}", mStorage.readAuthorityValidationEnvironment("host", null).getJsonString());
        assertNull(mStorage.deleteAuthorityValidationEnvironment("host", null));
        assertEquals("", mStorage.readAuthorityValidationEnvironment("host", null).getJsonString());
        // Empty environment info and an empty host are both rejected with non-null errors.
        assertNotNull(mStorage.writeAuthorityValidationEnvironment("host", EnvironmentInfoFactory.createEmpty(), null));
        assertNotNull(mStorage.deleteAuthorityValidationEnvironment("", null));
    }

    @Test
    public void readsTrustedAuthoritiesFromRestrictions() {
        final android.os.Bundle restrictions = new android.os.Bundle();
        // The restriction list contains a duplicate, and the read must return each authority once
        // as a set.
        restrictions.putStringArrayList("setAuthorityValidationPreferences",
                new ArrayList<>(List.of("https://a.example", "https://a.example", "https://b.example")));
        org.robolectric.Shadows.shadowOf((android.content.RestrictionsManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);

        assertEquals(new HashSet<>(List.of("https://a.example", "https://b.example")), mStorage.readTrustedAuthority());
    }

    @Test
    public void platformSettingsTakeAndroidDefaults() {
        // On this platform the telemetry prefix and enrollment id are empty. The sign-in state,
        // lock timeout and flight updates only have to complete without throwing.
        assertEquals("", mStorage.getTelemetryPrefix());
        assertEquals("", mStorage.readEnrollmentIdForUsername("cid", "alice@contoso.com"));
        mStorage.updateAccountSignInState(HOME, "cid");
        mStorage.setFileLockTimeoutMs(10);
        mStorage.updateFlights();
        // After these calls, the key loader's skip-invalidation flag must be set.
        assertTrue(com.microsoft.identity.common.crypto.AndroidWrappedKeyLoader.sSkipKeyInvalidationCheck);
        try {
            // Reading ADAL accounts is unsupported and must throw; reaching fail means the call
            // returned instead.
            mStorage.readAllAdalAccounts("cid");
            org.junit.Assert.fail();
        } catch (UnsupportedOperationException expected) {
        }
    }
}
