package org.renvano.visor.gui

import java.awt._
import java.awt.datatransfer.{DataFlavor, StringSelection}
import java.awt.event._
import java.io.File
import java.net.{URI, InetAddress}
import java.util.UUID
import javax.swing._
import javax.swing.event.{UndoableEditEvent, UndoableEditListener}
import javax.swing.filechooser.{FileFilter, FileNameExtensionFilter}
import javax.swing.text.JTextComponent
import javax.swing.undo.UndoManager

import org.renvano.grid.util.{GridUtils => U}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.concurrent.VisorExecutors
import org.renvano.visor.gui.common.{VisorAction, VisorActionGroup, VisorMenu, VisorMenuItem, VisorTextAction}
import org.renvano.visor.gui.images.VisorImages._
import org.renvano.visor.gui.log.VisorLogger._
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.utils.VisorDebug._
import org.jetbrains.annotations.Nullable

import scala.language.implicitConversions
import scala.xml.Elem

/**
 * GUI utilities.
 */
object VisorGuiUtils {
    /** Character that marks mnemonic in menu item or button title. */
    private final val MNEMONIC_C = '&'

    /** Command key name for HTML texts. */
    final val CMD_HTML_KEY = if (U.isMacOs) "&#8984;" else "Ctrl"

    /** Special characters used in fonts. */
    final val ARROW_KEY = "\u27af"

    final val HTML_BULLET = "&#8226;"

    final val HTML_TAB = "&nbsp;&nbsp;&nbsp;&nbsp;"

    final val HTML_BACKSLASH = "&#92;"

    /** Command key mask on Mac OS, control key mask otherwise. */
    final val CMD_CTRL_DOWN_MASK = if (U.isMacOs) InputEvent.META_DOWN_MASK else InputEvent.CTRL_DOWN_MASK

    /**
     * Returns quickly arrow htmlText.
     *
     * @param s Source string.
     * @return Arrow html text.
     */
    def arrow(s: String): String = {
        assert(s != null)

        s.replace("=&gt;", ARROW_KEY).replace("=>", ARROW_KEY)
    }

    /**
     * Shows popup saying that feature is not available in this release.
     */
    def notImplemented() {
        VisorMessageBox.wtf(null, "Not available in this release.")
    }

    /**
     * Get mnemonic for menu item or button with mnemonic.
     *
     * @param s Source string.
     * @return Mnemonic key code or `-1` is mnemonic is not defined.
     */
    def mnemonic(s: String): Int  = {
        assert(s != null)

        val key = s.indexOf(MNEMONIC_C)

        if (key == -1) -1 else s.charAt(key + 1).toInt
    }

    /**
     * Get menu item or button title without mnemonic.
     *
     * @param s Source string.
     * @return Button title text
     */
    def caption(s: String): String = {
        assert(s != null)

        val key = s.indexOf(MNEMONIC_C)

        if (key == -1)
            s
        else
            new StringBuilder().append(s.substring(0, key)).append(s.substring(key + 1, s.length)).toString()
    }

    /**
     * Returns not empty string or given default value. Exception will thrown if default value
     * is not given. Empty string is `null` or string of zero length.
     *
     * @param s Source string.
     * @param dflt Default value if source string is empty.
     * @return Resulting string.
     */
    def coalesce(s: String, dflt: String): String = {
        assert(dflt != null)

        if (s == null || s.isEmpty) dflt else s
    }

    /**
     * Schedules `actionPerformed` call on given action on the AWT event
     * queue thread.
     *
     * @param act Action to schedule.
     * @param id ActionEvent ID.
     * @param src Optional ActionEvent source.
     */
    def eventQueue(act: Action, id: Int, @Nullable src: Any = null) {
        assert(act != null)

        val evt = new ActionEvent(if (src == null) act else src, id, act.getValue(Action.ACTION_COMMAND_KEY).asInstanceOf[String])

        eventQueue(act.actionPerformed(evt))
    }

    /**
     * Schedules execution of `f` on the AWT event queue thread.
     *
     * @param f Thunk to execute on AWT event queue thread.
     */
    def eventQueue(f: => Unit) {
        def runSafely() {
            try {
                f
            }
            catch {
                case e: Throwable => logStackTrace("Unhandled exception in EDT.", e)
            }
        }

        if (EventQueue.isDispatchThread)
            runSafely()
        else
            try {
                EventQueue.invokeLater(new Runnable {
                    def run() {
                        runSafely()
                    }
                })
            }
            catch {
                case e: Exception => omg("System error", e)
            }
    }

    /**
     * Populates given menu with given objects.
     *
     * @param menu Menu to populate.
     * @param objs Objects to populate menu with.
     */
    def populateMenu(menu: VisorMenu, objs: Seq[Any]): VisorMenu = {
        assert(menu != null)
        assert(objs != null)

        objs.foreach(o => {
            if (o == null || o == None)
                menu.addSeparator()
            else
                o match {
                    case a: Action => menu.add(a)
                    case c: Component => menu.add(c)
                    case _ => assert(false, "Invalid component: " + o)
                }
        })

        menu
    }

    /**
     * Populates given menu bar with given menus.
     *
     * @param bar Menu bar to populate.
     * @param menus Menus to populate menu bar with.
     */
    def populateMenuBar(bar: JMenuBar, menus: Seq[JMenu]): JMenuBar = {
        assert(bar != null)
        assert(menus != null)

        menus.foreach(menu => bar.add(menu))

        bar
    }

    /**
     * Creates sub menu for given group of actions.
     *
     * @param g Group of actions.
     */
    def subMenu(g: VisorActionGroup): JMenu = {
        val res = new JMenu(g.name)

        g.icon.foreach(i => res.setIcon(icon16(i)))

        g.actions.foreach(action => {
            if (action != null) {
                val mi = new VisorMenuItem(action)

                res.add(mi)
            }
            else
                res.addSeparator()
        })

        res.setEnabled(g.actions.nonEmpty)

        res
    }

    /**
     * Populates given popup menu with given objects.
     *
     * @param menu Popup menu to populate.
     * @param objs Objects to populate menu with.
     */
    def populatePopup(menu: JPopupMenu, objs: Seq[Any]): JPopupMenu = {
        assert(menu != null)
        assert(objs != null)

        objs.foreach(o => {
            if (o == null || o == None)
                menu.addSeparator()
            else
                o match {
                    case action: Action => menu.add(new VisorMenuItem(action))
                    case actions: VisorActionGroup => menu.add(subMenu(actions))
                    case component: Component => menu.add(component)
                    case _ => assert(false, "Invalid component: " + o)
                }
        })

        menu
    }

    /**
     * Adds popup menu with given actions to given component.
     *
     * @param comp UI Component to add popup menu to.
     * @param objs Thunk that produces a list of popup menu items.
     * @param reqFocus Whether or not request focus on the clicked component.
     */
    def addPopup(comp: JComponent, objs: => Seq[Any], reqFocus: Boolean = true) {
        assert(objs != null)

        comp.addMouseListener(new MouseAdapter() {
            override def mousePressed(e: MouseEvent) { showPopup(e) }

            override def mouseReleased(e: MouseEvent) { showPopup(e) }

            private def showPopup(e: MouseEvent) {
                if (e.isPopupTrigger) {
                    if (reqFocus)
                        e.getComponent.requestFocus()

                    // Refresh active property each time.
                    val acts = objs

                    acts.filter(_ != null).foreach({
                        // For text actions, we also check if component is enabled.
                        case ta: VisorTextAction[JTextComponent @unchecked] =>
                            ta.setEnabled(ta.active() && ta.comp.isEnabled)
                        case _ => // No-op.
                    })

                    val popup = populatePopup(new JPopupMenu(), acts)

                    popup.show(e.getComponent, e.getX, e.getY)
                }
            }
        })
    }

    def hasSelectedText(comp: JTextComponent): Boolean = {
        comp.getSelectionEnd - comp.getSelectionStart > 0
    }

    def cutAction(comp: JTextComponent) =
        new VisorTextAction(
            comp,
            "Cut",
            <html><b>Cut</b> Selected Text To Clipboard</html>,
            "cut",
            KeyStroke.getKeyStroke(KeyEvent.VK_X, CMD_CTRL_DOWN_MASK),
            action = _ => comp.cut()) {
            /**
             * Returns `true` if this text component is editable and has selected text.
             */
            @impl override def active() = comp.isEditable && hasSelectedText(comp)
        }

    def copyAction(comp: JTextComponent) =
        new VisorTextAction(
            comp,
            "Copy",
            <html><b>Copy</b> Selected Or All Text To Clipboard</html>,
            "copy",
            KeyStroke.getKeyStroke(KeyEvent.VK_C, CMD_CTRL_DOWN_MASK),
            action = _ => copyToClipboard(comp)) {
            /**
             * Returns `true` if this text component has selected or just text.
             */
            @impl override def active() = hasSelectedText(comp) || comp.getText.nonEmpty
        }

    def pasteAction(comp: JTextComponent) =
        new VisorTextAction(
            comp,
            "Paste",
            <html><b>Paste</b> Text From Clipboard</html>,
            "paste",
            KeyStroke.getKeyStroke(KeyEvent.VK_V, CMD_CTRL_DOWN_MASK),
            action = _ => comp.paste()) {
            /**
             * Returns `true` if this text component is editable and clipboard
             * has data with string flavor.
             */
            @impl override def active() =
                comp.isEditable &&
                Toolkit.getDefaultToolkit.getSystemClipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)
    }

    def selectAllAction(comp: JTextComponent) =
        new VisorTextAction(
            comp,
            "Select All",
            <html><b>Select All</b> Text</html>,
            "selection",
            KeyStroke.getKeyStroke(KeyEvent.VK_A, CMD_CTRL_DOWN_MASK),
            action = _ => {
                edtInvokeLater {
                    comp.requestFocus()
                    comp.selectAll()
                }
            }) {
            /**
             * Returns `true` if this text component has some text.
             */
            @impl override def active() = !comp.getText.isEmpty
    }

    /**
     * Returns standard set of actions for given text component.
     *
     * @param comp Text component to get actions for.
     * @return Set of standard actions.
     */
    def standardTextComponentActions(comp: JTextComponent) =
        Seq(
            cutAction(comp),
            copyAction(comp),
            pasteAction(comp),
            null,
            selectAllAction(comp)
        )

    /**
     * Returns standard set of actions for given read-only text component.
     *
     * @param comp Text component to get actions for.
     * @return Set of standard actions.
     */
    def readOnlyTextComponentActions(comp: JTextComponent) =
        Seq(
            copyAction(comp),
            null,
            selectAllAction(comp)
        )

    /**
     * Sets font size in the specified component.
     *
     * @param c Components.
     * @param size New font size.
     */
    def setFontSize(c: Component, size: Int) {
        assert(c != null)
        assert(size > 0)

        val font = c.getFont

        assert(font != null)

        c.setFont(new Font(font.getFamily, font.getStyle, size))
    }

    /**
     * Blends given 2 colors by given proportion.
     *
     * @param c1 Color 1.
     * @param c2 Color 2.
     * @param ratio Proportion to blend colors.
     * @return Blended color.
     */
    def blend(c1: Color, c2: Color, ratio: Double): Color = {
        assert(c1 != null)
        assert(c2 != null)

        val r = ratio.floatValue
        val ir = (1.0 - r).floatValue

        val rgb1 = new Array[Float](3)
        val rgb2 = new Array[Float](3)

        c1.getColorComponents(rgb1)
        c2.getColorComponents(rgb2)

        new Color(rgb1(0) * r + rgb2(0) * ir, rgb1(1) * r + rgb2(1) * ir, rgb1(2) * r + rgb2(2) * ir)
    }

    /**
     * Blended 50/50 given tow colors.
     *
     * @param c1 Color 1.
     * @param c2 Color 2
     * @return Blended color.
     */
    def blend(c1: Color, c2: Color): Color = {
        assert(c1 != null)
        assert(c2 != null)

        blend(c1, c2, 0.5)
    }

    /**
     * Creates darker shade of given color.
     *
     * @param c Color to create shade for.
     * @param f Shade factor.
     */
    def darker(c: Color, f: Double): Color = {
        assert(c != null)

        val d: Double = 1 - f

        var red: Long = math.round(c.getRed * d)
        var green: Long = math.round(c.getGreen * d)
        var blue: Long = math.round(c.getBlue * d)

        if (red < 0) red = 0 else if (red > 255) red = 255

        if (green < 0) green = 0 else if (green > 255) green = 255

        if (blue < 0) blue = 0 else if (blue > 255) blue = 255

        new Color(red.intValue, green.intValue, blue.intValue, c.getAlpha)
    }

    /**
     * Creates lighter shade of given color.
     *
     * @param c Color to create shade for.
     * @param f Shade factor.
     */
    def lighter(c: Color, f: Double): Color = {
        assert(c != null)

        val d: Double = 1 + f

        var red: Long = math.round(c.getRed * d)
        var green: Long = math.round(c.getGreen * d)
        var blue: Long = math.round(c.getBlue * d)

        if (red < 0) red = 0 else if (red > 255) red = 255

        if (green < 0) green = 0 else if (green > 255) green = 255

        if (blue < 0) blue = 0 else if (blue > 255) blue = 255

        new Color(red.intValue, green.intValue, blue.intValue, c.getAlpha)
    }

    /**
     * Gets hexadecimal string representation of given color.
     *
     * @param c Color to get hex string for.
     */
    def hexName(c: Color): String = {
        assert(c != null)

        val rHex = Integer.toString(c.getRed, 16)

        val gHex = Integer.toString(c.getGreen, 16)

        val bHex = Integer.toString(c.getBlue, 16)

        val rs = if (rHex.length == 2) rHex else "0" + rHex
        val rg = if (gHex.length == 2) gHex else "0" + gHex
        val rb = if (bHex.length == 2) bHex else "0" + bHex

        rs + rg + rb
    }

    /**
     * Gets transparent color from given color.
     *
     * @param c Color.
     * @param a Transparent level.
     */
    def transparent(c: Color, a: Int): Color = {
        assert(c != null)

        new Color(c.getRed, c.getGreen, c.getBlue, a)
    }

    /**
     * Calculates distance between two colors.
     *
     * @param r1 Red component of first color.
     * @param g1 Green component of first color.
     * @param b1 Blue component of first color.
     * @param r2 Red component of second color.
     * @param g2 Green component of second color.
     * @param b2 Blue component of second color.
     */
    def colorDistance(r1: Double, g1: Double, b1: Double, r2: Double, g2: Double, b2: Double): Double = {
        val a: Double = (r2 - r1).toDouble
        val b: Double = (g2 - g1).toDouble
        val c: Double = (b2 - b1).toDouble

        math.sqrt(a * a + b * b + c * c)
    }

    /**
     * Checks whether color with given components is dark.
     *
     * @param r Red component of the color.
     * @param g Green component of the color.
     * @param b Blue component of the color.
     */
    def isDark(r: Double, g: Double, b: Double): Boolean = {
        // We compute the distance from black and white, and if it's closer to
        // black, we consider the color to be dark.
        val distFromBlack: Double = colorDistance(r, g, b, 0, 0, 0)
        val distFromWhite: Double = colorDistance(r, g, b, 1, 1, 1)

        distFromBlack < distFromWhite
    }

    /**
     * Escapes given string to be used inside the JLabel styled text.
     *
     * @param path Path to escape.
     */
    def escapeStyledText(path: AnyRef): String = path.toString.replace(":", "\\:")

    /**
     * Shortens the string.
     */
    def shorten(s: String, len: Int = 100): String = {
        if (s.length > len) "..." + s.drop(s.length() - len + 3) else s
    }

    /**
     * Shortens the string.
     */
    def shortenFirst(s: String, len: Int = 100): String = {
        if (s.length > len) s.take(len - 3) + "..." else s
    }

    /**
     * Shortens the string.
     */
    def shortenTup(s: String, len: Int = 100): (String, Boolean) = shorten(s, len) -> (s.length() > len)

    /**
     * Escapes & shortens the string.
     */
    def escapeShortenPath(path: String, len: Int = 100): String = escapeStyledText(shorten(path, len))

    /**
     * Escapes & shortens the string.
     */
    def escapeShortenPathTup(path: String, len: Int = 100): (String, Boolean) = escapeShortenPath(path, len) -> (path.length > len)

    /**
     * Gets HTML breaks for tooltip text.
     */
    def breaks(shortened: Boolean): (String, String) = if (shortened) ("\n", "<br>") else (" ", " ")

    /**
     * Gets word "folder" or "file" depending on given flag.
     *
     * @param isDir Whether to return word for folder.
     * @param isUpperCase Whether to capitalize the word.
     */
    def folderOrFile(isDir: Boolean, isUpperCase: Boolean = false): String =
        if (isUpperCase) (if (isDir) "Folder" else "File") else if (isDir) "folder" else "file"

    /**
     * Adds standard undo support to the given text component.
     *
     * @param txtComp Text component to add undo support to.
     */
    def addUndoSupport(txtComp: JTextComponent) {
        assert(txtComp != null)

        val undo = new UndoManager()

        txtComp.getDocument.addUndoableEditListener(new UndoableEditListener() {
            @impl def undoableEditHappened(evt: UndoableEditEvent) {
                undo.addEdit(evt.getEdit)
            }
        })

        txtComp.getActionMap.put("Undo", new AbstractAction("Undo") {
            @impl def actionPerformed(evt: ActionEvent) {
                if (undo.canUndo)
                    undo.undo()
            }
        })

        txtComp.getActionMap.put("Redo", new AbstractAction("Redo") {
            @impl def actionPerformed(evt: ActionEvent) {
                if (undo.canRedo)
                    undo.redo()
            }
        })

        txtComp.getInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit.getMenuShortcutKeyMask), "Undo")
        txtComp.getInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit.getMenuShortcutKeyMask), "Redo")
    }

    /**
     * Copies selected text component content or whole text component content if there is no
     * selection to clipboard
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
     * Copy given text to clipboard.
     *
     * @param txt Text to copy to clipboard.
     */
    def copyToClipboard(txt: String) {
        Toolkit.getDefaultToolkit.getSystemClipboard.setContents(new StringSelection(txt), null)
    }

    /**
     * Returns short class name for task.
     *
     * @param taskName Task name that may differ from task class name.
     * @param taskClsName Actual task class name.
     */
    def taskSimpleName(taskName: String, taskClsName: String): String = {
        if (taskName != null && taskName != taskClsName)
            taskName
        else {
            val idx = taskClsName.lastIndexOf('.')

            if (idx >= 0) taskClsName.substring(idx + 1) else taskClsName
        }
    }

    final val FOLDERS_FILTER: FileNameExtensionFilter = new FileNameExtensionFilter("Folders only", "*")
    final val INI_FILES_FILTER = Some(new FileNameExtensionFilter("INI Files", "ini"))
    final val CSV_FILES_FILTER = Some(new FileNameExtensionFilter("CSV Files", "csv"))
    final val XML_FILES_FILTER = Some(new FileNameExtensionFilter("XML Files", "xml"))
    final val DUMP_FILES_FILTER = Some(new FileNameExtensionFilter("Thread Dump Files", "dump"))

    /**
     * Open file chooser with specified filter and configuration.
     *
     * @param dlgTitle Dialog title.
     * @param dlgType JFileChooser type.
     * @param dir Optional initial folder.
     * @param filter Optional file filter
     * @param icon  Optional image file name to add as control to file chooser.
     * @param selMode File selection mode.
     * @return New file chooser with specified filter and configuration.
     */
    def fileChooser(
        dlgTitle: String,
        dlgType: Int,
        dir: Option[File] = None,
        filter: Option[FileFilter] = None,
        icon: Option[String] = None,
        selMode: Int = JFileChooser.FILES_ONLY
    ) = {
        val fc = new JFileChooser() {
            override def createDialog(parent: Component): JDialog = {
                val dlg = super.createDialog(parent)

                dlg.setModalityType(Dialog.ModalityType.TOOLKIT_MODAL)

                dlg
            }
        }

        fc.setDialogTitle(dlgTitle)
        fc.setDialogType(dlgType)
        fc.setFileSelectionMode(selMode)

        if (selMode == JFileChooser.DIRECTORIES_ONLY) {
            fc.setAcceptAllFileFilterUsed(false)

            fc.addChoosableFileFilter(FOLDERS_FILTER)
            fc.setFileFilter(FOLDERS_FILTER)
        }

        dir.foreach(fc.setCurrentDirectory)

        filter.foreach(f => {
            fc.addChoosableFileFilter(f)
            fc.setFileFilter(f)
        })

        icon.foreach(i => fc.putClientProperty("icon", icon16(i)))

        fc
    }

    def edtInvokeLater(f: => Unit): Unit =
        EventQueue.invokeLater(new Runnable {
            @impl def run() {
                try
                    f
                catch {
                    case e: Throwable => logStackTrace("Unhandled exception in EDT.", e)
                }
            }
    })

    def edtInvokeAndWait(f: => Unit) {
        EventQueue.invokeAndWait(new Runnable {
            @impl def run() {
                f
            }
        })
    }

    /** Common cached thread pool. */
    private val cachedThreadPool = VisorExecutors.newCachedThreadPool("gui-utils")

    /**
     * Closure wrapper to spawn thread.
     *
     * @param f Closure to spawn.
     */
    def spawn(f: => Unit) =
        cachedThreadPool.submit(new Runnable {
            @impl def run() {
                try {
                    f
                }
                catch {
                    case e: Exception => logStackTrace("Error in background thread.", e)
                }
            }
        })

    /**
     * Returns `ActionListener` for thunk.
     *
     * @param f Thunk to execute on action.
     */
    def actionListener(f: => Unit) = {
        new ActionListener {
            def actionPerformed(e: ActionEvent) {
                f
            }
        }
    }

    /**
     * Helper method to get key stroke.
     *
     * @param key One of the key codes from [[java.awt.event.KeyEvent]]
     * @param modifiers Optional mask of the canonical modifier keys as defined in [[java.awt.event.InputEvent]].
     */
    def getKeyStroke(key: Int, modifiers: Int = 0) = KeyStroke.getKeyStroke(key, modifiers)

    /**
     * Key bindings handler.
     *
     * @param act Action to bind.
     * @param c Component for binding.
     * @param cond Key binding condition.
     */
    def bind(act: VisorAction, c: JComponent, cond: Int) {
        bind(act.getAccelerator, act, c, cond)
    }

    /**
     * Key bindings handler.
     *
     * @param keyStroke Key stroke for binding.
     * @param act Action to bind.
     * @param c Component for binding.
     * @param cond Key binding condition.
     */
    def bind(keyStroke: KeyStroke, act: VisorAction, c: JComponent, cond: Int) {
        val actKey = if (act.getName == null) "Act_" + act.hashCode() else act.getName

        c.getActionMap.put(actKey, act)
        c.getInputMap(cond).put(keyStroke, actKey)
    }

    /**
     * Removes key binding from given component.
     *
     * @param c Component to remove key binding.
     * @param key Key.
     * @param cond Optional key binding condition.
     */
    def clearKeyBinding(c: JComponent, key: KeyStroke, cond: Int = JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT) {
        def doClear(map: InputMap) {
            map.put(key, "none")

            val parent = map.getParent

            if (parent != null)
                doClear(parent)
        }

        doClear(c.getInputMap(cond))
    }

    /**
     * Convert XML to single-lined string without new line characters and extra spaces.
     *
     * @param e XML element.
     * @return Single lined string.
     */
    implicit def xmlElementToString(e: Elem): String = {
        if (e == null)
            return null

        e.toString().replaceAll("""[\n\s]+""", " ")
    }

    /**
      * Returns String representation of the accelerator for specified menu item.
      *
      * @param accl Keystroke specified for menu item.
      * @return non-empty string with accelerator key.
      */
    def acceleratorText(accl: KeyStroke): String = {
        def replaceMeta(s: String) = s.replace(Toolkit.getProperty("AWT.meta", "Meta"), "\u2318")

        replaceMeta(KeyEvent.getKeyModifiersText(accl.getModifiers)) +
            (if (accl.getModifiers != 0) "+" else "") + KeyEvent.getKeyText(accl.getKeyCode)
    }

    /**
     * Gets bounds of the screen where point `p` is located.
     * If point `p` is out of all screens bounds main screen bounds will be returned.
     *
     * @param p Point on the screen
     * @return Right bottom corner of screen bounds.
     */
    def screenBounds(p: Point): (Int, Int) = {
        val cfg = GraphicsEnvironment.getLocalGraphicsEnvironment.getScreenDevices
            .map(_.getDefaultConfiguration).find(_.getBounds.contains(p))
            .getOrElse(GraphicsEnvironment.getLocalGraphicsEnvironment.getDefaultScreenDevice.getDefaultConfiguration)
        val bounds = cfg.getBounds
        val ins = Toolkit.getDefaultToolkit.getScreenInsets(cfg)

        bounds.x + bounds.width - ins.right -> (bounds.y + bounds.height - ins.bottom)
    }

    /**
     * Creates delay to make GUI more fluent.
     *
     * @param delay Milliseconds to delay.
     */
    def perceptualDelay(delay: Long = 1000) {
        try
            Thread.sleep(delay)
        catch {
            case ignored: InterruptedException =>
                Thread.currentThread().interrupt();
            case e: Throwable =>
                omg("Unhandled exception caught.", e)
        }
    }

    /**
     * Deviation from mean in percentage.
     *
     * @param v Current value.
     * @param m Mean value.
     * @return Deviation in percentage.
     */
    def deviation(v: Double, m: Double): Double =
        if (m == 0) Double.NaN else (v - m) * 100d / m

    /**
     * Open url in default browser. If default browser could not be found or cannot be launched error message will
     * be shown in modal dialog.
     *
     * @param parent Parent Window.
     * @param link Valid link to open in default browser.
     */
    def openLinkInBrowser(parent: Window, link: String) {
        assert(link != null)
        assert(link.nonEmpty)

        try
            Desktop.getDesktop.browse(new URI(link))
        catch {
            case e: UnsupportedOperationException =>
                val elem =
                    if (U.isLinux | U.isUnix | U.isSolaris)
                        <span>To fix this issue you should install library <b>libgnome2-0</b>.</span>
                    else
                        <span></span>

                VisorMessageBox.omg(parent,
                    <html>
                        Failed to open link in browser.<br/>
                        {elem}
                    </html>,
                    e
                )

            case e: java.net.URISyntaxException =>
                VisorMessageBox.omg(parent,
                    <html>Invalid link URL syntax: <b>{link}</b></html>,
                    e
                )

            case e: Exception =>
                VisorMessageBox.omg(parent, "Failed to open link in browser.", e)
        }
    }

    /**
     * Open file using native application.
     * 
     * @param parent Parent Window.
     * @param file Valid file to open in associated application.
     */
    def openFile(parent: Window, file: File) {
        assert(file != null)

        try
            Desktop.getDesktop.open(file)
        catch {
            case e: UnsupportedOperationException =>
                val elem =
                    if (U.isLinux | U.isUnix | U.isSolaris)
                        <span>To fix this issue you should install library <b>libgnome2-0</b>.</span>
                    else
                        <span></span>

                VisorMessageBox.omg(parent,
                    <html>
                        Failed to open file: <b>{file.getAbsolutePath}</b><br/>
                        {elem}
                    </html>,
                    e
                )

            case e: java.io.IOException =>
                VisorMessageBox.omg(
                    parent,
                    "Specified file has no associated application or the associated application fails to be launched.",
                    e
                )

            case e: IllegalArgumentException =>
                VisorMessageBox.omg(parent,
                    <html>File <b>{shorten(file.getAbsolutePath)}</b> does not exist anymore.</html>,
                    e
                )

            case e: Exception =>
                VisorMessageBox.omg(parent,
                    <html>Failed to open file: <b>{shorten(file.getAbsolutePath)}</b></html>,
                    e
                )
        }
    }

    /**
     * Try to resolve host name.
     *
     * @param ip Ip to resolve host.
     * @param dfltHostName Default value in case of exception.
     * @return First host name for specified ips or ip if host name can not be resolved.
     */
    def resolveHostName(ip: String, dfltHostName: String = "<n/a>"): String =
        try
            InetAddress.getByName(ip).getCanonicalHostName
        catch {
            case e: Exception => dfltHostName
        }

    /**
     * Depending on count specified return singular or plural form.
     *
     * @param cnt Count value to check.
     * @param s String in singular form.
     * @param p String in plural form.
     * @return Appropriate string form.
     */
    def plural(cnt: Int, s: String, p: String): String = if (cnt.abs == 1) s else p

    /**
     * Enable or disable all components in container.
     *
     * @param container Container.
     * @param enable Enable or disable.
     */
    def enableComponents(container: Container, enable: Boolean) {
        container.setEnabled(enable)

        container.getComponents.foreach {
            case child: Container => enableComponents(child, enable)
            case child: Component => child.setEnabled(enable)
        }
    }

    /**
     * Gets 8 chars of node ID8.
     *
     * @param data Node or its ID.
     * @return 8 chars of node ID8.
     */
    def shortUUID(data: Any): String = data match {
        case id: UUID => id.toString.take(8).toUpperCase
        case null => "n/a"
        case _ => data.toString
    }

    /**
     * Gets full node ID8.
     *
     * @param data Node or its ID.
     * @return Full node ID8.
     */
    def fullUUID(data: Any): String = data match {
        case id: UUID => id.toString.toUpperCase
        case null => "n/a"
        case _ => data.toString
    }

    /**
     * Gets sequence of 8 chars of node ID8.
     *
     * @param nids Sequence of node ID.
     * @return Sequence 8 chars of node ID8.
     */
    def shortUUIDList(nids: Seq[UUID]): String =
        (if (nids.size <= 4)
            nids.map(id => shortUUID(id))
        else
            nids.take(3).map(id => shortUUID(id)) ++ Seq("...", shortUUID(nids.last))).mkString(", ")

    /**
     * Remove HTML tags from text.
     *
     * @param txt Text with HTML tags.
     * @return Text without HTML tags.
     */
    def clearHtmlTags(txt: String): String =
        if (txt == null) txt else txt.replaceAll("""<(.*?)>""", "").replaceAll("""(?m)^\s+""", "")

    /**
     * Add keystroke text to tooltip.
     */
    def acceleratorInTooltip(tip: Elem, accl: KeyStroke): String = {
        if (tip == null)
            return null

        tip match {
            case <span>{nested @ _*}</span>  =>
                if (accl == null)
                    <html>{nested}</html>
                else
                    <html>{nested} [{acceleratorText(accl)}]</html>
            case <html>{nested @ _*}</html> if accl != null =>
                <html>{nested} [{acceleratorText(accl)}]</html>

            case e => e
        }
    }
}
