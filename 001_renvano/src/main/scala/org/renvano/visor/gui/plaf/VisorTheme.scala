/*
 * Defines the Visor GUI's Swing appearance. A Metal OceanTheme subclass replaces the text fonts
 * with one slightly smaller font on Ubuntu and sets menu and separator colors. A companion object
 * holds shared colors, borders, sizes, strokes, icons and per-state lookup maps that other GUI
 * code reads. The object's vals are built in declaration order on first access, which reads the
 * installed UIManager defaults, loads icons and, on Linux, may run uname. Constructing the theme
 * reads VisorTheme.isUbuntu, so it triggers all of that. Composite borders must stay below the
 * colors and borders they use, or they would see null.
 */
package org.renvano.visor.gui.plaf

import java.awt._
import java.io.{BufferedReader, InputStreamReader}
import javax.swing._
import javax.swing.border.{Border, CompoundBorder, MatteBorder}
import javax.swing.plaf.metal.OceanTheme
import javax.swing.plaf.{ColorUIResource, FontUIResource}

import com.jidesoft.swing.{JideTitledBorder, PartialLineBorder}
import org.renvano.grid.ggfs.GridGgfsMode
import org.renvano.grid.util.GridUtils._
import org.renvano.visor.gui.common.borders.VisorScrollPaneBorder
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.model.data.{VisorEventKind, VisorTelemetryState, VisorTaskSessionState}
import org.renvano.visor.gui.model.data.VisorEventKind._
import org.renvano.visor.gui.model.data.VisorTaskSessionState._
import org.renvano.visor.utils.VisorDebug

/**
 * Visor theme.
 *
 */
final class VisorTheme extends OceanTheme {
    // On Ubuntu: system font reduced by one point.
    private val plainUbFont =
        // Evaluated once per theme instance, during construction. On Ubuntu the font is the
        // inherited system text font made one point smaller, with the same family and style: a 12
        // point font becomes 11. The four text font getters below then all return this one shared
        // instance instead of the inherited values.
        if (VisorTheme.isUbuntu)
            // Wrapping in FontUIResource marks the font as supplied by the look and feel. Swing
            // may then replace it when the look and feel is reinstalled, whereas fonts set
            // directly by application code are kept.
            new FontUIResource({
                // super is called explicitly so that the inherited font is read. The overridden
                // getSystemTextFont would return plainUbFont itself on Ubuntu, and that field is
                // not yet assigned at this point.
                val f = super.getSystemTextFont

                // deriveFont with a style and a size keeps the style and sets the new size. The
                // Int from getSize - 1 widens to the float size argument.
                f.deriveFont(f.getStyle, f.getSize - 1)
            })
        else
            // The field is null only off Ubuntu, where every getter below takes the super branch
            // and does not read it.
            null

    /** @inheritdoc */
    override def getControlTextFont(): FontUIResource = if (VisorTheme.isUbuntu) plainUbFont else super.getControlTextFont

    /** @inheritdoc */
    override def getSystemTextFont(): FontUIResource = if (VisorTheme.isUbuntu) plainUbFont else super.getSystemTextFont

    /** @inheritdoc */
    override def getUserTextFont(): FontUIResource = if (VisorTheme.isUbuntu) plainUbFont else super.getUserTextFont

    /** @inheritdoc */
    override def getMenuTextFont(): FontUIResource = if (VisorTheme.isUbuntu) plainUbFont else super.getMenuTextFont

    /** @inheritdoc */
    override def getMenuBackground() = getWhite

    /** @inheritdoc */
    override def getMenuSelectedBackground() = VisorTheme.DEFAULT_SELECTION_BG_COLOR

    /** @inheritdoc */
    override def getSeparatorForeground() = new ColorUIResource(VisorPalette.LIGHT_GRAY)

    /** @inheritdoc */
    override def getMenuSelectedForeground() = VisorTheme.DEFAULT_SELECTION_FG_COLOR
}

/**
 * Visor theme.
 *
 */
object VisorTheme {
    /**
     * Wraps a palette color in ColorUIResource so that, once installed as a look-and-feel default,
     * it is recognised as theme-supplied and replaced when the look and feel changes, unlike a
     * plain Color.
     */
    private def r(c: Color): ColorUIResource = new ColorUIResource(c)

    /**
     * Reads a color from the UIManager defaults installed at the moment this object is first
     * initialized. A missing key yields null, and a value that is not a Color fails the cast with
     * ClassCastException.
     */
    private def uc(name: String): Color = UIManager.get(name).asInstanceOf[Color]

    /**
     * The PLAF_* values are snapshots read once. Installing another look and feel later does not
     * refresh them.
     */
    final val PLAF_TABLE_FG_COLOR: Color = uc("Table.foreground")

    final val PLAF_COMBO_BOX_BG_COLOR: Color = uc("ComboBox.background")

    final val PLAF_COMBO_BOX_FG_COLOR: Color = uc("ComboBox.foreground")

    final val PLAF_PANEL_BG_COLOR: Color = uc("Panel.background")

    final val PLAF_LABEL_FG_COLOR: Color = uc("Label.foreground")

    final val PLAF_LABEL_BG_COLOR: Color = uc("Label.background")

    /**
     * Shared selection pair: gray background, white text. The table, list, combo box and menu item
     * selection constants below refer to these same instances, so changing this line recolors
     * every one of them.
     */
    final val DEFAULT_SELECTION_BG_COLOR: ColorUIResource = r(VisorPalette.GRAY)

    final val DEFAULT_SELECTION_FG_COLOR: ColorUIResource = r(VisorPalette.WHITE)

    /**
     * Text fields, text areas, password fields and formatted fields use this separate background
     * while keeping the shared white selection foreground.
     */
    final val DEFAULT_TEXT_SELECTION_BG_COLOR: ColorUIResource = r(VisorPalette.MEDIUM_PURPLE)

    /**
     * Even and odd rows hold the same white, so alternate rows look alike.
     */
    final val TABLE_BG_EVEN_COLOR: Color = VisorPalette.WHITE

    final val TABLE_BG_ODD_COLOR: Color = VisorPalette.WHITE

    final val TABLE_SEL_BG_COLOR: ColorUIResource = DEFAULT_SELECTION_BG_COLOR

    final val TABLE_SEL_FG_COLOR: ColorUIResource = DEFAULT_SELECTION_FG_COLOR

    /**
     * The inactive selection pair uses a very light gray background with darker gray text, unlike
     * the gray and white active pair. The grid lines share the same very light gray.
     */
    final val TABLE_SEL_BG_INACTIVE_COLOR: Color = VisorPalette.VERY_LIGHT_GRAY

    final val TABLE_SEL_FG_INACTIVE_COLOR: Color = VisorPalette.DARKER_GREY

    final val TABLE_GRID_COLOR: Color = VisorPalette.VERY_LIGHT_GRAY

    final val LIST_SEL_BG_COLOR: ColorUIResource = DEFAULT_SELECTION_BG_COLOR

    final val LIST_SEL_FG_COLOR: ColorUIResource = DEFAULT_SELECTION_FG_COLOR

    final val COMBO_BOX_SEL_BG_COLOR: ColorUIResource = DEFAULT_SELECTION_BG_COLOR

    final val COMBO_BOX_SEL_FG_COLOR: ColorUIResource = DEFAULT_SELECTION_FG_COLOR

    final val COMBO_BOX_DISABLED_FG_COLOR: Color = VisorPalette.GRAY

    final val COMBO_BOX_POPUP_BORDER_COLOR: Color = VisorPalette.LIGHT_GRAY

    final val COMBO_BOX_BORDER_COLOR: Color = VisorPalette.LIGHT_GRAY

    final val MENU_ITEM_SEL_BG_COLOR: ColorUIResource = DEFAULT_SELECTION_BG_COLOR

    final val MENU_ITEM_BORDER_COLOR: Color = VisorPalette.LIGHT_GRAY

    final val MENU_ITEM_CHECK_COLOR: Color = VisorPalette.BLACK

    final val TEXT_FIELD_SEL_BG_COLOR: ColorUIResource = DEFAULT_TEXT_SELECTION_BG_COLOR

    final val TEXT_FIELD_SEL_FG_COLOR: ColorUIResource = DEFAULT_SELECTION_FG_COLOR

    final val TEXT_AREA_SEL_BG_COLOR: ColorUIResource = DEFAULT_TEXT_SELECTION_BG_COLOR

    final val TEXT_AREA_SEL_FG_COLOR: ColorUIResource = DEFAULT_SELECTION_FG_COLOR

    final val PASSWORD_FIELD_SEL_BG_COLOR: ColorUIResource = DEFAULT_TEXT_SELECTION_BG_COLOR

    final val PASSWORD_FIELD_SEL_FG_COLOR: ColorUIResource = DEFAULT_SELECTION_FG_COLOR

    final val FORMATTED_TEXT_FIELD_SEL_BG_COLOR: ColorUIResource = DEFAULT_TEXT_SELECTION_BG_COLOR

    final val FORMATTED_TEXT_FIELD_SEL_FG_COLOR: ColorUIResource = DEFAULT_SELECTION_FG_COLOR

    /**
     * Held as ColorUIResource, unlike the tooltip foreground and border colors, which are plain
     * Color. CURSOR_SEARCH_BG below reuses this very instance.
     */
    final val TOOLTIP_BACKGROUND_COLOR: ColorUIResource = r(VisorPalette.LIGHT_YELLOW)

    final val TOOLTIP_FOREGROUND_INACTIVE_COLOR: Color = VisorPalette.DARK_GRAY

    final val TOOLTIP_FOREGROUND_COLOR: Color = VisorPalette.DARK_GRAY

    final val TOOLTIP_BORDER_COLOR: Color = VisorPalette.OLIVE

    /**
     * Reuses the label foreground taken from UIManager, so it is null when the installed defaults
     * have no Label.foreground.
     */
    final val FILTER_HIGHLIGHT_FG_COLOR: Color = PLAF_LABEL_FG_COLOR

    final val FILTER_HIGHLIGHT_BG_COLOR: ColorUIResource = r(VisorPalette.LIGHT_BLUE)

    final val FILTER_HIGHLIGHT_BORDER_COLOR: ColorUIResource = r(VisorPalette.LIGHT_VIOLET)

    final val FILTER_HIGHLIGHT_BORDER_OPAQUE_COLOR: ColorUIResource = r(VisorPalette.VIOLET)

    /**
     * Same object as the tooltip background. The type is inferred as ColorUIResource.
     */
    final val CURSOR_SEARCH_BG = TOOLTIP_BACKGROUND_COLOR

    final val CURSOR_SEARCH_BORDER_COLOR = r(VisorPalette.LIGHT_SPRING_GREEN)

    final val WAVE_COLOR: ColorUIResource = r(VisorPalette.RED)

    final val DIALOG_BANNER_COLOR: Color = VisorPalette.WHITE

    final val POPUP_MENU_BORDER_COLOR: Color = VisorPalette.LIGHT_GRAY

    final val TEXT_FIELD_BORDER_COLOR: Color = VisorPalette.LIGHT_GRAY

    final val TAB_CLOSE_BUTTON_ROLL_OVER_COLOR: Color = VisorPalette.RED

    final val TAB_CLOSE_BUTTON_PRESSED_COLOR: Color = VisorPalette.BLACK

    final val TAB_CLOSE_BUTTON_COLOR: Color = VisorPalette.LIGHT_GRAY

    final val TABBED_PANE_BORDER_HIGHLIGHT_COLOR: ColorUIResource = r(VisorPalette.LIGHT_GRAY)

    final val TABBED_PANE_CONTENT_AREA_COLOR: ColorUIResource = r(VisorPalette.VERY_LIGHT_GRAY)

    final val TABBED_PANE_DARK_SHADOW_COLOR: ColorUIResource = r(VisorPalette.LIGHT_GRAY)

    final val SPLIT_PANE_DIVIDER_DRAGGING_COLOR: Color = VisorPalette.GRAY

    final val VALUE_LABEL_BACKGROUND_COLOR: Color = VisorPalette.WHITE

    final val SPINNER_BACKGROUND_COLOR: Color = VisorPalette.WHITE

    final val SPINNER_FOREGROUND_COLOR: Color = VisorPalette.BLACK

    final val SPINNER_DISABLED_BACKGROUND_COLOR: Color = VisorPalette.VERY_LIGHT_GRAY

    final val SPINNER_DISABLED_FOREGROUND_COLOR: Color = VisorPalette.GRAY

    final val SPINNER_INVALID_BACKGROUND_COLOR: Color = VisorPalette.WHITE

    final val SPINNER_INVALID_FOREGROUND_COLOR: Color = VisorPalette.LIGHT_GRAY

    final val TAB_HEADER_LABEL_BACKGROUND_COLOR: Color = VisorPalette.LIGHT_BLUE

    final val TAB_HEADER_LABEL_BORDER_COLOR: Color = VisorPalette.LIGHT_STEEL_BLUE

    final val OVERLAY_MESSAGE_BACKGROUND_COLOR: Color = VisorPalette.VERY_LIGHT_GRAY

    final val OVERLAY_MESSAGE_FOREGROUND_COLOR: Color = VisorPalette.DARK_GRAY

    final val OVERLAY_MESSAGE_BORDER_COLOR: Color = VisorPalette.LIGHT_GRAY

    final val STATUS_BAR_BORDER_COLOR: Color = VisorPalette.LIGHT_GRAY

    final val MEMORY_BAR_FOREGROUND_COLOR: Color = VisorPalette.LIGHT_PALE_GREEN

    final val MEMORY_BAR_BACKGROUND_COLOR: Color = VisorPalette.WHITE

    final val MEMORY_BAR_BORDER_COLOR: Color = VisorPalette.LIGHT_GRAY

    final val MEMORY_BAR_FONT_COLOR: Color = VisorPalette.DARK_GRAY

    final val TITLE_BORDER_COLOR: Color = VisorPalette.LIGHT_GRAY

    final val BUTTON_BORDER_COLOR: Color = VisorPalette.LIGHT_GRAY

    final val BUTTON_HOT_KEY_COLOR: Color = VisorPalette.DARKER_GREY

    final val DEFAULT_BUTTON_BORDER_COLOR: Color = VisorPalette.GRAY

    final val BUTTON_DISABLED_TOOLBAR_BORDER_BACKGROUND_COLOR: ColorUIResource = r(VisorPalette.LIGHT_GRAY)

    final val BUTTON_TOOLBAR_BORDER_BACKGROUND_COLOR: ColorUIResource = r(VisorPalette.LIGHT_GRAY)

    final val FRAME_BORDER_COLOR: Color = VisorPalette.VERY_LIGHT_GRAY2

    final val SHADOW_FILL_COLOR: Color = VisorPalette.GAINSBORO

    final val SEPARATOR_COLOR: Color = VisorPalette.LIGHT_GRAY

    final val SEPARATOR_GRADIENT_COLOR: Color = VisorPalette.LIGHT_GRAY

    /**
     * These five task session colors are gathered into TASKS_SESSIONS_COLOR_SCHEME and, through
     * it, into the stripe borders.
     */
    final val TASK_SESSION_STARTED_COLOR: Color = VisorPalette.GREEN

    final val TASK_SESSION_FINISHED_COLOR: Color = VisorPalette.BLUE

    final val TASK_SESSION_TIMEDOUT_COLOR: Color = VisorPalette.LIGHT_GRAY

    final val TASK_SESSION_FAILED_COLOR: Color = VisorPalette.LIGHT_RED

    final val TASK_SESSION_UNDEFINED_COLOR: Color = VisorPalette.ORANGE

    /**
     * The four GGFS mode colors are gathered into GGFS_MODES_COLOR_SCHEME the same way.
     */
    final val GGFS_MODE_PRIMARY_COLOR: Color = VisorPalette.GREEN

    final val GGFS_MODE_PROXY_COLOR: Color = VisorPalette.BLUE

    final val GGFS_MODE_DUAL_SYNC_COLOR: Color = VisorPalette.LIGHT_GRAY

    final val GGFS_MODE_DUAL_ASYNC_COLOR: Color = VisorPalette.ORANGE

    /**
     * Chart series colors. The same palette entries repeat across groups; for example, cache hit
     * ratio and cache size both use brown.
     */
    final val CACHE_HIT_RATIO_SERIES_COLOR: Color = VisorPalette.BROWN

    final val CACHE_MISS_RATIO_SERIES_COLOR: Color = VisorPalette.ORANGE

    final val CACHE_READ_RATIO_SERIES_COLOR: Color = VisorPalette.LIGHT_OLIVE

    final val CACHE_WRITE_RATIO_SERIES_COLOR: Color = VisorPalette.LEMON_CHIFFON

    final val CACHE_COMMIT_RATIO_SERIES_COLOR: Color = VisorPalette.BRIGHT_PINK

    final val CACHE_ROLLBACK_RATIO_SERIES_COLOR: Color = VisorPalette.PALE_GREEN

    final val CACHE_SIZE_SERIES_COLOR: Color = VisorPalette.BROWN

    final val CACHE_NEAR_SIZE_SERIES_COLOR: Color = VisorPalette.ORANGE

    final val CACHE_DHT_SIZE_SERIES_COLOR: Color = VisorPalette.LIGHT_OLIVE

    final val CACHE_PRIMARY_SIZE_SERIES_COLOR: Color = VisorPalette.LEMON_CHIFFON

    final val CACHE_SWAP_SIZE_SERIES_COLOR: Color = VisorPalette.BRIGHT_PINK

    final val COMMITTED_HEAP_SERIES_GRADIENT_START_COLOR: Color = VisorPalette.ORANGE

    final val COMMITTED_HEAP_SERIES_GRADIENT_END_COLOR: Color = VisorPalette.CORN_SILK

    final val COMMITTED_HEAP_SERIES_COLOR: Color = VisorPalette.NAVAJO_WHITE

    final val CPU_USAGE_SERIES_COLOR: Color = VisorPalette.LIGHT_SKY_BLUE

    final val GC_CPU_USAGE_SERIES_COLOR: Color = VisorPalette.ORCHID

    final val MAX_HEAP_SERIES_COLOR: Color = VisorPalette.PINK

    final val TAKEN_HEAP_SERIES_COLOR: Color = VisorPalette.ORANGE

    final val USED_HEAP_SERIES_LINE_COLOR: Color = VisorPalette.LIGHT_OLIVE

    final val USED_HEAP_SERIES_FILL_COLOR: Color = VisorPalette.LIGHT_OLIVE_2

    final val JOB_ACTIVE_CURRENT_COUNT_SERIES_COLOR: Color = VisorPalette.LIGHT_OLIVE

    final val JOB_ACTIVE_AVERAGE_COUNT_SERIES_COLOR: Color = VisorPalette.LIGHT_SKY_BLUE

    final val JOB_ACTIVE_MAX_COUNT_SERIES_COLOR: Color = VisorPalette.ORANGE

    final val JOB_CURRENT_EXECUTION_TIME_SERIES_COLOR: Color = VisorPalette.LIGHT_OLIVE

    final val JOB_AVERAGE_EXECUTION_TIME_SERIES_COLOR: Color = VisorPalette.LIGHT_SKY_BLUE

    final val JOB_MAX_EXECUTION_TIME_SERIES_COLOR: Color = VisorPalette.ORANGE

    final val JOB_CURRENT_WAIT_TIME_SERIES_COLOR: Color = VisorPalette.PINK

    final val JOB_AVERAGE_WAIT_TIME_SERIES_COLOR: Color = VisorPalette.ORCHID

    final val JOB_MAX_WAIT_TIME_SERIES_COLOR: Color = VisorPalette.MAROON

    final val JOB_WAITING_CURRENT_COUNT_SERIES_COLOR: Color = VisorPalette.PINK

    final val JOB_WAITING_AVERAGE_COUNT_SERIES_COLOR: Color = VisorPalette.ORCHID

    final val JOB_WAITING_MAX_COUNT_SERIES_COLOR: Color = VisorPalette.MAROON

    final val GGFS_TOTAL_CAPACITY_SERIES_COLOR: Color = VisorPalette.PINK

    final val GGFS_USED_SPACE_SERIES_COLOR: Color = VisorPalette.LIGHT_OLIVE

    final val GGFS_FREE_SPACE_SERIES_COLOR: Color = VisorPalette.LIGHT_SKY_BLUE

    final val FS_READ_THROUGHPUT_SERIES_COLOR: Color = VisorPalette.ORANGE

    final val FS_WRITE_THROUGHPUT_SERIES_COLOR: Color = VisorPalette.ORCHID

    final val FS_DIRECTORIES_SERIES_COLOR: Color = VisorPalette.ORANGE

    final val FS_FILES_SERIES_COLOR: Color = VisorPalette.ORCHID

    final val FS_FILES_FOR_READ_SERIES_COLOR: Color = VisorPalette.PINK

    final val FS_FILES_FOR_WRITE_SERIES_COLOR: Color = VisorPalette.LEMON_CHIFFON

    final val LINK_NORMAL_COLOR: Color = VisorPalette.DIM_GRAY

    final val LINK_HOVER_COLOR: Color = VisorPalette.DARK_BLUE

    final val LINK_ACTION_COLOR: Color = VisorPalette.MAGENTA

    /**
     * Kept as a hex RGB string rather than a Color, so callers receive text.
     */
    final val AGENDA_COLOR_STR: String = "#666666"

    final val CROSSHAIR_COLOR: Color = VisorPalette.LIGHT_GRAY

    final val FILTER_NO_MATCH_BG_COLOR: ColorUIResource = r(VisorPalette.PINK)

    final val PROGRESS_BAR_BACKGROUND: Color = VisorPalette.WHITE

    final val PROGRESS_BAR_FOREGROUND: Color = VisorPalette.LIGHT_STEEL_BLUE

    final val PROGRESS_BAR_BORDER_FG: Color = VisorPalette.LIGHT_GRAY

    final val COLOR_CHECK_BOX_SELECTED_BORDER_COLOR = VisorPalette.GRAY

    final val FOLDER_PANEL_ACTIVE_LABEL_BORDER_COLOR: Color = VisorPalette.RED

    final val FOLDER_PANEL_ACTIVE_LABEL_BACKGROUND_COLOR: Color = VisorPalette.LIGHT_RED

    final val FOLDER_PANEL_ACTIVE_LABEL_FOREGROUND_COLOR: Color = VisorPalette.WHITE

    final val ABOUT_DIALOG_NEW_VERSION_COLOR = VisorPalette.YELLOW

    final val STREAMERS_ACTIVE_CURRENT_COUNT_SERIES_COLOR = VisorPalette.LIGHT_OLIVE

    final val STREAMERS_ACTIVE_MAX_COUNT_SERIES_COLOR = VisorPalette.ORANGE

    final val STREAMERS_WAITING_CURRENT_COUNT_SERIES_COLOR = VisorPalette.PINK

    final val STREAMERS_WAITING_MAX_COUNT_SERIES_COLOR = VisorPalette.MAROON

    final val STREAMERS_MIN_EXECUTION_TIME_SERIES_COLOR = VisorPalette.LIGHT_OLIVE

    final val STREAMERS_AVERAGE_EXECUTION_TIME_SERIES_COLOR = VisorPalette.LIGHT_SKY_BLUE

    final val STREAMERS_MAX_EXECUTION_TIME_SERIES_COLOR = VisorPalette.ORANGE

    final val STREAMERS_MIN_WAITING_TIME_SERIES_COLOR = VisorPalette.PINK

    final val STREAMERS_AVERAGE_WAITING_TIME_SERIES_COLOR = VisorPalette.ORCHID

    final val STREAMERS_MAX_WAITING_TIME_SERIES_COLOR = VisorPalette.MAROON

    final val STREAMERS_LOAD_SERIES_COLOR = VisorPalette.GREEN

    final val STREAMERS_THROUGHPUT_SERIES_COLOR = VisorPalette.BROWN

    final val STREAMERS_FAILURES_SERIES_COLOR = VisorPalette.ORANGE

    final val MONGO_QUERIES_SERIES_COLOR = VisorPalette.LIGHT_OLIVE

    final val MONGO_UPDATES_SERIES_COLOR = VisorPalette.ORANGE

    final val MONGO_INSERTS_SERIES_COLOR = VisorPalette.PINK

    final val MONGO_REMOVES_SERIES_COLOR = VisorPalette.LIGHT_SKY_BLUE

    final val MONGO_MIN_QUERY_TIME_SERIES_COLOR = VisorPalette.PALE_GREEN

    final val MONGO_AVG_QUERY_TIME_SERIES_COLOR = VisorPalette.OLIVE

    final val MONGO_MAX_QUERY_TIME_SERIES_COLOR = VisorPalette.LIGHT_OLIVE

    final val MONGO_MIN_UPDATE_TIME_SERIES_COLOR = VisorPalette.YELLOW

    final val MONGO_AVG_UPDATE_TIME_SERIES_COLOR = VisorPalette.CORN_SILK

    final val MONGO_MAX_UPDATE_TIME_SERIES_COLOR = VisorPalette.ORANGE

    final val MONGO_MIN_INSERT_TIME_SERIES_COLOR = VisorPalette.PINK

    final val MONGO_AVG_INSERT_TIME_SERIES_COLOR = VisorPalette.ORCHID

    final val MONGO_MAX_INSERT_TIME_SERIES_COLOR = VisorPalette.LIGHT_BLUE

    final val MONGO_MIN_REMOVE_TIME_SERIES_COLOR = VisorPalette.LIGHT_RED

    final val MONGO_AVG_REMOVE_TIME_SERIES_COLOR = VisorPalette.BLUE

    final val MONGO_MAX_REMOVE_TIME_SERIES_COLOR = VisorPalette.BROWN

    final val GGFS_PROFILER_BAR_COLOR = VisorPalette.LIGHT_BLUE

    final val HIGHLIGHT_BORDER_STYLE = 10000000

    // Predefined borders.
    // -----------------------------------
    final val EMPTY_BORDER_0_0_0_0: Border = BorderFactory.createEmptyBorder(0, 0, 0, 0)

    /**
     * Empty border names give the insets in BorderFactory order: top, left, bottom, right. So
     * 0_0_0_5 adds 5 pixels on the right only, and 0_5_0_0 adds 5 on the left only.
     */
    final val EMPTY_BORDER_0_0_0_5: Border = BorderFactory.createEmptyBorder(0, 0, 0, 5)

    final val EMPTY_BORDER_0_5_0_0: Border = BorderFactory.createEmptyBorder(0, 5, 0, 0)

    final val EMPTY_BORDER_0_1_0_1: Border = BorderFactory.createEmptyBorder(0, 1, 0, 1)

    final val EMPTY_BORDER_0_3_0_3: Border = BorderFactory.createEmptyBorder(0, 3, 0, 3)

    final val EMPTY_BORDER_0_5_0_5: Border = BorderFactory.createEmptyBorder(0, 5, 0, 5)

    final val EMPTY_BORDER_10_10_10_10: Border = BorderFactory.createEmptyBorder(10, 10, 10, 10)

    /**
     * A one-pixel line. It is reused as the outer layer of the value label, heat map, about
     * dialog, telemetry and event frame borders.
     */
    final val FRAME_BORDER: Border = BorderFactory.createLineBorder(FRAME_BORDER_COLOR, 1)

    /**
     * Alias for 3 pixels of left and right padding. It is also the inner layer of every
     * colorStripeBorder.
     */
    final val TEXT_INSETS_BORDER: Border = EMPTY_BORDER_0_3_0_3

    final val MAIN_FRAME_TABS_BORDER: Border = BorderFactory.createEmptyBorder(3, 5, 0, 5)

    final val PROGRESS_BAR_BORDER: Border = BorderFactory.createLineBorder(PROGRESS_BAR_BORDER_FG, 1)

    final val TOOLTIP_BORDER: Border = BorderFactory.createLineBorder(TOOLTIP_BORDER_COLOR, 1)

    /**
     * Insets add up to 1 + 3 = 4 pixels on the left and right, and 1 on the top and bottom.
     */
    final val VALUE_LABEL_BORDER: CompoundBorder = BorderFactory.createCompoundBorder(FRAME_BORDER, TEXT_INSETS_BORDER)

    /**
     * A one-pixel line plus 10 pixels of padding gives 11 pixels of inset on every side.
     */
    final val CHART_LEGEND_BORDER: CompoundBorder = BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(VisorPalette.LIGHT_GRAY),
        EMPTY_BORDER_10_10_10_10
    )

    final val TITLE_BORDER_EMPTY_BORDER: Border = BorderFactory.createEmptyBorder(1, 5, 5, 5)

    /**
     * Matte widths are top, left, bottom, right. The popup draws no top edge, only the left,
     * bottom and right lines.
     */
    final val COMBOBOX_POPUP_BORDER: MatteBorder =
        BorderFactory.createMatteBorder(0, 1, 1, 1, COMBO_BOX_POPUP_BORDER_COLOR)

    /**
     * No right edge is drawn; the other three edges are 1 pixel.
     */
    final val COMBOBOX_BORDER: MatteBorder = BorderFactory.createMatteBorder(1, 1, 1, 0, COMBO_BOX_BORDER_COLOR)

    /**
     * Inside that line the text gets 4 pixels of padding on the left and 2 on the right. It
     * therefore starts 1 + 4 = 5 pixels from the outer left edge and ends 0 + 2 = 2 pixels from
     * the right.
     */
    final val COMBOBOX_TEXT_FIELD_BORDER: CompoundBorder =
        BorderFactory.createCompoundBorder(COMBOBOX_BORDER, BorderFactory.createEmptyBorder(0, 4, 0, 2))

    /**
     * Two separate instances; the second is built with the constructor argument false.
     */
    final val TEXT_AREA_BORDER: VisorScrollPaneBorder = new VisorScrollPaneBorder

    final val TEXT_AREA_BORDER_NO_TOP: VisorScrollPaneBorder = new VisorScrollPaneBorder(false)

    /**
     * Three layers, outside in: the 1 pixel frame, a 5 pixel right stripe in the new-version
     * color, then the text padding. That gives a right inset of 1 + 5 + 3 = 9 and a left inset of
     * 1 + 0 + 3 = 4.
     */
    final val ABOUT_DIALOG_NEW_VERSION_BORDER: CompoundBorder = BorderFactory.createCompoundBorder(
        FRAME_BORDER,
        BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 0, 5, ABOUT_DIALOG_NEW_VERSION_COLOR),
            TEXT_INSETS_BORDER
        )
    )

    /**
     * Horizontal and vertical button gaps in pixels.
     */
    final val BUTTON_DFLT_GAPX = 9

    final val BUTTON_DFLT_GAPY = 3

    final val BUTTON_BORDER: Border = BorderFactory.createLineBorder(BUTTON_BORDER_COLOR, 1)

    /**
     * The literals repeat BUTTON_DFLT_GAPY and BUTTON_DFLT_GAPX (3 and 9) instead of reading them,
     * so changing those constants leaves this border as it is.
     */
    final val BUTTON_DFLT_INSETS_BORDER: Border = BorderFactory.createEmptyBorder(3, 9, 3, 9);

    final val BUTTON_DEFAULT_BORDER: Border = BorderFactory.createLineBorder(DEFAULT_BUTTON_BORDER_COLOR, 1)

    /**
     * A one-pixel line plus one extra pixel on the left, so text sits 2 pixels in on the left and
     * 1 on the other sides.
     */
    final val TEXT_FIELD_BORDER: CompoundBorder =
        BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(TEXT_FIELD_BORDER_COLOR, 1),
            BorderFactory.createEmptyBorder(0, 1, 0, 0)
        )

    /**
     * createLineBorder without a thickness draws 1 pixel. The unselected border below reserves the
     * same 1 pixel on each side, so toggling selection does not move the swatch.
     */
    final val COLOR_SWATCH_CHECKBOX_SELECTED_BORDER: Border =
        BorderFactory.createLineBorder(COLOR_CHECK_BOX_SELECTED_BORDER_COLOR)

    final val COLOR_SWATCH_CHECKBOX_UNSELECTED_BORDER: Border = BorderFactory.createEmptyBorder(1, 1, 1, 1)

    /**
     * Heat map padding is 1 pixel on the top and bottom and 3 on the right. The N/A variant adds
     * the frame, giving insets of 2, 1, 2 and 4 for top, left, bottom and right.
     */
    final val HEAT_MAP_EMPTY_BORDER: Border = BorderFactory.createEmptyBorder(1, 0, 1, 3)

    final val HEAT_MAP_N_A_BORDER: CompoundBorder = BorderFactory.createCompoundBorder(FRAME_BORDER, HEAT_MAP_EMPTY_BORDER)

    /**
     * Keys are Color values, and java.awt.Color equality compares the RGB value. A lookup
     * therefore succeeds with any equal Color, not only these instances. The LIGHT_RED entry is
     * labelled RED.
     */
    final val HEAT_MAP_COLOR_NAMES = Map(
        VisorPalette.BLUE -> "BLUE",
        VisorPalette.GREEN -> "GREEN",
        VisorPalette.YELLOW -> "YELLOW",
        VisorPalette.LIGHT_RED -> "RED"
    )

    /**
     * Four tooltip labels, the same count as the heat map colors above. They are a plain sequence
     * with no key.
     */
    final val HEAT_MAP_TOOLTIPS = Seq("Below Normal", "Normal", "Above Normal", "Very Above Normal")

    final val NODES_METRICS_AGENDA_BORDER: Border = BorderFactory.createEmptyBorder(2, 0, 0, 0)

    // Predefined sizes.
    // -----------------------------------
    final val BUTTON_HEIGHT = 22

    /**
     * All sizes are pixels. Button, combo box, minimum text field and value label heights share
     * the value 22.
     */
    final val BUTTON_HOT_KEY_GAP = 5

    final val COMBO_HEIGHT = 22

    final val COMBO_WIDTH = 200

    final val OVERLAY_MESSAGE_BORDER_WIDTH = 1

    final val MENU_ITEM_HOT_KEY_GAP = 4

    final val MIN_TEXT_FIELD_HEIGHT = 22

    final val SPAN_CHOOSER_HEIGHT = 18

    final val VALUE_LABEL_HEIGHT = 22

    /**
     * Adds the desktop font hints when the toolkit provided any, then turns antialiasing on. The
     * antialiasing call comes last, so it overrides any KEY_ANTIALIASING value that HINTS carried.
     */
    def addDefaultRenderingHints(g: Graphics2D) {
        // Scala's assert throws AssertionError for a null g, unless assertions were elided when
        // compiling.
        assert(g != null)

        // HINTS is null when the toolkit reports no awt.font.desktophints property. In that case
        // only antialiasing is set.
        if (HINTS != null)
            g.addRenderingHints(HINTS)

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    }

    /**
     * The logical monospaced family, plain, at 13 points.
     */
    final val MONO_SPACED_FONT = new Font(Font.MONOSPACED, Font.PLAIN, 13)

    /**
     * Line widths of 0.5, 1 and 2 for Graphics2D strokes, with the default caps and joins.
     */
    final val STROKE_0_5 = new BasicStroke(0.5f)

    final val STROKE_1_0 = new BasicStroke(1.0f)

    final val STROKE_2_0 = new BasicStroke(2.0f)

    /**
     * Read once when the object initializes, so later changes to the desktop font settings are not
     * seen. Its place after addDefaultRenderingHints only matters if that method runs during this
     * object's initialization before this line.
     */
    private final val HINTS = Toolkit.getDefaultToolkit.getDesktopProperty(
        "awt.font.desktophints").asInstanceOf[java.util.Map[_, _]
    ]

    /**
     * Several constants load the same image name. ON and SUCCESS use check, OFF and DISABLED use
     * sign_forbidden, and FAILED and CANCEL_PROCESSED use delete.
     */
    final val NA_ICON = VisorImages.icon16("navigate_minus")

    final val ON_ICON = VisorImages.icon16("check")

    final val OFF_ICON = VisorImages.icon16("sign_forbidden")

    final val WARNING_ICON = VisorImages.icon16("sign_warning")

    /**
     * Loaded through image16 with a file name that includes an extension, unlike the icon16 calls,
     * which pass bare names.
     */
    final val PENDING_IMAGE = VisorImages.image16("loader.gif")

    final val SUCCESS_ICON = VisorImages.icon16("check")

    final val FAILED_ICON = VisorImages.icon16("delete")

    final val DISABLED_ICON = VisorImages.icon16("sign_forbidden")

    final val CANCEL_REQUESTED_ICON = VisorImages.icon16("hourglass")

    final val CANCEL_PROCESSED_ICON = VisorImages.icon16("delete")

    /**
     * Draws a color stripe on the left (wl) and right (wr) edges, then adds the 3 pixel text
     * padding. With the defaults 0 and 5, the insets are left 0 + 3 = 3 and right 5 + 3 = 8;
     * passing 5 and 0 moves the stripe to the left. Each call builds a new border.
     */
    def colorStripeBorder(c: Color, wl: Int = 0, wr: Int = 5) =
        BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, wl, 0, wr, c), TEXT_INSETS_BORDER)

    /**
     * Puts the one-pixel FRAME_BORDER outside the given border and returns a new CompoundBorder on
     * every call.
     */
    def frameBorder(inner: Border) = BorderFactory.createCompoundBorder(FRAME_BORDER, inner)

    /**
     * A titled one-pixel line on the outside, with 1, 5, 5, 5 pixels of padding inside it before
     * the content.
     */
    def titledBorder(title: String): CompoundBorder = {
        BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(TITLE_BORDER_COLOR, 1),
                title
            ),
            TITLE_BORDER_EMPTY_BORDER
        )
    }

    /**
     * Uses Jide's titled and partial line borders with the same title color as titledBorder, but
     * adds no inner padding.
     */
    def partialTitledBorder(title: String): JideTitledBorder = {
        new JideTitledBorder(new PartialLineBorder(TITLE_BORDER_COLOR, 1, 1), title)
    }

    /**
     * One entry for each of the five session states. Calling apply with a state not listed throws
     * NoSuchElementException.
     */
    final val TASKS_SESSIONS_COLOR_SCHEME: Map[VisorTaskSessionState.Value, Color] = Map(
        STARTED -> TASK_SESSION_STARTED_COLOR,
        FINISHED -> TASK_SESSION_FINISHED_COLOR,
        TIMEDOUT -> TASK_SESSION_TIMEDOUT_COLOR,
        FAILED -> TASK_SESSION_FAILED_COLOR,
        UNDEFINED -> TASK_SESSION_UNDEFINED_COLOR
    )

    /**
     * Built by mapping the color scheme, so it has exactly the same keys. Each value is a new
     * stripe border on the right edge.
     */
    final val TASKS_SESSIONS_BORDERS: Map[VisorTaskSessionState.Value, CompoundBorder] =
        TASKS_SESSIONS_COLOR_SCHEME map { case (k, v) => k -> colorStripeBorder(v) }

    /**
     * A separate map, so a state added to the color scheme also needs an entry here, or a lookup
     * by apply fails.
     */
    final val TASKS_SESSIONS_SHORT_NAMES: Map[VisorTaskSessionState.Value, String] = Map(
        STARTED -> "St",
        FINISHED -> "Fi",
        TIMEDOUT -> "Ti",
        FAILED -> "Fa",
        UNDEFINED -> "Na"
    )

    /**
     * Each of the four GGFS modes has its own color. The borders below are derived from this map.
     */
    final val GGFS_MODES_COLOR_SCHEME: Map[GridGgfsMode, Color] = Map(
        GridGgfsMode.PRIMARY -> GGFS_MODE_PRIMARY_COLOR,
        GridGgfsMode.PROXY -> GGFS_MODE_PROXY_COLOR,
        GridGgfsMode.DUAL_SYNC -> GGFS_MODE_DUAL_SYNC_COLOR,
        GridGgfsMode.DUAL_ASYNC -> GGFS_MODE_DUAL_ASYNC_COLOR
    )

    /**
     * Mapped from the mode colors, so its keys always match them. Each value is a new right-edge
     * stripe.
     */
    final val GGFS_MODES_BORDERS: Map[GridGgfsMode, CompoundBorder] =
        GGFS_MODES_COLOR_SCHEME map { case (k, v) => k -> colorStripeBorder(v) }

    /**
     * Two-letter labels for the same four modes, kept in a map of their own.
     */
    final val GGFS_MODES_SHORT_NAMES: Map[GridGgfsMode, String] = Map(
        GridGgfsMode.PRIMARY -> "Pr",
        GridGgfsMode.PROXY -> "Px",
        GridGgfsMode.DUAL_SYNC -> "Ds",
        GridGgfsMode.DUAL_ASYNC -> "Da"
    )

    /**
     * STATE_WHITE is drawn light gray. The borders below are derived from this map.
     */
    final val TELEMETRY_COLOR_SCHEME: Map[VisorTelemetryState.VisorTelemetryState, Color] = Map(
        VisorTelemetryState.STATE_WHITE -> VisorPalette.LIGHT_GRAY,
        VisorTelemetryState.STATE_GREEN -> VisorPalette.GREEN,
        VisorTelemetryState.STATE_GRACE -> VisorPalette.YELLOW,
        VisorTelemetryState.STATE_RED -> VisorPalette.LIGHT_RED
    )

    /**
     * Each border nests the frame, a right stripe and the padding. The insets are left 1 + 0 + 3 =
     * 4, right 1 + 5 + 3 = 9, and 1 on the top and bottom.
     */
    final val TELEMETRY_BORDERS: Map[VisorTelemetryState.VisorTelemetryState, CompoundBorder] =
        TELEMETRY_COLOR_SCHEME map { case (k, v) => k -> frameBorder(colorStripeBorder(v)) }

    /**
     * The long names, the short names and the colors below each cover the same three event kinds:
     * INF, WRN and ERR.
     */
    final val EVENT_KIND_NAMES: Map[VisorEventKind.VisorEventKind, String] = Map(
        INF -> "INFORMATION",
        WRN -> "WARNING",
        ERR -> "ERROR")

    final val EVENT_KIND_SHORT_NAMES: Map[VisorEventKind.VisorEventKind, String] = Map(
        INF -> "INF",
        WRN -> "WAR",
        ERR -> "ERR")

    final val EVENT_KIND_COLOR_SCHEME: Map[VisorEventKind.VisorEventKind, Color] = Map(
        INF -> VisorPalette.BLUE,
        WRN -> VisorPalette.YELLOW,
        ERR -> VisorPalette.LIGHT_RED)

    /**
     * Passing wl = 5 and wr = 0 puts the stripe on the left, giving insets of 5 + 3 = 8 on the
     * left and 3 on the right. The task and GGFS borders stripe the right edge instead.
     */
    final val EVENT_KIND_BORDERS: Map[VisorEventKind.VisorEventKind, CompoundBorder] =
        EVENT_KIND_COLOR_SCHEME map { case (k, v) => k -> colorStripeBorder(v, 5, 0) }

    /**
     * Wraps each event stripe border in the frame, for insets of 1 + 5 + 3 = 9 on the left, 1 + 0
     * + 3 = 4 on the right, and 1 on the top and bottom.
     */
    final val EVENT_KIND_FRAME_BORDERS: Map[VisorEventKind.VisorEventKind, CompoundBorder] =
        EVENT_KIND_BORDERS map { case (k, v) => k -> frameBorder(v) }

    // Ubuntu is detected on Linux from the output of "uname -v".
    final val isUbuntu = isLinux && System.getProperty("VISOR_UBUNTU_NO_FONT_FIX") == null &&
        {
            // The && chain short-circuits, so uname runs only on Linux and only when the
            // VISOR_UBUNTU_NO_FONT_FIX system property is unset. Setting that property to any
            // value turns the check off. The result is computed once, when the object initializes.
            try {
                // Runtime.exec splits the command on whitespace and runs uname with -v. If no
                // uname executable can be started, exec throws IOException, which is caught below.
                val p = Runtime.getRuntime.exec("uname -v")

                try {
                    // Only the first line of output is read. It matches if it contains "ubuntu"
                    // after lower-casing, whatever its original case.
                    val reader = new BufferedReader(new InputStreamReader(p.getInputStream))

                    val line = reader.readLine

                    // A null line means the process printed nothing, which counts as not Ubuntu.
                    line != null && line.toLowerCase.contains("ubuntu")
                }
                finally {
                    // destroy runs whether or not reading succeeded, so the child process ends
                    // with this check.
                    p.destroy()
                }
            }
            catch {
                // Any failure, such as an exec or read error, is printed through VisorDebug and
                // treated as not Ubuntu. The theme then uses the inherited fonts.
                case e: Throwable =>
                    VisorDebug.printStackTrace(e)

                    false
            }
        }
}
