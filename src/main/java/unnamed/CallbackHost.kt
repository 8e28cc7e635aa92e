/*
 * Routes values dispatched for an Activity to the producer channels registered for it. The
 * registry maps each activity to one listener that holds its callbacks, and a lock guards all
 * three of its operations.
 */
package unnamed

import android.app.Activity
import kotlinx.coroutines.channels.ProducerScope

class CallbackHost {
    val registry = CallbackRegistry()
}

class CallbackRegistry {
    internal val listeners = HashMap<Activity, ActivityListener>()

    @Synchronized
    fun register(activity: Activity, listener: ActivityListener, callback: CallbackListener<*>) {
        // getOrPut keeps the first listener stored for an activity, so a later listener argument
        // is ignored and the callback joins the existing list.
        listeners.getOrPut(activity) { listener }.callbacks += callback
    }

    @Synchronized
    fun unregister(callback: CallbackListener<*>) {
        // Drops the callback everywhere, then removes listeners left empty, so their activity
        // stops receiving dispatches.
        listeners.values.removeAll { it.callbacks.remove(callback); it.callbacks.isEmpty() }
    }

    @Synchronized
    fun dispatch(activity: Activity, value: Any?) {
        listeners[activity]?.onValue(value)
    }
}

class ActivityListener {
    val callbacks = mutableListOf<CallbackListener<*>>()

    fun onValue(value: Any?) = callbacks.forEach { it.send(value) }
}

class CallbackListener<T>(private val scope: ProducerScope<T>) {
    @Suppress("UNCHECKED_CAST")
    fun send(value: Any?) = scope.trySend(value as T)
}

class CallbackWrapper(private val host: CallbackHost, private val callbacks: CallbackListener<*>) : () -> Unit {
    override fun invoke() = host.registry.unregister(callbacks)
}
