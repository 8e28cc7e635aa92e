/*
 * Turns a channel-backed flow into a running producer and forwards its elements to a collector,
 * and lets a producer feed an activity's callbacks into its channel. collectChannelFlow picks a
 * channel from the flow's capacity and overflow policy, starts the producer on it, then drains the
 * channel into the collector. registerActivityCallback registers listeners for one activity and
 * keeps the producer suspended until its channel closes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:JvmPackageName("kotlinx.coroutines.channels")

package unnamed

import android.app.Activity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.BufferedChannel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ConflatedBufferedChannel
import kotlinx.coroutines.channels.ProducerCoroutine
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.internal.ChannelFlow
import kotlinx.coroutines.newCoroutineContext
import kotlin.coroutines.ContinuationInterceptor

internal suspend fun <T> CoroutineScope.collectChannelFlow(
    collector: FlowCollector<T>,
    channelFlow: ChannelFlow<T>
) {
    val context = channelFlow.context
    var capacity = channelFlow.capacity
    // An optional channel is produced with the default buffer.
    if (capacity == Channel.OPTIONAL_CHANNEL) capacity = Channel.BUFFERED
    val overflow = channelFlow.onBufferOverflow
    val producer = channelFlow.collectToFun
    // Example: capacity 5 with DROP_OLDEST gives a 5-slot channel that drops old items, while
    // capacity 5 with SUSPEND gives a plain 5-slot buffer.
    val channel: Channel<T> = when (capacity) {
        // With a non-suspending overflow policy, the default buffer becomes a single slot.
        Channel.BUFFERED -> if (overflow == BufferOverflow.SUSPEND) BufferedChannel(Channel.CHANNEL_DEFAULT_CAPACITY)
        else ConflatedBufferedChannel(1, overflow)
        Channel.CONFLATED -> {
            // A conflated channel already drops items, so any other overflow policy is rejected
            // and the collector receives nothing.
            if (overflow != BufferOverflow.SUSPEND) {
                Logger.illegalArgument("CONFLATED capacity cannot be used with non-default onBufferOverflow")
                return
            }
            ConflatedBufferedChannel(1, BufferOverflow.DROP_OLDEST)
        }
        Channel.RENDEZVOUS -> if (overflow == BufferOverflow.SUSPEND) BufferedChannel(Channel.RENDEZVOUS) else ConflatedBufferedChannel(1, overflow)
        // An unlimited buffer never overflows, so the overflow policy is ignored.
        Int.MAX_VALUE -> BufferedChannel(Int.MAX_VALUE)
        else -> if (overflow == BufferOverflow.SUSPEND) BufferedChannel(capacity) else ConflatedBufferedChannel(
            capacity,
            overflow
        )
    }
    // Falls back to the default dispatcher when the combined context has no interceptor.
    val ctx = newCoroutineContext(context).let { ctx ->
        if (ctx !== Dispatchers.Default && ctx[ContinuationInterceptor.Key] == null) ctx + Dispatchers.Default else ctx
    }
    val newContext = ctx
    val coroutine = ProducerCoroutine(newContext, channel)
    // ATOMIC start means the producer still begins running even if the scope is cancelled before
    // it is dispatched.
    coroutine.start(CoroutineStart.ATOMIC, coroutine, producer)
    // Suspends while the channel delivers elements and ends once the producer closes it.
    collector.emitAll(coroutine)
}

internal suspend fun <T> ProducerScope<T>.registerActivityCallback(
    host: CallbackHost,
    activity: Activity
) {
    val callbacks = CallbackListener(this)
    host.registry.register(activity, ActivityListener(), callbacks)
    // Suspends until the channel is closed or the producer is cancelled, then runs the wrapper.
    awaitClose(CallbackWrapper(host, callbacks))
}
