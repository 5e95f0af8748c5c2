package com.torvelix.context.preference

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Future

/** Keeps the futures of queued writes, so that a read can wait for all of them first. */
class QueueOfFutures {

    private val futures = ConcurrentLinkedQueue<Future<*>>()
    private val writing = ThreadLocal<Boolean>()

    /**
     * Runs a queued write on the pool. A sync called from inside it, as by an observer's get, returns
     * at once, as it would otherwise wait on this very write.
     */
    fun write(block: () -> Unit) {
        writing.set(true)
        try {
            block()
        } finally {
            writing.remove()
        }
    }

    fun add(future: Future<*>) {
        futures.add(future)
    }

    /**
     * Waits for every kept future, oldest first, and forgets each once it is done. Inside a write it
     * returns at once.
     */
    fun sync() {
        if (writing.get() == true) return
        while (true) {
            val future = futures.peek() ?: return
            future.get()
            futures.remove(future)
        }
    }
}
