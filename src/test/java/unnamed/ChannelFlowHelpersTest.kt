/*
 * Runs under Robolectric so that Log and Activity work in a JVM test. The tests check three
 * things. collectChannelFlow delivers items in order for each buffer setting. A conflated channel
 * with DROP_LATEST logs and yields nothing. An activity callback receives only its own activity's
 * values, and only until its collecting job is cancelled.
 */
package unnamed

import android.app.Activity
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.BufferOverflow.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.flow.internal.ChannelFlow
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ChannelFlowHelpersTest {
    private val all = (1..5).toList()
    /**
     * The cast lets the helper below and fuse treat the flow as a ChannelFlow.
     */
    private val items = channelFlow { all.forEach { send(it) } } as ChannelFlow<Int>

    private fun collect(flow: Flow<Int>) = runBlocking {
        mutableListOf<Int>().also { collectChannelFlow(FlowCollector(it::add), flow as ChannelFlow<Int>) }
    }

    @Test
    fun collectsEachCapacityInOrder() {
        assertEquals(all, collect(all.asFlow().flowOn(Dispatchers.Default)))
        // Rendezvous (0), small, default and unlimited buffers must all keep every item in order.
        for (size in listOf(Channel.BUFFERED, 0, 2, Channel.UNLIMITED)) assertEquals(all, collect(items.buffer(size)))
        // With capacity 1 and DROP_OLDEST, earlier items may be lost, so only the final 5 is
        // checked.
        assertEquals(5, collect(items.buffer(1, DROP_OLDEST)).last())
    }

    @Test
    fun conflatedWithDropLatestLogsAndCollectsNothing() {
        assertEquals(listOf<Int>(), collect(items.fuse(Dispatchers.IO, Channel.CONFLATED, DROP_LATEST)))
        assertTrue(ShadowLog.getLogs().any { it.msg.startsWith("CONFLATED") })
    }

    @Test
    fun activityCallbackGetsValuesUntilClosed() = runBlocking {
        val host = CallbackHost()
        val (activity, other) = List(2) { Robolectric.buildActivity(Activity::class.java).get() }
        val got = mutableListOf<Int>()
        val job = launch { callbackFlow<Int> { registerActivityCallback(host, activity) }.collect { got += it } }
        // runBlocking has one thread, so yielding lets the launched collector run and register.
        while (host.registry.listeners.isEmpty()) yield()
        // Value 2 goes to the unregistered activity, so only 1 and 3 should arrive.
        for (i in 1..3) host.registry.dispatch(if (i == 2) other else activity, i)
        while (got.size < 2) yield()
        job.cancelAndJoin()
        // Cancelling the collector must have unregistered its callback, leaving the map empty.
        assertTrue(host.registry.listeners.isEmpty())
        // A dispatch after cancellation must not reach the list.
        host.registry.dispatch(activity, 4)
        assertEquals(listOf(1, 3), got)
    }
}
