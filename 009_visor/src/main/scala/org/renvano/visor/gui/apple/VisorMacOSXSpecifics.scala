/*
 * Adapts the Swing UI to Mac OS X through two separate entry points. Both reach the Apple
 * extension classes only by reflection, so the code loads and runs where those classes are absent.
 * setup gives the dock an icon and then replaces the key bindings of single-line fields,
 * multi-line text components, tables and tabbed panes with maps built around the Command (meta)
 * key. setupAboutHandler connects the application menu's About and Preferences items to Visor
 * dialogs through dynamic proxies. Both change process-wide state (the Apple application singleton
 * and the UIManager defaults), and components read those defaults when their UI is installed, so
 * these calls belong before windows are built.
 */
package org.renvano.visor.gui.apple

import java.awt.Image
import java.lang.reflect.{Method, InvocationHandler, Proxy}

import org.renvano.visor.gui.dialogs.about.VisorAboutDialog
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.pref.VisorPreferencesDialog

import javax.swing.{UIManager, UIDefaults}

/**
 * Set of utilities functions for Visor UI on Mac OS.
 */
object VisorMacOSXSpecifics {
    /**
     * Performs basic setup for Visor UI on Mac OS X: dock icon and key bindings.
     */
    def setup() {
        // Set dock icon.
        try {
            // The class is looked up by name rather than imported. On a JVM without it,
            // Class.forName throws and the catch below skips only the icon. The key binding work
            // after this try still runs on every platform.
            val appCls = Class.forName("com.apple.eawt.Application")

            // getApplication is static, hence the null receiver; the object it returns is the one
            // the icon setter is invoked on.
            val osxApp = appCls.getDeclaredMethod("getApplication").invoke(null)

            // The parameter type is given as java.awt.Image because getDeclaredMethod matches the
            // declared signature exactly. The argument is the AWT image taken out of the Visor
            // icon.
            appCls.getDeclaredMethod("setDockIconImage", classOf[Image]).invoke(osxApp,
                VisorImages.iconDxD("ggcube", 128).getImage)
        }
        catch {
            // Catching Throwable rather than only reflection exceptions means linkage errors and
            // failures inside the Apple call also leave startup running with the default dock
            // icon.
            case ignore: Throwable => // ignore
        }

        // Each LazyInputMap array is read as alternating pairs: a keystroke string in KeyStroke
        // syntax, then the name of the editor action it fires, so the array must keep an even
        // length and strict pair order. The map is only built when a UI first asks for it. Putting
        // it into UIManager replaces the binding for every text field whose UI is installed
        // afterwards. Command C, V and X drive the clipboard, Command arrows move by word and
        // Command A selects all, while the control and shift combinations stay bound too.
        UIManager.put("TextField.focusInputMap",
            new UIDefaults.LazyInputMap(Array[AnyRef](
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
            )
        ))

        // This map differs from the text field map in three ways: Command with left or right jumps
        // to the start or end of the line instead of by word, select all is bound to Control A,
        // and there are no word-deletion keys. As a result, nothing in a password field moves or
        // deletes by word.
        UIManager.put("PasswordField.focusInputMap",
            new UIDefaults.LazyInputMap(Array[AnyRef](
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
            )
        ))

        // Uses the plain text field bindings plus keys specific to formatted fields. Escape fires
        // reset-field-edit, and up, down and their keypad twins fire increment and decrement.
        UIManager.put("FormattedTextField.focusInputMap",
            new UIDefaults.LazyInputMap(Array[AnyRef](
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
            )
        ))

        // A single map shared by all multi-line text components. On top of the single-line keys it
        // adds vertical caret and page movement, Enter as insert-break, Tab as insert-tab, Command
        // Home or End for the start or end of the whole document, and the Command T and Command
        // Space link actions.
        val multilineInputMap =
            new UIDefaults.LazyInputMap(Array[AnyRef](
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

        // The same LazyInputMap object is registered under three keys, so any change to
        // multilineInputMap affects text areas, text panes and editor panes together.
        UIManager.put("TextArea.focusInputMap", multilineInputMap)
        UIManager.put("TextPane.focusInputMap", multilineInputMap)
        UIManager.put("EditorPane.focusInputMap", multilineInputMap)

        // Tables take these bindings from the ancestor map, which applies while focus is in the
        // table or in a component inside it, such as a cell editor. The copy, paste and cut names
        // here are table actions, distinct from the editor actions above. Arrow keys move to the
        // next cell, shift extends the selection, Command with an arrow runs the ChangeLead
        // variants, and Command Home or End jump to the first or last row.
        UIManager.put("Table.ancestorInputMap",
            new UIDefaults.LazyInputMap(Array[AnyRef](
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
            )
        ))

        // Arrow keys move between tabs while the tab strip itself has focus; Command Down passes
        // focus to the visible tab's component.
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

        // Applies while focus is anywhere inside the tabbed pane: Command Page Down or Page Up
        // switches tab, and Command Up returns focus to the tab strip.
        val tabbedPaneAncestorInputMap = new UIDefaults.LazyInputMap(Array[AnyRef](
            "meta PAGE_DOWN", "navigatePageDown",
            "meta PAGE_UP", "navigatePageUp",
            "meta UP", "requestFocus",
            "meta KP_UP", "requestFocus"
        ))

        // The focus map goes under the default, wrap and scroll keys, so arrow navigation holds
        // whichever tab layout policy a pane uses. The ancestor map below is registered only under
        // the wrap and scroll keys.
        UIManager.put("TabbedPane.focusInputMap", tabbedPaneFocusInputMap)
        UIManager.put("TabbedPane.wrap.focusInputMap", tabbedPaneFocusInputMap)
        UIManager.put("TabbedPane.wrap.actionMap", tabbedPaneFocusInputMap)
        UIManager.put("TabbedPane.scroll.focusInputMap", tabbedPaneFocusInputMap)
        UIManager.put("TabbedPane.wrap.ancestorInputMap", tabbedPaneAncestorInputMap)
        UIManager.put("TabbedPane.scroll.ancestorInputMap", tabbedPaneAncestorInputMap)
        // Copies whatever action map UIManager currently holds under TabbedPane.actionMap into the
        // scroll variant, so both keys resolve the same actions. UIManager.get yields null if that
        // key has no value.
        UIManager.put("TabbedPane.scroll.actionMap", UIManager.get("TabbedPane.actionMap"))
    }

    /**
     * Setup handlers for menus `About` and `Preferences`.
     */
    def setupAboutHandler() {
        // Runs separately from setup and fails independently of it; any reflective failure leaves
        // the About and Preferences items without Visor handlers.
        try {
            val appCls = Class.forName("com.apple.eawt.Application")

            // Both handler interfaces are resolved before anything is registered, so if either
            // class is missing, neither handler is installed.
            val aboutHndCls = Class.forName("com.apple.eawt.AboutHandler")
            val prefHndCls = Class.forName("com.apple.eawt.PreferencesHandler")

            // The static getApplication returns the singleton that receives both handlers.
            val osxApp = appCls.getDeclaredMethod("getApplication").invoke(null)

            // Proxy.newProxyInstance builds, at run time, an object that implements the Apple
            // interface, so this code never has to compile against that interface. It uses the
            // Application class's own loader, from which the interface is visible.
            val aboutHandlerProxy = Proxy.newProxyInstance(appCls.getClassLoader, Array[Class[_]](aboutHndCls),
                new InvocationHandler() {
                    // The method and arguments are not examined: every call that reaches this
                    // proxy runs the same body and opens the About dialog.
                    def invoke(proxy: AnyRef, mth: Method, args: Array[AnyRef]) = {
                        VisorAboutDialog.open()

                        // null is the value handed back for a void interface method.
                        null
                    }
                }
            )

            // Built the same way as the About proxy; each call constructs a fresh preferences
            // dialog and shows it centred.
            val prefHandlerProxy = Proxy.newProxyInstance(appCls.getClassLoader, Array[Class[_]](prefHndCls),
                new InvocationHandler() {
                    def invoke(proxy: AnyRef, mth: Method, args: Array[AnyRef]) = {
                        (new VisorPreferencesDialog).centerShow()

                        // Returned for the same reason as in the About handler.
                        null
                    }
                }
            )

            // The setter is found by the interface type loaded above, because getDeclaredMethod
            // matches the declared parameter types exactly.
            appCls.getDeclaredMethod("setAboutHandler", aboutHndCls).invoke(osxApp, aboutHandlerProxy)
            // Runs after the About handler is set, so a failure here still leaves the About
            // handler in place.
            appCls.getDeclaredMethod("setPreferencesHandler", prefHndCls).invoke(osxApp, prefHandlerProxy)
        }
        catch {
            // Swallows every Throwable, so startup continues on JVMs without these Apple classes
            // and when any of the reflective calls throws.
            case ignore: Throwable => // ignore
        }
    }
}
