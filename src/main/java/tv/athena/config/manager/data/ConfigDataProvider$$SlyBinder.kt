/*
 * Connects ConfigDataProvider to the Sly message bus. messages() declares RefreshConfigEvent as
 * handled, and handlerMessage passes any message whose obj is that event to the provider's
 * onRefreshConfigEvent.
 */
package tv.athena.config.manager.data

import android.os.Message

import java.util.ArrayList

import tv.athena.config.manager.event.RefreshConfigEvent
import tv.athena.core.sly.SlyBridge

class `ConfigDataProvider$$SlyBinder` internal constructor(private var target: ConfigDataProvider, private var messageDispatcher: SlyBridge) :
    SlyBridge.IMessageHandler {
    override fun messages(): ArrayList<SlyBridge.IMessage> {
        val messages = ArrayList<SlyBridge.IMessage>()
        messages.add(SlyBridge.IMessage(RefreshConfigEvent::class.java, true, false, 0L))
        return messages
    }

    override fun handlerMessage(message: Message) {
        val msgData = message.obj
        // Messages with any other payload are ignored.
        if (msgData is RefreshConfigEvent) {
            target.onRefreshConfigEvent(msgData)
        }
    }
}
