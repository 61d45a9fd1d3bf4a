/*
 * Helpers shared by the Visor Swing GUI, all kept in one stateless object apart from a single
 * background thread pool. They cover mnemonic and caption parsing, running code on the AWT event
 * thread or in the background, and building menus and popups from mixed lists of actions, groups,
 * components and separators. They also provide standard text-editing actions and undo support,
 * colour arithmetic, path shortening and escaping, table column restoration, key bindings and
 * screen geometry. Background work goes through `spawn` or `doInBackground`, which share the
 * daemon pool until `shutdown` is called.
 */
package org.renvano.visor.gui

import org.renvano.visor._
import com.jidesoft.grid.TableUtils
import com.jidesoft.swing.{JideTitledBorder, PartialLineBorder}
import org.renvano.visor.gui.common.table.{VisorTable, VisorTableModel}
import org.renvano.visor.gui.common.{VisorAction, VisorActionGroup, VisorMenuItem}
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.utils.VisorDebug
import org.jetbrains.annotations.Nullable
import java.awt.EventQueue._
import java.awt.datatransfer.{DataFlavor, StringSelection}
import java.awt.event._
import java.awt.{GraphicsEnvironment, _}
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.{ExecutorService, Executors, Future, ThreadFactory}
import javax.swing._
import javax.swing.event.{UndoableEditEvent, UndoableEditListener}
import javax.swing.filechooser.{FileFilter, FileNameExtensionFilter}
import javax.swing.table.{AbstractTableModel, TableColumn}
import javax.swing.text.JTextComponent
import javax.swing.undo.UndoManager

import org.renvano.grid.util.GridUtils._
import org.renvano.grid.util.scala.impl

import scala.xml.Elem

/**
 * Visor Swing GUI utilities.
 */
object VisorGuiUtils {
    /** Character that marks mnemonic in captions. */
    private final val MNEMONIC_CHAR = '&'

    /** Strings for CMD (COMMAND) key HTML presentation. */
    final val CMD_HTML_KEY = if (isMacOs) "&#8984;" else "Ctrl"

    /** Unicode for arrow. */
    final val ARROW_KEY = "&#10159;"

    /** Mask for platform CMD (COMMAND) key. */
    final val CMD_CTRL_DOWN_MASK = if (isMacOs) InputEvent.META_DOWN_MASK else InputEvent.CTRL_DOWN_MASK

    /** Convert '=>' to black right arrow unicode character. */
    def arrow(s: String): String = {
        assert(s != null)

        // Both the raw form and the HTML-escaped form are replaced, so text already escaped for
        // HTML still gets the arrow; for example "a =&gt; b" and "a => b" both become "a " +
        // ARROW_KEY + " b".
        s.replace("=&gt;", ARROW_KEY).replace("=>", ARROW_KEY)
    }

    /**
     * Shows `Not available` message.
     */
    def notImplemented() {
        VisorMessageBox.wtf(null, "Not available in this release.")
    }

    /**
     * Gets mnemonic character from given string or `-1` if ampersand
     * is not found.
     *
     * @param s String to extract mnemonic from.
     */
    def mnemonic(s: String): Int = {
        assert(s != null)

        val key = s.indexOf(MNEMONIC_CHAR)

        // Returns the code of the character after the first ampersand, so "&File" gives 70 ('F');
        // only the first ampersand counts.
        if (key == -1) -1 else s.charAt(key + 1).toInt
    }

    /**
     * Gets caption by removing ampersand.
     *
     * @param s String to remove mnemonic from.
     */
    def caption(s: String): String = {
        assert(s != null)

        val key = s.indexOf(MNEMONIC_CHAR)

        if (key == -1)
            s
        else
            // Only the first ampersand is removed, so "Save &As" becomes "Save As" and "A&&B"
            // becomes "A&B".
            s.substring(0, key) + s.substring(key + 1, s.length)
    }

    def coalesce(s: String, dflt: String) : String = {
        assert(dflt != null)

        // Null and empty both fall back to `dflt`, but a string of spaces is kept as is.
        if (s == null || s.isEmpty) dflt else s
    }

    def setPreferredWidth(c: Component, w: Int) {
        val dim = c.getPreferredSize

        // Keeps the current preferred height and fixes only the width; once set, the preferred
        // size no longer follows the component's own computation.
        c.setPreferredSize(new Dimension(w, dim.height))
    }

    def setPreferredHeight(c: Component, h: Int) {
        val dim = c.getPreferredSize

        // Counterpart of `setPreferredWidth`: keeps the current preferred width and fixes only the
        // height.
        c.setPreferredSize(new Dimension(dim.width, h))
    }

    /**
     * Post action in AWT event queue.
     *
     * @param act Action.
     * @param id ID.
     * @param src Initiator.
     */
    def eventQueue(act: Action, id: Int, @Nullable src: Object = null) {
        assert(act != null)

        // The event is built on the caller's thread with the action's command string, then
        // delivered through the function variant below.
        val evt = new ActionEvent(if (src == null) act else src, id, act.getValue(Action.ACTION_COMMAND_KEY).asInstanceOf[String])

        eventQueue(() => {
            act.actionPerformed(evt)
        })
    }

    /**
     * Post code block in AWT event queue.
     *
     * @param f Function.
     */
    def eventQueue(f: () => Unit) {
        // Calls function and prints any error instead of throwing it.
        def runSafely() {
            // Any throwable from `f`, errors included, is printed and swallowed, so a failing
            // block never propagates to the caller or to the event thread.
            try {
                f()
            }
            catch {
                case e: Throwable =>
                    VisorDebug.printStackTrace(e)
            }
        }

        // On the event thread the block runs at once and synchronously; from any other thread it
        // is queued and this method returns before it runs.
        if (isDispatchThread) {
            runSafely()
        }
        else {
            try {
                invokeLater(new Runnable() {
                    def run() {
                        runSafely()
                    }
                })
            }
            catch {
                // Only a failure to queue the block is logged here; failures inside the block are
                // handled by `runSafely`.
                case e: Exception => VisorLogger.omg("System error", e)
            }
        }
    }

    /**
     * @param menu Menu to populate.
     * @param objs Components or actions to add to menu. `None` object will add separator.
     */
    def populateMenu(menu: JMenu, objs: Any*): JMenu = {
        assert(menu != null)
        assert(objs != null)

        objs.foreach(obj => {
            // Each entry is classified in order: null or None gives a separator, an Action is
            // wrapped in a VisorMenuItem, and any other Component is added as is.
            if (obj == null || obj == None) { // Separator.
                menu.addSeparator()
            }
            else if (obj.isInstanceOf[Action]) { // Menu action.
                menu.add(new VisorMenuItem(obj.asInstanceOf[Action]))
            }
            else if (obj.isInstanceOf[Component]) { // Other components (e.g. other menus).
                menu.add(obj.asInstanceOf[Component])
            }
            else {
                // Any other entry type fails the assertion with the offending object in the
                // message.
                assert(assertion = false, "Invalid component: " + obj)
            }
        })

        menu
    }

    /**
     * @param bar Menu bar to populate.
     * @param menus Menus to add.
     */
    def populateMenuBar(bar: JMenuBar, menus: JMenu*): JMenuBar = {
        assert(bar != null)
        assert(menus != null)

        // Menus are added in the order given and the same bar is returned for chaining.
        menus.foreach(menu => bar.add(menu))

        bar
    }

    /**
     * Gets menu constructed from the menu item descriptor.
     *
     * @param g Menu item descriptor.
     */
    def subMenu(g: VisorActionGroup): JMenu = {
        val res = new JMenu(g.name)

        // The group's optional icon name is resolved to a 16-pixel image; with no icon the menu
        // has none.
        g.icon.foreach(i => res.setIcon(VisorImages.icon16(i)))

        g.actions.foreach(action => {
            if (action != null)
                res.add(new VisorMenuItem(action))
            else
                res.addSeparator()
        })

        // A group with no entries gives a disabled menu; null entries count as entries, so a group
        // holding only separators stays enabled.
        res.setEnabled(g.actions.nonEmpty)

        res
    }

    /**
     * @param menu Menu to populate.
     * @param objs Components or actions to add to menu. `None` object will add separator.
     */
    def populatePopup(menu: JPopupMenu, objs: Any*): JPopupMenu = {
        assert(menu != null)
        assert(objs != null)

        objs.foreach(obj => {
            if (obj == null || obj == None) { // Separator.
                menu.addSeparator()
            }
            else if (obj.isInstanceOf[Action]) { // Menu action.
                menu.add(new VisorMenuItem(obj.asInstanceOf[Action]))
            }
            else if (obj.isInstanceOf[VisorActionGroup]) { // Group with menu action.
                // Action groups become nested submenus via `subMenu`; this case is what separates
                // popups from `populateMenu`, which does not accept groups.
                menu.add(subMenu(obj.asInstanceOf[VisorActionGroup]))
            }
            else if (obj.isInstanceOf[Component]) { // Other components (e.g. other menus).
                menu.add(obj.asInstanceOf[Component])
            }
            else {
                assert(assertion = false, "Invalid component: " + obj)
            }
        })

        menu
    }

    /**
     * Add popup menu for given component.
     *
     * @param comp Component to add menu to.
     * @param objs Components or actions to add to menu. `None` object will add separator.
     * @param requestFocus Whether or not to request focus.
     */
    def addPopup(comp: JComponent, objs: () => Seq[Any], requestFocus: Boolean = true) {
        // The supplier is called once here only to check it; the list actually shown is fetched
        // again on every popup trigger.
        assert(objs() != null)

        // Both press and release are checked because `isPopupTrigger` is true on press on some
        // platforms and on release on others.
        comp.addMouseListener(new MouseAdapter() {
            override def mousePressed(e: MouseEvent) {
                showPopup(e)
            }

            override def mouseReleased(e: MouseEvent) {
                showPopup(e)
            }

            private def showPopup(e: MouseEvent) {
                if (e.isPopupTrigger) {
                    if (requestFocus)
                        e.getComponent.requestFocus()

                    val acts = objs()

                    // Update enabled state of actions for JTextComponent.
                    if (comp.isInstanceOf[JTextComponent]) {
                        // For text components every non-null entry is cast to VisorAction, so such
                        // popups may hold only actions and null separators; each is enabled only
                        // if it allows it now and the component itself is enabled.
                        acts filter(_ != null) foreach (obj => {
                            val a = obj.asInstanceOf[VisorAction]

                            a.setEnabled(a.shouldEnableNow && comp.isEnabled)
                        })
                    }

                    // A new popup menu is built for each trigger and shown at the mouse position
                    // relative to the clicked component.
                    populatePopup(new JPopupMenu(), acts: _*).
                        show(e.getComponent, e.getX, e.getY)
                }
            }
        })
    }

    /**
     * Creates `copy` action.
     *
     * @param comp Text component to create action for.
     * @return Newly created action.
     */
    def copyAction(comp: JTextComponent) =
        // Enabled only while the component has a non-empty selection, bound to C with the platform
        // command or control key.
        VisorAction(
            name = "Copy",
            icon = "copy",
            accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_C, CMD_CTRL_DOWN_MASK),
            action = _ => comp.copy(),
            enabledBy = hasSelectedText(comp)
        )

    /**
     * Creates `select all` action.
     *
     * @param comp Text component to create action for.
     * @return Newly created action.
     */
    def selectAllAction(comp: JTextComponent) =
        // Focus and selection are queued on the event queue rather than done inside the action
        // call; the action is enabled only when the component holds some text.
        VisorAction(
            name = "Select All",
            icon = "select_all",
            accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_A, CMD_CTRL_DOWN_MASK),
            action = _ => invokeLater(new Runnable { def run() { comp.requestFocus(); comp.selectAll() } }),
            enabledBy = !comp.getText.isEmpty
        )

    /**
     * Checks if text component has selected text.
     *
     * @param comp Text component to check.
     * @return `true` if component has selected text.
     */
    private def hasSelectedText(comp: JTextComponent) = comp.getSelectionEnd - comp.getSelectionStart > 0

    /**
     * Creates sequence of standard text component actions: `Cut`, `Copy`, `Paste` and `Select All`.
     *
     * @param comp Text component to create actions for.
     * @return Sequence of actions for given component.
     */
    def standardTextComponentActions(comp: JTextComponent) = Seq(
        VisorAction(
            name = "Cut",
            icon = "cut",
            accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_X, CMD_CTRL_DOWN_MASK),
            action = _ => comp.cut(),
            enabledBy = comp.isEditable && hasSelectedText(comp)
        ),
        copyAction(comp),
        VisorAction(
            name = "Paste",
            icon = "paste",
            accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_V, CMD_CTRL_DOWN_MASK),
            action = _ => comp.paste(),
            enabledBy = comp.isEditable &&
                Toolkit.getDefaultToolkit.getSystemClipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)
        ),
        null,
        selectAllAction(comp)
    )

    /**
     * Calculates location for component to be centered related to given one.
     *
     * @param parent Optional parent component. If `null` - center on the screen.
     * @param child Component to be centered.
     */
    def centerPoint(@Nullable parent: Container = null, child: Component) = {
        assert(child != null)

        val (off, size) =
            if (parent == null) {
                (new Point(0, 0), child.getToolkit.getScreenSize)
            }
            else
                (parent.getLocationOnScreen, parent.getSize)

        val bounds = child.getBounds

        // A child with zero width or height fails here, so it must be packed or sized before
        // centering.
        assert(bounds.width > 0 && bounds.height > 0, "Child is not packed: " + child)

        // For example, a 400x300 child on a 1920x1080 screen with no parent gives (760, 390); with
        // a parent the offset is the parent's on-screen origin.
        new Point(off.x + (size.width - bounds.width) / 2, off.y + (size.height - bounds.height) / 2)
    }

    /**
     * Sets component font size.
     *
     * @param c Component to set font size for.
     * @param size New font size.
     */
    def setFontSize(c: Component, size: Int) {
        assert(c != null)
        assert(size > 0)

        val font = c.getFont

        assert(font != null)

        // Family and style are kept and only the point size changes.
        c.setFont(new Font(font.getFamily, font.getStyle, size))
    }

    /**
     * Register component resize logger.
     *
     * @param c Component to register logger for.
     */
    def registerResizeLogger(c: Component) {
        assert(c != null)

        c.addComponentListener(new ComponentAdapter() {
            override def componentResized(evt: ComponentEvent) {
                // Every resize of the component logs its `toString`, which includes its new
                // bounds.
                visor.logText(evt.getComponent.toString)
            }
        })
    }

    /**
     * Gets color that is blend between two colors with specified ratio.
     *
     * @param c1 First color
     * @param c2 Second color.
     * @param ratio Ratio between 0 and 1.
     */
    def blend(c1: Color, c2: Color, ratio: Double): Color = {
        assert(c1 != null)
        assert(c2 != null)

        // `ratio` weights the first colour and `1 - ratio` the second, so 0.25 gives 25% of c1 and
        // 75% of c2.
        val r = ratio.toFloat

        val ir = (1.0 - r).toFloat

        val rgb1 = new Array[Float](3)
        val rgb2 = new Array[Float](3)

        // Components are read as floats in the colour's colour space without alpha, so the blended
        // colour is always opaque; for example, blending red (1,0,0) with blue (0,0,1) at 0.5
        // gives (0.5,0,0.5).
        c1.getColorComponents(rgb1)
        c2.getColorComponents(rgb2)

        new Color(
            rgb1(0) * r + rgb2(0) * ir,
            rgb1(1) * r + rgb2(1) * ir,
            rgb1(2) * r + rgb2(2) * ir
        )
    }

    /**
     * Gets color that is blend between two colors with ration `0.5`.
     *
     * @param c1 First color
     * @param c2 Second color.
     */
    def blend(c1: Color, c2: Color): Color = {
        assert(c1 != null)
        assert(c2 != null)

        // Equal-weight blend: each channel is the plain average of the two inputs.
        blend(c1, c2, 0.5)
    }

    /**
     * Gets darker color with given scale.
     *
     * @param c Base color.
     * @param f Scale factor in `[0, 1)` range.
     */
    def darker(c: Color, f: Double): Color = {
        assert(c != null)

        // Each channel is scaled by 1 - f and rounded, so f = 0.2 turns a channel of 200 into 160.
        val d = 1.0 - f

        var red = math.round(c.getRed * d)
        var green = math.round(c.getGreen * d)
        var blue = math.round(c.getBlue * d)

        // The clamps keep channels in 0..255; with f above 1 the scale goes negative and every
        // channel becomes 0.
        if (red < 0)
            red = 0
        else if (red > 255)
            red = 255

        if (green < 0)
            green = 0
        else if (green > 255)
            green = 255

        if (blue < 0)
            blue = 0
        else if (blue > 255)
            blue = 255

        // `math.round` on a Double yields a Long, hence the conversions; alpha is copied unchanged
        // from the base colour.
        new Color(red.toInt, green.toInt, blue.toInt, c.getAlpha)
    }

    /**
     * Gets lighter color with given scale.
     *
     * @param c Base color.
     * @param f Scale factor in `[0, 1)` range.
     */
    def lighter(c: Color, f: Double): Color = {
        assert(c != null)

        // Each channel is scaled by 1 + f, so f = 0.2 turns 200 into 240 and 250 into 300, which
        // the clamp below cuts to 255.
        val d = 1.0 + f

        var red = math.round(c.getRed * d)
        var green = math.round(c.getGreen * d)
        var blue = math.round(c.getBlue * d)

        // Clamping is needed here because bright channels overflow 255 even for small factors;
        // alpha is kept as in `darker`.
        if (red < 0)
            red = 0
        else if (red > 255)
            red = 255

        if (green < 0)
            green = 0
        else if (green > 255)
            green = 255

        if (blue < 0)
            blue = 0
        else if (blue > 255)
            blue = 255

        new Color(red.toInt, green.toInt, blue.toInt, c.getAlpha)
    }

    /**
     * Gets HTML color name.
     *
     * @param c Color.
     * @return HTML name of the color.
     */
    def hexName(c: Color): String = {
        assert(c != null)

        val rHex = Integer.toString(c.getRed, 16)
        val gHex = Integer.toString(c.getGreen, 16)
        val bHex = Integer.toString(c.getBlue, 16)

        // Single-digit hex values are zero-padded, so red 10, green 255, blue 0 gives "0aff00";
        // there is no leading '#' and alpha is ignored.
        val rs = if (rHex.length == 2) rHex else "0" + rHex
        val rg = if (gHex.length == 2) gHex else "0" + gHex
        val rb = if (bHex.length == 2) bHex else "0" + bHex

        rs + rg + rb
    }

    /**
     * Make color transparent.
     *
     * @param c Color.
     * @param a Alpha channel.
     * @return Transparent color.
     */
    def transparent(c: Color, a: Int) = {
        assert(c != null)

        // `a` must be in 0..255 or the Color constructor throws IllegalArgumentException; RGB are
        // copied from `c`.
        new Color(c.getRed, c.getGreen, c.getBlue, a)
    }

    /**
     * Measures distance between two colors.
     *
     * @param r1 First color red component.
     * @param g1 First color green component.
     * @param b1 First color blue component.
     * @param r2 Second color red component.
     * @param g2 Second color green component.
     * @param b2 Second color blue component.
     */
    def colorDistance(r1: Double, g1: Double, b1: Double, r2: Double, g2: Double, b2: Double) = {
        val a = r2 - r1
        val b = g2 - g1
        val c = b2 - b1

        // Plain Euclidean distance in RGB space with no perceptual weighting.
        math.sqrt(a * a + b * b + c * c)
    }

    /**
     * Gets whether passed in color closer to `black` or to `white` color.
     *
     * @param r Color red component.
     * @param g Color green component.
     * @param b Color blue component.
     * @return `True` if color closer to `black` than `white`.
     */
    def isDark(r: Double, g: Double, b: Double) =
        // Channels are expected on a 0..1 scale; for example (0.4, 0.4, 0.4) is about 0.69 from
        // black and 1.04 from white, so it is dark, while exact mid-grey 0.5 is not dark because
        // the comparison is strict.
        colorDistance(r, g, b, 0.0, 0.0, 0.0 ) < colorDistance(r, g, b, 1.0, 1.0, 1.0)

    /**
     * Escapes colons (and backslashes on Windows) in file path.
     *
     * @param path File path.
     * @return Escaped file path.
     */
    def escapePath(path: String): String =
        // On Windows backslashes are doubled before colons are escaped, so "C:\dir" becomes
        // "C\:\\dir"; elsewhere only colons get a preceding backslash.
        if (isWindows) path.replace("\\", "\\\\").replace(":", "\\:") else path.replace(":", "\\:")

    /**
     * Cuts the start of the string if its length greater than `len`.
     *
     * @param path String to shorten.
     * @return Path and flag whether path was cut or not.
     */
    def shortenPath(path: String, len: Int = 100): (String, Boolean) = {
        // The result is exactly `len` characters when cut: a 150-character path with len 100 drops
        // its first 53 characters and keeps 97 plus the three dots.
        if (path.length > len)
            ("..." + path.drop(path.length - len + 3), true)
        else
            (path, false)
    }

    /**
     * Escape and shorten the string if its length greater than `len`.
     *
     * @param path Path to process.
     * @return Processes path and flag whether path was cut or not.
     */
    def escapeShortenPath(path: String, len: Int = 100): (String, Boolean) = {
        // Shortening happens before escaping, so the escaped result may be longer than `len`.
        val (sp, sf) = shortenPath(path, len)

        (escapePath(sp), sf)
    }

    /**
     * Gets line breaks if path was cut and spaces otherwise.
     *
     * @param shortened `True` if path was cut.
     * @return Plain text and HTML line break strings.
     */
    def breaks(shortened: Boolean): (String, String) = {
        // Lets callers put a shortened path on its own line in both plain-text and HTML messages,
        // or keep it inline with a space otherwise.
        if (shortened) ("\n", "<br>") else (" ", " ")
    }

    /**
     * Gets "Folder" or "File" depending on whether item is a directory.
     *
     * @param isDirectory Whether item is a directory.
     * @param isUpperCase Uppercase or not.
     * @return String to display.
     */
    def folderOrFile(isDirectory: Boolean, isUpperCase: Boolean = false) = {
        if (isUpperCase)
            if (isDirectory) "Folder" else "File"
        else
            if (isDirectory) "folder" else "file"
    }

    /**
     * Add Undo and Redo support to the passed in text component.
     *
     * @param txtComp Text component to add Undo and Redo support to.
     */
    def addUndoSupport(txtComp: JTextComponent) {
        assert(txtComp != null)

        // One manager per component holds every edit recorded through the listener below.
        val undo = new UndoManager

        // Listen for undo and redo events.
        txtComp.getDocument.addUndoableEditListener(new UndoableEditListener {
            @impl def undoableEditHappened(evt: UndoableEditEvent) {
                // Edits are tracked on the document present at the time of this call.
                undo.addEdit(evt.getEdit)
            }
        })

        // Add actions to handle undo and redo.
        txtComp.getActionMap.put("Undo", new AbstractAction("Undo") {
            @impl override def actionPerformed(evt: ActionEvent) {
                // Undo and redo do nothing when there is nothing to undo or redo, so the key
                // strokes are harmless at the ends of the history.
                if (undo.canUndo)
                    undo.undo()
            }
        })

        txtComp.getActionMap.put("Redo", new AbstractAction("Redo") {
            @impl override def actionPerformed(evt: ActionEvent) {
                if (undo.canRedo)
                    undo.redo()
            }
        })

        // Bind key strokes to actions.
        txtComp.getInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit.getMenuShortcutKeyMask), "Undo")
        // The menu shortcut mask is Command on macOS and Ctrl elsewhere, giving Z for undo and Y
        // for redo.
        txtComp.getInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit.getMenuShortcutKeyMask), "Redo")
    }

    /**
     * Fires table structure change and restores column renderers and widths.
     *
     * @param tbl Table.
     * @param mdl Model.
     */
    def fireTableStructureChanged(tbl: VisorTable, mdl: VisorTableModel) {
        // Firing a structure change lets the table rebuild its columns, which can lose custom
        // renderers and widths; the loop below puts them back from the model.
        mdl.asInstanceOf[AbstractTableModel].fireTableStructureChanged()

        val columnModel = tbl.getColumnModel

        for (i <- 0 until columnModel.getColumnCount) {
            val col: TableColumn = columnModel.getColumn(i)

            // Renderers and widths are looked up by view column index and all columns are made
            // resizable.
            col.setCellRenderer(mdl.cellRenderer(i))

            col.setResizable(true)

            // Width convention: 0 auto-fits the column to its content, and any other value uses
            // its absolute value as preferred width, so -80 and 80 both give 80.
            mdl.columnWidth(i) match {
                case 0 =>
                    TableUtils.autoResizeColumn(tbl, i, true, true)

                case w if w < 0 =>
                    col.setPreferredWidth(-w)

                case w if w > 0 =>
                    col.setPreferredWidth(w)
            }
        }
    }

    /**
     * Create titled border.
     *
     * @param title Title string.
     * @return Newly created border.
     */
    def titledBorder(title: String) =
        // A one-pixel line in the theme colour carries the title, with the theme's empty border
        // inside as padding.
        BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(VisorTheme.TITLE_BORDER_COLOR, 1),
                title
            ),
            VisorTheme.TITLE_BORDER_EMPTY_BORDER
        )

    /**
     * Create titled border.
     *
     * @param title Title string.
     * @return Newly created border.
     */
    def partialTitledBorder(title: String) =
        // Same one-pixel theme colour as `titledBorder`, but drawn as a partial line and with no
        // inner padding.
        new JideTitledBorder(new PartialLineBorder(VisorTheme.TITLE_BORDER_COLOR, 1, 1), title)

    /**
     * Copy selected content of text component to clipboard, or all its text if nothing is selected.
     *
     * @param txtComp Text component to copy content from.
     */
    def copyToClipboard(txtComp: JTextComponent) {
        // With a selection, the component's own copy action is invoked; otherwise the whole text
        // is copied.
        if (txtComp.getSelectionStart != txtComp.getSelectionEnd)
            txtComp.getActionMap.get("copy-to-clipboard").actionPerformed(
                new ActionEvent(txtComp, 0, "copy"))
        else
            copyToClipboard(txtComp.getText)
    }

    /**
     * Copy specified text to clipboard.
     *
     * @param txt Text to copy to clipboard.
     */
    def copyToClipboard(txt: String) {
        // No clipboard owner is registered, so nothing is notified when other content replaces
        // this text.
        Toolkit.getDefaultToolkit.getSystemClipboard.setContents(new StringSelection(txt), null)
    }

    /**
     * Tries to guess task name by task class name.
     *
     * @param taskName Task name.
     * @param taskClsName Task class name.
     */
    def taskSimpleName(taskName: String, taskClsName: String): String =
        // A null name or one equal to the class name falls back to the simple class name, so
        // "org.foo.MyTask" gives "MyTask"; a name with no dot is returned whole.
        if (taskName == null || taskName == taskClsName) {
            val idx = taskClsName.lastIndexOf('.')

            if (idx >= 0) taskClsName.substring(idx + 1) else taskClsName
        }
        else
            taskName

    /** Ini files filter */
    final val INI_FILES_FILTER = Some(new FileNameExtensionFilter("INI Files", "ini"))

    /** CSV files filter */
    final val CSV_FILES_FILTER = Some(new FileNameExtensionFilter("CSV Files", "csv"))

    /** XML files filter */
    final val XML_FILES_FILTER = Some(new FileNameExtensionFilter("XML Files", "xml"))

    /** Thread dump files filter */
    final val DUMP_FILES_FILTER = Some(new FileNameExtensionFilter("Thread Dump Files", "dump"))

    /**
     * @param dlgTitle Dialog title.
     * @param dlgType Dialog type.
     * @param dir Optional directory to open.
     * @param filter Optional file filter to add.
     * @param icon Optional icon.
     * @param selMode Selection mode.
     * @return File chooser
     */
    def fileChooser(
        dlgTitle: String,
        dlgType: Int,
        dir: Option[File] = None,
        filter: Option[FileFilter] = None,
        icon: Option[String] = None,
        selMode: Int = JFileChooser.FILES_AND_DIRECTORIES
    ): JFileChooser = {
        // A new chooser is built on each call; only the given optional settings are applied, and
        // file selection mode defaults to files and directories.
        val fc = new JFileChooser()

        fc.setDialogTitle(dlgTitle)
        fc.setDialogType(dlgType)
        fc.setFileSelectionMode(selMode)

        // Absent options are simply skipped, leaving the chooser's defaults.
        dir.foreach(fc.setCurrentDirectory)
        filter.foreach(fc.addChoosableFileFilter)
        // The icon is stored as the client property "icon" as a 16-pixel image.
        icon.foreach(i => fc.putClientProperty("icon", VisorImages.icon16(i)))

        fc
    }

    /**
     * Safe EDT task execution.
     *
     * @param f Task to execute in EDT.
     */
    def edtInvokeLater(f: () => Unit) {
        // Unlike `eventQueue`, the block is always queued even when called on the event thread,
        // and any throwable from it is printed instead of thrown.
        invokeLater(new Runnable {
            def run() {
                try {
                    f()
                }
                catch {
                    case e: Throwable =>
                        VisorDebug.printStackTrace(e)
                }
            }
        })
    }

    def edtInvokeAndWait(f: () => Unit) {
        // Blocks the caller until `f` has run on the event thread; calling it from the event
        // thread itself throws an Error, and failures in `f` come back wrapped in
        // InvocationTargetException.
        invokeAndWait(new Runnable {
            def run() {
                f()
            }
        })
    }

    /** Background execution context. */
    private val cachedThreadPool = Executors.newCachedThreadPool(new ThreadFactory {
        // Numbers thread names from 0 upward across the pool's lifetime.
        val threadCntr = new AtomicInteger(0)

        @impl def newThread(r: Runnable): Thread = {
            val thread = new Thread(r, "visor-background-thread-" + threadCntr.getAndIncrement)
            // Daemon threads do not keep the JVM alive on exit.
            thread.setDaemon(true)
            thread
        }
    })

    /**
     * Execute `f` in background pool.
     *
     * @param f Function to execute.
     * @return `Future`.
     */
    def spawn(f: () => Unit): Future[_] = {
        assert(f != null)

        // The returned future can be used to wait for or cancel the task; exceptions from `f` are
        // kept in the future rather than printed.
        cachedThreadPool.submit(new Runnable {
            def run() {
                f()
            }
        })
    }

    /**
     * Shuts down background thread pool.
     */
    def shutdown() {
        // After this, tasks submitted to the shared pool through `spawn` or the default executor
        // of `doInBackground` are rejected.
        cachedThreadPool.shutdown()
    }

    /**
     * Helper function to create key stroke.
     *
     * @param key Key code.
     * @param modifiers Modifiers.
     * @return Key stroke
     */
    def getKeyStroke(key: Int, modifiers: Int = 0): KeyStroke =
        KeyStroke.getKeyStroke(key, modifiers)

    /**
     * Attaches action to given component bindings.
     *
     * @param act Action to bind.
     * @param c Pane to bind action to.
     * @param condition Condition to bind action to.
     */
    def bind(act: VisorAction, c: JComponent, condition: Int) {
        // Uses the action's own accelerator as the key stroke.
        bind(act.getAccelerator, act, c, condition)
    }

    /**
     * Attaches action to given component bindings.
     *
     * @param keyStroke The `KeyStroke` to bind to.
     * @param act Action to bind.
     * @param c Pane to bind action to.
     * @param condition Condition to bind action to.
     */
    def bind(keyStroke: KeyStroke, act: VisorAction, c: JComponent, condition: Int) {
        // Actions without a name are keyed by their hash code; two actions with the same name
        // share one key, so the later binding replaces the earlier action.
        val actionKey =
            if (act.getName == null)
                "Act_" + act.hashCode()
            else
                act.getName

        c.getActionMap.put(actionKey, act)
        // Only the input map for the given condition is changed; the action map entry is shared by
        // all conditions.
        c.getInputMap(condition).put(keyStroke, actionKey)
    }

    /**
     * Helper factory method to `Runnable`.
     *
     * @param task By-name parameter with code that need to be executed in `run` method.
     * @return A `Runnable` which execute a given block of code.
     */
    def runnable(task: => Unit) = {
        new Runnable {
            override def run() {
                // The by-name block is evaluated each time `run` is called, not when the Runnable
                // is created.
                task
            }
        }
    }

    /**
     * Clear key binding.
     *
     * @param c Component to clear key binding for.
     * @param key Key binding to clear.
     */
    def clearKeyBinding(c: JComponent, key: KeyStroke) {
        def doClear(map: InputMap) {
            // Mapping to "none" shadows any binding for this key in this map.
            map.put(key, "none")

            // Each parent map is cleared too, so bindings inherited from shared parent maps are
            // also masked.
            Option(map.getParent) foreach doClear
        }

        // Only the ancestor-of-focused-component map is affected; the focused and in-window maps
        // keep their bindings.
        doClear(c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT))
    }

    /**
     * Execute `task` in background with `resHandler` callback on Swing EDT thread.
     *
     * @param task Task to execute in background.
     * @param resHandler Result handler to call on Swing EDT thread.
     * @param exec Executor to use.
     */
    def doInBackground[T, V](
        task: ((V => Boolean) => T),
        resHandler: (Either[T, Seq[V]] => Unit),
        exec: ExecutorService = cachedThreadPool): Future[T] = {
        // The SwingWorker runs `task` off the event thread and sends intermediate chunks and the
        // final result to `resHandler` on the event thread.
        val worker = new SwingWorker[T, V] {
            @impl def doInBackground(): T = {
                // The task receives a publish callback; each call queues a chunk and returns
                // whether the worker was cancelled, so the task can stop its loop when it sees
                // true.
                task((chunk: V) => {
                    publish(chunk)

                    isCancelled
                })
            }

            override def process(chunks: java.util.List[V]) {
                // Chunks are batched by SwingWorker and passed as Right; several published chunks
                // may arrive in one call.
                resHandler(Right(collection.JavaConversions.asScalaBuffer(chunks)))
            }

            override def done() {
                // The final result is passed as Left only when not cancelled; if the task threw,
                // `get` throws an ExecutionException here instead.
                if (!isCancelled)
                    resHandler(Left(get()))
            }
        }

        // The worker runs on the given executor, by default the shared daemon pool, rather than on
        // SwingWorker's own executor.
        exec.execute(worker)

        worker
    }

    /**
     * Converts XML element to string.
     *
     * @param e XML element.
     * @return Non-formatted XML string.
     */
    def xmlElementToString(e: Elem): String = e.toString()

    /** Mask for platform menu modifier key. */
    val modMask = if (isMacOs) InputEvent.META_DOWN_MASK else InputEvent.CTRL_DOWN_MASK

    /** HTML presentation of platform menu modifier key. */
    val modMaskHtml = if (isMacOs) "&#8984;" else "Ctrl"

    /**
     * Formats accelerator for presentation in GUI.
     *
     * @param accl Accelerator.
     * @return GUI string.
     */
    def acceleratorText(accl: KeyStroke): String = {
        // Modifier text has the platform meta name replaced by the escaped symbol, and a '+' is
        // added only when modifiers exist, so Ctrl+C gives "Ctrl+C" and a bare F5 gives "F5".
        KeyEvent.getKeyModifiersText(accl.getModifiers)
            .replace(Toolkit.getProperty("AWT.meta", "Meta"), "\u2318") +
            (if (accl.getModifiers != 0) "+" else "") + KeyEvent.getKeyText(accl.getKeyCode)
    }

    /**
     * Get screen bounds.
     *
     * @param p Point to take into account.
     * @return Screen bounds.
     */
    def screenBounds(p: Point): (Int, Int) = {
        // Get the device on which this point is located
        val cfg = GraphicsEnvironment
            .getLocalGraphicsEnvironment
            .getScreenDevices
            .map(_.getDefaultConfiguration)
            .find(_.getBounds.contains(p)) getOrElse GraphicsEnvironment.getLocalGraphicsEnvironment
                .getDefaultScreenDevice.getDefaultConfiguration

        // Uses the screen device whose bounds contain `p`, or the default device if none does.
        val bounds = cfg.getBounds

        // Returns the absolute right and bottom edges of the usable area after insets, so a second
        // 1920x1080 screen at x 1920 with a 40-pixel bottom taskbar gives (3840, 1040).
        val ins = Toolkit.getDefaultToolkit.getScreenInsets(cfg)

        (bounds.x + bounds.width - ins.right, bounds.y + bounds.height - ins.bottom)
    }
}
