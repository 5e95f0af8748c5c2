package com.torvelix.context.preference

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Future

/** Keeps the futures of queued writes, so that a read can wait for all of them first. */
class QueueOfFutures {

    private val futures = ConcurrentLinkedQueue<Future<*>>()

    fun add(future: Future<*>) {
        futures.add(future)
    }

    /** Waits for every kept future, oldest first, and forgets each once it is done. */
    fun sync() {
        while (true) {
            val future = futures.peek() ?: return
            future.get()
            futures.remove(future)
        }
    }
}
