// Stand-in for the identity common library's parameters of a silent token request.
package com.microsoft.identity.common.java.commands.parameters;

public class SilentTokenCommandParameters extends TokenCommandParameters {
    private SilentTokenCommandParameters(final Builder<?> builder) {
        super(builder);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Builder<?> builder() {
        return new Builder();
    }

    public static class Builder<B extends Builder<B>> extends TokenCommandParameters.Builder<B> {
        @Override
        public SilentTokenCommandParameters build() {
            return new SilentTokenCommandParameters(this);
        }
    }
}
