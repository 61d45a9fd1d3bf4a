package org.renvano.visor.gui

import org.renvano.visor.gui.common._
import org.renvano.visor.gui.msgbox._

import javax.swing.undo.UndoManager
import javax.swing.event.{UndoableEditEvent, UndoableEditListener}
import scala.xml._
import java.awt._
import datatransfer.{DataFlavor, StringSelection}
import event._
import java.io.{IOException, File}
import java.net.{InetAddress, URISyntaxException, URI}
import java.util.UUID

import javax.swing._
import javax.swing.filechooser.FileFilter
import javax.swing.text.JTextComponent
import org.renvano.grid.util.{GridUtils => U}

import images.VisorImages._
import org.renvano.visor.concurrent.VisorExecutors
import org.renvano.visor.utils.VisorDebug
import org.renvano.visor.gui.log.VisorLogger
import org.jetbrains.annotations.Nullable
import scala.language.implicitConversions

/**
 * ==Overview==
 * Visor GUI utilities and constants.
 *
 * ==Helpers==
 * - implicit def xmlElementToString(e: Elem): String
 * - def arrow(s: String): String
 * - def notImplemented()
 * - def mnemonic(s: String): Int
 * - def caption(s: String): String
 * - def coalesce(s: String, dflt: String): String
 * - def eventQueue(act: Action, id: Int, src: Any = null)
 * - def eventQueue(f: => Unit)
 * - def populateMenu(menu: VisorMenu, objs: Seq[Any]): VisorMenu
 * - def populateMenuBar(bar: JMenuBar, menus: Seq[JMenu]): JMenuBar
 * - def subMenu(g: VisorActionGroup): JMenu
 * - def populatePopup(menu: JPopupMenu, objs: Seq[Any]): JPopupMenu
 * - def addPopup(comp: JComponent, objs: => Seq[Any], reqFocus: Boolean = true)
 * - def hasSelectedText(comp: JTextComponent): Boolean
 * - def cutAction(comp: JTextComponent): VisorTextAction
 * - def copyToClipboard(txt: String)
 * - def copyToClipboard(txtComp: JTextComponent)
 * - def copyAction(comp: JTextComponent): VisorTextAction
 * - def pasteAction(comp: JTextComponent): VisorTextAction
 * - def selectAllAction(comp: JTextComponent): VisorTextAction
 * - def standardTextComponentActions(comp: JTextComponent): Seq[VisorTextAction]
 * - def readOnlyTextComponentActions(comp: JTextComponent): Seq[VisorTextAction]
 * - def taskSimpleName(taskName: String, taskClsName: String): String
 * - def setFontSize(c: Component, size: Int)
 * - def blend(c1: Color, c2: Color, ratio: Double): Color
 * - def blend(c1: Color, c2: Color): Color
 * - def darker(c: Color, f: Double): Color
 * - def lighter(c: Color, f: Double): Color
 * - def hexName(c: Color): String
 * - def transparent(c: Color, a: Int): Color
 * - def colorDistance(r1: Double, g1: Double, b1: Double, r2: Double, g2: Double, b2: Double): Double
 * - def isDark(r: Double, g: Double, b: Double): Boolean
 * - def escapeStyledText(path: AnyRef): String
 * - def shorten(s: String, len: Int = 100): String
 * - def shortenFirst(s: String, len: Int = 100): String
 * - def shortenTup(s: String, len: Int = 100): (String, Boolean)
 * - def escapeShortenPath(path: String, len: Int = 100): String
 * - def escapeShortenPathTup(path: String, len: Int = 100): (String, Boolean)
 * - def openLinkInBrowser(parent: Window, link: String)
 * - def openFile(parent: Window, file: File)
 * - def breaks(shortened: Boolean): (String, String)
 * - def folderOrFile(isDir: Boolean, isUpperCase: Boolean = false): String
 * - def addUndoSupport(txtComp: JTextComponent)
 * - def fileChooser(
 *      dlgTitle: String,
 *      dlgType: Int,
 *      dir: Option[File] = None,
 *      filter: Option[FileFilter] = None,
 *      icon: Option[String] = None,
 *      selMode: Int = JFileChooser.FILES_ONLY
 *   ): JFileChooser
 * - def edtInvokeLater(f: => Unit)
 * - def edtInvokeAndWait(f: => Unit)
 * - def actionListener(f: => Unit): ActionListener
 * - def getKeyStroke(key: Int, modifiers: Int = 0): KeyStroke
 * - def bind(act: VisorAction, c: JComponent, cond: Int)
 * - def bind(keyStroke: KeyStroke, act: VisorAction, c: JComponent, cond: Int)
 * - def clearKeyBinding(c: JComponent, key: KeyStroke)
 * - def acceleratorText(accl: KeyStroke): String
 * - def screenBounds(p: Point): (Int, Int)
 * - def perceptualDelay(delay: Long = 1000)
 * - def perceptualDelayIf(cond: Boolean, delay: Long)
 * - def deviation(v: Double, m: Double): Double
 * - def resolveHostName(ip: String, dfltHostName: String = "<n/a>"): String
 * - def plural(cnt: Int, s: String, p: String): String
 * - def enableComponents(container: Container, enable: Boolean)
 * - def shortUUID(data: Any): String
 * - def shortUUIDList(nids: Seq[UUID]): String
 */
object VisorGuiUtils {
    /** Char to make mnemonic in the label string. */
    private final val MNEMONIC_C = '&'

    /** Command or Ctrl depending on what OS we are on.*/
    final val CMD_HTML_KEY = if (U.isMacOs) "&#8984;" else "Ctrl"

    /** Right arrow. */
    final val ARROW_KEY = "\u27af"

    /** Bullet. */
    final val HTML_BULLET = "&#8226;"

    /** Tabulation. */
    final val HTML_TAB = "&nbsp;&nbsp;&nbsp;&nbsp;"

    /** Back slash. */
    final val HTML_BACKSLASH = "&#92;"

    /** Command or Ctrl key mask depending on what OS we are on. */
    final val CMD_CTRL_DOWN_MASK = if (U.isMacOs) InputEvent.META_DOWN_MASK else InputEvent.CTRL_DOWN_MASK

    /** Executor for background tasks. */
    private val cachedThreadPool = VisorExecutors.newCachedThreadPool("gui-utils")

    /**
     * Implicit convertor from Elem (XML nodes) to string in order to simplify GUI layout.
     *
     * @param e `Elem` instance to convert.
     */
    implicit def xmlElementToString(e: Elem): String = if (e == null) null else e.toString().replaceAll("[\\n\\s]+", " ")

    /**
     * Replace "=>" arrow in tasks to unicode symbol.
     *
     * @param s Task name to process.
     * @return Processed task name with arrow unicode symbol.
     */
    def arrow(s: String) = {
        assert(s != null)

        s.replace("=&gt;", ARROW_KEY).replace("=>", ARROW_KEY)
    }

    /**
     * Popup "not implemented" modal dialog.
     */
    def notImplemented() {
        VisorMessageBox.wtf(null, "Not available in this release.")
    }

    /**
     * Looks for mnemonic in given string (indicated by `&` character)
     * and returns it as `Integer`. Note that mnemonic character must be
     * a valid charter and not at the end of the string. In all other
     * cases `-1` - for "no mnemonic" - will be returned. If string contains
     * multiple times the mnemonic characters the only first one is returned.
     *
     * @param s String to look for mnemonic in.
     */
    def mnemonic(s: String): Int = {
        assert(s != null)

        val key = s.indexOf(MNEMONIC_C)

        if (key == -1) -1 else s.charAt(key + 1).asInstanceOf[Int]
    }

    /**
     * Gets substring without mnemonics (indicated by `&` character).
     *
     * @param s String to chop mnemonics from.
     */
    def caption(s: String): String = {
        assert(s != null)

        val key = s.indexOf(MNEMONIC_C)

        if (key == -1) s else s.substring(0, key) + s.substring(key + 1, s.length)
    }

    /**
     * Gets string or default value if string is `null` or empty.
     *
     * @param s Arbitrary string.
     * @param dflt Default value.
     */
    def coalesce(s: String, dflt: String): String = {
        assert(dflt != null)

        if (s == null || s.isEmpty) dflt else s
    }

    /**
     * Shortcut method to `EventQueue.invokeLater()`.
     *
     * @param act Action to call.
     * @param id Event ID.
     * @param src Optional event source.
     */
    def eventQueue(act: Action, id: Int, @Nullable src: Any = null) {
        assert(act != null)

        val evt = new ActionEvent(if (src == null) act else src.asInstanceOf[AnyRef], id, act.getValue(Action.ACTION_COMMAND_KEY).asInstanceOf[String])

        eventQueue(act.actionPerformed(evt))
    }

    /**
     * Shortcut method to `EventQueue.invokeLater()`.
     *
     * @param f Block of code to execute safely in Swing EDT.
     */
    def eventQueue(f: => Unit) {
        def logUnhandled() {
            try {
                f
            }
            catch {
                case t: Throwable ⇒ VisorDebug.logStackTrace("Unhandled exception in EDT.", t)
            }
        }

        if (EventQueue.isDispatchThread)
            logUnhandled()
        else
            try {
                EventQueue.invokeLater(new Runnable {
                    override def run() {
                        logUnhandled()
                    }
                })
            }
            catch {
                case e: Exception => VisorLogger.omg("System error", e)
            }
    }

    /**
     * Populates given menu with items in given sequence. Separators will be added for
     * each `null` or `None` menu item object.
     *
     * Supported menu item object types: `Action`, `Component`, `null`, `None`.
     *
     * @param menu Menu to populate.
     * @param objs Menu element objects to populate the menu with.
     */
    def populateMenu(menu: VisorMenu, objs: Seq[Any]): VisorMenu = {
        assert(menu != null)
        assert(objs != null)

        objs.foreach({
            case a: Action => menu.add(a)
            case c: Component => menu.add(c)
            case null => menu.addSeparator()
            case None => menu.addSeparator()
            case obj => assert(assertion = false, "Invalid component: " + obj)
        })

        menu
    }

    /**
     * Populates given menu bar with menus in given sequence.
     *
     * @param bar Menu bar to populate.
     * @param menus Menus to populates menu bar with.
     */
    def populateMenuBar(bar: JMenuBar, menus: Seq[JMenu]): JMenuBar = {
        assert(bar != null)
        assert(menus != null)

        menus.foreach(bar.add(_))

        bar
    }

    /**
     * Creates sub menu for given action group. `null` actions become separators.
     *
     * @param g Action group.
     */
    def subMenu(g: VisorActionGroup): JMenu = {
        val res = new JMenu(g.name)

        g.icon.foreach(i ⇒ res.setIcon(icon16(i)))

        g.actions.foreach({
            case null => res.addSeparator()
            case a => res.add(new VisorMenuItem(a))
        })

        res.setEnabled(g.actions.nonEmpty)

        res
    }

    /**
     * Populates given popup menu with items in given sequence. Separators will be added for
     * each `null` or `None` menu item object.
     *
     * Supported menu item object types: `Action`, `VisorActionGroup`, `Component`, `null`, `None`.
     *
     * @param menu Menu to populate.
     * @param objs Menu element objects to populate the menu with.
     */
    def populatePopup(menu: JPopupMenu, objs: Seq[Any]): JPopupMenu = {
        assert(menu != null)
        assert(objs != null)

        objs.foreach({
            case a: Action => menu.add(new VisorMenuItem(a))
            case g: VisorActionGroup => menu.add(subMenu(g))
            case c: Component => menu.add(c)
            case null => menu.addSeparator()
            case None => menu.addSeparator()
            case obj => assert(assertion = false, "Invalid component: " + obj)
        })

        menu
    }

    /**
     * Registers popup menu on given component.
     *
     * @param comp Component to register popup menu for.
     * @param objs Menu element objects to populate the menu with. Can be either Swing `Action` or `Component`.
     * @param reqFocus If `true` component will request focus.
     */
    def addPopup(comp: JComponent, objs: => Seq[Any], reqFocus: Boolean = true) {
        assert(objs != null)

        comp.addMouseListener(new MouseAdapter {
            override def mousePressed(e: MouseEvent) {
                showPopup(e)
            }

            override def mouseReleased(e: MouseEvent) {
                showPopup(e)
            }

            private def showPopup(e: MouseEvent) {
                if (e.isPopupTrigger) {
                    if (reqFocus)
                        e.getComponent.requestFocus()

                    val acts = objs

                    acts.filter(_ != null).foreach({
                        case a: VisorTextAction => a.setEnabled(a.active && a.comp.isEnabled)
                        case _ => // No-op.
                    })

                    populatePopup(new JPopupMenu(), acts).show(e.getComponent, e.getX, e.getY)
                }
            }
        })
    }

    /**
     * Whether or not given component has selected test.
     *
     * @param comp Text component.
     */
    def hasSelectedText(comp: JTextComponent): Boolean = comp.getSelectionEnd - comp.getSelectionStart > 0

    /**
     * Standard cut action for text components.
     *
     * @param comp Text component.
     */
    def cutAction(comp: JTextComponent) =
        new VisorTextAction(comp,
            "Cut",
            <html><b>Cut</b> Selected Text To Clipboard</html>.toString(), "cut",
            KeyStroke.getKeyStroke(KeyEvent.VK_X, CMD_CTRL_DOWN_MASK),
            body = (e: ActionEvent) => {
                comp.cut()
            }) {
            override def active = {
                comp.isEditable && hasSelectedText(comp)
            }
        }

    /**
     * Copies text from given text component to clipboard.
     *
     * @param txt Text to copy to clipboard.
     */
    def copyToClipboard(txt: String) {
        Toolkit.getDefaultToolkit.getSystemClipboard.setContents(new StringSelection(txt), null)
    }

    /**
     * Copies text from given text component to clipboard.
     *
     * @param txtComp Text component.
     */
    def copyToClipboard(txtComp: JTextComponent) {
        if (txtComp.getSelectionStart != txtComp.getSelectionEnd)
            txtComp.copy()
        else
            copyToClipboard(txtComp.getText)
    }

    /**
     * Gets unified task name that can be displayed in GUI.
     *
     * @param taskName Task name.
     * @param taskClsName Long task class name.
     * @return Simple task name.
     */
    def taskSimpleName(taskName: String, taskClsName: String): String =
        if (taskName == null || taskName == taskClsName){
            val idx = taskClsName.lastIndexOf('.')

            if (idx >= 0) taskClsName.substring(idx + 1) else taskClsName
        }
        else
            taskName

    /**
     * Standard copy action for text components.
     *
     * @param comp Text component.
     */
    def copyAction(comp: JTextComponent) =
        new VisorTextAction(comp,
            "Copy",
            <html><b>Copy</b> Selected Or All Text To Clipboard</html>.toString(), "copy",
            KeyStroke.getKeyStroke(KeyEvent.VK_C, CMD_CTRL_DOWN_MASK),
            body = (e: ActionEvent) => {
                copyToClipboard(comp)
            }) {
            override def active = {
                hasSelectedText(comp) || comp.getText.nonEmpty
            }
        }

    /**
     * Standard paste action for text components.
     *
     * @param comp Text component.
     */
    def pasteAction(comp: JTextComponent) =
        new VisorTextAction(comp,
            "Paste",
            <html><b>Paste</b> Text From Clipboard</html>.toString(), "paste",
            KeyStroke.getKeyStroke(KeyEvent.VK_V, CMD_CTRL_DOWN_MASK),
            body = (e: ActionEvent) => {
                comp.paste()
            }) {
            override def active = {
                comp.isEditable && Toolkit.getDefaultToolkit.getSystemClipboard.isDataFlavorAvailable(
                    DataFlavor.stringFlavor)
            }
        }

    /**
     * Standard "select all" action for text components.
     *
     * @param comp Text component.
     */
    def selectAllAction(comp: JTextComponent) =
        new VisorTextAction(comp,
            "Select All",
            <html><b>Select All</b> Text</html>.toString(), "select_all",
            KeyStroke.getKeyStroke(KeyEvent.VK_A, CMD_CTRL_DOWN_MASK),
            body = (e: ActionEvent) => edtInvokeLater {
                comp.requestFocus()
                comp.selectAll()
            }) {
            override def active = {
                comp.getText.nonEmpty
            }
        }

    /**
     * Standard set of editor actions for text components.
     *
     * @param comp Text component.
     */
    def standardTextComponentActions(comp: JTextComponent): Seq[VisorTextAction] = {
        Seq(
            cutAction(comp),
            copyAction(comp),
            pasteAction(comp),
            null,
            selectAllAction(comp)
        )
    }

    /**
     * Standard set of editor actions for read-only text components.
     *
     * @param comp Text component.
     */
    def readOnlyTextComponentActions(comp: JTextComponent): Seq[VisorTextAction] = {
        Seq(
            copyAction(comp),
            null,
            selectAllAction(comp)
        )
    }

    /**
     * Sets font size on given component. Note that minimum font size is `1`.
     *
     * @param c Component to set font size for.
     * @param size Font size to set (greater than `0`).
     */
    def setFontSize(c: Component, size: Int) {
        assert(c != null)
        assert(size > 0)

        val font = c.getFont

        assert(font != null)

        c.setFont(new Font(font.getFamily, font.getStyle, size))
    }

    /**
     * Blends two colors with given ratio applied to first color.
     *
     * @param c1 First color.
     * @param c2 Second color.
     * @param ratio Ratio applied to `c1`.
     */
    def blend(c1: Color, c2: Color, ratio: Double): Color = {
        assert(c1 != null)
        assert(c2 != null)

        val r = ratio.toFloat
        val ir = (1.0 - r).toFloat

        val rgb1 = new Array[Float](3)
        val rgb2 = new Array[Float](3)

        c1.getColorComponents(rgb1)
        c2.getColorComponents(rgb2)

        new Color(
            rgb1(0) * r + rgb2(0) * ir,
            rgb1(1) * r + rgb2(1) * ir,
            rgb1(2) * r + rgb2(2) * ir
        )
    }

    /**
     * Blends two colors with ratio 0.5.
     *
     * @param c1 First color.
     * @param c2 Second color.
     */
    def blend(c1: Color, c2: Color): Color = {
        assert(c1 != null)
        assert(c2 != null)

        blend(c1, c2, 0.5)
    }

    /**
     * Creates darker version of this color by given `0 < f < 1` factor.
     *
     * @param c Base color.
     * @param f Darker factor (closer to zero -> darker).
     */
    def darker(c: Color, f: Double): Color = {
        assert(c != null)

        val d = 1.0 - f

        var red = Math.round(c.getRed * d)
        var green = Math.round(c.getGreen * d)
        var blue = Math.round(c.getBlue * d)

        if (red < 0) red = 0 else if (red > 255) red = 255
        if (green < 0) green = 0 else if (green > 255) green = 255
        if (blue < 0) blue = 0 else if (blue > 255) blue = 255

        new Color(red.asInstanceOf[Int], green.asInstanceOf[Int], blue.asInstanceOf[Int], c.getAlpha)
    }

    /**
     * Creates lighter version of this color by given `f > 0` factor.
     *
     * @param c Base color.
     * @param f Lighter factor (further away from zero -> lighter).
     */
    def lighter(c: Color, f: Double): Color = {
        assert(c != null)

        val d = 1.0 + f

        var red = Math.round(c.getRed * d)
        var green = Math.round(c.getGreen * d)
        var blue = Math.round(c.getBlue * d)

        if (red < 0) red = 0 else if (red > 255) red = 255
        if (green < 0) green = 0 else if (green > 255) green = 255
        if (blue < 0) blue = 0 else if (blue > 255) blue = 255

        new Color(red.asInstanceOf[Int], green.asInstanceOf[Int], blue.asInstanceOf[Int], c.getAlpha)
    }

    /**
     * Gets hexadecimal string representation of given color.
     *
     * @param c Color.
     */
    def hexName(c: Color): String = {
        assert(c != null)

        val rHex = Integer.toString(c.getRed, 16)
        val gHex = Integer.toString(c.getGreen, 16)
        val bHex = Integer.toString(c.getBlue, 16)

        (if (rHex.length == 2) rHex else "0" + rHex) + {
            if (gHex.length == 2) gHex else "0" + gHex
        } + {
            if (bHex.length == 2) bHex else "0" + bHex
        }
    }

    /**
     * Creates transparent version of this color.
     *
     * @param c Base color.
     * @param a Alpha value (between `0` - fully transparent, and `255` - fully opaque).
     */
    def transparent(c: Color, a: Int): Color = {
        assert(c != null)

        new Color(c.getRed, c.getGreen, c.getBlue, a)
    }

    /**
     * Gets distance between two RGB colors.
     *
     * @param r1 Red component of first color.
     * @param g1 Green component of first color.
     * @param b1 Blue component of first color.
     * @param r2 Red component of second color.
     * @param g2 Green component of second color.
     * @param b2 Blue component of second color.
     */
    def colorDistance(r1: Double, g1: Double, b1: Double, r2: Double, g2: Double, b2: Double): Double = {
        val a = r2 - r1
        val b = g2 - g1
        val c = b2 - b1

        Math.sqrt(a * a + b * b + c * c)
    }

    /**
     * Gets whether or not given color is dark.
     *
     * @param r Red component.
     * @param g Green component.
     * @param b Blue component.
     */
    def isDark(r: Double, g: Double, b: Double) =
        colorDistance(r, g, b, 0, 0, 0) < colorDistance(r, g, b, 1, 1, 1)

    /**
     * Escapes all `:` in string form of given object with `\\:`.
     *
     * @param path Object to escape.
     */
    def escapeStyledText(path: AnyRef): String =
        path.toString.replace(":", "\\:")

    /**
     * Shortens the string.
     *
     * @param s String to shorten.
     * @param len Maximum length.
     */
    def shorten(s: String, len: Int = 100): String =
        if (s.length > len) "..." + s.drop(s.length - len + 3) else s

    /**
     * Shortens the string keeping its beginning.
     *
     * @param s String to shorten.
     * @param len Maximum length.
     */
    def shortenFirst(s: String, len: Int = 100): String =
        if (s.length > len) s.take(len - 3) + "..." else s

    /**
     * Shortens the string.
     *
     * @param s String to process.
     * @param len Maximum length.
     * @return Pair of processed string and whether or not string was shortened.
     */
    def shortenTup(s: String, len: Int = 100): (String, Boolean) = (shorten(s, len), s.length > len)

    /**
     * Escapes and shortens the path.
     *
     * @param path Path to escape and shorten.
     * @param len Maximum length.
     * @return Path where all `:` are escaped with `\\:`, and shortened.
     */
    def escapeShortenPath(path: String, len: Int = 100) = escapeStyledText(shorten(path, len))

    /**
     * Escapes and shortens the path.
     *
     * @param path Path to escape and shorten.
     * @param len Maximum length.
     * @return Tuple where first value is path where all `:` are escaped with `\\:`,
     *         and shortened, and second value is whether or not it was shortened.
     */
    def escapeShortenPathTup(path: String, len: Int = 100) = (escapeShortenPath(path, len), path.length > len)

    /**
     * Shortens the path.
     *
     * @param path Path to shorten.
     * @param len Maximum length.
     * @return Tuple of the shortened path and whether or not it was shortened.
     */
    def shortenPath(path: String, len: Int = 100): (String, Boolean) = shortenTup(path, len)

    /**
     * Sets preferred height of a component, keeping its preferred width.
     *
     * @param c Component.
     * @param h Preferred height.
     */
    def setPreferredHeight(c: Component, h: Int) {
        c.setPreferredSize(new Dimension(c.getPreferredSize.width, h))
    }

    /**
     * Makes a titled border: a one-pixel line in the theme's title colour around the title, with
     * the theme's padding inside.
     *
     * @param title Title.
     * @return Border.
     */
    def titledBorder(title: String) =
        BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(BorderFactory.createLineBorder(plaf.VisorTheme.TITLE_BORDER_COLOR, 1), title),
            plaf.VisorTheme.TITLE_BORDER_EMPTY_BORDER
        )

    /**
     * Convenient way to get line breaks.
     *
     * @param shortened Whether or not string was previously shortened.
     * @return Tuple where first value is line break and second is `<br>`.
     */
    def breaks(shortened: Boolean): (String, String) = if (shortened) ("\n", "<br>") else (" ", " ")

    /**
     * Gets folder or file string depending on arguments.
     *
     * @param isDir Whether it is folder or not.
     * @param isUpperCase Whether or not first letter should be uppercase.
     */
    def folderOrFile(isDir: Boolean, isUpperCase: Boolean = false): String =
        if (isUpperCase) (if (isDir) "Folder" else "File") else (if (isDir) "folder" else "file")

    /**
     * Adds undo support for the text components.
     *
     * @param txtComp Text component.
     */
    def addUndoSupport(txtComp: JTextComponent) {
        assert(txtComp != null)

        val undo = new UndoManager

        txtComp.getDocument.addUndoableEditListener(new UndoableEditListener {
            def undoableEditHappened(evt: UndoableEditEvent) {
                undo.addEdit(evt.getEdit)
            }
        })

        txtComp.getActionMap.put("Undo", new AbstractAction("Undo") {
            override def actionPerformed(evt: ActionEvent) {
                if (undo.canUndo) undo.undo()
            }
        })

        txtComp.getActionMap.put("Redo", new AbstractAction("Redo") {
            override def actionPerformed(evt: ActionEvent) {
                if (undo.canRedo) undo.redo()
            }
        })

        txtComp.getInputMap.put(
            KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit.getMenuShortcutKeyMask), "Undo")

        txtComp.getInputMap.put(
            KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit.getMenuShortcutKeyMask), "Redo")
    }

    /** Standard folders-only filter. */
    final val FOLDERS_FILTER = new javax.swing.filechooser.FileNameExtensionFilter("Folders only", "*")

    /** Standard file filter for INI files. */
    final val INI_FILES_FILTER = Some(new javax.swing.filechooser.FileNameExtensionFilter("INI Files", "ini"))

    /** Standard file filter for CSV files. */
    final val CSV_FILES_FILTER = Some(new javax.swing.filechooser.FileNameExtensionFilter("CSV Files", "csv"))

    /** Standard file filter for XML files. */
    final val XML_FILES_FILTER = Some(new javax.swing.filechooser.FileNameExtensionFilter("XML Files", "xml"))

    /** Standard file filter for thread dump files. */
    final val DUMP_FILES_FILTER = Some(new javax.swing.filechooser.FileNameExtensionFilter("Thread Dump Files", "dump"))

    /**
     * Creates and returns new file chooser dialog.
     *
     * @param dlgTitle Dialog title.
     * @param dlgType Dialog type.
     * @param dir Optional current folder.
     * @param filter Optional file extension filter.
     * @param icon Optional icon.
     * @param selMode File selecton mode.
     */
    def fileChooser(dlgTitle: String, dlgType: Int, dir: Option[File] = None, filter: Option[FileFilter] = None,
        icon: Option[String] = None, selMode: Int = JFileChooser.FILES_ONLY): JFileChooser = {
        val fc = new JFileChooser() {
            override protected def createDialog(parent: Component): JDialog = {
                val dlg = super.createDialog(parent)

                dlg setModalityType Dialog.ModalityType.TOOLKIT_MODAL

                dlg
            }
        }

        fc setDialogTitle dlgTitle
        fc setDialogType dlgType
        fc setFileSelectionMode selMode

        if (selMode == JFileChooser.DIRECTORIES_ONLY) {
            fc addChoosableFileFilter FOLDERS_FILTER
            fc setFileFilter FOLDERS_FILTER
        }

        dir.foreach(fc setCurrentDirectory)

        filter.foreach(f ⇒ {
            fc addChoosableFileFilter f
            fc setFileFilter f
        })

        icon.foreach(f => fc.putClientProperty("icon", icon16(f)))

        fc
    }

    /**
     * Execute function in AWT event dispatcher thread. This method could be
     * called from any thread.
     *
     * @param f Function to execute in AWT event dispatcher thread.
     */
    def edtInvokeLater(f: => Unit) {
        EventQueue.invokeLater(new Runnable {
            override def run() {
                try {
                    f
                }
                catch {
                    case t: Throwable ⇒ VisorDebug.logStackTrace("Unhandled exception in EDT.", t)
                }
            }
        })
    }

    /**
     * Execute function in AWT event dispatcher thread and wait for its completion.
     *
     * @param f Function to execute in AWT event dispatcher thread.
     */
    def edtInvokeAndWait(f: => Unit) {
        EventQueue.invokeAndWait(new Runnable {
            override def run() {
                f
            }
        })
    }

    /**
     * Execute function in background.
     *
     * @param f Function to execute in background.
     */
    def spawn(f: () => Unit)(implicit d: DummyImplicit): java.util.concurrent.Future[_] = spawn(f())

    /**
     * Execute body in background.
     *
     * @param f Function to execute in background.
     */
    def spawn(f: => Unit) =
        cachedThreadPool.submit(new Runnable {
            override def run() {
                try {
                    f
                }
                catch {
                    case e: Exception => VisorDebug.logStackTrace("Error in background thread.", e)
                }
            }
        })

    /**
     * Execute body in background, in a thread named for it while it runs.
     *
     * @param name Thread name.
     * @param f Function to execute in background.
     */
    def spawn(name: String, f: => Unit): java.util.concurrent.Future[_] =
        spawn {
            val t = Thread.currentThread()
            val oldName = t.getName

            t.setName(name)

            try f finally t.setName(oldName)
        }

    /**
     * Gets new action listener.
     *
     * @param f Function to execute when action listener is actioned.
     */
    def actionListener(f: => Unit): ActionListener =
        new ActionListener() {
            override def actionPerformed(e: ActionEvent) {
                f
            }
        }

    /**
     * Returns a `KeyStroke` object for keycode `key` and `modifiers`.
     *
     * @param key Keycode.
     * @param modifiers Modifiers.
     */
    def getKeyStroke(key: Int, modifiers: Int = 0) =
        KeyStroke.getKeyStroke(key, modifiers)

    /**
     * Binds Visor action to a given component.
     *
     * @param act Visor action to bind.
     * @param c Component to bind action to.
     * @param cond One of the following enumerated values: `
     *              JComponent.WHEN_IN_FOCUSED_WINDOW`,
     *              `JComponent.WHEN_FOCUSED`, `JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT`.
     */
    def bind(act: VisorAction, c: JComponent, cond: Int) {
        bind(act.getAccelerator, act, c, cond)
    }

    /**
     * Binds Visor action to a given component.
     *
     * @param keyStroke Key stroke that will trigger the action.
     * @param act Visor action to bind.
     * @param c Component to bind action to.
     * @param cond One of the following enumerated values: `
     *              JComponent.WHEN_IN_FOCUSED_WINDOW`,
     *              `JComponent.WHEN_FOCUSED`, `JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT`.
     */
    def bind(keyStroke: KeyStroke, act: VisorAction, c: JComponent, cond: Int) {
        val actKey = if (act.getName == null) "Act_" + act.hashCode() else act.getName

        c.getActionMap.put(actKey, act)
        c.getInputMap(cond).put(keyStroke, actKey)
    }

    /**
     * Clears key strokes associated with given component.
     *
     * @param c Component to clear any tied action from.
     * @param key Key.
     */
    def clearKeyBinding(c: JComponent, key: KeyStroke) {
        def doClear(map: InputMap, key: KeyStroke) {
            map.put(key, "none")

            if (map.getParent != null) doClear(map.getParent, key)
        }

        doClear(c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT), key)
    }

    /** Command or Ctrl depending on what OS we are on.*/
    val modMask = if (U.isMacOs) InputEvent.META_DOWN_MASK else InputEvent.CTRL_DOWN_MASK

    /** Command or Ctrl depending on what OS we are on.*/
    val modMaskHtml = if (U.isMacOs) "&#8984;" else "Ctrl"

    /**
     * Get accelerator text.
     *
     * @param accl Accelerator to show.
     */
    def acceleratorText(accl: KeyStroke): String = {
        KeyEvent.getKeyModifiersText(accl.getModifiers)
            .replace(Toolkit.getProperty("AWT.meta", "Meta"), "\u2318") +
            (if (accl.getModifiers != 0) "+" else "") + KeyEvent.getKeyText(accl.getKeyCode)
    }

    /**
     * Gets bounds of the screen the point belongs to.
     *
     * @param p Point.
     */
    def screenBounds(p: Point): (Int, Int) = {
        // Falls back to default configuration in case none of the screens contains the point.
        val cfg = GraphicsEnvironment.getLocalGraphicsEnvironment.getScreenDevices
            .map(_.getDefaultConfiguration)
            .find(_.getBounds.contains(p))
            .getOrElse(GraphicsEnvironment.getLocalGraphicsEnvironment.getDefaultScreenDevice.getDefaultConfiguration)

        val bounds = cfg.getBounds

        val ins = Toolkit.getDefaultToolkit.getScreenInsets(cfg)

        (bounds.x + bounds.width - ins.right, bounds.y + bounds.height - ins.bottom)
    }

    /**
     * Simple utility method to slow down for a period of time.
     *
     * @param delay Time to sleep.
     */
    def perceptualDelay(delay: Long = 1000) {
        try {
            Thread.sleep(delay)
        }
        catch {
            case e: InterruptedException => Thread.currentThread().interrupt()
            case e: Throwable => VisorLogger.omg("Unhandled exception caught.", e)
        }
    }

    /**
     * Slows down for a period of time if asked to and the time is positive.
     *
     * @param cond Whether to sleep.
     * @param delay Time to sleep.
     */
    def perceptualDelayIf(cond: Boolean, delay: Long) {
        if (cond && delay > 0)
            perceptualDelay(delay)
    }

    /**
     * Calculates deviation of value `v` from expected value `m`.
     *
     * @param v Value.
     * @param m Expected value.
     */
    def deviation(v: Double, m: Double): Double =
        if (m == 0)
            Double.NaN
        else
            (v - m) * 100d / m

    /**
     * Opens specified link in user's default browser.
     *
     * @param parent Parent window.
     * @param link URL in the string form.
     */
    def openLinkInBrowser(parent: Window, link: String) {
        assert(link != null)
        assert(link.nonEmpty)

        try {
            Desktop.getDesktop.browse(new URI(link))
        }
        catch {
            case e: UnsupportedOperationException =>
                VisorMessageBox.omg(
                    parent,
                    <html>
                    Failed to open link in browser.<br/>
                    {if (U.isLinux | U.isUnix | U.isSolaris) <span>To fix this issue you should install library <b>libgnome2-0</b>.</span> else <span></span>}
                </html>,
                    e
                )

            case e: URISyntaxException =>
                VisorMessageBox.omg(
                    parent,
                    <html>Invalid link URL syntax: <b>{link}</b></html>,
                    e
                )

            case e: Exception =>
                VisorMessageBox.omg(
                    parent,
                    "Failed to open link in browser.",
                    e
                )
        }
    }

    /**
     * Opens specified file with associated application.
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
            case e: UnsupportedOperationException =>
                VisorMessageBox.omg(
                    parent,
                    <html>
                    Failed to open file: <b>{file.getAbsolutePath}</b><br/>
                    {if (U.isLinux | U.isUnix | U.isSolaris) <span>To fix this issue you should install library <b>libgnome2-0</b>.</span> else <span></span>}
                </html>,
                    e
                )

            case e: IOException =>
                VisorMessageBox.omg(
                    parent,
                    "Specified file has no associated application " +
                        "or the associated application fails to be launched.",
                    e
                )

            case e: IllegalArgumentException =>
                VisorMessageBox.omg(
                    parent,
                    <html>File <b>{shorten(file.getAbsolutePath)}</b> does not exist anymore.</html>,
                    e
                )

            case e: Exception =>
                VisorMessageBox.omg(
                    parent,
                    <html>Failed to open file: <b>{shorten(file.getAbsolutePath)}</b></html>,
                    e
                )
        }
    }

    /**
     * Resolve host name for IP.
     *
     * @param ip IP address.
     * @param dfltHostName Name to return in case of error.
     */
    def resolveHostName(ip: String, dfltHostName: String = "<n/a>"): String =
        try {
            InetAddress.getByName(ip).getCanonicalHostName
        }
        catch {
            case e: Exception => dfltHostName
        }

    /**
     * Gets correctly depending on passed in count in singular or plural form.
     *
     * @param cnt Counter to check.
     * @param s Singular value to return if `cnt` is `1`.
     * @param p Plural value to return id `cnt` is `zero` or greater then `one`.
     * @return Either `s` or `p` depending on `cnt` value.
     */
    def plural(cnt: Int, s: String, p: String) = if (Math.abs(cnt) == 1) s else p

    /**
     * Enables or disables component with all it's children.
     *
     * @param container Root component.
     * @param enable Enable or disable flag.
     */
    def enableComponents(container: Container, enable: Boolean) {
        container.setEnabled(enable)

        container.getComponents.foreach(child =>
            if (child.isInstanceOf[Container])
                enableComponents(child.asInstanceOf[Container], enable)
            else
                child.setEnabled(enable)
        )
    }

    /**
     * Gets short eight character presentation of `GridNode` ID.
     *
     * @param data `GridNode` ID.
     */
    def shortUUID(data: Any): String = {
        data match {
            case id: UUID => id.toString.take(8).toUpperCase
            case null => "n/a"
            case _ => data.toString
        }
    }

    /**
     * Gets line containing short eight character presentation of `GridNode` IDs from the list passed in.
     *
     * @param nids Node ids.
     */
    def shortUUIDList(nids: Seq[UUID]) = {
        val sorted =
            if (nids.size <= 4)
                nids.map(id => shortUUID(id))
            else
                nids.take(3).map(id => shortUUID(id)) ++ Seq("...") ++ Seq(shortUUID(nids.last))

        sorted.mkString(", ")
    }
}
