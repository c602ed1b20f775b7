package pl.charmas.android.reactivelocation2;

/**
 * Stand-in for ReactiveLocation's configuration (see ReactiveLocationProvider). Retrying a
 * suspended connection concerns Play services' connection, which the stand-in does not have.
 */
public class ReactiveLocationProviderConfiguration {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setRetryOnConnectionSuspended(boolean retry) {
            return this;
        }

        public ReactiveLocationProviderConfiguration build() {
            return new ReactiveLocationProviderConfiguration();
        }
    }
}
