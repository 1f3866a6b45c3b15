// Stand-in for the identity common library's command parameters: what every broker request
// carries. Subclasses add their own fields through builders that extend this one.
package com.microsoft.identity.common.java.commands.parameters;

import com.microsoft.identity.common.java.interfaces.IPlatformComponents;
import com.microsoft.identity.common.java.request.SdkType;

/**
 * The builders are self-typed: each setter returns self(), cast to the subclass's builder type B,
 * so a chain started from a subclass builder keeps that subclass's setters, as in
 * AcquirePrtSsoTokenCommandParameters.builder().clientId(c).ssoUrl(u). The protected constructor
 * copies every builder field once, and fields never set stay null, or false for the shared-device
 * flag.
 */
public class CommandParameters {
    private final IPlatformComponents mPlatformComponents;
    private final String mRequiredBrokerProtocolVersion;
    private final String mApplicationName;
    private final String mApplicationVersion;
    private final String mClientId;
    private final String mRedirectUri;
    private final SdkType mSdkType;
    private final String mSdkVersion;
    private final String mCorrelationId;
    private final boolean mIsSharedDevice;

    protected CommandParameters(final Builder<?> builder) {
        mPlatformComponents = builder.mPlatformComponents;
        mRequiredBrokerProtocolVersion = builder.mRequiredBrokerProtocolVersion;
        mApplicationName = builder.mApplicationName;
        mApplicationVersion = builder.mApplicationVersion;
        mClientId = builder.mClientId;
        mRedirectUri = builder.mRedirectUri;
        mSdkType = builder.mSdkType;
        mSdkVersion = builder.mSdkVersion;
        mCorrelationId = builder.mCorrelationId;
        mIsSharedDevice = builder.mIsSharedDevice;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Builder<?> builder() {
        return new Builder();
    }

    public IPlatformComponents getPlatformComponents() {
        return mPlatformComponents;
    }

    public String getRequiredBrokerProtocolVersion() {
        return mRequiredBrokerProtocolVersion;
    }

    public String getClientId() {
        return mClientId;
    }

    public String getCorrelationId() {
        return mCorrelationId;
    }

    public static class Builder<B extends Builder<B>> {
        private IPlatformComponents mPlatformComponents;
        private String mRequiredBrokerProtocolVersion;
        private String mApplicationName;
        private String mApplicationVersion;
        private String mClientId;
        private String mRedirectUri;
        private SdkType mSdkType;
        private String mSdkVersion;
        private String mCorrelationId;
        private boolean mIsSharedDevice;

        @SuppressWarnings("unchecked")
        protected final B self() {
            return (B) this;
        }

        public B platformComponents(final IPlatformComponents platformComponents) {
            mPlatformComponents = platformComponents;
            return self();
        }

        public B requiredBrokerProtocolVersion(final String requiredBrokerProtocolVersion) {
            mRequiredBrokerProtocolVersion = requiredBrokerProtocolVersion;
            return self();
        }

        public B applicationName(final String applicationName) {
            mApplicationName = applicationName;
            return self();
        }

        public B applicationVersion(final String applicationVersion) {
            mApplicationVersion = applicationVersion;
            return self();
        }

        public B clientId(final String clientId) {
            mClientId = clientId;
            return self();
        }

        public B redirectUri(final String redirectUri) {
            mRedirectUri = redirectUri;
            return self();
        }

        public B sdkType(final SdkType sdkType) {
            mSdkType = sdkType;
            return self();
        }

        public B sdkVersion(final String sdkVersion) {
            mSdkVersion = sdkVersion;
            return self();
        }

        public B correlationId(final String correlationId) {
            mCorrelationId = correlationId;
            return self();
        }

        public B isSharedDevice(final boolean isSharedDevice) {
            mIsSharedDevice = isSharedDevice;
            return self();
        }

        public CommandParameters build() {
            return new CommandParameters(this);
        }
    }
}
