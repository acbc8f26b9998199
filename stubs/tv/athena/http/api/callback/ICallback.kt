// Stand-in for the HTTP library's callback, which is not served.
package tv.athena.http.api.callback

import tv.athena.http.api.IRequest
import tv.athena.http.api.IResponse

interface ICallback<T> {
    fun onFailure(request: IRequest<T>, t: Throwable?)
    fun onResponse(response: IResponse<T>)
}
