// Stand-in for the Sly message bus, which is not served: subscribe builds the target's generated
// `<class>$$SlyBinder`, and each posted message reaches the binders that list its class, as the obj
// of an android.os.Message on the main looper.
package tv.athena.core.sly

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap

interface SlyMessage

object Sly {
    private val bridge = SlyBridge()

    fun subscribe(target: Any) = bridge.subscribe(target)

    fun postMessage(message: SlyMessage) = bridge.post(message)
}

class SlyBridge {
    private val handlers = ConcurrentHashMap<Any, IMessageHandler>()

    fun subscribe(target: Any) {
        val binder = Class.forName(target.javaClass.name + "\$\$SlyBinder", true, target.javaClass.classLoader)
        handlers[target] = binder.declaredConstructors[0].newInstance(target, this) as IMessageHandler
    }

    fun post(message: SlyMessage) {
        for (handler in handlers.values) {
            if (handler.messages().any { it.clazz.isInstance(message) }) {
                Handler(Looper.getMainLooper()).post { handler.handlerMessage(Message().apply { obj = message }) }
            }
        }
    }

    interface IMessageHandler {
        fun messages(): ArrayList<IMessage>
        fun handlerMessage(message: Message)
    }

    /** Every message is delivered on the main looper at once, whatever the other arguments say. */
    class IMessage(val clazz: Class<*>, mainThread: Boolean, sticky: Boolean, delay: Long)
}
