package core.vpn.common.api;

/**
 * Answer of an asynchronous call, delivered on the main thread. T is the type the response's
 * data is parsed into.
 */
public interface ApiCallback<T> {

    void onNetworkError();

    void onResponse(ApiResult<T> result);
}
