/*
 * Supplies the Swing look for the Visor GUI: a Metal Ocean theme subclass that swaps fonts and
 * menu colors, plus a companion holding the shared colors, sizes, borders, strokes and
 * state-to-color maps that the rest of the UI reads. The theme's getters consult the companion's
 * isUbuntu flag, so the first theme instance forces the whole companion to initialize. That
 * initialization runs top to bottom once, reading UIManager colors from whatever look-and-feel is
 * active at that moment and running an external command to detect Ubuntu. On Ubuntu, every text
 * font getter returns one shared font one point smaller than the system font.
 */
package org.renvano.visor.gui.plaf

import java.awt.{Color, Font, BasicStroke, Toolkit}
import java.io.{InputStreamReader, BufferedReader}
import java.util.{Map => JMap}

import VisorPalette._

import javax.swing.BorderFactory
import javax.swing.UIManager._
import javax.swing.plaf.{ColorUIResource, FontUIResource}
import javax.swing.plaf.metal.OceanTheme

import org.renvano.grid.ggfs.GridGgfsMode._
import org.renvano.grid.util.{GridUtils => U}
import org.renvano.visor.gui.model.VisorTaskSessionState._
import org.renvano.visor.gui.model.VisorTelemetryState._
import org.renvano.visor.utils.VisorDebug

/**
  * Visor theme for Swing UI.
  */
class VisorTheme extends OceanTheme {
    /** Set 1pt smaller font for Ubuntu. */
    private val plainUbFont: FontUIResource = {
        // Calls super.getSystemTextFont rather than the override, because the override would
        // return plainUbFont itself, which is still null while this initializer runs, and
        // f.getSize would then throw. Example: a 12 pt system font yields an 11 pt font of the
        // same family and style.
        if (VisorTheme.isUbuntu) {
            val f = super.getSystemTextFont

            new FontUIResource(f.deriveFont(f.getStyle, f.getSize - 1))
        }
        else
            // The null here is never returned by the getters below, since each checks isUbuntu
            // again before using plainUbFont.
            null
    }

    /**
     * All four text font getters return the same instance on Ubuntu, so control, system, user and
     * menu text share one size there; elsewhere each falls back to the Ocean default.
     */
    override def getControlTextFont: FontUIResource =
        if (VisorTheme.isUbuntu) plainUbFont else super.getControlTextFont

    override def getSystemTextFont: FontUIResource =
        if (VisorTheme.isUbuntu) plainUbFont else super.getSystemTextFont

    override def getUserTextFont: FontUIResource =
        if (VisorTheme.isUbuntu) plainUbFont else super.getUserTextFont

    override def getMenuTextFont: FontUIResource =
        if (VisorTheme.isUbuntu) plainUbFont else super.getMenuTextFont

    override def getMenuBackground: ColorUIResource = getWhite

    /**
     * Menu selection uses the same ColorUIResource instances as table, list and combo selection in
     * the companion, so changing DEFAULT_SELECTION_BG_COLOR or DEFAULT_SELECTION_FG_COLOR recolors
     * all of them together.
     */
    override def getMenuSelectedBackground: ColorUIResource = VisorTheme.DEFAULT_SELECTION_BG_COLOR

    override def getSeparatorForeground: ColorUIResource = new ColorUIResource(LIGHT_GRAY)

    override def getMenuSelectedForeground: ColorUIResource = VisorTheme.DEFAULT_SELECTION_FG_COLOR
}

/**
  * Companion object.
  */
object VisorTheme {
    final val AGENDA_COLOR_STR = "#666666"
    final val HIGHLIGHT_BORDER_STYLE = 10000000
    final val BUTTON_HEIGHT = 22
    final val BUTTON_HOT_KEY_GAP = 5
    final val COMBO_HEIGHT = 22
    final val OVERLAY_MESSAGE_BORDER_WIDTH = 1
    final val MENU_ITEM_HOT_KEY_GAP = 4
    final val MIN_TEXT_FIELD_HEIGHT = 22
    final val SPAN_CHOOSER_HEIGHT = 18
    final val VALUE_LABEL_HEIGHT = 24

    /**
     * Wrapping in ColorUIResource marks a color as installed by the look-and-feel, which Swing UI
     * delegates may replace when the look-and-feel changes, unlike a plain Color set by
     * application code.
     */
    private def newColorUIResource(c: Color) = new ColorUIResource(c)

    /**
     * Reads a UIManager default and casts it to Color; a missing key yields null, and a non-Color
     * value throws ClassCastException. The value is captured once, so later look-and-feel changes
     * do not update these fields.
     */
    private def getUiColor(name: String) = get(name).asInstanceOf[Color]

    /** Look-and-feel and selection colors. */
    val PLAF_TABLE_FG_COLOR = getUiColor("Table.foreground")
    val PLAF_COMBO_BOX_BG_COLOR = getUiColor("ComboBox.background")
    val PLAF_COMBO_BOX_FG_COLOR = getUiColor("ComboBox.foreground")
    val PLAF_PANEL_BG_COLOR = getUiColor("Panel.background")
    val PLAF_LABEL_FG_COLOR = getUiColor("Label.foreground")
    val PLAF_LABEL_BG_COLOR = getUiColor("Label.background")
    /**
     * These two values are the base that the table, list, combo box, menu and text-field selection
     * colors below alias, so they must stay declared before those aliases.
     */
    val DEFAULT_SELECTION_BG_COLOR = newColorUIResource(GRAY)
    val DEFAULT_SELECTION_FG_COLOR = newColorUIResource(WHITE)
    val DEFAULT_TEXT_SELECTION_BG_COLOR = newColorUIResource(MEDIUM_PURPLE)
    /**
     * Even and odd rows are both white, so tables show no row striping; giving one a different
     * palette color enables it.
     */
    val TABLE_BG_EVEN_COLOR = WHITE
    val TABLE_BG_ODD_COLOR = WHITE
    /**
     * Aliases share the same object rather than copying it, so identity comparisons between
     * selection colors succeed.
     */
    val TABLE_SEL_BG_COLOR = DEFAULT_SELECTION_BG_COLOR
    val TABLE_SEL_FG_COLOR = DEFAULT_SELECTION_FG_COLOR
    val TABLE_SEL_BG_INACTIVE_COLOR = VERY_LIGHT_GRAY
    val TABLE_SEL_FG_INACTIVE_COLOR = DARKER_GREY
    val TABLE_GRID_COLOR = VERY_LIGHT_GRAY
    val LIST_SEL_BG_COLOR = DEFAULT_SELECTION_BG_COLOR
    val LIST_SEL_FG_COLOR = DEFAULT_SELECTION_FG_COLOR
    val COMBO_BOX_SEL_BG_COLOR = DEFAULT_SELECTION_BG_COLOR
    val COMBO_BOX_SEL_FG_COLOR = DEFAULT_SELECTION_FG_COLOR
    val COMBO_BOX_POPUP_BORDER_COLOR = LIGHT_GRAY
    val COMBO_BOX_TEXT_FIELD_BORDER_COLOR = LIGHT_GRAY
    val MENU_ITEM_SEL_BG_COLOR = DEFAULT_SELECTION_BG_COLOR
    val MENU_ITEM_BORDER_COLOR = LIGHT_GRAY
    val TEXT_FIELD_SEL_BG_COLOR = DEFAULT_TEXT_SELECTION_BG_COLOR
    val TEXT_FIELD_SEL_FG_COLOR = DEFAULT_SELECTION_FG_COLOR
    val TEXT_AREA_SEL_BG_COLOR = DEFAULT_TEXT_SELECTION_BG_COLOR
    val TEXT_AREA_SEL_FG_COLOR = DEFAULT_SELECTION_FG_COLOR
    val PASSWORD_FIELD_SEL_BG_COLOR = DEFAULT_TEXT_SELECTION_BG_COLOR
    val PASSWORD_FIELD_SEL_FG_COLOR = DEFAULT_SELECTION_FG_COLOR
    val FORMATTED_TEXT_FIELD_SEL_BG_COLOR = DEFAULT_TEXT_SELECTION_BG_COLOR
    val FORMATTED_TEXT_FIELD_SEL_FG_COLOR = DEFAULT_SELECTION_FG_COLOR

    /** Tooltip colors. */
    val TOOLTIP_BACKGROUND_COLOR = newColorUIResource(LIGHT_YELLOW)
    val TOOLTIP_FOREGROUND_INACTIVE_COLOR = DARK_GRAY
    val TOOLTIP_FOREGROUND_COLOR = DARK_GRAY
    val TOOLTIP_BORDER_COLOR = OLIVE

    /** Highlight colors. */
    val FILTER_HIGHLIGHT_FG_COLOR = PLAF_LABEL_FG_COLOR
    /**
     * Object vals are initialized in declaration order; FILTER_HIGHLIGHT_FG_COLOR just above
     * depends on PLAF_LABEL_FG_COLOR being declared earlier, and a reference to a later val would
     * read null.
     */
    val FILTER_HIGHLIGHT_BG_COLOR = newColorUIResource(LIGHT_BLUE)
    val FILTER_HIGHLIGHT_BORDER_COLOR = newColorUIResource(LIGHT_VIOLET)
    val FILTER_HIGHLIGHT_BORDER_OPAQUE_COLOR = newColorUIResource(VIOLET)
    /**
     * Reuses the tooltip background instance for the cursor search background, so the two stay
     * identical.
     */
    val CURSOR_SEARCH_BG = TOOLTIP_BACKGROUND_COLOR
    val CURSOR_SEARCH_BORDER_COLOR = newColorUIResource(LIGHT_SPRING_GREEN)

    val WAVE_COLOR = newColorUIResource(RED)
    val DIALOG_BANNER_COLOR = WHITE

    /** Other colors. */
    val POPUP_MENU_BORDER_COLOR = LIGHT_GRAY
    val TEXT_FIELD_BORDER_COLOR = LIGHT_GRAY
    val TAB_CLOSE_BUTTON_ROLL_OVER_COLOR = RED
    val TAB_CLOSE_BUTTON_PRESSED_COLOR = BLACK
    val TAB_CLOSE_BUTTON_COLOR = LIGHT_GRAY

    /** Tabbed pane colors. */
    val TABBED_PANE_BORDER_HIGHLIGHT_COLOR = newColorUIResource(LIGHT_GRAY)
    val TABBED_PANE_CONTENT_AREA_COLOR = newColorUIResource(VERY_LIGHT_GRAY)
    val TABBED_PANE_DARK_SHADOW_COLOR = newColorUIResource(LIGHT_GRAY)

    val SPLIT_PANE_DIVIDER_DRAGGING_COLOR = GRAY
    val VALUE_LABEL_BACKGROUND_COLOR = WHITE
    val SPINNER_BACKGROUND_COLOR = WHITE
    val SPINNER_FOREGROUND_COLOR = BLACK
    val SPINNER_DISABLED_BACKGROUND_COLOR = VERY_LIGHT_GRAY
    val SPINNER_DISABLED_FOREGROUND_COLOR =  GRAY
    val SPINNER_INVALID_BACKGROUND_COLOR = WHITE
    val SPINNER_INVALID_FOREGROUND_COLOR =  LIGHT_GRAY;
    val TAB_HEADER_LABEL_BACKGROUND_COLOR = LIGHT_BLUE
    val TAB_HEADER_LABEL_BORDER_COLOR = LIGHT_STEEL_BLUE;

    /** Overlay message colors. */
    val OVERLAY_MESSAGE_BACKGROUND_COLOR = VERY_LIGHT_GRAY
    val OVERLAY_MESSAGE_FOREGROUND_COLOR = DARK_GRAY
    val OVERLAY_MESSAGE_BORDER_COLOR = LIGHT_GRAY

    /** Status bar colors. */
    val STATUS_BAR_BORDER_COLOR = LIGHT_GRAY

    /** Memory Bar colors. */
    val MEMORY_BAR_FOREGROUND_COLOR = LIGHT_PALE_GREEN
    val MEMORY_BAR_BACKGROUND_COLOR = WHITE
    val MEMORY_BAR_BORDER_COLOR = LIGHT_GRAY
    val MEMORY_BAR_FONT_COLOR = DARK_GRAY

    /** Border colors. */
    val TITLE_BORDER_COLOR = LIGHT_GRAY
    val BUTTON_BORDER_COLOR = LIGHT_GRAY
    val BUTTON_HOT_KEY_COLOR = DARKER_GREY
    val DEFAULT_BUTTON_BORDER_COLOR = GRAY
    val BUTTON_DISABLED_TOOLBAR_BORDER_BACKGROUND_COLOR = newColorUIResource(LIGHT_GRAY)
    val BUTTON_TOOLBAR_BORDER_BACKGROUND_COLOR = newColorUIResource(LIGHT_GRAY)
    val SHADOW_BORDER_COLOR = VERY_LIGHT_GRAY2
    val SHADOW_FILL_COLOR = GAINSBORO

    /** Separator colors. */
    val SEPARATOR_COLOR = LIGHT_GRAY
    val SEPARATOR_GRADIENT_COLOR = LIGHT_GRAY

    /** Monitoring events colors. */
    val EVENT_INFO_COLOR = BLUE
    val EVENT_WARNING_COLOR = YELLOW
    val EVENT_ERROR_COLOR = LIGHT_RED

    /** Tasks sessions colors. */
    val TASK_SESSION_STARTED_COLOR = GREEN
    val TASK_SESSION_FINISHED_COLOR = BLUE
    val TASK_SESSION_TIMEDOUT_COLOR = LIGHT_GRAY
    val TASK_SESSION_FAILED_COLOR = LIGHT_RED
    val TASK_SESSION_UNDEFINED_COLOR = ORANGE

    /** GGFS modes colors. */
    val GGFS_MODE_PRIMARY_COLOR = GREEN
    val GGFS_MODE_PROXY_COLOR = BLUE
    val GGFS_MODE_DUAL_SYNC_COLOR = LIGHT_GRAY
    val GGFS_MODE_DUAL_ASYNC_COLOR = ORANGE

    /** Chart series colors. */
    val CACHE_HIT_RATIO_SERIES_COLOR = BROWN
    val CACHE_MISS_RATIO_SERIES_COLOR = ORANGE
    val CACHE_READ_RATIO_SERIES_COLOR = LIGHT_OLIVE
    val CACHE_WRITE_RATIO_SERIES_COLOR = LEMON_CHIFFON
    val CACHE_COMMIT_RATIO_SERIES_COLOR = BRIGHT_PINK
    val CACHE_ROLLBACK_RATIO_SERIES_COLOR = PALE_GREEN
    val COMMITTED_HEAP_SERIES_GRADIENT_START_COLOR = ORANGE
    val COMMITTED_HEAP_SERIES_GRADIENT_END_COLOR = CORN_SILK
    val COMMITTED_HEAP_SERIES_COLOR = NAVAJO_WHITE
    val CPU_USAGE_SERIES_COLOR = LIGHT_SKY_BLUE
    val GC_CPU_USAGE_SERIES_COLOR = ORCHID
    val MAX_HEAP_SERIES_COLOR = PINK
    val JOB_ACTIVE_CURRENT_COUNT_SERIES_COLOR = LIGHT_OLIVE
    val JOB_ACTIVE_AVERAGE_COUNT_SERIES_COLOR = LIGHT_SKY_BLUE
    val JOB_ACTIVE_MAX_COUNT_SERIES_COLOR = ORANGE
    val JOB_CURRENT_EXECUTION_TIME_SERIES_COLOR = LIGHT_OLIVE
    val JOB_AVERAGE_EXECUTION_TIME_SERIES_COLOR = LIGHT_SKY_BLUE
    val JOB_MAX_EXECUTION_TIME_SERIES_COLOR = ORANGE
    val JOB_CURRENT_WAIT_TIME_SERIES_COLOR = PINK
    val JOB_AVERAGE_WAIT_TIME_SERIES_COLOR = ORCHID
    val JOB_MAX_WAIT_TIME_SERIES_COLOR = MAROON
    val JOB_WAITING_CURRENT_COUNT_SERIES_COLOR = PINK
    val JOB_WAITING_AVERAGE_COUNT_SERIES_COLOR = ORCHID
    val JOB_WAITING_MAX_COUNT_SERIES_COLOR = MAROON
    val TAKEN_HEAP_SERIES_COLOR = ORANGE
    val USED_HEAP_SERIES_LINE_COLOR = LIGHT_OLIVE
    val USED_HEAP_SERIES_FILL_COLOR = LIGHT_OLIVE_2
    val GGFS_TOTAL_CAPACITY_SERIES_COLOR = PINK
    val GGFS_USED_SPACE_SERIES_COLOR = LIGHT_OLIVE
    val GGFS_FREE_SPACE_SERIES_COLOR = LIGHT_SKY_BLUE
    val FS_READ_THROUGHPUT_SERIES_COLOR = ORANGE
    val FS_WRITE_THROUGHPUT_SERIES_COLOR = ORCHID
    val FS_DIRECTORIES_SERIES_COLOR = ORANGE
    val FS_FILES_SERIES_COLOR = ORCHID
    val FS_FILES_FOR_READ_SERIES_COLOR = PINK
    val FS_FILES_FOR_WRITE_SERIES_COLOR = LEMON_CHIFFON

    /** Links colors. */
    val LINK_NORMAL_COLOR = DIM_GRAY
    val LINK_HOVER_COLOR = DARK_BLUE
    val LINK_ACTION_COLOR = MAGENTA

    /** Chart crosshair color. */
    val CROSSHAIR_COLOR = LIGHT_GRAY

    /** Filter field colors. */
    val FILTER_NO_MATCH_BG_COLOR = newColorUIResource(PINK)

    /** Progress bar colors. */
    val PROGRESS_BAR_BACKGROUND = WHITE
    val PROGRESS_BAR_FOREGROUND = LIGHT_STEEL_BLUE
    val PROGRESS_BAR_BORDER_FG = LIGHT_GRAY

    /** Color check box border colors. */
    val COLOR_CHECK_BOX_SELECTED_BORDER_COLOR = GRAY

    /** Folder panel colors. */
    val FOLDER_PANEL_ACTIVE_LABEL_BORDER_COLOR = RED
    val FOLDER_PANEL_ACTIVE_LABEL_BACKGROUND_COLOR = LIGHT_RED
    val FOLDER_PANEL_ACTIVE_LABEL_FOREGROUND_COLOR = WHITE

    /** New Version label border color in about dialog. */
    val ABOUT_DIALOG_NEW_VERSION_LABEL_BORDER_COLOR = YELLOW

    val STREAMERS_ACTIVE_CURRENT_COUNT_SERIES_COLOR = LIGHT_OLIVE
    val STREAMERS_ACTIVE_MAX_COUNT_SERIES_COLOR = ORANGE
    val STREAMERS_WAITING_CURRENT_COUNT_SERIES_COLOR = PINK
    val STREAMERS_WAITING_MAX_COUNT_SERIES_COLOR = MAROON
    val STREAMERS_MIN_EXECUTION_TIME_SERIES_COLOR = LIGHT_OLIVE
    val STREAMERS_AVERAGE_EXECUTION_TIME_SERIES_COLOR = LIGHT_SKY_BLUE
    val STREAMERS_MAX_EXECUTION_TIME_SERIES_COLOR = ORANGE
    val STREAMERS_MIN_WAITING_TIME_SERIES_COLOR = PINK
    val STREAMERS_AVERAGE_WAITING_TIME_SERIES_COLOR = ORCHID
    val STREAMERS_MAX_WAITING_TIME_SERIES_COLOR = MAROON
    val STREAMERS_LOAD_SERIES_COLOR = GREEN
    val STREAMERS_THROUGHPUT_SERIES_COLOR = BROWN
    val STREAMERS_FAILURES_SERIES_COLOR = ORANGE

    /** GGFS profiler bar color. */
    val GGFS_PROFILER_BAR_COLOR = LIGHT_BLUE

    /**
     * Each event border is a 5 px solid stripe on the left side only, with top, bottom and right
     * set to 0, colored by the matching event color above.
     */
    val EVENT_INFO_BORDER = BorderFactory.createMatteBorder(0, 5, 0, 0, EVENT_INFO_COLOR)
    val EVENT_WARNING_BORDER = BorderFactory.createMatteBorder(0, 5, 0, 0, EVENT_WARNING_COLOR)
    val EVENT_ERROR_BORDER = BorderFactory.createMatteBorder(0, 5, 0, 0, EVENT_ERROR_COLOR)
    /**
     * Insets are top 1, left 5, bottom 5, right 5, giving less space above the content than at its
     * sides and bottom.
     */
    val TITLE_BORDER_EMPTY_BORDER = BorderFactory.createEmptyBorder(1, 5, 5, 5)
    /**
     * Style 0 is Font.PLAIN; the size is 13 points in the logical monospaced family.
     */
    val MONO_SPACED_FONT = new Font(Font.MONOSPACED, 0, 13)
    val STROKE_0_5 = new BasicStroke(0.5f)
    val STROKE_1_0 = new BasicStroke(1.0f)
    val STROKE_2_0 = new BasicStroke(2.0f)
    /**
     * The standard AWT desktop property holds the platform's text antialiasing rendering hints;
     * when the toolkit does not provide it the cast yields null, so callers need a null check
     * before applying these hints.
     */
    val HINTS = Toolkit.getDefaultToolkit.getDesktopProperty("awt.font.desktophints").asInstanceOf[JMap[_, _]]

    /** Map of tasks sessions colors. */
    val TASKS_SESSIONS_COLOR_SCHEME = Map(
        STARTED -> TASK_SESSION_STARTED_COLOR,
        FINISHED -> TASK_SESSION_FINISHED_COLOR,
        TIMEDOUT -> TASK_SESSION_TIMEDOUT_COLOR,
        FAILED -> TASK_SESSION_FAILED_COLOR,
        UNDEFINED -> TASK_SESSION_UNDEFINED_COLOR
    )

    /** Shortcuts for tasks sessions names to be used in cramped spaces. */
    val TASKS_SESSIONS_SHORT_NAMES = Map(
        STARTED -> "St",
        FINISHED -> "Fi",
        TIMEDOUT -> "Ti",
        FAILED -> "Fa",
        UNDEFINED -> "Na"
    )

    /** Map of GGFS modes colors. */
    val GGFS_MODES_COLOR_SCHEME = Map(
        PRIMARY -> GGFS_MODE_PRIMARY_COLOR,
        PROXY -> GGFS_MODE_PROXY_COLOR,
        DUAL_SYNC -> GGFS_MODE_DUAL_SYNC_COLOR,
        DUAL_ASYNC -> GGFS_MODE_DUAL_ASYNC_COLOR
    )

    /** Shortcuts for GGFS modes names to be used in cramped spaces. */
    val GGFS_MODES_SHORT_NAMES = Map(
        PRIMARY -> "Pr",
        PROXY -> "Px",
        DUAL_SYNC -> "Ds",
        DUAL_ASYNC -> "Da"
    )

    /** Map of telemetry state colors. */
    val TELEMETRY_COLOR_SCHEME = Map(
        STATE_WHITE -> LIGHT_GRAY,
        STATE_GREEN -> GREEN,
        STATE_GRACE -> YELLOW,
        STATE_RED -> LIGHT_RED
    )

    /**
      * Detects whether application is running under Ubuntu.
      *
      * @return Returns whether running under Ubuntu.
      */
    val isUbuntu: Boolean = {
        // Evaluated once when the companion initializes. Detection runs only on Linux and only
        // when the VISOR_UBUNTU_NO_FONT_FIX system property is absent; setting it to any value,
        // even empty, turns the font adjustment off.
        if (U.isLinux && System.getProperty("VISOR_UBUNTU_NO_FONT_FIX") == null) {
            try {
                // The kernel version string from uname -v is the source of the check; the match
                // below ignores case.
                val p = Runtime.getRuntime.exec("uname -v")

                try {
                    val reader = new BufferedReader(new InputStreamReader(p.getInputStream))

                    // Only the first output line is inspected; a process that prints nothing gives
                    // null here.
                    val line = reader.readLine()

                    // Null output counts as not Ubuntu rather than throwing.
                    line != null && line.toLowerCase.contains("ubuntu")
                } finally {
                    // The process is destroyed in finally, so it is ended whether the read
                    // succeeds or throws.
                    p.destroy()
                }
            }
            catch {
                // Any failure, such as the command not being found, prints a stack trace and falls
                // back to false, so the theme keeps the default Ocean fonts instead of failing
                // startup.
                case e: Throwable =>
                    VisorDebug.printStackTrace(e)

                    false
            }
        }
        else
            // Non-Linux systems and runs with the opt-out property set report false without
            // starting a process.
            false
    }
}
