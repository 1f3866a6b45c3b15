/*
 * Turns the outcome of a token request, or an error from it, into the internal broker response and
 * error types. A result that succeeded and carries a local authentication result becomes a success
 * response holding its tokens, expiry times, account fields and a proof-of-possession flag. Any
 * other result is first turned into a BaseException and then passed to
 * brokerTokenResponseFromBaseException. That method picks an error in a fixed order: by exception
 * type, then by numeric network code, then by string error code, and each branch pairs a fixed
 * numeric code with a status and a sub status. The class has no fields, so each call builds new
 * objects, and the only shared state is the caller's telemetry object.
 */
package com.microsoft.identity.internal.broker;

import android.text.TextUtils;
import android.webkit.WebViewClient;

import com.microsoft.identity.common.exception.BrokerCommunicationException;
import com.microsoft.identity.common.java.cache.ICacheRecord;
import com.microsoft.identity.common.java.commands.parameters.CommandParameters;
import com.microsoft.identity.common.java.controllers.ExceptionAdapter;
import com.microsoft.identity.common.java.exception.BaseException;
import com.microsoft.identity.common.java.exception.IntuneAppProtectionPolicyRequiredException;
import com.microsoft.identity.common.java.exception.ServiceException;
import com.microsoft.identity.common.java.exception.UiRequiredException;
import com.microsoft.identity.common.java.exception.UserCancelException;
import com.microsoft.identity.common.java.result.AcquireTokenResult;
import com.microsoft.identity.common.java.result.ILocalAuthenticationResult;
import com.microsoft.identity.common.java.util.StringUtil;
import com.microsoft.identity.internal.AccountInternal;
import com.microsoft.identity.internal.AuthenticatorFactoryInternal;
import com.microsoft.identity.internal.BrokerTokenResponse;
import com.microsoft.identity.internal.ErrorInternal;
import com.microsoft.identity.internal.StatusInternal;
import com.microsoft.identity.internal.SubStatusInternal;
import com.microsoft.identity.internal.TelemetryInternal;
import com.microsoft.identity.internal.storage.StorageAdapter;
import com.microsoft.identity.internal.utils.ExceptionUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Stateless, so a single instance can be reused across calls. Each public method only reads its
 * arguments and builds new response or error objects, apart from the fields it writes to the
 * caller's telemetry.
 */
public class BrokerResultConverter {

    /**
     * Get BrokerTokenResult from AcquireTokenResult
     *
     * @param acquireTokenResult the AcquireTokenResult
     * @return BrokerTokenResult from AcquireTokenResult
     */
    public BrokerTokenResponse brokerTokenResponseFromAcquireTokenResult(
            final AcquireTokenResult acquireTokenResult,
            final CommandParameters commandParameters,
            final TelemetryInternal brokerTelemetry) {
        // A result counts as failed either when it says it did not succeed or when it has no local
        // authentication result, so the success path below can read that result without a null
        // check.
        if (!acquireTokenResult.getSucceeded() || acquireTokenResult.getLocalAuthenticationResult() == null) {
            // The failed result is turned into a BaseException using the command parameters, so
            // both failed results and thrown exceptions go through the same error mapping.
            BaseException exception = ExceptionAdapter.exceptionFromAcquireTokenResult(
                    acquireTokenResult,
                    commandParameters);

            // On the failure path no cached-credential telemetry is added. Only the server error
            // code fields set inside the error mapping can reach telemetry.
            return brokerTokenResponseFromBaseException(
                    exception,
                    brokerTelemetry);
        }

        // Cached-credential telemetry is recorded before the success response is built. It
        // tolerates null telemetry and a missing token response, so it never blocks the success
        // path.
        addCachedCredTelemetry(acquireTokenResult, brokerTelemetry);

        // Everything the success response needs, including access token record and account record
        // fields, comes from the local authentication result that was null-checked above.
        return getSuccessfulBrokerTokenResponse(
                acquireTokenResult.getLocalAuthenticationResult()
        );
    }

    /**
     * Get accounts from a list of ICacheRecords
     *
     * @param cacheRecords a list of client ICacheRecords
     * @return accounts from client cache records
     */
    public ArrayList<AccountInternal> accountsFromCacheRecords(final List<ICacheRecord> cacheRecords) {
        // Starts empty, so an empty input list yields an empty result rather than null. The input
        // list itself must not be null, because the for-each loop dereferences it.
        final ArrayList<AccountInternal> accounts = new ArrayList<>();
        // One adapter is created per call and reused for every record in the list.
        final StorageAdapter storageAdapter = new StorageAdapter();

        for (ICacheRecord cacheRecord : cacheRecords) {
            // Only the account part of each cache record is used. Any tokens in the record are
            // ignored here.
            AccountInternal account =
                    storageAdapter.accountInternalFromAccountRecord(cacheRecord.getAccount());

            // Records the adapter cannot turn into an account come back as null and are skipped,
            // so the output can be shorter than the input but keeps the input order.
            if (account != null) {
                accounts.add(account);
            }
        }

        return accounts;
    }

    /**
     * Builds an error response from an exception by trying the checks in a fixed order, where the
     * first match returns. The order is: user-interaction and user-cancel exceptions; then a sub
     * status and sub error taken from the exception type, where three broker communication
     * categories also return at once; then server telemetry fields; then seven numeric network
     * codes in the form "Code:<n>"; and finally a switch on the string error code. Every path
     * calls ErrorInternal.createWithSubStatus with the same subCode, so callers can group errors
     * by code and still tell apart where they came from.
     */
    public BrokerTokenResponse brokerTokenResponseFromBaseException(final BaseException exception,
                                                                    final TelemetryInternal brokerTelemetry) {

        // The error code is compared with equals and used in a string switch below, so it has to
        // be non-null for any exception that gets past the early type checks.
        String errorCode = exception.getErrorCode();
        // subCode is the String hashCode of the error code, a space, and the exception's stack
        // trace text. So the same error code thrown from two different places gives two different
        // sub codes. It is an int and may be negative.
        int subCode = (errorCode + " " + ExceptionUtils.getStackTracesFromException(
                exception,
                false)).hashCode();

        // This formatted message is attached to most errors. The network-code branches further
        // down replace it with a fixed message of their own.
        final String errorMessage = ExceptionUtils.formatExceptionMessage(exception);
        // Defaults kept when no branch refines them: sub status NONE and an empty sub error. The
        // type checks and a few switch cases below overwrite them.
        SubStatusInternal subStatus = SubStatusInternal.NONE;
        String subError = "";

        // Declared final with no initializer. Each branch assigns it exactly once and then returns
        // straight away.
        final BrokerTokenResponse brokerTokenResponse;

        // Checked before the ServiceException and other type checks, so an exception of this type
        // always maps to INTERACTION_REQUIRED with sub status NONE and an empty sub error. No
        // server telemetry is recorded for it.
        if (exception instanceof UiRequiredException) {
            brokerTokenResponse = BrokerTokenResponse.createErrorAndSubError(
                    ErrorInternal.createWithSubStatus(
                            524884192,
                            StatusInternal.INTERACTION_REQUIRED,
                            subStatus,
                            subCode,
                            errorMessage),
                    subError);
            // Returning here skips the telemetry calls and all error-code matching further down.
            return brokerTokenResponse;
        }

        // User cancellation also returns early with sub status NONE and an empty sub error,
        // whatever its error code is.
        if (exception instanceof UserCancelException) {
            brokerTokenResponse = BrokerTokenResponse.createErrorAndSubError(
                    ErrorInternal.createWithSubStatus(
                            524884193,
                            StatusInternal.USER_CANCELED,
                            subStatus,
                            subCode,
                            errorMessage),
                    subError
            );
            return brokerTokenResponse;
        }

        // This type check comes before ServiceException, so an app protection policy exception
        // gets PROTECTION_POLICY_REQUIRED as its fixed sub status, instead of one looked up from
        // the sub error code.
        if (exception instanceof IntuneAppProtectionPolicyRequiredException) {
            subStatus = SubStatusInternal.PROTECTION_POLICY_REQUIRED;
            // getSubErrorCode may return null. The null check after this block turns that into an
            // empty string.
            subError = exception.getSubErrorCode();
        } else if (exception instanceof ServiceException) {
            // For service exceptions the sub status comes from the error code and sub error code
            // together. Example: error code "invalid_grant" with sub error "bad_token" gives
            // BAD_TOKEN, and any other error code gives NONE.
            subStatus = getSubStatusInternal(errorCode, exception.getSubErrorCode());
            subError = exception.getSubErrorCode();
        } else if (exception instanceof BrokerCommunicationException) {
            // Broker communication exceptions are classified by their category, not by their error
            // code. Three categories return a response right away, with the category's name as the
            // sub error.
            final BrokerCommunicationException.Category category =
                    ((BrokerCommunicationException) exception).getCategory();
            // Each category case below uses its own numeric code. The two "not supported"
            // categories map to API_CONTRACT_VIOLATION and a connection error maps to UNEXPECTED.
            switch (category) {
                // Here subStatus is still NONE, because only the Intune and ServiceException
                // branches change it and those are exclusive with this one.
                case OPERATION_NOT_SUPPORTED_ON_CLIENT_SIDE:
                    brokerTokenResponse = BrokerTokenResponse.createErrorAndSubError(
                            ErrorInternal.createWithSubStatus(
                                    523540494,
                                    StatusInternal.API_CONTRACT_VIOLATION,
                                    subStatus,
                                    subCode,
                                    errorMessage),
                            category.toString());
                    return brokerTokenResponse;
                // This case differs from the client-side case above only in its numeric code.
                case OPERATION_NOT_SUPPORTED_ON_SERVER_SIDE:
                    brokerTokenResponse = BrokerTokenResponse.createErrorAndSubError(
                            ErrorInternal.createWithSubStatus(
                                    523540495,
                                    StatusInternal.API_CONTRACT_VIOLATION,
                                    subStatus,
                                    subCode,
                                    errorMessage),
                            category.toString());
                    return brokerTokenResponse;
                // A failed connection to the broker maps to UNEXPECTED, not to a network status,
                // and returns before the numeric network-code checks below.
                case CONNECTION_ERROR:
                    brokerTokenResponse = BrokerTokenResponse.createErrorAndSubError(
                            ErrorInternal.createWithSubStatus(
                                    523540496,
                                    StatusInternal.UNEXPECTED,
                                    subStatus,
                                    subCode,
                                    errorMessage),
                            category.toString());
                    return brokerTokenResponse;
                // Any other category falls through to the telemetry step and the error-code
                // matching below, keeping sub status NONE and an empty sub error.
                default:
                    break;
            }
        }

        // Normalizes a null sub error from getSubErrorCode, so every response below gets a
        // non-null sub error and the equals checks inside the switch can use it as a string.
        if (subError == null) {
            subError = "";
        }

        // Telemetry is written only for exceptions that got this far. Both calls skip values that
        // are null, empty or "0", so the telemetry fields are only set when the server sent a
        // code.
        addTelemetryForValidError(brokerTelemetry,
                "server_error_code",
                exception.getCliTelemErrorCode());
        // The sub error telemetry value is separate from subError above. It comes from the
        // exception's telemetry getter, not from getSubErrorCode.
        addTelemetryForValidError(brokerTelemetry,
                "server_suberror_code",
                exception.getCliTelemSubErrorCode());

        // Network Issues //
        if (errorCode.equals(String.format("Code:%s", WebViewClient.ERROR_HOST_LOOKUP))) {
            // String.format yields "Code:-2" here, so the error code has to match that exact text.
            // Host resolution failure gets the fixed sub status NETWORK_INFRA_FAILED and replaces
            // the exception message with a fixed one.
            brokerTokenResponse = BrokerTokenResponse.createErrorAndSubError(
                    ErrorInternal.createWithSubStatus(
                            524027801,
                            StatusInternal.NO_NETWORK,
                            SubStatusInternal.NETWORK_INFRA_FAILED,
                            subCode,
                            "Cannot resolve network host."),
                    subError);
            return brokerTokenResponse;
        }

        // "Code:-6" keeps the sub status computed above, which is NONE unless the exception was a
        // service or policy exception.
        if (errorCode.equals(String.format("Code:%s", WebViewClient.ERROR_CONNECT))) {
            brokerTokenResponse = BrokerTokenResponse.createErrorAndSubError(
                    ErrorInternal.createWithSubStatus(
                            524027802,
                            StatusInternal.NO_NETWORK,
                            subStatus,
                            subCode,
                            "Connect error."),
                    subError);
            return brokerTokenResponse;
        }

        // "Code:-8" is a timeout. It is reported as temporarily unavailable with a fixed
        // NETWORK_TIMEOUT sub status, so callers can treat it as retryable, unlike the NO_NETWORK
        // cases.
        if (errorCode.equals(String.format("Code:%s", WebViewClient.ERROR_TIMEOUT))) {
            brokerTokenResponse = BrokerTokenResponse.createErrorAndSubError(
                    ErrorInternal.createWithSubStatus(
                            524027803,
                            StatusInternal.NETWORK_TEMPORARILY_UNAVAILABLE,
                            SubStatusInternal.NETWORK_TIMEOUT,
                            subCode,
                            "The request has timed out."),
                    subError);
            return brokerTokenResponse;
        }

        // "Code:-11" is an SSL handshake failure and shares NETWORK_INFRA_FAILED with the
        // "Code:-2" case, but it uses a different status.
        if (errorCode.equals(String.format("Code:%s", WebViewClient.ERROR_FAILED_SSL_HANDSHAKE))) {
            brokerTokenResponse = BrokerTokenResponse.createErrorAndSubError(
                    ErrorInternal.createWithSubStatus(
                            524027804,
                            StatusInternal.NETWORK_TEMPORARILY_UNAVAILABLE,
                            SubStatusInternal.NETWORK_INFRA_FAILED,
                            subCode,
                            "Failed to perform SSL handshake."),
                    subError);
            return brokerTokenResponse;
        }

        // "Code:-1" maps to UNEXPECTED with a fixed "Generic error." message, not the exception's
        // own text.
        if (errorCode.equals(String.format("Code:%s", WebViewClient.ERROR_UNKNOWN))) {
            brokerTokenResponse = BrokerTokenResponse.createErrorAndSubError(
                    ErrorInternal.createWithSubStatus(
                            524027805,
                            StatusInternal.UNEXPECTED,
                            subStatus,
                            subCode,
                            "Generic error."),
                    subError);
            return brokerTokenResponse;
        }

        // A proxy authentication failure ("Code:-5") is reported as NO_NETWORK.
        if (errorCode.equals(String.format("Code:%s", WebViewClient.ERROR_PROXY_AUTHENTICATION))) {
            brokerTokenResponse = BrokerTokenResponse.createErrorAndSubError(
                    ErrorInternal.createWithSubStatus(
                            509691334,
                            StatusInternal.NO_NETWORK,
                            subStatus,
                            subCode,
                            "Invalid authentication credentials for a proxy server."),
                    subError);
            return brokerTokenResponse;
        }

        // "Code:-10" is the only numeric code here that is treated as a configuration error and
        // not as a network one.
        if (errorCode.equals(
                String.format("Code:%s", WebViewClient.ERROR_UNSUPPORTED_SCHEME))) {
            brokerTokenResponse = BrokerTokenResponse.createErrorAndSubError(
                    ErrorInternal.createWithSubStatus(
                            509691335,
                            StatusInternal.INCORRECT_CONFIGURATION,
                            subStatus,
                            subCode,
                            "Unsupported Scheme."),
                    subError);
            return brokerTokenResponse;
        }

        // Assigned exactly once by the switch below. The default case makes sure that every error
        // code ends up with an error.
        final ErrorInternal error;
        // A string switch matches case-sensitively and exactly. Some labels are short codes and
        // others are whole sentences, and each one must match the error code text exactly,
        // including its punctuation.
        switch (errorCode) {
            case "invalid_request":
                // invalid_request gets one of two numeric codes, depending on whether the server
                // telemetry error code is exactly "140000". Both use API_CONTRACT_VIOLATION.
                if ("140000".equals(exception.getCliTelemErrorCode())) {
                    error = ErrorInternal.createWithSubStatus(
                            523768396,
                            StatusInternal.API_CONTRACT_VIOLATION,
                            subStatus,
                            subCode,
                            errorMessage);
                } else {
                    error = ErrorInternal.createWithSubStatus(
                            523768397,
                            StatusInternal.API_CONTRACT_VIOLATION,
                            subStatus,
                            subCode,
                            errorMessage);
                }
                break;
            // A client configuration rejection is reported as an API contract violation, the same
            // status used for most caller-side mistakes in this switch.
            case "invalid_client":
                error = ErrorInternal.createWithSubStatus(
                        523768399,
                        StatusInternal.API_CONTRACT_VIOLATION,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            // Two error strings share one mapping to AUTHORITY_UNTRUSTED.
            case "authority_url_not_valid":
            case "invalid_instance":
                error = ErrorInternal.createWithSubStatus(
                        524886021,
                        StatusInternal.AUTHORITY_UNTRUSTED,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            case "invalid_resource":
                int errorCodeToUse;
                // The numeric code and the sub status depend on a runtime flight check. When
                // flight 135 is active, the sub status becomes
                // USER_ACTIONABLE_CONFIGURATION_ERROR, replacing whatever was computed above.
                // Otherwise the earlier sub status is kept.
                if (AuthenticatorFactoryInternal.isFlightActive(135)) {
                    errorCodeToUse = 506070089;
                    subStatus = SubStatusInternal.USER_ACTIONABLE_CONFIGURATION_ERROR;
                } else {
                    errorCodeToUse = 523768400;
                }

                // Both flight outcomes report INCORRECT_CONFIGURATION. Only the numeric code and
                // the sub status differ.
                error = ErrorInternal.createWithSubStatus(
                        errorCodeToUse,
                        StatusInternal.INCORRECT_CONFIGURATION,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            // This numeric code, 524886024 with API_CONTRACT_VIOLATION, is shared by many cases in
            // this switch, so callers cannot tell those errors apart by code alone. Only subCode
            // and the message differ.
            case "unsupported_url":
                error = ErrorInternal.createWithSubStatus(
                        524886024,
                        StatusInternal.API_CONTRACT_VIOLATION,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            // Maps to the same code and status as unsupported_url, through a separate case label.
            case "webcp_uri_invalid":
                error = ErrorInternal.createWithSubStatus(
                        524886024,
                        StatusInternal.API_CONTRACT_VIOLATION,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            // Maps to the shared API_CONTRACT_VIOLATION code again.
            case "authority_validation_not_supported":
                error = ErrorInternal.createWithSubStatus(
                        524886024,
                        StatusInternal.API_CONTRACT_VIOLATION,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            // A null authorization result is reported as UNEXPECTED with its own numeric code.
            case "authorization_result_null_error_response":
                error = ErrorInternal.createWithSubStatus(
                        506511645,
                        StatusInternal.UNEXPECTED,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            // A timeout reported by error code counts as server-side, unlike the network timeout
            // for "Code:-8" above.
            case "timed_out":
                error = ErrorInternal.createWithSubStatus(
                        506582031,
                        StatusInternal.SERVER_TEMPORARILY_UNAVAILABLE,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            // An incompatible broker version asks for interaction, with a fixed sub status.
            // errorInternalFromException uses the same status and sub status for this error code.
            case "unsupported_broker_version":
                error = ErrorInternal.createWithSubStatus(
                        524886022,
                        StatusInternal.INTERACTION_REQUIRED,
                        SubStatusInternal.INCOMPATIBLE_BROKER_VERSION,
                        subCode,
                        errorMessage);
                break;
            // An invalid broker bundle gets the same status and sub status as an unsupported
            // broker version, but a different numeric code.
            case "invalid_broker_bundle":
                error = ErrorInternal.createWithSubStatus(
                        524886023,
                        StatusInternal.INTERACTION_REQUIRED,
                        SubStatusInternal.INCOMPATIBLE_BROKER_VERSION,
                        subCode,
                        errorMessage);
                break;
            // Signature and calling-app verification failures both map to the shared
            // API_CONTRACT_VIOLATION code.
            case "Signature could not be verified":
                error = ErrorInternal.createWithSubStatus(
                        524886024,
                        StatusInternal.API_CONTRACT_VIOLATION,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            case "Calling app could not be verified":
                error = ErrorInternal.createWithSubStatus(
                        524886024,
                        StatusInternal.API_CONTRACT_VIOLATION,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            // Service unavailability joins the other SERVER_TEMPORARILY_UNAVAILABLE cases, each
            // with its own numeric code.
            case "service_not_available":
                error = ErrorInternal.createWithSubStatus(
                        507011481,
                        StatusInternal.SERVER_TEMPORARILY_UNAVAILABLE,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            case "invalid_grant":
                // Compares against the normalized sub error, so a null sub error here counts as ""
                // and takes the UNEXPECTED branch. An expired transfer token is reported as a user
                // cancel.
                if ("transfer_token_expired".equals(subError)) {
                    error = ErrorInternal.createWithSubStatus(
                            512234202,
                            StatusInternal.USER_CANCELED,
                            subStatus,
                            subCode,
                            errorMessage);
                } else {
                    error = ErrorInternal.createWithSubStatus(
                            512266830,
                            StatusInternal.UNEXPECTED,
                            subStatus,
                            subCode,
                            errorMessage);
                }
                break;
            // Each of these labels has the same mapping. Adding a label here puts that error under
            // the shared API_CONTRACT_VIOLATION code.
            case "unauthorized_client":
            case "The redirectUri for broker is invalid":
            case "Redirect url scheme not SSL protected":
            case "invalid_scope":
            case "Package name is not resolved":
            case "App package name is not found in the package manager.":
            case "multiple_account_pca_init_fail_on_shared_device":
            case "single_account_pca_init_fail_account_mode":
            case "multiple_account_pca_init_fail_account_mode":
            case "chrome_not_installed":
            case "Certificate encoding is not generated":
            case "Device certificate request is invalid":
            case "Account is missing schema-required fields.":
                error = ErrorInternal.createWithSubStatus(
                        524886024,
                        StatusInternal.API_CONTRACT_VIOLATION,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            // A credential missing required fields is UNEXPECTED. The matching account message
            // above is an API contract violation instead.
            case "Credential is missing schema-required fields.":
                error = ErrorInternal.createWithSubStatus(
                        523768398,
                        StatusInternal.UNEXPECTED,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            // Cancellations by the broker or the SDK count as application cancels, not user
            // cancels.
            case "Broker request cancelled":
            case "auth_cancelled_by_sdk":
                error = ErrorInternal.createWithSubStatus(
                        524886017,
                        StatusInternal.APPLICATION_CANCELED,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            // This matches the error code string only. Exceptions of the user-cancel type were
            // already handled before the switch.
            case "User cancelled":
                error = ErrorInternal.createWithSubStatus(
                        524886020,
                        StatusInternal.USER_CANCELED,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            case "device_needs_to_be_managed":
                // Replaces the computed sub status, so the response always reports MDM
                // registration started for this error code.
                subStatus = SubStatusInternal.MDM_REGISTRATION_STARTED;
                error = ErrorInternal.createWithSubStatus(
                        524886019,
                        StatusInternal.INTERACTION_REQUIRED,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            case "access_denied":
                // access_denied is split by sub error. The two listed sub errors count as user
                // cancels with their own codes, and any other sub error, including "", is
                // UNEXPECTED.
                if ("tts_denied".equals(subError)) {
                    error = ErrorInternal.createWithSubStatus(
                            509874316,
                            StatusInternal.USER_CANCELED,
                            subStatus,
                            subCode,
                            errorMessage);
                } else if ("user_skipped".equals(subError)) {
                    error = ErrorInternal.createWithSubStatus(
                            509874317,
                            StatusInternal.USER_CANCELED,
                            subStatus,
                            subCode,
                            errorMessage);
                } else {
                    error = ErrorInternal.createWithSubStatus(
                            512266829,
                            StatusInternal.UNEXPECTED,
                            subStatus,
                            subCode,
                            errorMessage);
                }

                break;
            // A failed token transfer with this error code is reported as a user cancel.
            case "tokenTransferFailedOTC":
                error = ErrorInternal.createWithSubStatus(
                        512267355,
                        StatusInternal.USER_CANCELED,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            // A request timeout is reported as server-side unavailability, with a fixed
            // NETWORK_INFRA_FAILED sub status.
            case "request_timeout":
                error = ErrorInternal.createWithSubStatus(
                        507011480,
                        StatusInternal.SERVER_TEMPORARILY_UNAVAILABLE,
                        SubStatusInternal.NETWORK_INFRA_FAILED,
                        subCode,
                        errorMessage);
                break;
            // No account found asks for interaction and always carries the
            // DEFAULT_ACCOUNT_NOT_FOUND sub status.
            case "no_account_found":
                error = ErrorInternal.createWithSubStatus(
                        524886018,
                        StatusInternal.INTERACTION_REQUIRED,
                        SubStatusInternal.DEFAULT_ACCOUNT_NOT_FOUND,
                        subCode,
                        errorMessage);
                break;
            // The doze-mode network case and the plain one below both map to NO_NETWORK, each with
            // its own numeric code.
            case "device_network_not_available_doze_mode":
                error = ErrorInternal.createWithSubStatus(
                        512337355,
                        StatusInternal.NO_NETWORK,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            // A user mismatch is the only case in this method that maps to USER_SWITCH.
            case "user_mismatch":
                error = ErrorInternal.createWithSubStatus(
                        524027806,
                        StatusInternal.USER_SWITCH,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            // A certificate installation error maps to UNEXPECTED.
            case "install_cert_error":
                error = ErrorInternal.createWithSubStatus(
                        506511643,
                        StatusInternal.UNEXPECTED,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            // server_error and temporarily_unavailable both map to SERVER_TEMPORARILY_UNAVAILABLE,
            // with adjacent numeric codes.
            case "server_error":
                error = ErrorInternal.createWithSubStatus(
                        507011483,
                        StatusInternal.SERVER_TEMPORARILY_UNAVAILABLE,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            case "temporarily_unavailable":
                error = ErrorInternal.createWithSubStatus(
                        507011482,
                        StatusInternal.SERVER_TEMPORARILY_UNAVAILABLE,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            // A failure to parse JSON is treated as unexpected, not as a server error.
            case "json_parse_failure":
                error = ErrorInternal.createWithSubStatus(
                        509691341,
                        StatusInternal.UNEXPECTED,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            // This label is a whole sentence, so the error code must match it word for word.
            case "Device registration failed":
                error = ErrorInternal.createWithSubStatus(
                        512262472,
                        StatusInternal.UNEXPECTED,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            // Socket timeouts and I/O errors share one code and are reported as temporarily
            // unavailable network.
            case "socket_timeout":
            case "io_error":
                error = ErrorInternal.createWithSubStatus(
                        524884195,
                        StatusInternal.NETWORK_TEMPORARILY_UNAVAILABLE,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            // A failed service bind in the broker app is UNEXPECTED. Broker communication
            // exceptions with the connection-error category returned earlier with a different
            // code.
            case "Failed to bind the service in broker app":
                error = ErrorInternal.createWithSubStatus(
                        523547078,
                        StatusInternal.UNEXPECTED,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            // The plain network-unavailable case. The doze-mode variant above has its own code.
            case "device_network_not_available":
                error = ErrorInternal.createWithSubStatus(
                        524884194,
                        StatusInternal.NO_NETWORK,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            // From here on, each internal failure code gets its own numeric code under UNEXPECTED,
            // so they can be told apart even though they share a status.
            case "null_object":
                error = ErrorInternal.createWithSubStatus(
                        506511640,
                        StatusInternal.UNEXPECTED,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            case "out_of_memory":
                error = ErrorInternal.createWithSubStatus(
                        506511638,
                        StatusInternal.UNEXPECTED,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            case "null_pointer_error":
                error = ErrorInternal.createWithSubStatus(
                        506511639,
                        StatusInternal.UNEXPECTED,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            case "executor_error":
                error = ErrorInternal.createWithSubStatus(
                        506511644,
                        StatusInternal.UNEXPECTED,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            case "illegal_argument_exception":
                error = ErrorInternal.createWithSubStatus(
                        509691340,
                        StatusInternal.UNEXPECTED,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            case "non_active_broker_error":
                error = ErrorInternal.createWithSubStatus(
                        506511641,
                        StatusInternal.UNEXPECTED,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            // The explicit unknown_error code has its own numeric code, separate from the default
            // branch below.
            case "unknown_error":
                error = ErrorInternal.createWithSubStatus(
                        507011479,
                        StatusInternal.UNEXPECTED,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            case "missing_parameter":
                error = ErrorInternal.createWithSubStatus(
                        509691338,
                        StatusInternal.UNEXPECTED,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            case "tokens_missing":
                error = ErrorInternal.createWithSubStatus(
                        509691339,
                        StatusInternal.UNEXPECTED,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            case "state_mismatch":
                error = ErrorInternal.createWithSubStatus(
                        509691336,
                        StatusInternal.UNEXPECTED,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            // No cached tokens asks for interaction, unlike the tokens_missing case above, which
            // is unexpected.
            case "no_tokens_found":
                error = ErrorInternal.createWithSubStatus(
                        507065157,
                        StatusInternal.INTERACTION_REQUIRED,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            case "duplicate_command":
                error = ErrorInternal.createWithSubStatus(
                        509691337,
                        StatusInternal.UNEXPECTED,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            // A malformed URL joins the shared API_CONTRACT_VIOLATION code, like unsupported_url.
            case "malformed_url":
                error = ErrorInternal.createWithSubStatus(
                        524886024,
                        StatusInternal.API_CONTRACT_VIOLATION,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            // Parallel interactive requests are reported as UNEXPECTED with their own code.
            case "multiple_parallel_interactive_request_error":
                error = ErrorInternal.createWithSubStatus(
                        506511642,
                        StatusInternal.UNEXPECTED,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
            // Any error code not listed above lands here as UNEXPECTED with the computed sub
            // status. So a new error code quietly gets this mapping until it is given its own
            // case.
            default:
                error = ErrorInternal.createWithSubStatus(
                        524886025,
                        StatusInternal.UNEXPECTED,
                        subStatus,
                        subCode,
                        errorMessage);
                break;
        }

        // All switch outcomes share this return, which pairs the error with the normalized sub
        // error.
        return BrokerTokenResponse.createErrorAndSubError(error, subError);
    }

    /**
     * Sets one telemetry field only when the code carries information. Example: "140000" is
     * recorded, while null, "" and "0" leave the field unset. The telemetry argument must not be
     * null when the code passes the check.
     */
    private void addTelemetryForValidError(TelemetryInternal telemetry,
                                           String telemetryName,
                                           String checkCode) {
        // A code of "0" is treated as no code at all.
        if (!StringUtil.isNullOrEmpty(checkCode) && !checkCode.equals("0")) {
            telemetry.setField(telemetryName, checkCode);
        }
    }

    /**
     * Maps any exception to an error with the base code chosen by the caller and subCode 0, unlike
     * brokerTokenResponseFromBaseException, which hashes a subCode. An unsupported broker version
     * is the only case given a status other than UNEXPECTED.
     */
    public ErrorInternal errorInternalFromException(final int baseCode, final Exception exception) {
        final String errorMessage = ExceptionUtils.formatExceptionMessage(exception);

        // The instanceof check comes first, so exceptions that are not BaseException never reach
        // the cast and go straight to UNEXPECTED.
        if (exception instanceof BaseException
                && "unsupported_broker_version".equals(((BaseException) exception).getErrorCode())) {
            return ErrorInternal.createWithSubStatus(
                    baseCode,
                    StatusInternal.INTERACTION_REQUIRED,
                    SubStatusInternal.INCOMPATIBLE_BROKER_VERSION,
                    /* subCode = */ 0,
                    errorMessage);
        }

        // Every other exception, including a BaseException with a different error code, becomes
        // UNEXPECTED with no sub status.
        return ErrorInternal.create(baseCode,
                StatusInternal.UNEXPECTED,
                /* subCode = */ 0,
                errorMessage);
    }

    /**
     * Always returns UNEXPECTED with the caller's base code and subCode 0, whatever the exception
     * type. Only the message changes from one exception to another.
     */
    public ErrorInternal UnexpectedErrorFromRuntimeException(final int baseCode, final Exception exception) {
        final String errorMessage = ExceptionUtils.formatExceptionMessage(exception);
        return ErrorInternal.create(baseCode,
                StatusInternal.UNEXPECTED,
                /* subCode = */ 0,
                errorMessage);
    }

    /**
     * Builds the success response straight from the local result. The access token record and the
     * account record must be non-null, because their getters are called without any checks.
     */
    private BrokerTokenResponse getSuccessfulBrokerTokenResponse(ILocalAuthenticationResult localAuthenticationResult) {
        // The third argument prefers the extended expiry and falls back to the normal expiry, and
        // either one is parsed as epoch seconds. A missing refresh token becomes "", and the token
        // type counts as proof-of-possession when it equals "pop" in any letter case.
        final BrokerTokenResponse brokerTokenResponse =
                BrokerTokenResponse.createSuccess(
                        localAuthenticationResult.getAccessToken(),
                        localAuthenticationResult.getExpiresOn(),
                        dateFromEpochSecondsString(
                                localAuthenticationResult.getAccessTokenRecord().getExtendedExpiresOn() != null
                                        ? localAuthenticationResult.getAccessTokenRecord().getExtendedExpiresOn()
                                        : localAuthenticationResult.getAccessTokenRecord().getExpiresOn()),
                        localAuthenticationResult.getIdToken(),
                        localAuthenticationResult.getAccountRecord().getClientInfo(),
                        new HashMap<>(),
                        localAuthenticationResult.getAccountRecord().getLocalAccountId(),
                        localAuthenticationResult.getAccessTokenRecord().getTarget(),
                        localAuthenticationResult.getRefreshToken() != null ? localAuthenticationResult.getRefreshToken() : "",
                        "",
                        "",
                        "",
                        "pop".equalsIgnoreCase(localAuthenticationResult.getAccessTokenRecord().getAccessTokenType())
                );

        // The family id is set only when present, so a missing id leaves the response's default
        // value in place.
        if (localAuthenticationResult.getFamilyId() != null) {
            brokerTokenResponse.setFamilyId(localAuthenticationResult.getFamilyId());
        }

        return brokerTokenResponse;
    }

    /**
     * Gives a specific sub status only for invalid_grant with a non-empty sub error code. Example:
     * "invalid_grant" with "consent_required" gives CONSENT_REQUIRED, "invalid_grant" with "other"
     * gives UNKNOWN_INVALID_GRANT_SUB_STATUS, and "server_error" with "consent_required" gives
     * NONE.
     */
    private SubStatusInternal getSubStatusInternal(final String errorCode, final String subErrorCode) {
        SubStatusInternal subStatus;
        // TextUtils.isEmpty treats null and "" alike, so an invalid_grant without a sub error code
        // gets NONE, not the unknown invalid_grant sub status.
        if ("invalid_grant".equals(errorCode) && !TextUtils.isEmpty(subErrorCode)) {

            switch (subErrorCode) {
                case "token_expired":
                    subStatus = SubStatusInternal.TOKEN_EXPIRED;
                    break;
                case "bad_token":
                    subStatus = SubStatusInternal.BAD_TOKEN;
                    break;
                case "basic_action":
                    subStatus = SubStatusInternal.BASIC_ACTION;
                    break;
                case "additional_action":
                    subStatus = SubStatusInternal.ADDITIONAL_ACTION;
                    break;
                case "message_only":
                    subStatus = SubStatusInternal.MESSAGE_ONLY;
                    break;
                case "consent_required":
                    subStatus = SubStatusInternal.CONSENT_REQUIRED;
                    break;
                case "device_authentication_failed":
                    subStatus = SubStatusInternal.DEVICE_AUTHENTICATION_FAILED;
                    break;
                case "client_mismatch":
                    subStatus = SubStatusInternal.CLIENT_MISMATCH;
                    break;
                case "protection_policy_required":
                    subStatus = SubStatusInternal.PROTECTION_POLICY_REQUIRED;
                    break;
                case "user_password_expired":
                    subStatus = SubStatusInternal.USER_PASSWORD_EXPIRED;
                    break;
                // An unrecognized invalid_grant sub error still gets a sub status that is not
                // NONE, so callers can see that the grant was rejected for a reason this list does
                // not cover.
                default:
                    subStatus = SubStatusInternal.UNKNOWN_INVALID_GRANT_SUB_STATUS;
                    break;
            }
        } else {
            // Every other error code, and invalid_grant with an empty sub error, gets no sub
            // status.
            subStatus = SubStatusInternal.NONE;
        }

        return subStatus;
    }

    /**
     * Parses a decimal count of seconds since the epoch. Long.parseLong throws
     * NumberFormatException on null or non-numeric text, which the success path does not catch.
     */
    private Date dateFromEpochSecondsString(final String epochSeconds) {
        // TimeUnit converts seconds to milliseconds by multiplying by 1000, since Date expects
        // milliseconds. Example: "90" becomes 90000 ms after the epoch.
        long ms = TimeUnit.SECONDS.toMillis(Long.parseLong(epochSeconds));
        return new Date(ms);
    }

    /**
     * Marks telemetry with ccs_used set to "true" when the token response's extra parameters
     * contain the cached-credential request id header. It does nothing if any link in the chain,
     * including telemetry, is null.
     */
    private void addCachedCredTelemetry(final AcquireTokenResult result,
                                        final TelemetryInternal telemetry) {
        // The checks run left to right and stop at the first failure, so each getter is called
        // only after the object it is called on has been checked for null.
        if (result != null
                && telemetry != null
                && result.getTokenResult() != null
                && result.getTokenResult().getTokenResponse() != null
                && result.getTokenResult().getTokenResponse().getExtraParameters() != null) {

            // Scans every extra parameter without stopping early. Several matches just set the
            // same field to "true" again.
            for (final Map.Entry<String, String> pair : result.getTokenResult().getTokenResponse().getExtraParameters()) {
                // The key of each entry is compared with the header name. Setting the field more
                // than once has no further effect.
                if ("xms-ccs-requestid".equals(pair.getKey())) {
                    telemetry.setField("ccs_used", "true");
                }
            }
        }
    }
}
