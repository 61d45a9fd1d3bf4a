/*
 * Builds an exception whose message lists titled groups of items, one item per line, with a single
 * item budget shared across all groups.
 */
package org.renvano.visor.gui.log

/**
 * Exception for log table details. Used to display details inside log table.
 *
 * @param msg Detail message for current exception.
 */
class VisorLogDetailsException(msg: String) extends Exception(msg)

/**
 * Companion object.
 */
object VisorLogDetailsException {
    def apply(title: String, items: Iterable[String], limit: Int = 100): VisorLogDetailsException = {
        assert(title != null)
        assert(items != null)
        assert(limit > 0)

        apply(Seq((title, items)), limit)
    }

    def apply(messageLst: Seq[(String, Iterable[String])], limit: Int): VisorLogDetailsException = {
        assert(messageLst != null)
        assert(messageLst.nonEmpty)
        assert(limit > 0)

        // Shared budget that drops by each group's full size, so once a group exceeds it, every
        // later group is skipped.
        var rest = limit

        val sb = new StringBuilder()

        messageLst.foreach {
            case (msg, items) ⇒
                // Empty groups add nothing, not even their title.
                if (rest > 0 && items.nonEmpty){
                    val sz = items.size

                    sb.append(msg).append("\n")

                    items.take(rest).foreach(x ⇒ sb.append(x).append("\n"))

                    // With 130 items and 100 left, 100 are listed and the note reads "And 30 items
                    // more...".
                    if (sz > rest)
                        sb.append("\nAnd ").append(sz - rest).append(" items more...")
                    else
                        sb.append("\n")

                    rest = rest - sz
                }
        }

        new VisorLogDetailsException(sb.toString())
    }
}
