/*
 * Converts between the cache record objects (AccountRecord and the access, refresh, primary
 * refresh and ID token records) and the AccountInternal and CredentialInternal objects, in both
 * directions. Going inward, string timestamps become longs through parseLong, which yields 0 for
 * missing or unparsable text, and each record's additional fields map is serialized to a JSON
 * string with the redirect_uri entry split out. Going outward, credentialFromCredentialInternal
 * picks a builder by credential type, timestamps of 0 or less are left unset, and
 * getAdditionalFieldsMap rebuilds the map, restoring redirect_uri when one is given. Authority
 * types map to and from fixed strings, and anything unrecognized becomes OTHER. The class keeps no
 * instance fields.
 */
package com.microsoft.identity.internal.storage;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.microsoft.identity.common.java.dto.AccessTokenRecord;
import com.microsoft.identity.common.java.dto.AccountRecord;
import com.microsoft.identity.common.java.dto.Credential;
import com.microsoft.identity.common.java.dto.CredentialType;
import com.microsoft.identity.common.java.dto.IdTokenRecord;
import com.microsoft.identity.common.java.dto.PrimaryRefreshTokenRecord;
import com.microsoft.identity.common.java.dto.RefreshTokenRecord;
import com.microsoft.identity.common.java.util.StringUtil;
import com.microsoft.identity.common.logging.Logger;
import com.microsoft.identity.internal.AccountInternal;
import com.microsoft.identity.internal.AuthorityType;
import com.microsoft.identity.internal.CredentialInternal;
import com.microsoft.identity.internal.CredentialTypeInternal;

import java.util.HashMap;
import java.util.Map;

/**
 * Responsible for transforming Storage domain objects into MSAL storage model objects and vice versa.
 */
public class StorageAdapter {
    /**
     * Log tag shared by every method here; methods append their own ":name" suffix to it.
     */
    private static final String TAG = StorageAdapter.class.getName();

    /**
     * Key that getAdditionalFieldsJson pulls out of the additional fields map and
     * getAdditionalFieldsMap puts back, so both sides must use this same spelling.
     */
    private static final String REDIRECT_URI = "redirect_uri";

    /**
     * Strings stored in AccountRecord's authority type field; getAuthorityType and
     * getAuthorityTypeAsString translate each one to and from an AuthorityType value.
     */
    private static final String AUTHORITY_TYPE_MS_STS = "MSSTS";
    private static final String AUTHORITY_TYPE_ADFS = "ADFS";
    private static final String AUTHORITY_TYPE_AAD_V1 = "AAD_V1";
    private static final String AUTHORITY_TYPE_MSA = "MSA";
    private static final String AUTHORITY_TYPE_OTHER = "Other";

    /**
     * Transforms the passed in account record data transfer object into an internal representation of the
     * account
     * @param accountRecord the account record
     * @return The internal account representation
     */
    public AccountInternal accountInternalFromAccountRecord(@NonNull final AccountRecord accountRecord) {
        // Optional name and id fields are turned from null into "" before creation, while home
        // account id, environment, realm, local account id and username pass through unchanged.
        // The new HashMap, 0L and the two empty strings are fixed values for slots not taken from
        // the record. Only the JSON half of the additional fields pair is used, so a redirect_uri
        // entry on the account is not carried into the internal form.
        return AccountInternal.create(
                accountRecord.getHomeAccountId(),
                accountRecord.getEnvironment(),
                accountRecord.getRealm(),
                accountRecord.getLocalAccountId(),
                getAuthorityType(accountRecord.getAuthorityType()),
                accountRecord.getUsername(),
                convertToEmptyIfNull(accountRecord.getFirstName()),
                convertToEmptyIfNull(accountRecord.getFamilyName()),
                convertToEmptyIfNull(accountRecord.getMiddleName()),
                convertToEmptyIfNull(accountRecord.getName()),
                convertToEmptyIfNull(accountRecord.getAlternativeAccountId()),
                convertToEmptyIfNull(accountRecord.getClientInfo()),
                new HashMap<>(),
                0L,
                "",
                "",
                getAdditionalFieldsJson(accountRecord.getAdditionalFields()).first
        );
    }

    /**
     * Converts an AccountInternal representation of a cached account into an
     * AccountRecord object
     * @param cachedAccount the cached account
     * @return AccountRecord object.
     */
    public AccountRecord accountRecordFromAccountInternal(@NonNull final AccountInternal cachedAccount) {
        AccountRecord account = new AccountRecord();
        // Copies fields one-to-one; the only conversion is the authority type, which becomes one
        // of the fixed strings above.
        account.setHomeAccountId(cachedAccount.getHomeAccountId());
        account.setEnvironment(cachedAccount.getEnvironment());
        account.setRealm(cachedAccount.getRealm());
        account.setLocalAccountId(cachedAccount.getLocalAccountId());
        account.setAuthorityType(getAuthorityTypeAsString(cachedAccount.getAuthorityType()));
        account.setUsername(cachedAccount.getUsername());
        account.setFirstName(cachedAccount.getGivenName());
        account.setFamilyName(cachedAccount.getFamilyName());
        account.setMiddleName(cachedAccount.getMiddleName());
        account.setName(cachedAccount.getName());
        account.setAlternativeAccountId(cachedAccount.getAlternativeAccountId());
        account.setClientInfo(cachedAccount.getClientInfo());
        // No redirect URI is passed, so the rebuilt map holds only what the stored JSON contains,
        // and an empty or absent JSON gives an empty map rather than null.
        account.setAdditionalFields(getAdditionalFieldsMap(cachedAccount.getAdditionalFieldsJson(), null));
        return account;
    }

    /**
     * Performs the credential transform operation from our external AccessTokenRecord representation
     * to our internal CredentialInternal representation.
     * @param in the AccessTokenRecord object
     * @return The CredentialInternal objet representing the cached access token
     */
    CredentialInternal credentialInternalFromAccessToken(@NonNull final AccessTokenRecord in) {
        final String methodName = ":credentialInternalFromAccessToken";
        Logger.verbose(
                TAG + methodName,
                "Adapting as Access Token Credential"
        );

        // Store the additional fields as JSON, with the "redirect_uri" split out and passed separately.
        Pair<String, String> additionalFieldsPair = getAdditionalFieldsJson(in.getAdditionalFields());
        // For additional fields {"a":1,"redirect_uri":"x"} the pair is ("{\"a\":1}", "x"); a null
        // map gives ("", "").
        String additionalFieldsJson = additionalFieldsPair.first;
        String redirectUri = additionalFieldsPair.second;

        // Every string argument goes through convertToEmptyIfNull, so the internal access token
        // never holds a null string here. Missing or non-numeric timestamps arrive as 0 from
        // parseLong.
        return CredentialInternal.createAccessToken(
                convertToEmptyIfNull(in.getHomeAccountId()),
                convertToEmptyIfNull(in.getEnvironment()),
                convertToEmptyIfNull(in.getRealm()),
                convertToEmptyIfNull(in.getClientId()),
                convertToEmptyIfNull(redirectUri),
                convertToEmptyIfNull(in.getTarget()),
                parseLong(in.getCachedAt()),
                parseLong(in.getExpiresOn()),
                parseLong(in.getRefreshOn()),
                parseLong(in.getExtendedExpiresOn()),
                convertToEmptyIfNull(in.getSecret()),
                "pop".equalsIgnoreCase(in.getAccessTokenType()),
                convertToEmptyIfNull(in.getKid()),
                convertToEmptyIfNull(in.getRequestedClaims()),
                "",
                "",
                convertToEmptyIfNull(additionalFieldsJson)
        );
    }


    /**
     * Performs the credential transform operation from our external RefreshTokenRecord representation
     * to our internal CredentialInternal representation.
     * @param in the RefreshTokenRecord object
     * @return The CredentialInternal objet representing the cached refresh token
     */
    CredentialInternal credentialInternalFromRefreshToken(@NonNull final RefreshTokenRecord in) {
        final String methodName = ":credentialInternalFromRefreshToken";
        // TextUtils.isEmpty treats both null and "" as empty, so only a record with real family id
        // text is stored as a family refresh token.
        if (!TextUtils.isEmpty(in.getFamilyId())) {
            Logger.verbose(
                    TAG + methodName,
                    "Adapting as Family Refresh Token Credential with family id: " + in.getFamilyId()
            );
            // Unlike the access token path, the string values here are passed through without
            // null-to-empty conversion, and the realm and target of the record are not among the
            // arguments.
            return CredentialInternal.createFamilyRefreshToken(
                    in.getHomeAccountId(),
                    in.getEnvironment(),
                    in.getClientId(),
                    in.getFamilyId(),
                    parseLong(in.getCachedAt()),
                    in.getSecret(),
                    getAdditionalFieldsJson(in.getAdditionalFields()).first,
                    "",
                    0L
            );
        } else {
            Logger.verbose(
                    TAG + methodName,
                    "Adapting as Refresh Token Credential"
            );
            // Same arguments as the family case minus the family id; the trailing "" and 0L are
            // fixed values for slots not taken from the record.
            return CredentialInternal.createRefreshToken(
                    in.getHomeAccountId(),
                    in.getEnvironment(),
                    in.getClientId(),
                    parseLong(in.getCachedAt()),
                    in.getSecret(),
                    getAdditionalFieldsJson(in.getAdditionalFields()).first,
                    "",
                    0L
            );
        }
    }

    /**
     * Performs the credential transform operation from our external PrimaryRefreshToken representation
     * to our internal CredentialInternal representation.
     * @param in the PrimaryRefreshTokenRecord object
     * @return The CredentialInternal objet representing the cached Primary Refresh Token.
     */
    CredentialInternal credentialInternalFromPrimaryRefreshToken(@NonNull final PrimaryRefreshTokenRecord in) {
        final String methodName = ":credentialInternalFromPrimaryRefreshToken";
        Logger.verbose(
                TAG + methodName,
                "Adapting as Primary Refresh Token credential"
        );

        // Cached-at, expiry and session key rolling date are all parsed with parseLong, so each
        // becomes 0 when the record leaves it unset. The two "" arguments are fixed values, not
        // taken from the record.
        return CredentialInternal.createPrimaryRefreshToken(
                in.getHomeAccountId(),
                in.getEnvironment(),
                in.getClientId(),
                in.getFamilyId(),
                parseLong(in.getCachedAt()),
                parseLong(in.getExpiresOn()),
                in.getSessionKey(),
                "",
                parseLong(in.getSessionKeyRollingDate()),
                in.getPrtProtocolVersion(),
                "",
                in.getSecret(),
                getAdditionalFieldsJson(in.getAdditionalFields()).first
        );
    }

    /**
     * Performs the credential transform operation from our external IdToken representation
     * to our internal CredentialInternal representation.
     * @param in the IdTokenRecord object
     * @return The CredentialInternal objet representing the cached Id Token
     */
    CredentialInternal credentialInternalFromIdToken(@NonNull final IdTokenRecord in) {
        final String methodName = ":credentialInternalFromIdToken";
        Logger.verbose(
                TAG + methodName,
                "Adapting as Id Token Credential"
        );

        // The redirect URI travels inside the ID token's additional fields and is split out here
        // the same way as for access tokens.
        Pair<String, String> additionalFieldsPair = getAdditionalFieldsJson(in.getAdditionalFields());
        String additionalFieldsJson = additionalFieldsPair.first;
        String redirectUri = additionalFieldsPair.second;

        // Only the redirect URI and the JSON are converted from null to ""; the other strings are
        // passed as the record holds them.
        return CredentialInternal.createIdToken(
                in.getHomeAccountId(),
                in.getEnvironment(),
                in.getRealm(),
                in.getClientId(),
                convertToEmptyIfNull(redirectUri),
                parseLong(in.getCachedAt()),
                in.getSecret(),
                convertToEmptyIfNull(additionalFieldsJson)
        );
    }

    /**
     * Transform a CredentialInternal object to a Credential object.
     * @param in     The CredentialInternal objet representing the cached Access / Id / Refresh / PRT token
     * @return The Credential object, or null for an unexpected credential type
     */
    Credential credentialFromCredentialInternal(
            @NonNull final CredentialInternal in) {
        final String methodName = ":credentialFromCredentialInternal";
        Logger.verbose(
                TAG + methodName,
                "Credential type to transform: " + in.getCredentialType().name()
        );

        // Bearer and PoP access tokens share one builder, which tells them apart again by the
        // credential type.
        if (in.getCredentialType() == CredentialTypeInternal.OAUTH2_ACCESS_TOKEN ||
            in.getCredentialType() == CredentialTypeInternal.OAUTH2_POP_ACCESS_TOKEN) {
            return accessTokenRecordFromCredentialInternal(in);
        } else if (in.getCredentialType() == CredentialTypeInternal.OAUTH2_REFRESH_TOKEN) {
            return refreshTokenRecordFromCredentialInternal(in);
        } else if (in.getCredentialType() == CredentialTypeInternal.OIDC_ID_TOKEN) {
            return idTokenRecordFromCredentialInternal(in);
        } else if (in.getCredentialType() == CredentialTypeInternal.OAUTH2_PRIMARY_REFRESH_TOKEN) {
            return primaryRefreshTokenFromCredentialInternal(in);
        } else {
            Logger.warn(
                    TAG + methodName,
                    "Unexpected credential type : " + in.getCredentialType().name() + " returning null"
            );
            // Callers must be ready for null, which comes back for any credential type not matched
            // by the branches above.
            return null;
        }
    }

    /**
     * Transform a CredentialInternal into a AccessTokenRecord object for storing into local cache
     * @param in     The CredentialInternal representation of the AccessTokenRecord.
     * @return The AccessTokenRecord object that should be saved into the cache
     */
    private AccessTokenRecord accessTokenRecordFromCredentialInternal(
            @NonNull final CredentialInternal in
    ) {
        // The PoP choice sets three values together: the stored credential type name, the token
        // type text and the key id, which is null for bearer tokens.
        final boolean popCredential = in.getCredentialType() == CredentialTypeInternal.OAUTH2_POP_ACCESS_TOKEN;

        final String credentialTypeString;
        final String accessTokenType;
        final String reqCnfKid;

        if (popCredential) {
            // For example, an OAUTH2_POP_ACCESS_TOKEN becomes credential type
            // AccessToken_With_AuthScheme, token type "pop" and the pop key id as kid.
            credentialTypeString = CredentialType.AccessToken_With_AuthScheme.name();
            accessTokenType = "pop";
            reqCnfKid = in.getPopKeyId();
        } else {
            credentialTypeString = CredentialType.AccessToken.name();
            accessTokenType = "Bearer";
            reqCnfKid = null;
        }

        // key attributes for internal cache
        final AccessTokenRecord accessTokenRecord = new AccessTokenRecord();
        accessTokenRecord.setSecret(in.getSecret());
        accessTokenRecord.setCredentialType(credentialTypeString);
        accessTokenRecord.setAccessTokenType(accessTokenType);
        accessTokenRecord.setHomeAccountId(in.getHomeAccountId());
        accessTokenRecord.setRealm(in.getRealm());
        accessTokenRecord.setEnvironment(in.getEnvironment());
        // Expiry is always written, so an internal value of 0 (as parseLong yields for a missing
        // expiry) is stored as "0" rather than left out.
        accessTokenRecord.setExpiresOn(String.valueOf(in.getExpiresOn()));
        accessTokenRecord.setClientId(in.getClientId());
        accessTokenRecord.setTarget(in.getTarget());
        accessTokenRecord.setKid(reqCnfKid);
        accessTokenRecord.setRequestedClaims(in.getRequestedClaims());

        // Optional attributes for internal cache
        if (in.getExtendedExpiresOn() > 0L) {
            accessTokenRecord.setExtendedExpiresOn(String.valueOf(in.getExtendedExpiresOn()));
        }

        if (in.getRefreshOn() > 0L) {
            accessTokenRecord.setRefreshOn(String.valueOf(in.getRefreshOn()));
        }

        if (in.getCachedAt() > 0L) {
            accessTokenRecord.setCachedAt(String.valueOf(in.getCachedAt()));
        }

        // Passing the internal redirect URI puts redirect_uri back into the map that
        // credentialInternalFromAccessToken split it out of.
        accessTokenRecord.setAdditionalFields(getAdditionalFieldsMap(in.getAdditionalFieldsJson(), in.getRedirectUri()));
        return accessTokenRecord;
    }

    /**
     * Transform a CredentialInternal into a PrimaryRefreshTokenRecord
     * @param in     The CredentialInternal representation of the PrimaryRefreshTokenRecord.
     * @return The PrimaryRefreshTokenRecord object that should be saved into the cache
     */
    private PrimaryRefreshTokenRecord primaryRefreshTokenFromCredentialInternal(
            @NonNull final CredentialInternal in
    ) {
        final PrimaryRefreshTokenRecord primaryRefreshTokenRecord = new PrimaryRefreshTokenRecord();
        // key attributes for internal cache
        primaryRefreshTokenRecord.setSecret(in.getSecret());
        // Always stored as the PrimaryRefreshToken type; the realm and target of the internal
        // credential are not copied.
        primaryRefreshTokenRecord.setCredentialType(CredentialType.PrimaryRefreshToken.name());
        primaryRefreshTokenRecord.setHomeAccountId(in.getHomeAccountId());
        primaryRefreshTokenRecord.setFamilyId(in.getFamilyId());
        primaryRefreshTokenRecord.setEnvironment(in.getEnvironment());
        primaryRefreshTokenRecord.setClientId(in.getClientId());

        // Optional attributes for internal cache
        if (in.getCachedAt() > 0L) {
            primaryRefreshTokenRecord.setCachedAt(String.valueOf(in.getCachedAt()));
        }

        if (in.getExpiresOn() > 0L) {
            primaryRefreshTokenRecord.setExpiresOn(String.valueOf(in.getExpiresOn()));
        }

        // Session key and protocol version are copied unconditionally, while the rolling date
        // follows the same positive-only rule as the times above.
        primaryRefreshTokenRecord.setSessionKey(in.getSessionKey());
        primaryRefreshTokenRecord.setPrtProtocolVersion(in.getPrtProtocolVersion());

        if (in.getSessionKeyRollingDate() > 0L) {
            primaryRefreshTokenRecord.setSessionKeyRollingDate(String.valueOf(in.getSessionKeyRollingDate()));
        }

        primaryRefreshTokenRecord.setAdditionalFields(getAdditionalFieldsMap(in.getAdditionalFieldsJson(), null));
        return primaryRefreshTokenRecord;
    }

    /**
     * Transform a CredentialInternal into a RefreshTokenRecord
     * @param in     The CredentialInternal representation of the RefreshTokenRecord.
     * @return The RefreshTokenRecord object that should be saved into the cache
     */
    private RefreshTokenRecord refreshTokenRecordFromCredentialInternal(
            @NonNull final CredentialInternal in
    ) {

        final RefreshTokenRecord refreshTokenRecord = new RefreshTokenRecord();
        // key attributes for internal cache
        refreshTokenRecord.setSecret(in.getSecret());
        // Family and non-family refresh tokens both become the RefreshToken type; the family id
        // field alone carries the difference, set from the internal value, which may be null or
        // empty.
        refreshTokenRecord.setCredentialType(CredentialType.RefreshToken.name());
        refreshTokenRecord.setHomeAccountId(in.getHomeAccountId());
        refreshTokenRecord.setFamilyId(in.getFamilyId());
        refreshTokenRecord.setEnvironment(in.getEnvironment());
        refreshTokenRecord.setTarget(in.getTarget());
        refreshTokenRecord.setClientId(in.getClientId());

        // Optional attributes for internal cache
        if (in.getCachedAt() > 0L) {
            refreshTokenRecord.setCachedAt(String.valueOf(in.getCachedAt()));
        }

        refreshTokenRecord.setAdditionalFields(getAdditionalFieldsMap(in.getAdditionalFieldsJson(), null));
        return refreshTokenRecord;
    }

    /**
     * Transform a CredentialInternal into an IdTokenRecord for storage into local cache
     * @param in     The CredentialInternal representation of the IdTokenRecord.
     * @return The IdTokenRecord object that should be saved into the cache
     */
    private IdTokenRecord idTokenRecordFromCredentialInternal(
            @NonNull final CredentialInternal in
    ) {
        final IdTokenRecord idTokenRecord = new IdTokenRecord();
        // key attributes for internal cache
        idTokenRecord.setSecret(in.getSecret());
        // Realm and client id are copied as-is, and the redirect URI is restored into the
        // additional fields below, mirroring credentialInternalFromIdToken.
        idTokenRecord.setCredentialType(CredentialType.IdToken.name());
        idTokenRecord.setHomeAccountId(in.getHomeAccountId());
        idTokenRecord.setRealm(in.getRealm());
        idTokenRecord.setEnvironment(in.getEnvironment());
        idTokenRecord.setClientId(in.getClientId());

        // Optional attributes for internal cache
        if (in.getCachedAt() > 0L) {
            idTokenRecord.setCachedAt(String.valueOf(in.getCachedAt()));
        }

        idTokenRecord.setAdditionalFields(getAdditionalFieldsMap(in.getAdditionalFieldsJson(), in.getRedirectUri()));
        return idTokenRecord;
    }


    /**
     * Serializes the given map of additional JSON fields into a JSON string.
     * The redirect_uri field is left out of the JSON and returned separately as the second value.
     */
    private Pair<String, String> getAdditionalFieldsJson(Map<String, JsonElement> additionalFieldsMap) {
        // Both values default to "", so a null map yields ("", "") while an empty map yields
        // ("{}", "").
        String additionalFieldsJson = "";
        String redirectUri = "";

        if (additionalFieldsMap == null) {
            return new Pair<>(additionalFieldsJson, redirectUri);
        }

        final JsonObject jsonObject = new JsonObject();
        // Every entry except redirect_uri is copied into the JSON object; the redirect_uri value
        // is read as a string, and if the key occurred more than once the last read would win,
        // though a Map key occurs only once.
        for (final String field : additionalFieldsMap.keySet()) {
            if (field.equals(REDIRECT_URI)) {
                redirectUri = additionalFieldsMap.get(field).getAsString();
            } else {
                jsonObject.add(field, additionalFieldsMap.get(field));
            }
        }

        // JsonObject.toString gives compact JSON, which getAdditionalFieldsMap can parse back with
        // JsonParser.
        additionalFieldsJson = jsonObject.toString();
        return new Pair<>(additionalFieldsJson, redirectUri);
    }

    /**
     * Inverse of getAdditionalFieldsJson: rebuilds the map from the JSON text and then adds
     * redirect_uri as a JSON string primitive. For "{\"a\":1}" and "x" the result is {a=1,
     * redirect_uri="x"}; for "" and null it is an empty map.
     */
    private Map<String, JsonElement> getAdditionalFieldsMap(String additionalFieldsJson, String redirectUri) {
        final Map<String, JsonElement> additionalFieldsMap = new HashMap<>();

        if (!TextUtils.isEmpty(additionalFieldsJson)) {
            // The text must be a JSON object, since getAsJsonObject is applied to whatever is
            // parsed.
            final JsonObject jsonObject = JsonParser.parseString(additionalFieldsJson).getAsJsonObject();
            for (final String field : jsonObject.keySet()) {
                additionalFieldsMap.put(field, jsonObject.get(field));
            }
        }

        // Added after the parsed fields, so a redirect_uri key inside the JSON would be replaced
        // by this value; null or "" leaves the map without the key.
        if (!StringUtil.isNullOrEmpty(redirectUri)) {
            additionalFieldsMap.put(REDIRECT_URI, new JsonPrimitive(redirectUri));
        }

        return additionalFieldsMap;
    }

    /**
     * Get the Authority type from a string
     * @param authorityType  the typestring
     * @return AuthorityType value
     */
    private AuthorityType getAuthorityType(String authorityType) {
        // Comparison is case-sensitive and starts from the constant, so null, "msa" or any unknown
        // string falls through to OTHER.
        if (AUTHORITY_TYPE_MS_STS.equals(authorityType)) {
            return AuthorityType.MS_STS;
        } else if (AUTHORITY_TYPE_ADFS.equals(authorityType)) {
            return AuthorityType.ADFS;
        } else if (AUTHORITY_TYPE_AAD_V1.equals(authorityType)) {
            return AuthorityType.AAD_V1;
        } else if (AUTHORITY_TYPE_MSA.equals(authorityType)) {
            return AuthorityType.MSA;
        } else {
            return AuthorityType.OTHER;
        }
    }

    /**
     * Get a string representation of the Authority type
     * @param authorityType the Authority type
     * @return The string representation of the authority type
     */
    private String getAuthorityTypeAsString(AuthorityType authorityType) {
        // Any value not matched below, including OTHER and null, is written as "Other", so an
        // unknown stored string such as "XYZ" reads as OTHER and is written back as "Other".
        if (authorityType == AuthorityType.MS_STS) {
            return AUTHORITY_TYPE_MS_STS;
        } else if (authorityType == AuthorityType.ADFS) {
            return AUTHORITY_TYPE_ADFS;
        } else if (authorityType == AuthorityType.AAD_V1) {
            return AUTHORITY_TYPE_AAD_V1;
        } else if (authorityType == AuthorityType.MSA) {
            return AUTHORITY_TYPE_MSA;
        } else {
            return AUTHORITY_TYPE_OTHER;
        }
    }

    /**
     * Returns 0 for null, for text Long.parseLong rejects, and for numbers outside the long range;
     * for example " 5" (leading space) and "99999999999999999999" both log a warning and give 0,
     * while "1700" gives 1700.
     */
    static Long parseLong(final String longString) {
        if (longString != null) {
            try {
                return Long.parseLong(longString);
            } catch (final NumberFormatException ex) {
                Logger.warn(TAG,"Could not parse String into Long");
            }
        }
        return Long.valueOf(0L);
    }

    /**
     * A non-null string, including "", is returned unchanged; only null becomes "".
     */
    static String convertToEmptyIfNull(final String nullableString) {
        return (null == nullableString) ? "" : nullableString;
    }
}
