/*
 * Exercises the preference classes against a TorveLix over a fresh java.util.prefs node. The tests
 * check storage by the default's type or through a transform, clearing on null, in-memory caching,
 * async ordering and observers. Each test instance builds its own node, which removeNode deletes
 * afterwards, so keys from one test are not seen by another. Async checks poll blocking queues
 * with a timeout, so a hang fails the test instead of stalling it.
 */
package com.torvelix

import com.torvelix.context.preference.DefaultNullablePreference
import com.torvelix.context.preference.DefaultPreference
import com.torvelix.context.preference.MemoryBackedNullablePreference
import com.torvelix.context.preference.NullablePreference
import com.torvelix.context.preference.Preference
import com.torvelix.context.transform.Transform
import com.torvelix.preferences.TorveLix
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.prefs.Preferences
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull

/**
 * Stores a Double as its toString text and parses it back; a null string yields null through the
 * safe call.
 */
class DoubleTransform : Transform<Double> {
    override fun transform(value: Double): String? = value.toString()
    override fun transform(value: String?): Double? = value?.toDouble()
}

class PreferenceTest {

    /**
     * The nanoTime suffix gives every test instance a distinct node name.
     */
    private val node = Preferences.userRoot().node("torvelix-test-${System.nanoTime()}")
    private val prefs = TorveLix(node)

    @AfterTest
    fun removeNode() = node.removeNode()

    @Test
    fun defaultPreferenceReadsDefaultThenValueThatANewStoreStillSees() {
        val pref = DefaultPreference(prefs, "n", 1)
        assertEquals(1, pref.get())
        pref.put(5)
        // A second TorveLix over the same node must read 5, so put has to reach the node and not
        // only a cache.
        assertEquals(5, DefaultPreference(TorveLix(node), "n", 1).get())
    }

    @Test
    fun defaultPreferenceStoresByTypeOfDefaultOrThroughTransform() {
        // Long, Boolean and String defaults each map to the matching typed node entry, read back
        // below with the same typed getters.
        DefaultPreference(prefs, "l", 0L).put(7L)
        DefaultPreference(prefs, "b", false).put(true)
        DefaultPreference(prefs, "s", "").put("x")
        val double = DefaultPreference(prefs, "d", 0.5, DoubleTransform())
        assertEquals(0.5, double.get())
        double.put(2.5)
        // The Double goes through DoubleTransform, so the node holds the text "2.5" while get
        // returns 2.5.
        assertEquals(listOf<Any?>(7L, true, "x", "2.5", 2.5),
            listOf(node.getLong("l", 0), node.getBoolean("b", false), node.get("s", null), node.get("d", null), double.get()))
    }

    @Test
    fun nullablePreferenceClearsOnNullWithAndWithoutDefault() {
        val withDefault = DefaultNullablePreference(prefs, "s", "def")
        withDefault.put("x")
        assertEquals("x", withDefault.get())
        // Null removes the key, so the next get falls back to the default "def".
        withDefault.put(null)
        assertEquals("def", withDefault.get())
        val transformed = DefaultNullablePreference(prefs, "d", null, DoubleTransform())
        assertNull(transformed.get())
        transformed.put(1.5)
        assertEquals(1.5, transformed.get())
        transformed.put(null)
        // After put(null), the raw node has no "d" entry at all.
        assertNull(node.get("d", null))
    }

    @Test
    fun memoryBackedPreferenceRereadsStoreOnlyAfterInvalidate() {
        val pref = MemoryBackedNullablePreference<String>(prefs, "s", null)
        pref.put("a")
        prefs.putString("s", "b")
        // The cached "a" wins over the "b" written straight to the store until invalidate drops
        // it.
        assertEquals("a", pref.get())
        pref.invalidate()
        assertEquals("b", pref.get())
    }

    @Test
    fun putAsyncRunsInOrderAndGetWaitsForIt() {
        val pool = Executors.newSingleThreadExecutor()
        val gate = CountDownLatch(1)
        // The gate task occupies the single pool thread, so the three putAsync calls queue behind
        // it until the helper thread counts down after 100 ms.
        pool.submit { gate.await() }
        val pref = DefaultPreference(prefs, "n", 0, pool = pool)
        val seen = mutableListOf<Int>()
        pref.addObserver { seen.add(it) }
        (1..3).forEach { pref.putAsync(it) }
        Thread { Thread.sleep(100); gate.countDown() }.start()
        // get is expected to wait for all queued writes, and the single thread runs them first in,
        // first out, so the observer sees 1, 2, 3.
        assertEquals(3, pref.get())
        assertEquals(listOf(1, 2, 3), seen)
        val read = LinkedBlockingQueue<Any?>()
        val nullable = DefaultNullablePreference<String>(prefs, "s", null)
        val cached = MemoryBackedNullablePreference<String>(prefs, "m", null)
        // Each observer calls get from inside its own write; the test expects that get to return
        // the just-written value rather than wait on the write that is still running.
        pref.addObserver { read.put(pref.get()) }
        nullable.addObserver { read.put(nullable.get()) }
        cached.addObserver { read.put(cached.get()) }
        pref.putAsync(4)
        nullable.putAsync("x")
        cached.putAsync("y")
        // A set is compared because nullable and cached do not use the test's pool, so the arrival
        // order is not fixed.
        assertEquals(setOf<Any?>(4, "x", "y"), List(3) { read.poll(5, TimeUnit.SECONDS) }.toSet())
    }

    @Test
    fun getAsyncCallsBackOnAnotherThread() {
        val pref = DefaultNullablePreference(prefs, "s", "def")
        val answers = LinkedBlockingQueue<Pair<Thread, String?>>()
        pref.getAsync { answers.put(Thread.currentThread() to it) }
        val (thread, value) = answers.poll(5, TimeUnit.SECONDS)
        assertEquals("def", value)
        // The callback must run on a thread other than the test's, and it receives the default
        // because nothing was put.
        assertNotEquals(Thread.currentThread(), thread)
    }

    @Test
    fun observersGetEachValueAsPassedUntilDeleted() {
        val pref = DefaultPreference(prefs, "d", 0.0, DoubleTransform())
        val seen = mutableListOf<Double>()
        val first: (Double) -> Unit = { seen.add(it) }
        pref.observable().addObserver(first)
        pref.observable().addObserver { seen.add(-it) }
        pref.put(1.0)
        // Removal needs the same lambda reference; the inline negating observer cannot be removed
        // this way.
        pref.observable().deleteObserver(first)
        pref.put(2.0)
        pref.observable().deleteObservers()
        pref.put(3.0)
        // put(1.0) reaches both observers (1.0, -1.0), put(2.0) reaches only the negating one
        // (-2.0), and put(3.0) reaches none.
        assertEquals(listOf(1.0, -1.0, -2.0), seen)
    }

    @Test
    fun shorthandReadsWritesAndObservesBothKinds() {
        val pref: Preference<Int> = DefaultPreference(prefs, "n", 1)
        val nullable: NullablePreference<String> = DefaultNullablePreference(prefs, "s", null)
        val seen = mutableListOf<Any?>()
        val callback: (Any?) -> Unit = { seen.add(it) }
        // += adds an observer, invoking with a value puts it and returns it, and invoking with no
        // argument gets the value.
        pref += callback
        nullable.addObserver(callback)
        assertEquals(2, pref(2))
        assertEquals("x", nullable("x"))
        assertEquals(2 to "x", pref() to nullable())
        pref -= callback
        nullable.deleteObserver(callback)
        pref(3)
        nullable(null)
        pref.addObserver(callback)
        nullable += callback
        pref.deleteObservers()
        nullable.deleteObservers()
        pref(4)
        nullable("y")
        // Only 2 and "x" are recorded: 3 and null come after the removals, and 4 and "y" come
        // after deleteObservers.
        assertEquals(listOf<Any?>(2, "x"), seen)
    }
}
