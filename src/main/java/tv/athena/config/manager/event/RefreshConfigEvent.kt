/*
 * Sly message with no payload that signals a config refresh is wanted.
 */
package tv.athena.config.manager.event

import tv.athena.core.sly.SlyMessage

class RefreshConfigEvent : SlyMessage
