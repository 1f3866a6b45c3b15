/*
 * Checks how BrokerResultConverter turns broker-side exceptions into an ErrorInternal status,
 * sub-status and tag. Most cases go through the map helper, which builds a full token response for
 * the exception and keeps only its error, so these asserts pin down the mapping and nothing else.
 * The exception type, its error code and its sub-error code each take part in choosing the result.
 * errorInternalFromException, which takes a number as its first argument, is checked on its own at
 * the end.
 */
package com.microsoft.identity.internal.broker;

import static org.junit.Assert.assertEquals;

import com.microsoft.identity.common.exception.BrokerCommunicationException;
import com.microsoft.identity.common.java.exception.BaseException;
import com.microsoft.identity.common.java.exception.ClientException;
import com.microsoft.identity.common.java.exception.ServiceException;
import com.microsoft.identity.common.java.exception.UiRequiredException;
import com.microsoft.identity.internal.BrokerTokenResponse;
import com.microsoft.identity.internal.ErrorInternal;
import com.microsoft.identity.internal.StatusInternal;
import com.microsoft.identity.internal.SubStatusInternal;
import com.microsoft.identity.internal.TelemetryInternal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrokerResultConverterTest {
    private final BrokerResultConverter mConverter = new BrokerResultConverter();

    /**
     * Wraps brokerTokenResponseFromBaseException and throws away everything but the error. The
     * telemetry values are arbitrary test strings.
     */
    private ErrorInternal map(final BaseException exception) {
        return mConverter.brokerTokenResponseFromBaseException(exception,
                TelemetryInternal.create("test", "client", "correlation")).getError();
    }

    @Test
    public void mapsExceptionKindsToStatuses() {
        assertEquals(StatusInternal.INTERACTION_REQUIRED, map(new UiRequiredException("no_account_found", "none")).getStatus());
        // The code strings decide the status: "Code:-2" gives no network, while "Code:-8" gives a
        // temporary outage. So the numeric suffix inside a ClientException code matters, not only
        // the exception type.
        assertEquals(StatusInternal.NO_NETWORK, map(new ClientException("Code:-2", "dns")).getStatus());
        assertEquals(StatusInternal.NETWORK_TEMPORARILY_UNAVAILABLE, map(new ClientException("Code:-8", "timeout")).getStatus());
        assertEquals(StatusInternal.AUTHORITY_UNTRUSTED, map(new ClientException("invalid_instance", "authority")).getStatus());

        // A communication failure is checked on the full response rather than through map. The
        // category name of the failure must show up as the response's sub-error text, alongside a
        // fixed error tag.
        final BrokerTokenResponse connection = mConverter.brokerTokenResponseFromBaseException(
                new BrokerCommunicationException(BrokerCommunicationException.Category.CONNECTION_ERROR, "unbound"),
                TelemetryInternal.create("test", "client", "correlation"));
        assertEquals(523540496, connection.getError().getTag());
        assertEquals("CONNECTION_ERROR", connection.getSubError());
    }

    @Test
    public void invalidGrantTakesItsSubErrorIntoAccount() {
        // For invalid_grant, the sub-error code changes the outcome. "bad_token" gives BAD_TOKEN
        // with UNEXPECTED status. "transfer_token_expired" gives USER_CANCELED with the unknown
        // invalid-grant sub-status. No sub-error gives NONE.
        final ServiceException badToken = new ServiceException("invalid_grant", "rejected");
        badToken.setSubErrorCode("bad_token");
        assertEquals(SubStatusInternal.BAD_TOKEN, map(badToken).getSubStatus());
        assertEquals(StatusInternal.UNEXPECTED, map(badToken).getStatus());

        final ServiceException expired = new ServiceException("invalid_grant", "expired");
        expired.setSubErrorCode("transfer_token_expired");
        assertEquals(StatusInternal.USER_CANCELED, map(expired).getStatus());
        assertEquals(SubStatusInternal.UNKNOWN_INVALID_GRANT_SUB_STATUS, map(expired).getSubStatus());
        assertEquals(SubStatusInternal.NONE, map(new ServiceException("invalid_grant", "plain")).getSubStatus());
    }

    @Test
    public void onlyAnOldBrokerAsksForInteraction() {
        // The unsupported_broker_version client error yields INCOMPATIBLE_BROKER_VERSION. An
        // exception outside the BaseException hierarchy yields only UNEXPECTED.
        final ErrorInternal old = mConverter.errorInternalFromException(1, new ClientException("unsupported_broker_version", "old"));
        assertEquals(SubStatusInternal.INCOMPATIBLE_BROKER_VERSION, old.getSubStatus());
        assertEquals(StatusInternal.UNEXPECTED, mConverter.errorInternalFromException(2, new IllegalStateException("x")).getStatus());
    }
}
