package org.renvano.visor.gui.tabs.sql

import java.io.{IOException, Writer}

/**
 * CSV generation utils.
 */
object VisorCsvUtils {
    /** Character that encloses a field value. */
    final private val FIELD_DELIM_CHAR = '\"';

    /** Character written before a delimiter character inside a value. */
    final private val ESCAPE_CHAR = '\"';

    /** Line separator written after each row. */
    final private val LINE_SEPARATOR = System.getProperty("line.separator", "\n")

    /** Separator between fields of a row. */
    final private val FIELD_SEPARATOR = ","

    /**
     * @param output Where to output.
     * @param rows Rows data.
     * @param colsOpt Columns.
     */
    @throws(classOf[IOException])
    def writePage(output: Writer, rows: Seq[Array[AnyRef]], colsOpt: Option[Seq[String]]) {
        // Write header.
        colsOpt.foreach(cols => writeRow(output, cols.toArray))

        // Write data.
        rows.foreach(row => writeRow(output, row.map(o => if (o == null) null else o.toString)))
    }

    /**
     * Writes one row; `null` values are written as empty fields.
     *
     * @param output Where to output.
     * @param values Row values.
     */
    @throws(classOf[IOException])
    private def writeRow(output: Writer, values: Array[String]) {
        var first = true

        for (v <- values) {
            // The separator goes before every field but the first, so rows have no trailing comma.
            if (!first)
                output.write(FIELD_SEPARATOR)

            // A null gets no quotes and becomes an empty field, while an empty string is written
            // as "", so readers can tell them apart.
            if (v != null) {
                output.write(FIELD_DELIM_CHAR)
                output.write(escape(v))
                output.write(FIELD_DELIM_CHAR)
            }

            first = false
        }

        output.write(LINE_SEPARATOR)
    }

    /**
     * @param data Data to escape.
     * @return Escaped string.
     */
    private def escape(data: String): String = {
        // Values without a quote are returned as is, with no copy.
        val found = FIELD_DELIM_CHAR != 0 && data.indexOf(FIELD_DELIM_CHAR) >= 0 ||
            data.indexOf(ESCAPE_CHAR) >= 0

        if (!found)
            return data

        val buff = new StringBuilder(data.length + 4)

        for (ch <- data) {
            // Each quote is doubled, so the value a"b is written as "a""b".
            if (ch == FIELD_DELIM_CHAR && FIELD_DELIM_CHAR != 0)
                buff += ESCAPE_CHAR

            buff += ch
        }

        buff.toString()
    }
}
