@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.internal.ChannelFlow

// Runs the flow's collectTo into the producer's scope.
internal class ProducerBlock<T>(
    private val channelFlow: ChannelFlow<T>,
    unused: Any?
) : suspend (ProducerScope<T>) -> Unit {
    override suspend fun invoke(scope: ProducerScope<T>) = channelFlow.collectToFun.invoke(scope)
}
