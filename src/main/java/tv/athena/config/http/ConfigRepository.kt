/*
 * Sends a ConfigRequest's parameter map through a ConfigApi proxy built by Axis's HTTP service.
 */
package tv.athena.config.http

import tv.athena.config.manager.data.ConfigRequest
import tv.athena.config.manager.data.ConfigResponse
import tv.athena.core.axis.Axis
import tv.athena.http.api.IHttpService
import tv.athena.http.api.IRequest

object ConfigRepository {

  fun requestConfigs(request: ConfigRequest): IRequest<ConfigResponse> {
    // The !! throws when Axis has no IHttpService.
    return Axis.getService(IHttpService::class.java)!!
        .create(ConfigApi::class.java).getConfigs(request.parseRequestMap())
  }
}
