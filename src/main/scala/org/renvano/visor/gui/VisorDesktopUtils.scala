package org.renvano.visor.gui

import java.io._
import java.awt._
import java.net.{URISyntaxException, URI}
import java.util.concurrent._
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.apache.ignite.internal.util.{IgniteUtils => U}
import org.apache.ignite.internal.util.lang.GridFunc
import java.nio.charset._
import java.util.regex._
import java.util._

/**
 * ===Overview===
 * Various desktop utilities.
 */
object VisorDesktopUtils {
    /** AppleScript helper script path. */
    private val OSA_SCRIPT_PATH = "/usr/bin/osascript"

    /** Indicates whether `xdg-open` is available. */
    private lazy val HAS_XDG_OPEN = U.isUnix && new File("/usr/bin/xdg-open").canExecute

    /** Indicates whether we can use `nautilus` trick to open folders with selected file. */
    private lazy val CAN_USE_NAUTILUS: Boolean = {
        // 'nautilus' magic is available in GNOME 3 and newer only.
        if (!U.isUnix || !new File("/usr/bin/xdg-mime").canExecute || !new File("/usr/bin/nautilus").canExecute) {
            false
        }
        else {
            val appName = execAndReadLine(createProcess("xdg-mime", "query", "default", "inode/directory"))

            if (appName == null || !appName.matches("nautilus.*\\.desktop")) {
                false
            }
            else {
                val version = execAndReadLine(createProcess("nautilus", "--version"))

                if (version == null) {
                    false
                }
                else {
                    val m = Pattern.compile("GNOME nautilus ([0-9.]+)").matcher(version)

                    m.find && compareVersionNumbers(m.group(1), "3") >= 0
                }
            }
        }
    }

    /**
     * Compares two version numbers.
     *
     * @param v1 String representation of the first version number.
     * @param v2 String representation of the second version number.
     */
    def compareVersionNumbers(v1: String, v2: String): Int = {
        if (v1 == null && v2 == null)
            return 0

        if (v1 == null)
            return -1

        if (v2 == null)
            return 1

        val part1 = v1.split("[\\.\\_\\-]")
        val part2 = v2.split("[\\.\\_\\-]")

        var idx = 0

        while (idx < part1.length && idx < part2.length) {
            val p1 = part1(idx)
            val p2 = part2(idx)

            val cmp = if (p1.matches("\\d+") && p2.matches("\\d+"))
                p1.toInt.compareTo(p2.toInt)
            else
                part1(idx).compareTo(part2(idx))

            if (cmp != 0)
                return cmp

            idx += 1
        }

        if (part1.length == part2.length)
            0
        else {
            val left = part1.length > idx
            val parts  = if (left) part1 else part2

            while (idx < parts.length) {
                val p = parts(idx)

                val cmp = if (p.matches("\\d+")) p.toInt.compareTo(0) else 1

                if (cmp != 0)
                    return if (left) cmp else -cmp

                idx += 1
            }

            0
        }
    }

    /**
     * Reads first line from the given input stream.
     *
     * @param stream Input stream.
     * @param cs Charset (`null` for system default).
     */
    def readFirstLine(stream: InputStream, cs: Charset): String = {
        try {
            val reader = new BufferedReader(if (cs == null) new InputStreamReader(stream) else new InputStreamReader(stream, cs))

            try
                reader.readLine
            finally
                reader.close()
        }
        catch {
            case ignore: IOException => null
        }
    }

    /**
     * Reads first line of process output.
     *
     * @param commandLine Command line.
     */
    private def execAndReadLine(commandLine: Process): String  = {
        try
            readFirstLine(commandLine.getInputStream, Charset.defaultCharset)
        catch {
            case ignore: ExecutionException => null
        }
    }

    /**
     * Converts file name to system-dependent.
     *
     * @param fileName File name.
     */
    private def toSystemDependentName(fileName: String): String = {
        fileName.replace('/', File.separatorChar).replace('\\', File.separatorChar)
    }

    /**
     * Creates command line.
     *
     * @param command Path to executable.
     * @param parameters Command parameters.
     */
    private def toCommandLine(command: String, parameters: Seq[String]) = {
        val isWindows = U.isWindows
        val params = for(parameter <- parameters)
            yield
                if (isWindows) {
                    if (parameter.contains("\""))
                        parameter.replace("\"", "\\\"")
                    else if (parameter.isEmpty)
                        "\"\""
                    else
                        parameter
                }
                else
                    parameter

        Seq(toSystemDependentName(command)) ++ params
    }

    /**
     * Setups environment.
     *
     * @param environment Environment.
     */
    private def setupEnvironment(environment: Map[String, String]) {
        environment.clear()

        environment.putAll(System.getenv)
    }

    /**
     * Starts process.
     *
     * @param commands Commands.
     */
    private def startProcess(commands: Seq[String]): Process = {
        val builder = new ProcessBuilder(commands: _*)

        setupEnvironment(builder.environment())

        builder.start()
    }

    /**
     * Creates process.
     *
     * @param execPath Path to executable.
     * @param params Optional command parameters.
     */
    private def createProcess(execPath: String, params: String*): Process = {
        if (GridFunc.isEmpty(execPath))
            throw new IllegalArgumentException("Executable not specified")

        startProcess(toCommandLine(execPath, params))
    }

    /**
     * Opens folder and select file in the system file manager.
     *
     * @param win Parent window.
     * @param dir Path for opening.
     * @param toSelect Optional file or sub-directory to select.
     */
    def openFolder(win: Window, dir: File, toSelect: File) {
        if (U.isWindows) {
            val cmd =
                if (toSelect == null)
                    "explorer /root," + dir.getAbsolutePath
                else
                    "explorer /select," + toSelect.getAbsolutePath

            Runtime.getRuntime.exec(cmd)
        }
        else if (U.isMacOs) {
            if (toSelect == null)
                createProcess("open", dir.getAbsolutePath)
            else {
                // The path is passed to the script's run handler as an argument, not as script text.
                val script: String =
                    "on run argv\n" +
                    "\tset p to item 1 of argv\n" +
                    "\ttell application \"Finder\"\n" +
                    "\t\treveal {p} as POSIX file\n" +
                    "\t\tactivate\n" +
                    "\tend tell\n" +
                    "end run"

                createProcess(OSA_SCRIPT_PATH, "-e", script, toSelect.getAbsolutePath)
            }
        }
        else if (CAN_USE_NAUTILUS)
            createProcess("nautilus", if (toSelect == null) dir.getAbsolutePath else toSelect.getAbsolutePath)
        else {
            val path = dir.getAbsolutePath

            if (HAS_XDG_OPEN)
                createProcess("/usr/bin/xdg-open", path)
            else if (Desktop.isDesktopSupported && Desktop.getDesktop.isSupported(Desktop.Action.OPEN))
                Desktop.getDesktop.open(new File(path))
            else
                VisorMessageBox.fyi(win, "Cannot Open File", "This action isn't supported on the current platform")
        }
    }

    /**
     * Open file with platform default application.
     *
     * @param parent Parent window.
     * @param file File to open.
     */
    def openFile(parent: Window, file: File) {
        assert(file != null)

        try {
            Desktop.getDesktop.open(file)
        }
        catch {
            case uoe: UnsupportedOperationException =>
                VisorMessageBox.omg(
                    parent,
                    <html>
                    Failed to open file: <b>{file.getAbsolutePath}</b><br/>
                    {
                        // Output some hint to user for Linux platform.
                        if (U.isLinux || U.isUnix || U.isSolaris)
                            <span>To fix this issue you should install library <b>libgnome2-0</b>.</span>
                        else
                            <span></span>
                    }
                </html>,
                    uoe
                )

            case ioe: IOException =>
                VisorMessageBox.omg(
                    parent,
                    "Specified file has no associated application or the associated application fails to be launched.",
                    ioe
                )

            case iae: IllegalArgumentException =>
                VisorMessageBox.omg(
                    parent,
                    <html>File <b>{VisorGuiUtils.shorten(file.getAbsolutePath)}</b> does not exist anymore.</html>,
                    iae
                )

            case e: Exception =>
                VisorMessageBox.omg(
                    parent,
                    <html>Failed to open file: <b>{VisorGuiUtils.shorten(file.getAbsolutePath)}</b></html>,
                    e
                )
        }
    }

    /**
     * Open link in browser.
     *
     * @param parent Parent window.
     * @param link Link string to open.
     */
    def openLinkInBrowser(parent: Window, link: String) {
        assert(link != null)
        assert(link.nonEmpty)

        try
            Desktop.getDesktop.browse(new URI(link))
        catch {
            case uoe: UnsupportedOperationException =>
                VisorMessageBox.omg(
                    parent,
                    <html>
                    Failed to open link in browser.<br/>
                    {
                        // Output some hint to user for Linux platform.
                        if (U.isLinux || U.isUnix || U.isSolaris)
                            <span>To fix this issue you should install library <b>libgnome2-0</b>.</span>
                        else
                            <span></span>
                    }
                </html>,
                    uoe
                )

            case use: URISyntaxException =>
                VisorMessageBox.omg(
                    parent,
                    <html>Invalid link URL syntax: <b>{link}</b></html>,
                    use
                )

            case e: Exception =>
                VisorMessageBox.omg(parent, "Failed to open link in browser.", e)
        }
    }
}
