/*
 * Declares the GET endpoint that fetches configs, with query parameters taken from a string map.
 */
package tv.athena.config.http

import tv.athena.config.manager.AppConfig.BASE_URL_KEY
import tv.athena.config.manager.data.ConfigResponse
import tv.athena.http.api.IRequest
import tv.athena.http.api.annotations.Get
import tv.athena.http.api.annotations.GetParamMap

interface ConfigApi {

  /**
   * Host resolves through the BASE_URL_KEY mapping.
   */
  @Get(url = "/configs/mob", baseUrlMapping = BASE_URL_KEY)
  fun getConfigs(@GetParamMap data: Map<String, String>): IRequest<ConfigResponse>
}
