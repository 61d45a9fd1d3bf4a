package org.renvano.visor.utils

import org.renvano.grid.util.scala.impl
import collection.mutable
import collection.generic.Growable

/**
 * Circular buffer over array.
 */
class VisorCircularBuffer[A](private val cap: Int) extends Growable[A] {
    // next() takes the index modulo cap, so a zero capacity would divide by zero on the first
    // append.
    assert(cap > 0)

    /**
     * Typed as Any because A has no ClassTag here; apply casts each element back to A.
     */
    private val arr = new Array[Any](cap)

    /** Array index of the first element, `-1` if the buffer is empty. */
    private var start = -1

    /** Array index of the last element, `-1` if the buffer is empty. */
    private var end = -1

    /**
     * Emptiness is decided by start alone, through length; array slots are never cleared.
     */
    def isEmpty: Boolean = {
        length == 0
    }

    def nonEmpty: Boolean = !isEmpty

    /** Mutex for buffer operations synchronization. */
    final val mutex = new Object

    /**
     * Reads this buffer while holding its mutex, so no writer changes it meanwhile.
     *
     * @param f Code that reads the buffer.
     * @return Its result.
     */
    def read[R](f: => R): R = mutex.synchronized(f)

    /**
     * Reads this buffer while holding its mutex, so no writer changes it meanwhile.
     *
     * @param f Function that reads the buffer.
     * @return Its result.
     */
    def read[R](f: () => R)(implicit d: DummyImplicit): R = mutex.synchronized(f())

    /**
     * Capacity of buffer.
     */
    final val capacity = cap

    /**
     * Copies the whole state of this buffer into another buffer of the same capacity.
     *
     * @param to Target buffer to copy this buffer to.
     */
    def copyTo(to: VisorCircularBuffer[A]) {
        // start and end are raw array indices, so they are only valid in an array of the same
        // capacity.
        assert(to != null)
        assert(cap == to.cap)

        arr.copyToArray(to.arr)

        to.start = start
        to.end = end
    }

    /**
     * Clears target buffer and copies into it the elements that satisfy the predicate.
     *
     * @param to Target buffer.
     * @param f Predicate for elements to copy.
     */
    def copyTo(to: VisorCircularBuffer[A], f: A => Boolean) {
        assert(to != null)
        // Requiring at least this capacity means the filtered elements never wrap and overwrite
        // each other in the target.
        assert(cap <= to.cap)

        to.clear()

        val len = length

        for (i <- 0 until len) {
            val el = apply(i)

            if (f(el))
                to += el
        }
    }

    /**
     * Removes all elements that satisfy the predicate.
     *
     * @param f Predicate for elements to remove.
     * @return Number of removed elements.
     */
    def removeAll(f: (A) => Boolean) = {
        // Same capacity as this buffer, so the equal-capacity copyTo below is allowed.
        val tmp = new VisorCircularBuffer[A](cap)

        foreach(el => {
            if (!f(el)) {
                tmp += el
            }
        })

        // Must be computed before copyTo replaces this buffer's state.
        val cnt = length - tmp.length

        tmp.copyTo(this)

        cnt
    }

    /**
     * Applies the given function `f` to each element of
     * this buffer (while respecting the order
     * of the elements).
     *
     * @param  f the treatment to apply to each element.
     * @tparam  U the result type of the function applied to each element, which is
     *          always discarded.
     */
    def foreach[U](f: A => U) {
        assert(f != null)

        val len = length

        for (i <- 0 until len)
            f(apply(i))
    }

    /**
     * Selects the first element of this buffer.
     * @return  the first element of this buffer.
     * @throws ArrayIndexOutOfBoundsException if the buffer is empty.
     */
    def head() = apply(0)

    /**
     * Optionally selects the first element.
     * @return  the first element of this buffer if it is nonempty,
     *          `None` if it is empty.
     */
    def headOption() =
        if (isEmpty)
            None
        else
            // Option(null) is None, so a stored null also yields None on a nonempty buffer.
            Option(head)

    /**
     * Selects the last element.
     * @return The last element of this buffer.
     * @throws ArrayIndexOutOfBoundsException If the buffer is empty.
     */
    def last() = apply(length - 1)

    /**
     * Optionally selects the last element.
     * @return  the last element of this buffer if it is nonempty,
     *          `None` if it is empty.
     */
    def lastOption(): Option[A] =
        if (isEmpty)
            None
        else
            Option(last)

    /**
     * Selects the last element.
     * @return  the last element of this buffer.
     * @throws ArrayIndexOutOfBoundsException if the buffer is empty.
     */
    def tail() = apply(length - 1)

    /**
     * Builds a new buffer of the same capacity by applying a function to all elements.
     *
     * @param f Function to apply to each element.
     * @tparam B Element type of the returned buffer.
     */
    def map[B](f: A => B): VisorCircularBuffer[B] = {
        assert(f != null)

        // Uses the same capacity, so the result keeps every element of this buffer.
        val b = VisorCircularBuffer[B](cap)

        foreach[Unit](el => b += f(el))

        b
    }

    /**
     * @return Elements of this buffer in order.
     */
    def toSeq: IndexedSeq[A] = {
        val buf = new mutable.ArrayBuffer[A](length)

        foreach(buf += _)

        buf.toIndexedSeq
    }

    /**
     * @param f Predicate for elements to select.
     * @return Elements of this buffer that satisfy the predicate, in order.
     */
    def toSeq(f: (A) => Boolean): IndexedSeq[A] = {
        assert(f != null)

        val buf = new mutable.ArrayBuffer[A]()

        foreach(a => if (f(a)) buf += a)

        buf.toIndexedSeq
    }

    /**
     * @param f Function to apply to each element.
     * @return Set of results of applying the function to all elements.
     */
    def toSet[B](f: (A) => B): collection.Set[B] = {
        val set = new mutable.HashSet[B]()

        foreach(a => set.add(f(a)))

        set.toSet
    }

    /**
     * Selects last `n` elements.
     * @param  n the number of elements to take from this buffer.
     * @return  a buffer consisting only of the last `n` elements of this buffer,
     *          or else the whole buffer, if it has less than `n` elements.
     */
    def takeRight(n: Int): Seq[A] = {
        assert(n >= 0)

        val buf = new mutable.ArrayBuffer[A](n)

        val len = length

        // For length 5 and n = 2 this starts at 3 and takes elements 3 and 4. A negative start
        // means n exceeds the length, so the whole buffer is taken.
        var i = len - n

        if (i < 0)
            i = 0

        while (i < len) {
            buf += apply(i)

            i += 1
        }

        buf.toSeq
    }

    /**
     * Returns all the elements in this circular buffer that satisfy the
     * predicate `f`. The order of the elements is preserved.
     *
     * @param f The predicate used to test elements.
     * @return all the elements that satisfy the predicate `f`.
     */
    def filter(f: (A) => Boolean): VisorCircularBuffer[A] = {
        assert(f != null)

        val b = VisorCircularBuffer[A](cap)

        foreach[Unit](a => if(f(a)) b += a)

        b
    }

    /**
     * @param f Predicate to test elements.
     * @return Index of the first element that satisfies the predicate, or `-1` if none.
     */
    def indexOf(f: (A) => Boolean): Int = {
        assert(f != null)

        var idx = -1

        val len = length

        // The guard stops the predicate being called once a match is found.
        for (i <- 0 until len if idx == -1) {
            if (f(apply(i)))
                idx = i
        }

        idx
    }

    /**
     * Removes all elements from the buffer. After this operation is completed,
     * the buffer will be empty.
     */
    @impl def clear() {
        // Array slots keep their old references until appends overwrite them.
        start = -1
        end = -1
    }

    /**
     * Appends a single element to this buffer, overwriting the oldest element
     * when the buffer is full.
     *
     * @param   elem  the element to append.
     * @return  the buffer itself.
     */
    @impl def +=(elem: A): this.type = {
        // On an empty buffer end is -1, and next(-1) gives slot 0.
        end = next(end)

        // Handle overwriting
        if (start == -1 || end == start)
            start = next(start)

        arr(end) = elem

        this
    }

    /**
     * Replaces element at given index.
     *
     * @param idx Index of the element.
     * @param elem New element.
     */
    def update(idx: Int, elem: A) {
        arr(index(idx)) = elem
    }

    /**
     * Replaces every element with the result of applying the function to it.
     *
     * @param f Function to apply.
     */
    def updateAll(f: (A) => A) {
        for (idx <- 0 until length)
            arr(idx) = f(arr(idx).asInstanceOf[A])
    }

    /**
     * Return element for given index.
     *
     * @param idx index of the element to return.
     */
    def apply(idx: Int): A = arr(index(idx)).asInstanceOf[A]

    /**
     *
     * @return The length of the buffer.
     */
    def length =
        if (start == -1)
            0
        else if (end >= start)
            end - start + 1
        else
            // Wrapped case: with cap 4, start 3 and end 1 the length is 1 - 3 + 1 + 4 = 3.
            end - start + 1 + cap

    /**
     *
     * @return The length of the buffer.
     */
    def size = length

    /**
     * @param idx Array index.
     * @return Next array index, wrapping around the capacity.
     */
    private[this] def next(idx: Int) = (idx + 1) % cap

    /**
     * @param idx Element index.
     * @return Array index of the element.
     */
    private[this] def index(idx: Int) =
        // Rejects every index on an empty buffer, because length is 0.
        if (idx >= length || idx < 0)
            throw new ArrayIndexOutOfBoundsException(idx)
        else
            (start + idx) % cap

    /**
     *
     * @return A string representation of the buffer.
     */
    override def toString(): String = {
        synchronized {
            getClass.getSimpleName + " [" +
                "capacity=" + capacity +
                ", size=" + size +
                ", head index=" + start +
                ", tail index=" + end +
                ", head=" + (if (isEmpty) "n/a" else head) +
                ", tail=" + (if (isEmpty) "n/a" else tail) +
                ']'
        }
    }
}

/**
 * Companion object.
 */
object VisorCircularBuffer {
    /**
     *
     * @param cap Capacity of circular buffer.
     */
    def apply[A](cap: Int) = {
        new VisorCircularBuffer[A](cap)
    }

    /**
     * Create circular buffer from sequence.
     *
     * @param as Sequence of elements.
     */
    def apply[A](as: A*): VisorCircularBuffer[A] = {
        fromSeq(as)
    }

    /**
     * Create circular buffer from sequence.
     *
     * @param s Sequence of elements.
     */
    def fromSeq[A](s: Seq[A]): VisorCircularBuffer[A] = {
        assert(s != null)

        // Capacity equals the sequence size, so an empty sequence fails the constructor's cap > 0
        // assertion.
        new VisorCircularBuffer[A](s.size) ++= s
    }
}
