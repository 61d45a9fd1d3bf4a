/*
 * Collects Swing and AWT helpers shared across the GUI. They parse '&'-marked captions, build
 * menus and popups from mixed sequences of actions, components, groups and separators, and wire
 * cut, copy, paste, select-all and undo into text components. They also do colour arithmetic,
 * shorten and escape text for tooltips, and refresh table columns. Work runs either on the AWT
 * event thread (eventQueue, edtInvokeLater, edtInvokeAndWait) or on one shared cached daemon pool
 * used by spawn and by doInBackground by default. That pool is the only shared mutable state, and
 * once shutdown has run it rejects further submissions.
 */
package org.renvano.visor.gui

import java.awt.datatransfer.{StringSelection, DataFlavor}
import java.awt.event._
import java.awt.{Font, Dimension, EventQueue}
import java.io.File
import java.util
import java.util.concurrent._
import java.util.concurrent.atomic.AtomicInteger

import org.renvano.grid.util.scala.impl
import org.renvano.grid.util.{GridUtils => U}
import org.renvano.visor.visor
import org.renvano.visor.gui.common.{VisorAction, VisorActionGroup, VisorMenuItem, VisorTextAction}
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.common.table.VisorTableModel
import org.renvano.visor.utils.VisorDebug
import org.jetbrains.annotations.Nullable
import javax.swing._
import javax.swing.event.{UndoableEditEvent, UndoableEditListener}
import javax.swing.filechooser.FileFilter
import javax.swing.filechooser.FileNameExtensionFilter
import javax.swing.text.JTextComponent
import javax.swing.undo.UndoManager
import com.jidesoft.grid.TableUtils

import scala.xml._
import collection.JavaConversions._
import java.awt._

/**
 * Unsorted set of various GUI helper methods.
 */
object VisorGuiUtils {
    /** Special character to all mnemonic for menu items and buttons. */
    private final val MNEMONIC_CHAR = '&'

    /**
     * Written as an HTML character reference on macOS, so it renders as a symbol only inside
     * HTML-enabled Swing text.
     */
    final val CMD_HTML_KEY = if (U.isMacOs) "&#8984;" else "Ctrl"

    /**
     * HTML character reference substituted by arrow(); like CMD_HTML_KEY it renders properly only
     * in HTML-enabled text.
     */
    final val ARROW_KEY = "&#10159;"

    /**
     * Modifier used for every shortcut built here (cut, copy, paste, select all): META on macOS,
     * CTRL elsewhere. It holds the same value as modMask below.
     */
    final val CMD_CTRL_DOWN_MASK = if (U.isMacOs) InputEvent.META_DOWN_MASK else
        InputEvent.CTRL_DOWN_MASK

    /** Cached thread pool instance. */
    private val cachedThreadPool = Executors.newCachedThreadPool(new ThreadFactory {
        // The counter is shared by every thread the factory creates, so names are unique:
        // visor-background-thread-0, -1 and so on. It is atomic because the pool may create
        // threads concurrently.
        private val threadCnt = new AtomicInteger(0)

        @impl def newThread(r: Runnable) = {
            val thread = new Thread(r, "visor-background-thread-" + threadCnt.getAndIncrement)

            // Daemon threads stop the pool from holding the JVM open at exit, even when shutdown()
            // is never called.
            thread.setDaemon(true)

            thread
        }
    })

    /**
     * Replaces `=>` with fancy arrow symbol.
     *
     * @param s String to replace into.
     */
    def arrow(s: String): String = {
        assert(s != null)

        // The escaped form '=&gt;' is replaced first and the raw '=>' second, so text that is
        // already HTML-escaped also gets the arrow. For example, 'a => b' becomes 'a ' + ARROW_KEY
        // + ' b'.
        s.replace("=&gt;", ARROW_KEY).replace("=>", ARROW_KEY)
    }

    /**
     * Shows message that functionality is not available in this release.
     */
    def notImplemented() {
        // Passes a null parent, so the message box is not tied to any window.
        VisorMessageBox.wtf(null, "Not available in this release.")
    }

    /**
     * Gets mnemonic key from string. Mnemonic key is character after
     * [[MNEMONIC_CHAR]].
     *
     * @param s String to extract mnemonic key from.
     * @return Mnemonic key or `-1` if not found.
     */
    def mnemonic(s: String): Int = {
        assert(s != null)

        val key = s.indexOf(MNEMONIC_CHAR)

        // Only the first '&' counts, and the result is the character code of the character right
        // after it, case kept. For example, 'E&xit' gives 'x', which is 120.
        if (key == -1) -1 else s.charAt(key + 1).toInt
    }

    /**
     * Extracts from string with `MNEMONIC_CHAR` its caption.
     *
     * @param s String.
     */
    def caption(s: String): String = {
        assert(s != null)

        val key = s.indexOf(MNEMONIC_CHAR)

        // Removes only the first '&' and keeps the mnemonic character, so 'E&xit' becomes 'Exit'.
        // A string without '&' is returned unchanged.
        if (key == -1) s else s.substring(0, key) + s.substring(key + 1, s.length)
    }

    /**
     * Returns coalesced string - either string itself if it is not `null` or
     * empty string, or the `dflt` value.
     *
     * @param s String.
     * @param dflt Default string.
     * @return `s` if not `null` or empty, `dflt` otherwise.
     */
    def coalesce(s: String, dflt: String): String = {
        assert(dflt != null)

        // An empty s is treated like null, so coalesce("", "n/a") gives "n/a". A whitespace-only s
        // is returned as is.
        if (s == null || s.isEmpty) dflt else s
    }

    /**
     * Sets component preferred width.
     *
     * @param c Component.
     * @param w Preferred width.
     */
    def setPreferredWidth(c: Component, w: Int) {
        val dim = c.getPreferredSize

        // Keeps the current preferred height and replaces only the width. After this call the
        // preferred size is fixed, so later content changes no longer alter the height either.
        c.setPreferredSize(new Dimension(w, dim.height))
    }

    /**
     * Sets component preferred height.
     *
     * @param c Component.
     * @param h Preferred height.
     */
    def setPreferredHeight(c: Component, h: Int) {
        val dim = c.getPreferredSize

        // Mirror of setPreferredWidth: the width is frozen at its current preferred value and only
        // the height changes.
        c.setPreferredSize(new Dimension(dim.width, h))
    }

    /**
     * Invokes `actionPerformed` method on given action in AWT thread.
     *
     * @param act Action to call.
     * @param id Invocation ID.
     * @param src Invocation source.
     */
    def eventQueue(act: Action, id: Int, @Nullable src: Any = null) {
        assert(act != null)

        // The command string is read from the action's ACTION_COMMAND_KEY and is null if none was
        // set. The event is built on the calling thread, but actionPerformed is handed to the
        // by-name overload and so runs on the event thread.
        val evt = new ActionEvent(if (src == null) act else src, id,
            act.getValue(Action.ACTION_COMMAND_KEY).asInstanceOf[String])

        eventQueue(act.actionPerformed(evt))
    }

    /**
     * Invokes by-name in AWT thread.
     *
     * @param f By-name to invoke.
     */
    def eventQueue(f: => Unit) {
        /**
         * @param body Body to run.
         */
        def runGuarded(body: => Unit) {
            // Catches every Throwable, Errors included, and only logs it, so a failing body never
            // reaches the event dispatch thread's own handler.
            try {
                body
            }
            catch {
                case e: Throwable => VisorDebug.logStackTrace("unhandled exception in EDT", e)
            }
        }

        // On the event thread the body runs synchronously, before eventQueue returns. From any
        // other thread it is queued and eventQueue returns at once, so callers cannot rely on the
        // body having run yet.
        if (EventQueue.isDispatchThread)
            runGuarded(f)
        else
            try
                EventQueue.invokeLater(new Runnable {
                    override def run() {
                        runGuarded(f)
                    }
                })
            catch {
                // Only a failure of invokeLater itself lands here and goes to the GUI logger;
                // exceptions thrown by the body are handled by runGuarded.
                case e: Exception => VisorLogger.omg("System error", e)
            }
    }

    /**
     * Populates given menu with given items.
     *
     * @param menu Menu to populate.
     * @param objs Items to populate menu with. Item could be an `Action`
     *      or a `Component`. Can be `None` or `null`
     *      in which case the separator will be added.
     */
    def populateMenu(menu: JMenu, objs: Seq[Any]): JMenu = {
        assert(menu != null)
        assert(objs != null)

        // Elements are handled in order: null or None adds a separator, an Action is wrapped in a
        // VisorMenuItem, and a Component is added directly. Anything else fails the assertion.
        objs.foreach(o => o match {
            case sep if sep == null || sep == None => menu.addSeparator()
            case a: Action => menu.add(new VisorMenuItem(a))
            case c: Component => menu.add(c)
            case _ => assert(false, "Invalid component: " + o)
        })

        // Returns the same menu, so the call can sit inline inside the sequence given to
        // populateMenuBar.
        menu
    }

    /**
     * Populates menu bar with given menus.
     *
     * @param bar Menu bar to populate.
     * @param menus Menus.
     */
    def populateMenuBar(bar: JMenuBar, menus: Seq[JMenu]): JMenuBar = {
        assert(bar != null)
        assert(menus != null)

        // Menus are added in sequence order, which becomes their left-to-right order in the bar.
        menus.foreach(bar.add(_))

        bar
    }

    /**
     * Creates a sub-menu from actions group.
     *
     * @param g Group.
     */
    def subMenu(g: VisorActionGroup): JMenu = {
        val res = new JMenu(g.name)

        // The icon is optional; when present, its name is resolved through VisorImages.icon16.
        g.icon.foreach(i => res.setIcon(VisorImages.icon16(i)))

        g.actions.foreach {
            // A null entry in the group's action list becomes a separator; every other entry is
            // wrapped in a VisorMenuItem.
            case null => res.addSeparator()
            case a => res.add(new VisorMenuItem(a))
        }

        // A group with no actions appears disabled rather than hidden. A group holding only null
        // separators still counts as non-empty and stays enabled.
        res.setEnabled(g.actions.nonEmpty)

        res
    }

    /**
     * Populates given popup menu with given items.
     *
     * @param menu Popup menu to populate.
     * @param objs Items to populate menu with.
     *      Item could be an `Action` in which case menu item will be created
     *      for it. If item is `VisorActionGroup` - it will be represented as sub-menu.
     *      Can be `None` or `null` in which case a separator will be added.
     */
    def populatePopup(menu: JPopupMenu, objs: Seq[Any]): JPopupMenu = {
        assert(menu != null)
        assert(objs != null)

        // Uses the same dispatch as populateMenu, plus VisorActionGroup, which is turned into a
        // nested sub-menu by subMenu.
        objs.foreach(o => o match {
            case sep if sep == null || sep == None => menu.addSeparator()
            case a: Action => menu.add(new VisorMenuItem(a))
            case g: VisorActionGroup => menu.add(subMenu(g))
            case c: Component => menu.add(c)
            case _ => assert(false, "Invalid component: " + o)
        })

        menu
    }

    /**
     * Adds popup menu with given action to given component.
     *
     * @param comp Component to add popup menu to.
     * @param objs Items to populate menu with. If item is `VisorActionGroup` -
     *      it will be represented as sub-menu. Can be `None` or `null`
     *      in which case a separator will be added.
     * @param requestFocus Whether or not to request focus.
     */
    def addPopup(comp: JComponent, objs: => Seq[Any], requestFocus: Boolean = true) {
        // objs is by-name: this assert evaluates it once at registration, and it is evaluated
        // again on every popup trigger. The menu therefore reflects the state at click time.
        assert(objs != null)

        comp.addMouseListener(new MouseAdapter {
            // The popup trigger is checked on both press and release because platforms differ in
            // which of the two events carries it.
            override def mousePressed(e: MouseEvent) {
                showPopup(e)
            }

            override def mouseReleased(e: MouseEvent) {
                showPopup(e)
            }

            /**
             * Show popup for mouse event.
             *
             * @param e Mouse event.
             */
            private def showPopup(e: MouseEvent) {
                if (e.isPopupTrigger) {
                    if (requestFocus)
                        // Focusing the clicked component first means text actions act on the
                        // component that was right-clicked.
                        e.getComponent.requestFocus()

                    // Evaluates the by-name sequence once per popup, so the enabling pass below
                    // and the menu built afterwards use the same action instances.
                    val acts = objs

                    // Nulls are skipped because they stand for separators. Each VisorTextAction is
                    // enabled only if its active() check passes and its text component is enabled;
                    // for example, Cut is greyed out when nothing is selected.
                    acts.filter(_ != null).foreach({
                        case txtAct: VisorTextAction => txtAct.setEnabled(txtAct.active && txtAct.comp.isEnabled)
                        case _ => /* No-op. */
                    })

                    // A fresh JPopupMenu is built on every trigger rather than reused, and shown
                    // at the click point relative to the clicked component.
                    populatePopup(new JPopupMenu, acts).show(e.getComponent, e.getX, e.getY)
                }
            }
        })
    }

    /**
     * Gets whether or not given text component has selected text.
     *
     * @param comp Text component to check.
     */
    def hasSelectedText(comp: JTextComponent) = comp.getSelectionEnd - comp.getSelectionStart > 0

    /**
     * Creates cut action for given text component.
     *
     * @param comp Text component to create action for.
     */
    def cutAction(comp: JTextComponent): VisorTextAction =
        // Enabled only when the component is editable and has a selection. addPopup consults
        // active() each time the popup opens.
        new VisorTextAction(comp, "Cut", icon = "cut",
            accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_X, CMD_CTRL_DOWN_MASK), act = (_) => comp.cut())  {
            @impl override def active(): Boolean = comp.isEditable && hasSelectedText(comp)
        }

    /**
     * Creates copy action for given text component.
     *
     * @param comp Text component to create action for.
     */
    def copyAction(comp: JTextComponent): VisorTextAction =
        // Copy needs a selection but not editability, so it is offered on read-only text too.
        new VisorTextAction(comp, "Copy", icon = "copy",
            accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_C, CMD_CTRL_DOWN_MASK), act = (_) => comp.copy()) {
            @impl override def active(): Boolean = hasSelectedText(comp)
        }

    /**
     * Creates paste action for given text component.
     *
     * @param comp Text component to create action for.
     */
    def pasteAction(comp: JTextComponent): VisorTextAction =
        // Paste is offered only when the component is editable and the system clipboard currently
        // holds data readable as a string. The clipboard is queried on every active() call.
        new VisorTextAction(comp, "Paste", icon = "paste",
            accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_V, CMD_CTRL_DOWN_MASK), act = (_) => comp.paste()) {
            @impl override def active(): Boolean = {
                comp.isEditable &&
                    Toolkit.getDefaultToolkit.getSystemClipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)
            }
        }

    /**
     * Creates select all action for given text component.
     *
     * @param comp Text component to create action for.
     */
    def selectAllAction(comp: JTextComponent): VisorTextAction =
        // The focus request and the selection run together in a later event-thread task, focus
        // first. active() is false for empty text, so the action is greyed out then.
        new VisorTextAction(comp, "Select All", icon = "select_all",
            accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_A, CMD_CTRL_DOWN_MASK), act = (_) =>
            edtInvokeLater {
                comp.requestFocus()
                comp.selectAll()
            }
        ) {
            @impl override def active(): Boolean = !comp.getText.isEmpty
        }

    /**
     * Gets standard list of text component actions.
     *
     * @param comp Text component to create action for.
     */
    def standardTextComponentActions(comp: JTextComponent) = Seq(
        cutAction(comp),
        copyAction(comp),
        pasteAction(comp),
        null,
        selectAllAction(comp)
    )

    /**
     * Calculates x- and y- locations of the component which centers given child
     * component in a given parent.
     *
     * @param parent Parent (can be `null` in which case child is centered in the middle of the screen).
     * @param child Child to center.
     * @return Top-left point of the centered child.
     */
    def centerPoint(@Nullable parent: Container = null, child: Component): Point = {
        // The child is centered on its parent when one is given and showing; otherwise it is
        // centered on the screen.
        assert(child != null)

        // A null or not-yet-showing parent cannot be used, because getLocationOnScreen throws for
        // a component that is not on screen. In that case the toolkit's screen size with origin
        // (0,0) is used instead.
        val (off, size) =
            if (parent != null && parent.isShowing)
                (parent.getLocationOnScreen, parent.getSize)
            else
                (new Point(0, 0), child.getToolkit.getScreenSize)

        val bounds = child.getBounds

        // The child must already have a size, for example after pack(); otherwise its top-left
        // corner rather than its middle would land at the center.
        assert(bounds.width > 0 && bounds.height > 0, "Child is not packed: " + child)

        // Example: a parent at (100,50) of size 800x600 and a child of 200x100 give (100+300,
        // 50+250) = (400,300). Integer division drops an odd pixel.
        new Point(off.x + (size.width - bounds.width) / 2, off.y + (size.height - bounds.height) / 2)
    }

    /**
     * Sets font size on a given component.
     *
     * @param c Component ot set font size on.
     * @param size Font size to set.
     */
    def setFontSize(c: Component, size: Int) {
        assert(c != null)
        assert(size > 0)

        val font = c.getFont

        assert(font != null)

        // A new Font is built from family, style and the new size only, so extra attributes of the
        // old font, such as underline, are not carried over.
        c.setFont(new Font(font.getFamily, font.getStyle, size))
    }

    /**
     * Registers component resize logger.
     *
     * @param c Component to register resize logger to.
     */
    def registerResizeLogger(c: Component) {
        assert(c != null)

        c.addComponentListener(new ComponentAdapter() {
            override def componentResized(evt: ComponentEvent) {
                // Logs the component's toString through visor.logText on every resize event; AWT's
                // toString includes the new bounds.
                visor.logText(evt.getComponent.toString)
            }
        })
    }

    /**
     * Blends two given colors by given ratio.
     *
     * @param c1 First color.
     * @param c2 Second color.
     * @param ratio Ratio between two colors
     * @return Blended color.
     */
    def blend(c1: Color, c2: Color, ratio: Double): Color = {
        assert(c1 != null)
        assert(c2 != null)

        // ratio weights c1 and 1 - ratio weights c2, so 1.0 returns c1's RGB and 0.0 returns c2's.
        // For example, with 0.25, red components of 1.0 and 0.0 blend to 0.25.
        val r = ratio.toFloat

        val ir = (1.0 - r).toFloat

        val rgb1 = new Array[Float](3)
        val rgb2 = new Array[Float](3)

        // getColorComponents yields normalized 0..1 components without alpha, so the blended
        // colour is always fully opaque.
        c1.getColorComponents(rgb1)
        c2.getColorComponents(rgb2)

        new Color(
            rgb1(0) * r + rgb2(0) * ir,
            rgb1(1) * r + rgb2(1) * ir,
            rgb1(2) * r + rgb2(2) * ir)
    }

    /**
     * Blends two given colors evenly.
     *
     * @param c1 First color.
     * @param c2 Second color.
     * @return Blended color.
     */
    def blend(c1: Color, c2: Color): Color = {
        assert(c1 != null)
        assert(c2 != null)

        blend(c1, c2, 0.5)
    }

    /**
     * Creates darker, by given `f` value, version of given color.
     *
     * @param c Base color.
     * @param f Darkening value.
     */
    def darker(c: Color, f: Double): Color = {
        assert(c != null)

        // Each channel is scaled by 1 - f and rounded: f = 0.2 turns red 200 into 160. An f above
        // 1 gives negative products, which are clamped to 0, and a negative f brightens, clamped
        // at 255.
        val d = 1.0 - f

        // math.round of a Double returns a Long, hence the var holders and the toInt conversions
        // when the Color is built.
        var red = math.round(c.getRed * d)
        var green = math.round(c.getGreen * d)
        var blue = math.round(c.getBlue * d)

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

        // Alpha is copied unchanged; only RGB is scaled.
        new Color(red.toInt, green.toInt, blue.toInt, c.getAlpha)
    }

    /**
     * Creates lighter, by give `f` value, version of given color.
     *
     * @param c Base color.
     * @param f Lightening value.
     */
    def lighter(c: Color, f: Double): Color = {
        assert(c != null)

        // Each channel is scaled by 1 + f: f = 0.5 turns 200 into 300, which is clamped to 255.
        // Channels saturate one by one, so near-white colours can shift in hue.
        val d = 1.0 + f

        var red = math.round(c.getRed * d)
        var green = math.round(c.getGreen * d)
        var blue = math.round(c.getBlue * d)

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

        // Alpha is kept as is, matching darker.
        new Color(red.toInt, green.toInt, blue.toInt, c.getAlpha)
    }

    /**
     * Gets color in hexadecimal format.
     *
     * @param c Color to form hex string for.
     */
    def hexName(c: Color): String = {
        assert(c != null)

        // Integer.toString with radix 16 gives lowercase digits without padding, so any value
        // below 16 yields a single digit.
        val rHex = Integer.toString(c.getRed, 16)
        val gHex = Integer.toString(c.getGreen, 16)
        val bHex = Integer.toString(c.getBlue, 16)

        // Single digits are left-padded to two: red 10 gives 'a' and then '0a', so colour
        // (10,255,0) yields '0aff00'. There is no '#' prefix, and alpha is left out.
        val rs = if (rHex.length == 2) rHex else "0" + rHex
        val rg = if (gHex.length == 2) gHex else "0" + gHex
        val rb = if (bHex.length == 2) bHex else "0" + bHex

        rs + rg + rb
    }

    /**
     * Makes color transparent.
     *
     * @param c Background color.
     * @param a Level of transparency from 0 (totally transparent) to 255 (no transparency).
     * @return transparent color.
     */
    def transparent(c: Color, a: Int): Color = {
        assert(c != null)

        // Keeps RGB and replaces only alpha; a value outside 0..255 makes the Color constructor
        // throw IllegalArgumentException.
        new Color(c.getRed, c.getGreen, c.getBlue, a)
    }

    /**
     * Gets distance between two colors based on theirs R, G and B values.
     *
     * @param r1 First color R component.
     * @param g1 First color G component.
     * @param b1 First color B component.
     * @param r2 Second color R component.
     * @param g2 Second color G component.
     * @param b2 Second color B component.
     */
    def colorDistance(r1: Double, g1: Double, b1: Double, r2: Double, g2: Double, b2: Double) = {
        val a = r2 - r1
        val b = g2 - g1
        val c = b2 - b1

        // Plain Euclidean distance in RGB space, on whatever scale the caller passes; isDark
        // relies on the 0..1 scale.
        math.sqrt(a * a + b * b + c * c)
    }

    /**
     * Checks if color with given R, G and B values is dark.
     *
     * @param r Color R component.
     * @param g Color G component.
     * @param b Color B component.
     */
    def isDark(r: Double, g: Double, b: Double): Boolean =
        // A colour counts as dark when it lies nearer black (0,0,0) than white (1,1,1), so
        // components must be normalized to 0..1. For example, (0.2,0.2,0.2) is about 0.35 from
        // black and 1.39 from white, so it is dark. Mid-grey (0.5,0.5,0.5) is equidistant and
        // counts as not dark.
        colorDistance(r, g, b, 0, 0, 0) < colorDistance(r, g, b, 1, 1, 1)

    /**
     * Escape path.
     *
     * @param path Path to escape.
     */
    def escapePath(path: String) =
        // Colons are always escaped with a backslash. On Windows, backslashes are doubled first,
        // so the backslashes added for colons are not doubled again: C:\dir becomes C\:\\dir.
        if (U.isWindows) path.replace("\\", "\\\\").replace(":", "\\:") else path.replace(":", "\\:")

    /**
     * Shorten some text.
     *
     * @param s Text to short.
     * @param len Maximum text length.
     */
    def shorten(s: String, len: Int = 100): String = if (s.length > len) "..." + s.drop(s.length - len + 3) else s

    /**
     * Shorten some text with tips.
     *
     * @param s Text to short.
     * @param len Maximum text length.
     */
    def shortenTup(s: String, len: Int = 100): (String, Boolean) = shorten(s, len) -> (s.length > len)

    /**
     * Escape path but cut it at `len` characters.
     *
     * @param path Path to escape and shorten.
     * @param len Length of string to cut the path at before escaping.
     */
    def escapeShortenPath(path: String, len: Int = 100) = escapePath(shorten(path, len))

    /**
     * Escape path but cut it at `len` characters with tips.
     *
     * @param path Path to escape and shorten.
     * @param len Length of string to cut the path at before escaping.
     */
    def escapeShortenPathTup(path: String, len: Int = 100) =
        // The path is shortened before it is escaped, so the escaped text can exceed len. shorten
        // keeps '...' plus the last len - 3 characters: with len 8, a 10-character path keeps its
        // last 5. The flag compares the raw path length with len, which matches whether anything
        // was cut.
        escapeShortenPath(path, len) -> (path.length > len)

    /**
     * Return pair of break and space for tool tip.
     *
     * @param shortened Whether or not previous string has been shortened.
     */
    def breaks(shortened: Boolean): (String, String) = if (shortened) "\n" -> "<br>" else " " -> " "

    /**
     * Get name ot type of file system entity.
     *
     * @param isDirectory Whether or not given file is a directory.
     * @param isUpperCase Whether or upper case name should be used.
     */
    def folderOrFile(isDirectory: Boolean, isUpperCase: Boolean = false): String =
        if (isUpperCase) if (isDirectory) "Folder" else "File"
        else if (isDirectory) "folder" else "file"

    /**
     * Add Undo/Redo support on given text component.
     *
     * @param txtComp Text component to add Undo/Redo support.
     */
    def addUndoSupport(txtComp: JTextComponent) {
        assert(txtComp != null)

        // There is one UndoManager per call, captured by the listener and both actions below. It
        // records edits of the document the component holds now; a Document set later is not
        // tracked.
        val undo = new UndoManager

        txtComp.getDocument.addUndoableEditListener(new UndoableEditListener {
            @impl def undoableEditHappened(evt: UndoableEditEvent) {
                // Each undoable edit the document reports is recorded as a separate step in the
                // manager's history.
                undo.addEdit(evt.getEdit)
            }
        })

        txtComp.getActionMap.put("Undo", new AbstractAction("Undo") {
            @impl def actionPerformed(evt: ActionEvent) {
                // The canUndo and canRedo checks avoid the CannotUndoException and
                // CannotRedoException thrown when there is nothing to undo or redo.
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

        // Both strokes go into the focused-component input map and use the toolkit's menu shortcut
        // modifier, with Z for undo and Y for redo; they reach the actions through the names
        // registered above.
        txtComp.getInputMap.put(
            KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit.getMenuShortcutKeyMask), "Undo")
        txtComp.getInputMap.put(
            KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit.getMenuShortcutKeyMask), "Redo")
    }

    /**
     * Force table to re-render it.
     *
     * @param tbl Table to update.
     * @param mdl New model to use with table.
     */
    def fireTableStructureChanged(tbl: VisorTable, mdl: VisorTableModel) {
        // The structure change is fired before the loop, so the loop configures the columns the
        // table holds after the change.
        mdl.fireTableStructureChanged()

        val cm = tbl.getColumnModel

        // View column index i is used to look up the model's renderer and width, so the two line
        // up only while columns have not been reordered.
        for (i <- 0 until cm.getColumnCount) {
            val col = cm.getColumn(i)

            col.setCellRenderer(mdl.cellRenderer(i))

            col.setResizable(true)

            // The model encodes widths this way: 0 asks TableUtils to auto-fit the column from its
            // content. Any other value sets the preferred width to its absolute value, so -120 and
            // 120 both give 120. Every column is left resizable.
            mdl.columnWidth(i) match {
                case 0 /*auto-resize*/ =>
                    TableUtils.autoResizeColumn(tbl, i, true, true)

                case width if width < 0 =>
                    col.setPreferredWidth(-width)

                case width if width > 0 =>
                    col.setPreferredWidth(width)
            }
        }
    }

    /**
     * Handle copy to clipboard uniformly.
     *
     * @param txtComp Text component to copy from.
     */
    def copyToClipboard(txtComp: JTextComponent) {
        // With a selection, the component's own copy-to-clipboard action copies just the selected
        // text; without one, the whole text goes through the String overload.
        if (txtComp.getSelectionStart != txtComp.getSelectionEnd)
            txtComp.getActionMap.get("copy-to-clipboard").
                actionPerformed(new ActionEvent(txtComp, 0, "copy"))
        else
            copyToClipboard(txtComp.getText)
    }

    /**
     * Copy given text to clipboard.
     *
     * @param txt Text to copy.
     */
    def copyToClipboard(txt: String) {
        // A null owner means no callback is made when another application later replaces the
        // clipboard contents.
        Toolkit.getDefaultToolkit.getSystemClipboard.setContents(new StringSelection(txt), null)
    }

    /**
     * Gets simple task name.
     *
     * @param taskName Task name.
     * @param taskClsName Task class name.
     */
    def taskSimpleName(taskName: String, taskClsName: String) = {
        // An explicit name that differs from the class name wins. Otherwise the package prefix is
        // stripped, so 'org.x.MyTask' gives 'MyTask' and a name without dots is returned whole.
        // taskClsName must not be null on that path.
        if (taskName != null && taskName != taskClsName)
            taskName
        else {
            val idx = taskClsName.lastIndexOf('.')

            if (idx >= 0) taskClsName.substring(idx + 1) else taskClsName
        }
    }

    /**
     * Each filter is wrapped in Some, so it fits fileChooser's Option parameter directly; each is
     * a single shared instance.
     */
    final val INI_FILES_FILTER = Some(new FileNameExtensionFilter("INI Files", "ini"))

    final val CSV_FILES_FILTER = Some(new FileNameExtensionFilter("CSV Files", "csv"))

    final val XML_FILES_FILTER = Some(new FileNameExtensionFilter("XML Files", "xml"))

    final val DUMP_FILES_FILTER = Some(new FileNameExtensionFilter("Thread Dump Files", "dump"))

    /**
     * Create file chooser dialog.
     *
     * @param dlgTitle Dialog title.
     * @param dlgType Dialog type - open or save.
     * @param dir Folder to open.
     * @param filter Files filter.
     * @param icon Optional dialog icon.
     * @param selMode Selection mode.
     */
    def fileChooser(dlgTitle: String, dlgType: Int, dir: Option[File] = None, filter: Option[FileFilter] = None,
        icon: Option[String] = None, selMode: Int = JFileChooser.FILES_ONLY) = {
        // Dialog is made toolkit modal.
        val fc = new JFileChooser {
            // createDialog is where the dialog exists but is not yet shown. TOOLKIT_MODAL blocks
            // every window of the application's toolkit while it is open, not just the parent.
            override def createDialog(parent: Component): JDialog = {
                val dlg = super.createDialog(parent)

                dlg.setModalityType(Dialog.ModalityType.TOOLKIT_MODAL)

                dlg
            }
        }

        fc.setDialogTitle(dlgTitle)
        fc.setDialogType(dlgType)
        fc.setFileSelectionMode(selMode)

        // Without dir, the chooser starts in its own default directory.
        dir.foreach(fc.setCurrentDirectory)

        filter.foreach(filter => {
            // The filter is added to the choosable list and also made active, so it is selected
            // when the dialog opens; the accept-all filter stays in the list.
            fc.addChoosableFileFilter(filter)
            fc.setFileFilter(filter)
        })

        // The icon is stored only as the client property named 'icon' on the chooser.
        icon.foreach(i => fc.putClientProperty("icon", VisorImages.icon16(i)))

        // Returned without being shown: the caller picks showOpenDialog, showSaveDialog or
        // showDialog and then reads the selection.
        fc
    }

    /**
     * @param f By-name parameter.
     */
    def edtInvokeLater(f: => Unit) {
        // Unlike eventQueue, this always queues, even when called on the event thread, so the body
        // runs after the current event finishes. Throwables are logged as in runGuarded.
        EventQueue.invokeLater(new Runnable() {
            @impl def run() {
                try
                    f
                catch {
                    case e: Throwable =>
                        VisorDebug.logStackTrace("unhandled exception in EDT", e)
                }
            }
        })
    }

    /**
     * @param f By-name closure.
     */
    def edtInvokeAndWait(f: => Unit) {
        // Blocks the caller until the body has run on the event thread. It must not be called from
        // that thread, where invokeAndWait throws an Error, and exceptions from the body come back
        // wrapped in InvocationTargetException.
        EventQueue.invokeAndWait(new Runnable() {
            @impl def run() {
                f
            }
        })
    }

    /**
     * Run background operation.
     *
     * @param f By-name parameter.
     * @return `Future` object.
     */
    def spawn(f: => Unit): Future[_] = {
        // All background work shares the cached pool, which reuses idle threads and creates new
        // daemon threads when none is free. Only Exception is caught and logged; an Error ends up
        // in the returned Future and surfaces only if get is called.
        cachedThreadPool.submit(new Runnable {
            @impl def run() {
                try
                    f
                catch {
                    case e: Exception => VisorDebug.logStackTrace("unhandled exception in background thread", e)
                }
            }
        })
    }

    /**
     * Shutdowns GUI utilities.
     */
    def shutdown() {
        // Stops new submissions but lets running tasks finish; any spawn call made after this is
        // rejected by the pool.
        cachedThreadPool.shutdown()
    }

    /**
     * f is by-name and is evaluated afresh on every actionPerformed, on whichever thread fires the
     * event.
     */
    def actionListener(f: => Unit) = {
        new ActionListener() {
            override def actionPerformed(e: ActionEvent) {
                f
            }
        }
    }

    def getKeyStroke(key: Int, modifiers: Int = 0) = KeyStroke.getKeyStroke(key, modifiers)

    def bind(act: VisorAction, c: JComponent, condition: Int) {
        // The action's own accelerator is used as the key stroke.
        bind(act.getAccelerator, act, c, condition)
    }

    def bind(keyStroke: KeyStroke, act: VisorAction, c: JComponent, condition: Int) {
        // The action map key is the action's name, or 'Act_' plus its hash code when it is
        // unnamed. Two actions with the same name on one component overwrite each other's entry.
        val actionKey = if (act.getName == null) "Act_" + act.hashCode() else act.getName

        c.getActionMap.put(actionKey, act)
        // condition selects which input map (focused, ancestor of focused, or in focused window)
        // receives the stroke, and so decides when the binding fires.
        c.getInputMap(condition).put(keyStroke, actionKey)
    }

    /**
     * Easy convert Scala by-name parameter into Java `Runnable`.
     *
     * @param task Block of code to convert to `Runnable`.
     * @return Newly created `Runnable`.
     */
    implicit def runnable(task: => Unit) = new Runnable() {
        // Because the conversion is implicit, any Unit block given where a Runnable is expected
        // becomes a new Runnable that re-evaluates the block on every run call.
        override def run() {
            task
        }
    }

    def clearKeyBinding(c: JComponent, key: KeyStroke) {
        def doClear(map: InputMap, key: KeyStroke) {
            // 'none' is the Swing convention for a disabled binding. It is written into each map
            // up the parent chain because a parent map would otherwise still resolve the key.
            map.put(key, "none")

            val parent =  map.getParent

            if (parent != null)
                doClear(parent, key)
        }

        // Only the WHEN_ANCESTOR_OF_FOCUSED_COMPONENT chain is cleared; bindings in the focused
        // and in-window maps stay.
        doClear(c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT), key)
    }

    /**
     * @param task Task that takes chunk handler and produces result.
     * @param resHandler Result handler that could take chunk or task result.
     * @param exec Executor service.
     */
    def doInBackground[T, V](
        task: (V ⇒ Boolean) ⇒ T,
        resHandler: Either[T, Seq[V]] ⇒ Unit,
        exec: ExecutorService = cachedThreadPool
    ): Future[T] = {
        // The task gets a callback for one chunk, which publishes the chunk and returns
        // isCancelled. The task can therefore stop looping as soon as the callback returns true.
        val worker = new SwingWorker[T, V] {
            @impl def doInBackground(): T = task(chunk ⇒ {
                publish(chunk)

                isCancelled
            })

            // Published chunks are coalesced and delivered on the event thread as Right of a
            // batch, and one batch may hold several chunks.
            override def process(chunks: util.List[V]) {
                resHandler(Right(chunks: Seq[V]))
            }

            // On normal completion, the final result goes to resHandler as Left on the event
            // thread; after cancellation nothing is delivered.
            override def done() {
                if (!isCancelled)
                    resHandler(Left(get))
            }
        }

        // The worker runs on exec, by default the shared daemon pool, rather than through
        // SwingWorker's own execute.
        exec.execute(worker)

        worker
    }

    /**
     * Converts XML element to string.
     *
     * @param e XML element to convert.
     */
    implicit def xmlElementToString(e: Elem) = e.toString()

    /**
     * Special shortcut key mask - CMD for macOS or CTRL for other OSes.
     */
    val modMask = if (U.isMacOs) InputEvent.META_DOWN_MASK else InputEvent.CTRL_DOWN_MASK

    /**
     * Special shortcut key mask string HTML representation - CMD for macOS or CTRL for other OSes.
     */
    val modMaskHtml = if (U.isMacOs) "&#8984;" else "Ctrl"

    /**
     * Gets text representation of accelerator including modifier key.
     *
     * @param accl Accelerator.
     * @return Text representation of accelerator.
     */
    def acceleratorText(accl: KeyStroke) = {
        // Modifier names come from AWT's localized text, with the Meta key's name (property
        // AWT.meta, default 'Meta') swapped for a symbol. '+' is added only when modifiers exist,
        // so Ctrl with C gives 'Ctrl+C' and a bare F5 gives 'F5'.
        KeyEvent.getKeyModifiersText(accl.getModifiers).replace(Toolkit.getProperty("AWT.meta", "Meta"), "\u2318") +
            (if (accl.getModifiers != 0) "+" else "") + KeyEvent.getKeyText(accl.getKeyCode)
    }

    def screenBounds(p: Point): (Int, Int) = {
        // Picks the screen whose bounds contain p, or the default screen when p lies on none of
        // them.
        val cfg = GraphicsEnvironment.getLocalGraphicsEnvironment.getScreenDevices.
            map(_.getDefaultConfiguration).
            find(_.getBounds.contains(p)).
            getOrElse(GraphicsEnvironment.getLocalGraphicsEnvironment.getDefaultScreenDevice.getDefaultConfiguration)

        val bounds = cfg.getBounds
        // Insets are the space that taskbars or docks take on that screen. The result is the
        // bottom-right corner of the usable area: a 1920x1080 screen at the origin with a 40-pixel
        // bottom bar gives (1920, 1040). Left and top insets do not affect it.
        val ins = Toolkit.getDefaultToolkit.getScreenInsets(cfg)

        (bounds.x + bounds.width - ins.right, bounds.y + bounds.height - ins.bottom)
    }

    def perceptualDelay(delay: Long = 1000L) {
        // Sleeps the calling thread for delay milliseconds (one second by default); on the event
        // thread this freezes the GUI for that time.
        Thread.sleep(delay)
    }

    /**
     * Compute deviation in percents for `v` vs `m` i.e. (`v` - `m`) / `m` * 100.
     * @param v Current value.
     * @param m Base value.
     * @return Deviation in percents.
     */
    def deviation(v: Double, m: Double) =
        // A zero base yields NaN instead of dividing. For example, v = 110 and m = 100 give 10.0,
        // and v = 90 gives -10.0; a negative m flips the sign.
        if (m == 0) Double.NaN else (v - m) * 100.0 / m
}
