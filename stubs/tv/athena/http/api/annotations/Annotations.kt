// Stand-in for the HTTP library's request annotations, which are not served.
package tv.athena.http.api.annotations

/** A GET of [url] on the base URL that the service config maps [baseUrlMapping] to. */
annotation class Get(val url: String, val baseUrlMapping: String)

/** A map whose entries are sent as query parameters. */
annotation class GetParamMap
