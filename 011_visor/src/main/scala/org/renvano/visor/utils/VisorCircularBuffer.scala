package org.renvano.visor.utils

import collection.mutable.{ArrayBuffer, HashSet}
import scala.collection.generic.Growable
import org.renvano.grid.util.scala.impl
import java.util.concurrent.locks.ReentrantReadWriteLock

/**
 * Pre-allocated circular buffer of given capacity.
 *
 * @tparam A Type of the values in this buffer.
 */
class VisorCircularBuffer[A](private val cap: Int) extends Growable[A] {
    // Must be positive, because next() and index() take the value modulo cap.
    assert(cap > 0)

    /** Start index. */
    private var start = -1

    /** End index. */
    private var end = -1

    /** Holding array. */
    private val arr = new Array[Any](cap)

    /** Read write lock. */
    private[this] val rw: ReentrantReadWriteLock = new ReentrantReadWriteLock()

    /** Buffer capacity. */
    final val capacity = cap

    /**
     * Invokes given function inside write lock.
     *
     * @param f Function to invoke.
     */
    def write[R](f: => R): R = {
        rw.writeLock().lock()

        // The lock is released in finally, so an exception from f does not leave it held.
        try {
            f
        }
        finally {
            rw.writeLock().unlock()
        }
    }

    /**
     * Invokes given function inside read lock.
     *
     * @param f Function to invoke.
     */
    def read[R](f: => R): R = {
        rw.readLock().lock()

        // The read lock is shared, so several readers may run f at once while writers wait.
        try {
            f
        }
        finally {
            rw.readLock().unlock()
        }
    }

    /**
     * Is this buffer is empty.
     */
    def isEmpty =
        length == 0

    /**
     * Is buffer non-empty.
     */
    def nonEmpty =
        !isEmpty

    /**
     * Copies this buffer into given one.
     * TODO: does not pick up read/write locks.
     *
     * @param to Target buffer to copy this buffer into.
     */
    def copyTo(to: VisorCircularBuffer[A]) {
        assert(to != null)
        assert(cap == to.cap)

        // Raw slots and both indices are copied together, so the target ends up with the same
        // layout. This is why equal capacity is required.
        arr.copyToArray(to.arr)

        to.start = start
        to.end = end
    }

    /**
     * Copies this buffer into given one.
     * TODO: does not pick up read/write locks.
     *
     * @param to Target buffer to copy this buffer into.
     */
    def copyTo(to: VisorCircularBuffer[A], f: (A) => Boolean) {
        assert(to != null)
        assert(cap <= to.cap)

        // The target is emptied first. With cap no larger than the target's, appends never
        // overwrite earlier ones.
        to.clear()

        val len = length

        var i = 0

        while (i < len) {
            val el = apply(i)

            if (f(el))
                to += el

            i += 1
        }
    }

    /**
     * Removes all elements that satisfy given predicate.
     *
     * @param f Predicate to check.
     * @return Number of removed elements.
     */
    def removeAll(f: (A) => Boolean): Int = {
        // Uses the same capacity as this buffer, which the plain copyTo requires.
        val tmp = new VisorCircularBuffer[A](cap)

        foreach(el => if (!f(el)) tmp += el)

        // Counted before copying back, while length still reflects the original contents.
        val cnt = length - tmp.length

        // Replaces every slot, so slots that held removed elements become null.
        tmp.copyTo(this)

        cnt
    }

    /**
     * Applies specified function to all elements.
     *
     * @param f Function to apply.
     */
    def foreach[U](f: (A) => U) {
        assert(f != null)

        val len = length

        var i = 0

        while (i < len) {
            f(apply(i))

            i += 1
        }
    }

    /**
     * Gets first element. This method has complexity of `O(1)`.
     *
     * @return First element.
     */
    def head(): A = apply(0)

    /**
     * Gets first element as an `Option`.
     *
     * @return First element as an `Option`.
     */
    def headOption(): Option[A] = if (isEmpty) None else Option(head())

    /**
     * Gets last element. This method has complexity of `O(1)`.
     *
     * @return Last element.
     */
    def last(): A = apply(length - 1)

    /**
     * Gets last element as an `Option`.
     *
     * @return Last element as an `Option`.
     */
    def lastOption(): Option[A] = if (isEmpty) None else Option(last())

    /**
     * Gets last element. This method has complexity of `O(1)`.
     *
     * @return Last element.
     */
    def tail(): A = apply(length - 1)

    /**
     * Builds a new buffer by applying a function to every element in this buffer.
     *
     * @param f Function to apply to every buffer element.
     * @return New buffer where every element is mapped with the given function `f`.
     */
    def map[B](f: (A) => B): VisorCircularBuffer[B] = {
        assert(f != null)

        val b = VisorCircularBuffer[B](cap)

        foreach(x => b += f(x))

        b
    }

    /**
     * Converts this buffer into sequence.
     */
    def toSeq: Seq[A] = {
        val buf = new ArrayBuffer[A](length)

        foreach(x => buf += x)

        buf.toSeq
    }

    /**
     * Converts this buffer into sequence with applied predicate.
     *
     * @param f Optional predicate.
     */
    def toSeq(f: (A) => Boolean): Seq[A] = {
        assert(f != null)

        val buf = new ArrayBuffer[A](length)

        foreach(a => if (f(a)) buf += a)

        buf.toSeq
    }

    /**
     * Converts this buffer to set.
     *
     * @param f Transformation closure.
     */
    def toSet[B](f: (A) => B): Set[B] = {
        val set = new HashSet[B]

        foreach((a: A) => set.add(f(a)))

        set.toSet
    }

    /**
     * Selects last `n` values of this buffer.
     *
     * @param n a number of last elements to take.
     * @return A buffer consisting only of last `n` values.
     */
    def takeRight(n: Int): Seq[A] = {
        assert(n >= 0)

        val buf = new ArrayBuffer[A](n)

        val len = length

        // An n at or above length yields the whole buffer, oldest first.
        var i = math.max(len - n, 0)

        while (i < len) {
            buf += apply(i)

            i += 1
        }

        buf.toSeq
    }

    /**
     * Selects all elements of this buffer which satisfy a predicate.
     *
     * @param f Predicate.
     * @return New buffer consisting of elements satisfying the given predicate.
     */
    def filter(f: (A) => Boolean): VisorCircularBuffer[A] = {
        assert(f != null)

        val b = VisorCircularBuffer[A](cap)

        foreach(a => if (f(a)) {
            b += a
        })

        b
    }

    /**
     * Finds index of the first element satisfying some predicate or `-1` if such element
     * is not found.
     *
     * @param f Predicate.
     * @return Index of first found element that satisfies the predicate.
     */
    def indexOf(f: (A) => Boolean): Int = {
        assert(f != null)

        var idx = -1

        val len = length

        var i = 0

        // Stops at the first match.
        while (i < len && idx == -1) {
            if (f(apply(i)))
                idx = i

            i += 1
        }

        idx
    }

    @impl def clear() {
        start = -1
        end = -1

        var i = 0

        // Every slot is nulled so that cleared elements are no longer referenced by the array.
        while (i < arr.length) {
            arr(i) = null

            i += 1
        }
    }

    @impl def +=(elem: A): this.type = {
        // With cap 3, three adds give start=0, end=2. A fourth sets end=0, equal to start, so
        // start moves to 1 and the oldest element is overwritten.
        end = next(end)

        // On the first add start moves from -1 to 0, matching end.
        if (start == -1 || end == start)
            start = next(start)

        arr(end) = elem

        this
    }

    /**
     * Update element at idx position.
     *
     * @param idx Index.
     * @param elem Element.
     */
    def update(idx: Int, elem: A) {
        arr(index(idx)) = elem
    }

    /**
     * Updates all elements in this buffer by applying given closure to them.
     *
     * @param f Closure for elements update.
     */
    def updateAll(f: (A) => A) {
        val len = length

        var idx = 0

        while (idx < len) {
            arr(idx) = f(arr(idx).asInstanceOf[A])

            idx += 1
        }
    }

    /**
     * Get element from idx position.
     *
     * @param idx Index.
     */
    def apply(idx: Int): A = arr(index(idx)).asInstanceOf[A]

    /**
     * Length of this buffer.
     */
    def length: Int =
        // A start of -1 marks an empty buffer. Wrapped case: cap 3, start=1, end=0 gives (0-1+1)+3
        // = 3.
        if (start == -1)
            0
        else if (end >= start)
            end - start + 1
        else
            (end - start + 1) + cap

    /**
     * Length of this buffer.
     */
    def size: Int = length

    /**
     * Calculate next element index.
     *
     * @param idx Index to increment.
     * @return Next index.
     */
    private[this] def next(idx: Int): Int = (idx + 1) % cap

    /**
     * Gets actual index in holding array.
     *
     * @param idx External index.
     */
    private[this] def index(idx: Int): Int = {
        // External index 0 is the oldest element. For example, cap 3, start=2 and idx 1 map to
        // slot 0.
        if (idx >= length || idx < 0)
            throw new ArrayIndexOutOfBoundsException(idx)

        (start + idx) % cap
    }

    /**
     * String presentation.
     */
    override def toString(): String = synchronized {
        s"${getClass.getSimpleName} [capacity=$capacity, size=$size, head index=$start, " +
            s"tail index=$end, head=${if (isEmpty) "n/a" else head}, tail=${if (isEmpty) "n/a" else tail}]"
    }
}

/**
 * Companion object.
 */
object VisorCircularBuffer {
    def apply[A](cap: Int): VisorCircularBuffer[A] =
        new VisorCircularBuffer[A](cap)

    def apply[A](as: A*): VisorCircularBuffer[A] =
        fromSeq(as)

    def fromSeq[A](s: Seq[A]): VisorCircularBuffer[A] = {
        assert(s != null)

        // Capacity equals the sequence size, so an empty sequence fails the constructor's cap > 0
        // assertion.
        new VisorCircularBuffer[A](s.size) ++= s
    }
}
