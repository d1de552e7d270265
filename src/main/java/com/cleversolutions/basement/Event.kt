package com.cleversolutions.basement

/**
 * Simple Event for call unknown values.
 */
open class Event<T> {

    /**
     * First node in event list.
     */
    var root: Node<T>? = null
        private set

    /**
     * Add value to event. Adds new value if same not exists.
     */
    fun add(value: T) {
        if (!contains(value))
            // New values go first, so forEach visits the latest added value first; duplicates are
            // found with ==.
            root = Node(value, root)
    }

    /**
     * Removes value if exists.
     */
    fun remove(value: T) {
        var prev: Node<T>? = null
        var current = root
        while (true) {
            // Reaching the end without a match leaves the list unchanged.
            current = current ?: break
            if (current.value == value) {
                if (prev == null) {
                    root = current.next
                    return
                }
                // Only the first match is unlinked.
                prev.next = current.next
                return
            }
            prev = current
            current = current.next
        }
    }

    /**
     * Is event empty.
     */
    fun isEmpty(): Boolean {
        return root == null
    }

    /**
     * Adds new value to event. Adds new value if same not exists.
     * @return This event.
     */
    operator fun plus(value: T): Event<T> {
        add(value)
        return this
    }

    /**
     * Removes listener from event. Removes if exists.
     * @return This event.
     */
    operator fun minus(value: T): Event<T> {
        remove(value)
        return this
    }

    /**
     * Adds other event to this event.
     * @return This event.
     */
    operator fun plus(event: Event<T>): Event<T> {
        val eventRoot = event.root
        if (root == null)
            // This event takes over the other event's nodes rather than copying them, so removing
            // a non-first node from either event changes both.
            root = eventRoot
        else {
            var current = eventRoot
            while (current != null) {
                // add() skips values already present, so the merged list has no duplicates; each
                // add scans the whole list.
                add(current.value)
                current = current.next
            }
        }
        return this
    }

    /**
     * Iterates listeners to parse call function for each event listener.
     */
    inline fun forEach(operation: (T) -> Unit) {
        var current = root
        while (current != null) {
            // Change order for safe if node being removed
            val next = current.next
            try {
                operation(current.value)
            } catch (e: Throwable) {
                // A throwing listener is logged and the remaining listeners still run.
                e.logException("SafeEvent")
            }
            current = next
        }
    }

    operator fun contains(value: T): Boolean {
        var current = root
        while (current != null) {
            if (current.value == value)
                return true
            current = current.next
        }
        return false
    }

    /**
     * Walks the whole list each call.
     */
    fun count(): Int {
        var result = 0
        var current = root
        while (current != null) {
            result++
            current = current.next
        }
        return result
    }

    class Node<T>(val value: T, var next: Node<T>?)
}
