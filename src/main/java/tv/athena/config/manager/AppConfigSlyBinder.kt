/*
 * Connects AppConfig to the Sly message bus by subscribing to ConfigChangedEvent and forwarding
 * each such message's object to onRefreshConfigEvent.
 */
package tv.athena.config.manager

import android.os.Message

import java.util.ArrayList

import tv.athena.config.manager.event.ConfigChangedEvent
import tv.athena.core.sly.SlyBridge

class `AppConfig$$SlyBinder` internal constructor(private var target: AppConfig, private var messageDispatcher: SlyBridge) : SlyBridge.IMessageHandler{

    /**
     * Lists exactly one subscribed message type.
     */
    override fun messages(): ArrayList<SlyBridge.IMessage> {
        val messages = ArrayList<SlyBridge.IMessage>()
        messages.add(SlyBridge.IMessage(ConfigChangedEvent::class.java, true, false, 0L))
        return messages
    }

    override fun handlerMessage(message: Message) {
        // Messages carrying any other object are ignored.
        if(message.obj is ConfigChangedEvent){
            target.onRefreshConfigEvent(message.obj as ConfigChangedEvent)
        }
    }
}
