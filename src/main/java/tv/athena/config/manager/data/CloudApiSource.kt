/*
 * Fetches configs over the network through ConfigRepository and adapts the HTTP callback to the
 * IDataSource pair of lambdas. A failure or a null result goes to onError, and a non-null result
 * goes to onResponse. Writing back is not supported, so updateConfigs throws.
 */
package tv.athena.config.manager.data

import tv.athena.config.http.ConfigRepository
import tv.athena.http.api.IRequest
import tv.athena.http.api.IResponse
import tv.athena.http.api.callback.ICallback
import tv.athena.klog.api.KLog

internal class CloudApiSource : IDataSource {

    override fun getConfigs(
        request: ConfigRequest,
        onResponse: ((ConfigResponse) -> Unit),
        onError: ((Throwable?) -> Unit)?
    ) {
        ConfigRepository.requestConfigs(request).enqueue(object : ICallback<ConfigResponse> {
            override fun onFailure(request: IRequest<ConfigResponse>, t: Throwable?) {
                onError?.invoke(t)
            }

            override fun onResponse(response: IResponse<ConfigResponse>) {
                val result = response.result
                KLog.d("AppConfig", "response = %s", result.toString())
                // A response can arrive with no parsed result, and that case is reported as an
                // error so callers handle it on the same failure path as a network failure.
                if (result == null) {
                    onError?.invoke(Exception("ConfigResponse is null"))
                } else {
                    onResponse.invoke(result)
                }
            }
        })
    }

    override fun updateConfigs(response: ConfigResponse) {
        throw RuntimeException("Not Support operation")
    }
}
