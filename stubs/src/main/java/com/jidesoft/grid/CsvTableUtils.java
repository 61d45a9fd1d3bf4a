// Stand-in for the JIDE grids CsvTableUtils (not served by Maven Central): writes a table's rows to a CSV file.
package com.jidesoft.grid;

import javax.swing.JTable;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

public class CsvTableUtils {
    /** @return {@code true} when the file was written. */
    public static boolean export(JTable tbl, String fileName, boolean hdr, ValueConverter conv) throws IOException {
        try (PrintWriter w = new PrintWriter(fileName, StandardCharsets.UTF_8.name())) {
            int cols = tbl.getColumnCount();

            if (hdr)
                for (int col = 0; col < cols; col++)
                    w.print(quote(tbl.getColumnName(col)) + (col < cols - 1 ? "," : "\n"));

            for (int row = 0; row < tbl.getRowCount(); row++)
                for (int col = 0; col < cols; col++) {
                    Object v = tbl.getValueAt(row, col);

                    if (conv != null)
                        v = conv.convert(tbl, v, row, col);

                    w.print(quote(v == null ? "" : v.toString()) + (col < cols - 1 ? "," : "\n"));
                }

            return !w.checkError();
        }
    }

    private static String quote(String s) {
        return s.matches(".*[,\"\\n].*") ? '"' + s.replace("\"", "\"\"") + '"' : s;
    }
}
