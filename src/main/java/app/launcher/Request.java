/*
 * Holds one dispatch request in final package-private fields: the event, factory, relative URL,
 * response converter and headers. Callers get a Builder from builder() and chain its setters, each
 * of which returns the same builder. build() then passes the builder to the private constructor,
 * which copies its values.
 */
package app.launcher;

import okhttp3.Headers;

/**
 * One request to dispatch: the event plus the factory, relative URL, headers and converter it is
 * sent with. Built through {@link #builder()}.
 */
public final class Request {
    final RequestFactory requestFactory;
    final EventRecord<?> event;
    final String relativeUrl;
    final ValueConverter<?, byte[]> responseConverter;
    final Headers headers;

    /**
     * Copies each builder field as it stands. A setter that was never called leaves its field
     * null, since nothing is checked here.
     */
    private Request(final Builder builder) {
        this.requestFactory = builder.requestFactory;
        this.event = builder.event;
        this.relativeUrl = builder.relativeUrl;
        this.responseConverter = builder.responseConverter;
        this.headers = builder.headers;
    }

    static Builder builder() {
        return new Builder();
    }

    static final class Builder {
        private RequestFactory requestFactory;
        private EventRecord<?> event;
        private String relativeUrl;
        private ValueConverter<?, byte[]> responseConverter;
        private Headers headers;

        Builder setRequestFactory(final RequestFactory requestFactory) {
            this.requestFactory = requestFactory;
            return this;
        }

        Builder setEvent(final EventRecord<?> event) {
            this.event = event;
            return this;
        }

        Builder setRelativeUrl(final String relativeUrl) {
            this.relativeUrl = relativeUrl;
            return this;
        }

        Builder setResponseConverter(final ValueConverter<?, byte[]> responseConverter) {
            this.responseConverter = responseConverter;
            return this;
        }

        Builder setHeaders(final Headers headers) {
            this.headers = headers;
            return this;
        }

        /**
         * Each call makes a new Request from the builder's current values, so later setter calls
         * leave a request already built unchanged.
         */
        Request build() {
            return new Request(this);
        }
    }
}
