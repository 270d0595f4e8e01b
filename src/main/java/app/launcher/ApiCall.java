/*
 * Turns each dispatched event into a request built from settings fixed at construction, then hands
 * that request and the caller's callback to a RequestDispatcher, which does the sending.
 */
package app.launcher;

import okhttp3.Headers;

final class ApiCall<T> implements EventChannel<T> {
    private final RequestFactory requestFactory;
    private final RequestDispatcher delegate;
    private final Headers headers;
    private final String relativeUrl;
    private final ValueConverter<T, byte[]> responseConverter;

    @Override
    public void dispatch(final EventRecord<T> event, final DispatchCallback callback) {
        final RequestDispatcher delegate = this.delegate;
        // A fresh builder per call, so no request state is shared between dispatches; every input
        // except the event comes from the same final fields each time.
        final Request.Builder builder = Request.builder();
        builder.setRequestFactory(this.requestFactory);
        builder.setEvent(event);
        builder.setRelativeUrl(this.relativeUrl);
        builder.setResponseConverter(this.responseConverter);
        builder.setHeaders(this.headers);
        delegate.send(builder.build(), callback);
    }

    ApiCall(final RequestFactory requestFactory, final String relativeUrl, final Headers headers, final ValueConverter<T, byte[]> responseConverter, final RequestDispatcher delegate) {
        this.requestFactory = requestFactory;
        this.relativeUrl = relativeUrl;
        this.headers = headers;
        this.responseConverter = responseConverter;
        this.delegate = delegate;
    }
}
