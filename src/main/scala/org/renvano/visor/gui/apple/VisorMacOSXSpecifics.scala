/*
 * Adapts Swing to macOS through system properties, UIManager defaults and reflective calls into
 * the com.apple.eawt classes. Reflection lets the code compile and run where those classes are
 * absent: each Apple lookup sits in a try block that swallows any failure. customizeMenuBarUI must
 * run before any Swing window exists and saves the "MenuBarUI" default into mbUI. customizeUI runs
 * later, installs Command-key input maps for text, table and tabbed-pane components, and writes
 * the saved default back. The full-screen, About/Preferences and retina members each stand alone
 * and can be called in any order.
 */
package org.renvano.visor.gui.apple

import javax.swing._

import java.awt._
import java.lang.reflect.{Method, InvocationHandler, Proxy}
import org.renvano.grid.util.GridUtils._
import org.renvano.visor.gui.dialogs.about.VisorAboutDialog
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.pref.VisorPreferencesDialog

/**
 * ==Overview==
 * Various changes to base Swing UI to enhance user experience on MacOSX.
 *
 * ==Usage==
 * You must call `customizeMenuBarUI` method before any other Swing initialization.
 */
object VisorMacOSXSpecifics {
    /** `Menu Bar` UI definition. */
    private[this] var mbUI: AnyRef = null

    /**
     * This method must be called as early as possible.
     */
    def customizeMenuBarUI() {
        // Both the older and newer property names are set so the menu bar moves to the top of the
        // screen on either runtime; Swing reads them only when it builds its first frame, which is
        // why this method must come first.
        System.setProperty("com.apple.macos.useScreenMenuBar", "true")
        System.setProperty("apple.laf.useScreenMenuBar", "true")

        // On macOS the system look and feel is the native one, and its defaults are what later
        // puts in customizeUI override.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName)

        // Store 'Menu Bar UI' for later restore.
        mbUI = UIManager.get("MenuBarUI")
    }

    /**
     * Perform Apple-specific UI customization - should be called after Swing UI is initialized.
     */
    def customizeUI() {
        // Every Apple class is reached by reflection inside this try, so on any other platform
        // Class.forName fails and the dock icon step is skipped.
        try {
            val appCls: Class[_] = Class.forName("com.apple.eawt.Application")

            // getApplication is static, so invoke takes a null receiver and returns the single
            // application object.
            val osxApp: Object = appCls.getDeclaredMethod("getApplication").invoke(null)

            // The parameter type must be exactly java.awt.Image for getDeclaredMethod to match, so
            // the Swing icon from VisorImages is unwrapped with getImage.
            appCls.getDeclaredMethod("setDockIconImage", classOf[Image]).invoke(osxApp, VisorImages.iconDxD("ggcube", 128).getImage)
        }
        catch {
            // A missing class, a missing method or a failed invocation all end here, and
            // customizeUI carries on with the input maps below.
            case ignored: Throwable => // No-op.
        }

        // LazyInputMap takes alternating keystroke strings and action names, for example "meta C"
        // to "copy-to-clipboard", and builds the InputMap only when a component first asks for it;
        // "meta" is the Command key, so Cmd+C copies while Ctrl INSERT still works.
        UIManager.put("TextField.focusInputMap", new UIDefaults.LazyInputMap(Array[AnyRef](
            "meta C", "copy-to-clipboard",
            "meta V", "paste-from-clipboard",
            "meta X", "cut-to-clipboard",
            "COPY", "copy-to-clipboard",
            "PASTE", "paste-from-clipboard",
            "CUT", "cut-to-clipboard",
            "control INSERT", "copy-to-clipboard",
            "shift INSERT", "paste-from-clipboard",
            "shift DELETE", "cut-to-clipboard",
            "shift LEFT", "selection-backward",
            "shift KP_LEFT", "selection-backward",
            "shift RIGHT", "selection-forward",
            "shift KP_RIGHT", "selection-forward",
            "meta LEFT", "caret-previous-word",
            "ctrl KP_LEFT", "caret-previous-word",
            "meta RIGHT", "caret-next-word",
            "ctrl KP_RIGHT", "caret-next-word",
            "meta shift LEFT", "selection-previous-word",
            "ctrl shift KP_LEFT", "selection-previous-word",
            "meta shift RIGHT", "selection-next-word",
            "ctrl shift KP_RIGHT", "selection-next-word",
            "meta A", "select-all",
            "HOME", "caret-begin-line",
            "END", "caret-end-line",
            "shift HOME", "selection-begin-line",
            "shift END", "selection-end-line",
            "BACK_SPACE", "delete-previous",
            "shift BACK_SPACE", "delete-previous",
            "ctrl H", "delete-previous",
            "DELETE", "delete-next",
            "ctrl DELETE", "delete-next-word",
            "ctrl BACK_SPACE", "delete-previous-word",
            "RIGHT", "caret-forward",
            "LEFT", "caret-backward",
            "KP_RIGHT", "caret-forward",
            "KP_LEFT", "caret-backward",
            "ENTER", "notify-field-accept",
            "ctrl BACK_SLASH", "unselect",
            "control shift O", "toggle-componentOrientation"
        )))

        // Unlike the text field map, meta and ctrl arrows here jump to the line begin or end
        // rather than by word, select-all is bound to ctrl A instead of meta A, and there are no
        // word-delete bindings.
        UIManager.put("PasswordField.focusInputMap", new UIDefaults.LazyInputMap(Array[AnyRef](
            "meta C", "copy-to-clipboard",
            "meta V", "paste-from-clipboard",
            "meta X", "cut-to-clipboard",
            "COPY", "copy-to-clipboard",
            "PASTE", "paste-from-clipboard",
            "CUT", "cut-to-clipboard",
            "control INSERT", "copy-to-clipboard",
            "shift INSERT", "paste-from-clipboard",
            "shift DELETE", "cut-to-clipboard",
            "shift LEFT", "selection-backward",
            "shift KP_LEFT", "selection-backward",
            "shift RIGHT", "selection-forward",
            "shift KP_RIGHT", "selection-forward",
            "meta LEFT", "caret-begin-line",
            "ctrl KP_LEFT", "caret-begin-line",
            "meta RIGHT", "caret-end-line",
            "ctrl KP_RIGHT", "caret-end-line",
            "meta shift LEFT", "selection-begin-line",
            "ctrl shift KP_LEFT", "selection-begin-line",
            "meta shift RIGHT", "selection-end-line",
            "ctrl shift KP_RIGHT", "selection-end-line",
            "ctrl A", "select-all",
            "HOME", "caret-begin-line",
            "END", "caret-end-line",
            "shift HOME", "selection-begin-line",
            "shift END", "selection-end-line",
            "BACK_SPACE", "delete-previous",
            "shift BACK_SPACE", "delete-previous",
            "ctrl H", "delete-previous",
            "DELETE", "delete-next",
            "RIGHT", "caret-forward",
            "LEFT", "caret-backward",
            "KP_RIGHT", "caret-forward",
            "KP_LEFT", "caret-backward",
            "ENTER", "notify-field-accept",
            "ctrl BACK_SLASH", "unselect",
            "control shift O", "toggle-componentOrientation"
        )))

        // Same bindings as the text field, plus ESCAPE to reset the edit and UP/DOWN (with keypad
        // twins) to increment or decrement the formatted value.
        UIManager.put("FormattedTextField.focusInputMap", new UIDefaults.LazyInputMap(Array[AnyRef](
            "meta C", "copy-to-clipboard",
            "meta V", "paste-from-clipboard",
            "meta X", "cut-to-clipboard",
            "COPY", "copy-to-clipboard",
            "PASTE", "paste-from-clipboard",
            "CUT", "cut-to-clipboard",
            "control INSERT", "copy-to-clipboard",
            "shift INSERT", "paste-from-clipboard",
            "shift DELETE", "cut-to-clipboard",
            "shift LEFT", "selection-backward",
            "shift KP_LEFT", "selection-backward",
            "shift RIGHT", "selection-forward",
            "shift KP_RIGHT", "selection-forward",
            "meta LEFT", "caret-previous-word",
            "ctrl KP_LEFT", "caret-previous-word",
            "meta RIGHT", "caret-next-word",
            "ctrl KP_RIGHT", "caret-next-word",
            "meta shift LEFT", "selection-previous-word",
            "ctrl shift KP_LEFT", "selection-previous-word",
            "meta shift RIGHT", "selection-next-word",
            "ctrl shift KP_RIGHT", "selection-next-word",
            "meta A", "select-all",
            "HOME", "caret-begin-line",
            "END", "caret-end-line",
            "shift HOME", "selection-begin-line",
            "shift END", "selection-end-line",
            "BACK_SPACE", "delete-previous",
            "shift BACK_SPACE", "delete-previous",
            "ctrl H", "delete-previous",
            "DELETE", "delete-next",
            "ctrl DELETE", "delete-next-word",
            "ctrl BACK_SPACE", "delete-previous-word",
            "RIGHT", "caret-forward",
            "LEFT", "caret-backward",
            "KP_RIGHT", "caret-forward",
            "KP_LEFT", "caret-backward",
            "ENTER", "notify-field-accept",
            "ctrl BACK_SLASH", "unselect",
            "control shift O", "toggle-componentOrientation",
            "ESCAPE", "reset-field-edit",
            "UP", "increment",
            "KP_UP", "increment",
            "DOWN", "decrement",
            "KP_DOWN", "decrement"
        )))

        // Multi-line editing differs from the single-line maps: ENTER inserts a line break, TAB
        // inserts a tab, UP/DOWN and PAGE keys move between lines, meta HOME/END go to the start
        // or end of the whole document, and meta T / meta SPACE step through and activate links.
        val multilineInputMap = new UIDefaults.LazyInputMap(Array[AnyRef](
            "meta C", "copy-to-clipboard",
            "meta V", "paste-from-clipboard",
            "meta X", "cut-to-clipboard",
            "COPY", "copy-to-clipboard",
            "PASTE", "paste-from-clipboard",
            "CUT", "cut-to-clipboard",
            "control INSERT", "copy-to-clipboard",
            "shift INSERT", "paste-from-clipboard",
            "shift DELETE", "cut-to-clipboard",
            "shift LEFT", "selection-backward",
            "shift KP_LEFT", "selection-backward",
            "shift RIGHT", "selection-forward",
            "shift KP_RIGHT", "selection-forward",
            "meta LEFT", "caret-previous-word",
            "ctrl KP_LEFT", "caret-previous-word",
            "meta RIGHT", "caret-next-word",
            "ctrl KP_RIGHT", "caret-next-word",
            "meta shift LEFT", "selection-previous-word",
            "ctrl shift KP_LEFT", "selection-previous-word",
            "meta shift RIGHT", "selection-next-word",
            "ctrl shift KP_RIGHT", "selection-next-word",
            "meta A", "select-all",
            "HOME", "caret-begin-line",
            "END", "caret-end-line",
            "shift HOME", "selection-begin-line",
            "shift END", "selection-end-line",
            "UP", "caret-up",
            "KP_UP", "caret-up",
            "DOWN", "caret-down",
            "KP_DOWN", "caret-down",
            "PAGE_UP", "page-up",
            "PAGE_DOWN", "page-down",
            "shift PAGE_UP", "selection-page-up",
            "shift PAGE_DOWN", "selection-page-down",
            "ctrl shift PAGE_UP", "selection-page-left",
            "ctrl shift PAGE_DOWN", "selection-page-right",
            "shift UP", "selection-up",
            "shift KP_UP", "selection-up",
            "shift DOWN", "selection-down",
            "shift KP_DOWN", "selection-down",
            "ENTER", "insert-break",
            "BACK_SPACE", "delete-previous",
            "shift BACK_SPACE", "delete-previous",
            "ctrl H", "delete-previous",
            "DELETE", "delete-next",
            "ctrl DELETE", "delete-next-word",
            "ctrl BACK_SPACE", "delete-previous-word",
            "RIGHT", "caret-forward",
            "LEFT", "caret-backward",
            "KP_RIGHT", "caret-forward",
            "KP_LEFT", "caret-backward",
            "TAB", "insert-tab",
            "ctrl BACK_SLASH", "unselect",
            "meta HOME", "caret-begin",
            "meta END", "caret-end",
            "meta shift HOME", "selection-begin",
            "meta shift END", "selection-end",
            "meta T", "next-link-action",
            "meta shift T", "previous-link-action",
            "meta SPACE", "activate-link-action",
            "control shift O", "toggle-componentOrientation"
        ))

        // One map instance serves all three multi-line component types, so any edit to
        // multilineInputMap changes text areas, text panes and editor panes together.
        UIManager.put("TextArea.focusInputMap", multilineInputMap)
        UIManager.put("TextPane.focusInputMap", multilineInputMap)
        UIManager.put("EditorPane.focusInputMap", multilineInputMap)

        // Table bindings use the table's own action names rather than text actions; plain arrows
        // move the selection, shift arrows extend it, meta arrows move the lead without changing
        // the selection, and TAB/ENTER step cell by cell.
        UIManager.put("Table.ancestorInputMap", new UIDefaults.LazyInputMap(Array[AnyRef](
            "meta C", "copy",
            "meta V", "paste",
            "meta X", "cut",
            "COPY", "copy",
            "PASTE", "paste",
            "CUT", "cut",
            "RIGHT", "selectNextColumn",
            "KP_RIGHT", "selectNextColumn",
            "shift RIGHT", "selectNextColumnExtendSelection",
            "shift KP_RIGHT", "selectNextColumnExtendSelection",
            "meta shift RIGHT", "selectNextColumnExtendSelection",
            "meta shift KP_RIGHT", "selectNextColumnExtendSelection",
            "meta RIGHT", "selectNextColumnChangeLead",
            "meta KP_RIGHT", "selectNextColumnChangeLead",
            "LEFT", "selectPreviousColumn",
            "KP_LEFT", "selectPreviousColumn",
            "shift LEFT", "selectPreviousColumnExtendSelection",
            "shift KP_LEFT", "selectPreviousColumnExtendSelection",
            "meta shift LEFT", "selectPreviousColumnExtendSelection",
            "meta shift KP_LEFT", "selectPreviousColumnExtendSelection",
            "meta LEFT", "selectPreviousColumnChangeLead",
            "meta KP_LEFT", "selectPreviousColumnChangeLead",
            "DOWN", "selectNextRow",
            "KP_DOWN", "selectNextRow",
            "shift DOWN", "selectNextRowExtendSelection",
            "shift KP_DOWN", "selectNextRowExtendSelection",
            "meta shift DOWN", "selectNextRowExtendSelection",
            "meta shift KP_DOWN", "selectNextRowExtendSelection",
            "meta DOWN", "selectNextRowChangeLead",
            "meta KP_DOWN", "selectNextRowChangeLead",
            "UP", "selectPreviousRow",
            "KP_UP", "selectPreviousRow",
            "shift UP", "selectPreviousRowExtendSelection",
            "shift KP_UP", "selectPreviousRowExtendSelection",
            "meta shift UP", "selectPreviousRowExtendSelection",
            "meta shift KP_UP", "selectPreviousRowExtendSelection",
            "meta UP", "selectPreviousRowChangeLead",
            "meta KP_UP", "selectPreviousRowChangeLead",
            "HOME", "selectFirstColumn",
            "shift HOME", "selectFirstColumnExtendSelection",
            "meta shift HOME", "selectFirstRowExtendSelection",
            "meta HOME", "selectFirstRow",
            "END", "selectLastColumn",
            "shift END", "selectLastColumnExtendSelection",
            "meta shift END", "selectLastRowExtendSelection",
            "meta END", "selectLastRow",
            "PAGE_UP", "scrollUpChangeSelection",
            "shift PAGE_UP", "scrollUpExtendSelection",
            "meta shift PAGE_UP", "scrollLeftExtendSelection",
            "meta PAGE_UP", "scrollLeftChangeSelection",
            "PAGE_DOWN", "scrollDownChangeSelection",
            "shift PAGE_DOWN", "scrollDownExtendSelection",
            "meta shift PAGE_DOWN", "scrollRightExtendSelection",
            "meta PAGE_DOWN", "scrollRightChangeSelection",
            "TAB", "selectNextColumnCell",
            "shift TAB", "selectPreviousColumnCell",
            "ENTER", "selectNextRowCell",
            "shift ENTER", "selectPreviousRowCell",
            "meta A", "selectAll",
            "meta shift A", "clearSelection",
            "ESCAPE", "cancel",
            "meta PERIOD", "cancel",
            "F2", "startEditing",
            "SPACE", "addToSelection",
            "meta SPACE", "toggleAndAnchor",
            "shift SPACE", "extendTo",
            "meta shift SPACE", "moveSelectionTo"
        )))

        // Applies while the tab strip itself has focus: arrows move between tabs, and meta DOWN
        // hands focus to the visible tab's content.
        val tabbedPaneFocusInputMap = new UIDefaults.LazyInputMap(Array[AnyRef](
            "RIGHT", "navigateRight",
            "KP_RIGHT", "navigateRight",
            "LEFT", "navigateLeft",
            "KP_LEFT", "navigateLeft",
            "UP", "navigateUp",
            "KP_UP", "navigateUp",
            "DOWN", "navigateDown",
            "KP_DOWN", "navigateDown",
            "meta DOWN", "requestFocusForVisibleComponent",
            "meta KP_DOWN", "requestFocusForVisibleComponent"
        ))

        // Applies while focus is anywhere inside the tabbed pane: meta PAGE_UP/DOWN switch tabs
        // and meta UP returns focus to the tab strip.
        val tabbedPaneAncestorInputMap = new UIDefaults.LazyInputMap(Array[AnyRef](
            "meta PAGE_DOWN", "navigatePageDown",
            "meta PAGE_UP", "navigatePageUp",
            "meta UP", "requestFocus",
            "meta KP_UP", "requestFocus"
        ))

        // The same focus map goes under the plain, wrap and scroll keys so each tab layout policy
        // gets the Command-key navigation.
        UIManager.put("TabbedPane.focusInputMap", tabbedPaneFocusInputMap)
        UIManager.put("TabbedPane.wrap.focusInputMap", tabbedPaneFocusInputMap)
        UIManager.put("TabbedPane.wrap.actionMap", tabbedPaneFocusInputMap)
        UIManager.put("TabbedPane.scroll.focusInputMap", tabbedPaneFocusInputMap)
        UIManager.put("TabbedPane.wrap.ancestorInputMap", tabbedPaneAncestorInputMap)
        UIManager.put("TabbedPane.scroll.ancestorInputMap", tabbedPaneAncestorInputMap)
        // Copies whatever the current look and feel stores under "TabbedPane.actionMap" to the
        // scroll key; if that key is unset, get returns null.
        UIManager.put("TabbedPane.scroll.actionMap", UIManager.get("TabbedPane.actionMap"))

        // Restore 'Menu Bar UI' setting.
        UIManager.put("MenuBarUI", mbUI)
    }

    /**
     * Enables Mac OS X Full Screen support.
     *
     * @param window Window to enable FullScreen support.
     */
    def enableFullScreenMode(window: Window) {
        // isJavaVersionAtLeast comes from GridUtils; on older runtimes the window is left
        // untouched.
        if (isJavaVersionAtLeast("1.7.0_40")) {
            try {
                // Reflection keeps this compiling and running without Apple classes; a missing
                // class or method is swallowed below.
                val util = Class.forName("com.apple.eawt.FullScreenUtilities")

                // In Scala classOf[Boolean] is the primitive boolean class, which is what the
                // signature lookup has to match.
                val m = util.getMethod("setWindowCanFullScreen", classOf[Window], classOf[Boolean])

                // The static method takes a null receiver, and the flag is boxed because
                // Method.invoke accepts only object arguments.
                m.invoke(null, window, Boolean.box(true))
            }
            catch {
                case ignored: Throwable => // No-op.
            }
        }
    }

    /**
     * Setup About dialog handler.
     */
    def setupAboutHandler() {
        // All three Apple types are looked up first, so if any one is missing neither handler is
        // installed.
        try {
            val appCls = Class.forName("com.apple.eawt.Application")
            val aboutHndCls = Class.forName("com.apple.eawt.AboutHandler")
            val prefHndCls = Class.forName("com.apple.eawt.PreferencesHandler")

            // Handlers are registered on this single application object by the two calls at the
            // end of the try.
            val osxApp = appCls.getDeclaredMethod("getApplication").invoke(null)

            // The handler interfaces are not known at compile time, so a dynamic Proxy implements
            // them; it is created in the application class's loader so that loader can see the
            // interface.
            val aboutHandlerProxy = Proxy.newProxyInstance(appCls.getClassLoader,
                Array[Class[_]](aboutHndCls), new InvocationHandler() {
                    // Each call the proxy receives opens the About dialog, whichever interface
                    // method triggered it.
                    def invoke(proxy: Any, method: Method, args: Array[AnyRef]): AnyRef = {
                        VisorAboutDialog.open()

                        // The handler methods return nothing, and null is the value a Proxy
                        // handler gives for a void result.
                        null
                    }
                }
            )

            // Built like the About proxy, but each call opens a new preferences dialog centred on
            // screen.
            val prefHandlerProxy = Proxy.newProxyInstance(appCls.getClassLoader,
                Array[Class[_]](prefHndCls), new InvocationHandler() {
                    def invoke(proxy: Any, method: Method, args: Array[AnyRef]): AnyRef = {
                        new VisorPreferencesDialog().centerShow()

                        null
                    }
                }
            )

            // Registration comes last, after both proxies exist; if the About registration throws,
            // the preferences handler is never set.
            appCls.getDeclaredMethod("setAboutHandler", aboutHndCls).invoke(osxApp, aboutHandlerProxy)
            appCls.getDeclaredMethod("setPreferencesHandler", prefHndCls).invoke(osxApp, prefHandlerProxy)
        }
        catch {
            // Any lookup, proxy or registration failure is dropped here, so the standard
            // application menu stays as it was.
            case ignored: Throwable => // No-op.
        }
    }

    /** Whether or not OSX retina display is enabled. */
    lazy val retina: Boolean = {
        // A lazy val, so the scan runs once on first use and every later read returns the cached
        // answer.
        try {
            // exists stops at the first device reporting a scale of 2, so one such screen among
            // several is enough for true.
            GraphicsEnvironment.getLocalGraphicsEnvironment.getScreenDevices.exists(d => {
                // getDeclaredField only sees fields declared on the device's own runtime class;
                // when that class has no "scale" field it throws NoSuchFieldException, which the
                // catch below turns into false for the whole check.
                val field = d.getClass.getDeclaredField("scale")

                if (field != null) {
                    // The field is not public, so access is forced before reading it.
                    field.setAccessible(true)

                    val scale = field.get(d)

                    // Only a boxed Integer equal to 2 counts: a scale of 2 gives true, 1 gives
                    // false, and a value of any other type gives false without being cast.
                    scale.isInstanceOf[Integer] && scale.asInstanceOf[Int] == 2
                }
                else
                    false
            })
        }
        catch {
            // Any reflection or graphics failure, including a headless environment, makes the
            // result false rather than throwing to the caller.
            case ignored: Exception => false
        }
    }
}
