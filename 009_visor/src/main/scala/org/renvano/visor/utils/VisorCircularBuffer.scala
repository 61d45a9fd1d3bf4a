/*
 * Keeps the most recent cap elements in a fixed array used as a ring, where start and end hold the
 * array slots of the oldest and newest elements and a start of -1 marks the buffer as empty.
 * Appends advance end modulo cap and push start forward once the ring is full, so the oldest
 * element is overwritten. Every read (apply, foreach, head, last, indexOf) maps a logical position
 * from 0 to length - 1 to an array slot through index, so callers always see oldest-to-newest
 * order. The mutex field is exposed for callers to lock, and no method shown here locks it.
 */
package org.renvano.visor.utils

import collection.generic.Growable
import collection.mutable.ArrayBuffer

import org.renvano.grid.util.scala.impl

/**
 * Fixed size circular buffer. Will fill up to its capacity and then will start
 * overwriting elements from the beginning as new elements are added. Size can never exceed
 * the capacity given at construction. If more elements are added than the capacity of the buffer,
 * the oldest elements are silently dropped.
 *
 * @param cap Capacity of this circular buffer, i.e. maximum number of elements it can keep.
 */
class VisorCircularBuffer[A] (private val cap: Int) extends Growable[A] {
    // A capacity of zero would make the modulo in next divide by zero.
    assert(cap > 0)

    /** Elements array. */
    private val arr = new Array[Any](cap)

    /** Start index. */
    private var start = -1

    /** End index. */
    private var end = -1

    /**
     * Object for synchronization around buffer state.
     */
    final val mutex = new Object()

    /**
     * Gets capacity of this buffer.
     */
    final val capacity = cap

    /**
     * Shortcut for `size == 0`.
     */
    def isEmpty = length == 0

    /**
     * USE ONLY FOR TESTING OR WHEN 100% SURE.
     *
     * Copies content of this buffer to given one. Note that given buffer must have the same
     * capacity as this buffer.
     *
     * @param to Buffer to copy this buffer's value to.
     */
    def copyTo(to: VisorCircularBuffer[A]) {
        assert(to != null)
        assert(cap == to.cap)

        // Raw slots are copied, stale ones included, so the target keeps the same ring layout
        // instead of a compacted one.
        arr.copyToArray(to.arr)

        // Start and end are copied together so the target has the same length and order, and index
        // keeps its stale slots unreadable.
        to.start = start
        to.end = end
    }

    /**
     * USE ONLY FOR TESTING OR WHEN 100% SURE.
     *
     * Copies content of this buffer to another one applying predicate to each element.
     * Only elements for which predicate evaluates to `true` will be copied and only
     * first elements that fits into target's buffer capacity.
     *
     * @param to Buffer to copy this buffer's value to.
     * @param f Predicate to apply.
     */
    def copyTo(to: VisorCircularBuffer[A], f: (A) => Boolean) {
        assert(to != null)
        assert(cap <= to.cap)

        // Earlier contents of the target are discarded, and because its capacity is at least this
        // one's, every element that passes the predicate fits.
        to.clear()

        val len = length

        var i = 0

        while (i < len) {
            val el = apply(i)

            if (f(el)) {
                to += el
            }

            i += 1
        }
    }

    /**
     * Remove elements that satisfy the given predicate.
     *
     * @param f The predicate used to test elements.
     * @return the number of elements removed
     */
    def removeAll(f: (A) => Boolean): Int = {
        // Survivors go into a fresh buffer of the same capacity whose first append sets start to
        // 0, so copying it back compacts this buffer. Example: with a, b, c and b removed, tmp
        // holds a and c in slots 0 and 1 and the returned count is 3 - 2 = 1.
        val tmp = new VisorCircularBuffer[A](cap)

        foreach(el => if (!f(el)) {
            tmp += el
        })

        val cnt = length - tmp.length

        // Uses the exact-capacity copyTo, which also brings over an empty state (start and end
        // both -1) when nothing survives.
        tmp.copyTo(this)

        cnt
    }

    /**
     * Applies given function to each element of this buffer, from head to tail.
     *
     * @param f Function to apply. Cannot be `null`.
     */
    def foreach[U](f: (A) => U) {
        assert(f != null)

        val len = length

        var i = 0

        // Walking by logical index means order runs oldest to newest no matter where the ring
        // wraps inside the array.
        while (i < len) {
            f(apply(i))

            i += 1
        }
    }

    /**
     * Return the element at the head of this buffer.
     *
     * @return Element at the head of this buffer at index `0`.
     */
    def head() = apply(0)

    /**
     * Returns option of head of this buffer.
     *
     * @return Some at the head of this buffer at index `0` or `None`.
     */
    def headOption() = if (isEmpty) None else Option(head())

    /**
     * Returns the tail of this buffer.
     *
     * @return Tail of this buffer.
     */
    def last() = apply(length - 1)

    /**
     * Returns option of tail of this buffer.
     *
     * @return Some from tail of this buffer.
     */
    def lastOption() = if (isEmpty) None else Option(last())

    /**
     * Return the last element at the tail of this buffer.
     *
     * @return Last element at the tail of this buffer.
     */
    def tail() = apply(length - 1)

    /**
     * USE ONLY FOR TESTING OR WHEN 100% SURE.
     *
     * Produces a new buffer where a given function is applied to the values of this buffer.
     */
    def map[B](f: (A) => B): VisorCircularBuffer[B] = {
        assert(f != null)

        // The result has the same capacity, so no mapped element is dropped, and it starts
        // compacted at slot 0.
        val b = VisorCircularBuffer[B](cap)

        foreach(o => b += f(o))

        b
    }

    /**
     * Produces a new sequence which contains all elements of this buffer.
     */
    def toSeq: IndexedSeq[A] = {
        // Preallocated to the current length, since every element will be added.
        val buf = new ArrayBuffer[A](length)

        foreach(o => buf += o)

        buf.toIndexedSeq
    }

    /**
     * Produces a new sequence which contains all elements of this buffer
     * for which the given predicate is `true`.
     *
     * @param f Predicate function. Cannot be `null`.
     */
    def toSeq(f: (A) => Boolean): IndexedSeq[A] = {
        assert(f != null)

        val buf = new ArrayBuffer[A]()

        foreach(a => if (f(a)) buf += a)

        buf.toIndexedSeq
    }

    /**
     * Selects all elements of this buffer which satisfy a predicate.
     *
     * @param f Predicate function. Cannot be `null`.
     */
    def filter(f: (A) => Boolean): VisorCircularBuffer[A] = {
        assert(f != null)

        val b = VisorCircularBuffer[A](cap)

        foreach(a => if (f(a)) b += a)

        b
    }

    /**
     * Finds index of the first element satisfying some predicate or `-1` if such element
     * is not found.
     *
     * @param f Predicate function. Cannot be `null`.
     */
    def indexOf(f: (A) => Boolean):Int = {
        assert(f != null)

        var idx = -1
        val len = length
        var i = 0

        // The idx == -1 test ends the loop at the first match, so later matches are never tested.
        while (i < len && idx == -1) {
            if (f(apply(i)))
                idx = i

            i += 1
        }

        idx
    }

    /**
     * Removes all elements from this buffer. After this operation is completed,
     * this buffer will be empty.
     */
    @impl def clear() {
        // Only the indices are reset: old values stay in arr but cannot be read, because length
        // becomes 0 and index rejects every position.
        start = -1
        end = -1
    }

    /**
     * Adds new element to the end of this buffer. If this buffer is at capacity,
     * the first element will be removed.
     *
     * @param elem Element to add.
     */
    @impl def +=(elem: A): this.type = {
        // Example with cap 3: the first add moves end and start from -1 to 0, the next two fill
        // slots 1 and 2, and a fourth sets end to 0, which equals start, so start moves to 1 and
        // the oldest value in slot 0 is overwritten while length stays 3.
        end = next(end)

        // Start is moved on the first insert (start still -1) or when end has caught up with
        // start, which means the ring was full.
        if (start == -1 || end == start) {
            start = next(start)
        }

        arr(end) = elem

        this
    }

    /**
     * Replaces the element at the specified position in this buffer with the
     * specified element. This operations does not change size of this buffer.
     *
     * @param idx Index of the element to replace.
     * @param elem New element.
     */
    def update(idx: Int, elem: A) {
        // Goes through index, so only existing positions can be replaced and the size never
        // changes.
        arr(index(idx)) = elem
    }

    /**
     * Return the element at the specified index. Note that
     * index of `0` refers to first element which is equal to
     * `head` and index of `length() - 1` refers to the last
     * one which is `tail`.
     *
     * @param idx Index into the buffer, from `0` to `length() - 1`.
     * @return Element at given position.
     */
    def apply(idx: Int) = arr(index(idx)).asInstanceOf[A]

    /**
     * Returns the number of elements currently in the buffer.
     *
     * @return The numer of elements currently in the buffer.
     */
    def length = {
        // A start of -1 is the only empty marker, since clear and a fresh buffer both set it.
        if (start == -1) // Empty.
            0
        else if (end >= start) // Contiguous.
            end - start + 1
        else // Broken.
            // When the ring wraps, the range runs to the end of the array and resumes at slot 0.
            // Example: cap 5, start 3, end 1 covers slots 3, 4, 0, 1, giving 1 - 3 + 1 + 5 = 4.
            end - start + 1 + cap
    }

    /**
     * Returns the number of elements currently in the buffer.
     *
     * @return The numer of elements currently in the buffer.
     */
    def size = length

    /**
     * Gets index next after given.
     *
     * @param idx Index to increment.
     * @return Next index.
     */
    private[this] def next(idx: Int) = (idx + 1) % cap

    /**
     * Gets actual index in underlying array.
     *
     * @param idx Index in this buffer.
     */
    private[this] def index(idx: Int) = {
        // The bounds come from the current length, so an empty buffer rejects every index. Valid
        // indices are offset from start and wrapped: with cap 5 and start 3, logical index 2 maps
        // to slot (3 + 2) % 5 = 0.
        if (idx >= length || idx < 0)
            throw new ArrayIndexOutOfBoundsException(idx)

        (start + idx) % cap
    }

    /**
     * Returns string representation of this buffer.
     *
     * @return String representation of this buffer.
     */
    override def toString(): String = {
        // Locks the buffer object itself, not mutex, while it reads size, indices and the end
        // elements.
        synchronized {
            "" + getClass.getSimpleName + " [" +
                "capacity=" + capacity +
                ", size=" + size +
                ", head index=" + start +
                ", tail index=" + end +
                ", head=" + (if (isEmpty) "n/a" else head()) +
                ", tail=" + (if (isEmpty) "n/a" else tail()) +
                ']'
        }
    }
}

/**
 * Companion object.
 */
object VisorCircularBuffer {
    /**
     * Create circular buffer (FIFO) with specified size.
     *
     * @param cap Size of circular buffer.
     * @return Newly created circular buffer.
     */
    def apply[A](cap: Int): VisorCircularBuffer[A] = new VisorCircularBuffer[A](cap)

    /**
     * Create circular buffer (FIFO) with `size` of `as list`.
     *
     * @param as List of parameters to create circular buffer from.
     * @return Newly created circular buffer.
     */
    def apply[A](as: A*): VisorCircularBuffer[A] = fromSeq(as)

    /** Construct circular buffer (FIFO) with `size` of sequence `s`.
     *
     * @param s Sequence to create circular buffer for.
     * @return Newly created circular buffer.
     */
    def fromSeq[A](s: Seq[A]): VisorCircularBuffer[A] = {
        assert(s != null)

        // The capacity equals the sequence size, so every element is kept, and an empty sequence
        // fails the constructor's cap > 0 assertion when assertions are enabled.
        val buf = new VisorCircularBuffer[A](s.size)

        buf ++= s

        buf
    }
}
