package app.session;

import callback.FetchCallback;

import java.util.Map;

import kotlin.coroutines.Continuation;

/**
 * Request for the session configs.
 */
public interface SessionConfigRequest {
    /**
     * fetch - makes the request with the given headers.
     *
     * @param headerMap    - The header map with request properties to be set on the request.
     * @param onSuccess    - The first callback of the request.
     * @param onFailure    - The second callback of the request.
     * @param continuation - The continuation of the suspended call.
     * @return the result of the suspended call.
     */
    public Object fetch(Map headerMap, FetchCallback onSuccess, FetchCallback onFailure,
                        Continuation continuation);
}
