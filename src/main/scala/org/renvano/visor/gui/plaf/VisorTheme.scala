package org.renvano.visor.gui.plaf

import com.jidesoft.swing.{JideTitledBorder, PartialLineBorder, PartialSide}
import org.renvano.grid.ggfs.GridGgfsMode
import org.renvano.grid.util.GridUtils._
import org.renvano.visor.gui.common.borders.VisorScrollPaneBorder
import org.renvano.visor.gui.images.VisorImages._
import org.renvano.visor.gui.model.data.VisorEventKind.VisorEventKind
import org.renvano.visor.gui.model.data.VisorTelemetryState.VisorTelemetryState
import org.renvano.visor.gui.model.data.{VisorEventKind, VisorTaskSessionState, VisorTelemetryState}
import org.renvano.visor.gui.plaf.VisorPalette._
import org.renvano.visor.utils.VisorDebug
import java.awt._
import java.io._
import java.util.{Map => JavaMap}
import javax.swing._
import javax.swing.border._
import javax.swing.plaf._
import javax.swing.plaf.metal.OceanTheme

/**
 * Visor GUI theme.
 */
final class VisorTheme extends OceanTheme {
    /** System font one point smaller, used on Ubuntu only. */
    private val plainUbFont: FontUIResource =
        if (VisorTheme.isUbuntu) {
            // This must call super rather than the overridden getSystemTextFont, which returns
            // plainUbFont, and plainUbFont is still null while this initializer runs. Reading
            // VisorTheme.isUbuntu also loads the companion object on first construction. That load
            // reads the UIManager colors and may run uname.
            val f = super.getSystemTextFont

            // The derived font keeps the system font's style and is one point smaller. For
            // example, a 12 point system font becomes 11 points. The same FontUIResource instance
            // is returned for control, system, user and menu text.
            new FontUIResource(f.deriveFont(f.getStyle, f.getSize - 1))
        }
        else
            // The null never reaches callers, because every font getter returns plainUbFont only
            // under the same isUbuntu test and otherwise defers to super.
            null

    /** @inheritdoc */
    override def getControlTextFont = if (VisorTheme.isUbuntu) plainUbFont else super.getControlTextFont

    /** @inheritdoc */
    override def getSystemTextFont = if (VisorTheme.isUbuntu) plainUbFont else super.getSystemTextFont

    /** @inheritdoc */
    override def getUserTextFont = if (VisorTheme.isUbuntu) plainUbFont else super.getUserTextFont

    /** @inheritdoc */
    override def getMenuTextFont = if (VisorTheme.isUbuntu) plainUbFont else super.getMenuTextFont

    /** @inheritdoc */
    override def getMenuBackground: ColorUIResource = getWhite

    /** @inheritdoc */
    override def getMenuSelectedBackground: ColorUIResource = VisorTheme.DEFAULT_SELECTION_BG_COLOR

    /** @inheritdoc */
    override def getSeparatorForeground: ColorUIResource = new ColorUIResource(LIGHT_GRAY)

    /** @inheritdoc */
    override def getMenuSelectedForeground: ColorUIResource = VisorTheme.DEFAULT_SELECTION_FG_COLOR
}

/**
 * Constant for GUI theme.
 */
object VisorTheme {
    /** Wraps color into UI resource. */
    private def r(c: Color): ColorUIResource = new ColorUIResource(c)

    /** Gets color from UI manager defaults. */
    private def uc(name: String) :Color = UIManager.get(name).asInstanceOf[Color]

    /**
     * Gets `PLAF` color for tables.
     *
     * @return `PLAF` color for tables.
     */
    final val PLAF_TABLE_FG_COLOR = uc("Table.foreground")

    /**
     * Gets `PLAF` background  color for combo-boxes.
     *
     * @return `PLAF` background color for combo-boxes.
     */
    final val PLAF_COMBO_BOX_BG_COLOR = uc("ComboBox.background")

    /**
     * Gets `PLAF` foreground color for combo-boxes.
     *
     * @return `PLAF` foreground color for combo-boxes.
     */
    final val PLAF_COMBO_BOX_FG_COLOR = uc("ComboBox.foreground")

    /**
     * Gets default panel background color.
     *
     * @return Default panel background color.
     */
    final val PLAF_PANEL_BG_COLOR = uc("Panel.background")

    /**
     * Gets `PLAF` default foreground color for labels.
     *
     * @return Default foreground color for labels.
     */
    final val PLAF_LABEL_FG_COLOR = uc("Label.foreground")

    /**
     * Gets `PLAF` default background color for labels.
     *
     * @return Default background color for labels
     */
    final val PLAF_LABEL_BG_COLOR = uc("Label.background")

     /**
     * Default selection color of text, etc.
     *
     * @return Default selection color.
     */
    final val DEFAULT_SELECTION_BG_COLOR = r(GRAY)

    /**
      * Default selection color of text, etc.
      *
      * @return Default selection color.
      */
    final val DEFAULT_SELECTION_FG_COLOR = r(WHITE)

    /**
     * Default background color of the text selection.
     *
     * @return Default background color of the text selection.
     */
    final val DEFAULT_TEXT_SELECTION_BG_COLOR = r(MEDIUM_PURPLE)

    /**
     * Gets table background color for even rows.
     *
     * @return Table background color for even rows.
     */
    final val TABLE_BG_EVEN_COLOR = WHITE

    /**
     * Gets table background color for odd rows.
     *
     * @return Table background color for odd rows.
     */
    final val TABLE_BG_ODD_COLOR = WHITE

    /**
     * Gets foreground color for selected cells in table.
     *
     * @return Foreground color for selected cells in table.
     */
    final val TABLE_SEL_FG_COLOR = DEFAULT_SELECTION_FG_COLOR

    /**
     * Gets background color for selected cells in table.
     *
     * @return Background color for selected cells in table.
     */
    final val TABLE_SEL_BG_COLOR = DEFAULT_SELECTION_BG_COLOR

    /**
     * Gets foreground color for selected cells in table.
     *
     * @return Foreground color for selected cells in table.
     */
    final val TABLE_SEL_FG_INACTIVE_COLOR =  DARKER_GREY

    /**
     * Gets foreground color for cells of inactive rows in table.
     */
    final val TABLE_FG_INACTIVE_COLOR = GRAY

    /**
     * Gets background color for selected cells in table.
     *
     * `Note:` this color used when table has lost focus.
     *
     * @return Background color for selected cells in table.
     */
    final val TABLE_SEL_BG_INACTIVE_COLOR = GAINSBORO

    /**
     * Gets grid color for tables.
     *
     * @return Grid color for tables.
     */
    final val TABLE_GRID_COLOR = VERY_LIGHT_GRAY

    /**
     * Gets foreground color for selected items in lists.
     *
     * @return Foreground color for selected items in lists.
     */
    final val LIST_SEL_FG_COLOR = DEFAULT_SELECTION_FG_COLOR

    /**
     * Gets background color for selected items in lists.
     *
     * @return Background color for selected items in lists.
     */
    final val LIST_SEL_BG_COLOR = DEFAULT_SELECTION_BG_COLOR

    /**
     * Gets background color for selected items in combo-boxes.
     *
     * @return Background color for selected items in combo-boxes.
     */
    final val COMBO_BOX_SEL_BG_COLOR = DEFAULT_SELECTION_BG_COLOR

    /**
     * Gets foreground color for selected items in combo-boxes.
     *
     * @return Foreground color for selected items in combo-boxes.
     */
    final val COMBO_BOX_SEL_FG_COLOR = DEFAULT_SELECTION_FG_COLOR

    /**
     * Gets foreground color for disabled/read-only items in combo-boxes.
     *
     * @return Foreground color for disabled/read-only items in combo-boxes.
     */
    final val COMBO_BOX_DISABLED_FG_COLOR = GRAY

    /**
     * Gets border color for items in combo-box pop up  box.
     *
     * @return Border color for items in combo box pop up box.
     */
    final val COMBO_BOX_POPUP_BORDER_COLOR = LIGHT_GRAY

    /**
      * Gets border color for combo boxes.
      *
      * @return Border color for combo box.
      */
    final val COMBO_BOX_BORDER_COLOR = LIGHT_GRAY

    /**
     * Gets background color for selected items in menu.
     *
     * @return Background color for selected items in menu.
     */
    final val MENU_ITEM_SEL_BG_COLOR = DEFAULT_SELECTION_BG_COLOR

    /**
     * Gets border color for menu items.
     *
     * @return Border color for menu items.
     */
    final val MENU_ITEM_BORDER_COLOR = LIGHT_GRAY

    /**
     * Gets color for menu item check mark or radio button icon.
     *
     * @return Color for menu item check mark or radio button icon.
     */
    final val MENU_ITEM_CHECK_COLOR = BLACK

    /**
     * Gets background color for selected text in text field.
     *
     * @return Background color for selected text in text field.
     */
    final val TEXT_FIELD_SEL_BG_COLOR = DEFAULT_TEXT_SELECTION_BG_COLOR

    /**
     * Gets foreground color for selected text in text field.
     *
     * @return Foreground color for selected text in text field.
     */
    final val TEXT_FIELD_SEL_FG_COLOR = DEFAULT_SELECTION_FG_COLOR

    /**
     * Gets background color for selected text in text area.
     *
     * @return Background color for selected text in text area.
     */
    final val TEXT_AREA_SEL_BG_COLOR = DEFAULT_TEXT_SELECTION_BG_COLOR

    /**
     * Gets foreground color for selected text in text area.
     *
     * @return Foreground color for selected text in text area.
     */
    final val TEXT_AREA_SEL_FG_COLOR = DEFAULT_SELECTION_FG_COLOR

    /**
     * Gets background color for selected text in password field.
     *
     * @return Background color for selected text in password field.
     */
    final val PASSWORD_FIELD_SEL_BG_COLOR = DEFAULT_TEXT_SELECTION_BG_COLOR

    /**
     * Gets foreground color for selected text in password field.
     *
     * @return Foreground color for selected text in password field.
     */
    final val PASSWORD_FIELD_SEL_FG_COLOR = DEFAULT_SELECTION_FG_COLOR

    /**
     * Gets color for selected text in formatted text field.
     *
     * @return Color for selected text in formatted text field.
     */
    final val FORMATTED_TEXT_FIELD_SEL_BG_COLOR = DEFAULT_TEXT_SELECTION_BG_COLOR

    /**
     * Gets color for selected text in formatted text field.
     *
     * @return Color for selected text in formatted text field.
     */
    final val FORMATTED_TEXT_FIELD_SEL_FG_COLOR = DEFAULT_SELECTION_FG_COLOR

    /**
     * Gets background color for tooltips.
     *
     * @return Background color for tooltips.
     */
    final val TOOLTIP_BACKGROUND_COLOR = r(LIGHT_YELLOW)

    /**
     * Gets default foreground color for tooltips.
     *
     * @return Foreground color for tooltips.
     */
    final val TOOLTIP_FOREGROUND_INACTIVE_COLOR = DARK_GRAY

    /**
     * Gets default foreground color for tooltips.
     *
     * @return Foreground color for tooltips.
     */
    final val TOOLTIP_FOREGROUND_COLOR = DARK_GRAY

    /**
     * Gets default border color for tooltips.
     *
     * @return Border color for tooltips.
     */
    final val TOOLTIP_BORDER_COLOR = OLIVE

    /**
     * Gets default foreground color used to highlight filtered text in tables and trees.
     *
     * @return Default foreground color for highlighting filtered text in tables and trees.
     */
    final val FILTER_HIGHLIGHT_FG_COLOR = PLAF_LABEL_FG_COLOR

    /**
     * Gets default background color used to highlight filtered text in tables and trees.
     *
     * @return Default background color for highlighting filtered text in tables and trees.
     */
    final val FILTER_HIGHLIGHT_BG_COLOR = LIGHT_BLUE

    /**
     * Gets default border color used to highlight filtered text in tables and trees.
     *
     * @return Default border color for highlighting filtered text in tables and trees.
     */
    final val FILTER_HIGHLIGHT_BORDER_COLOR = LIGHT_VIOLET

    /**
     * Gets default highlighting color in search field.
     *
     * @return  Default highlighting color in search field.
     */
    final val SEARCH_BG_COLOR = LIGHT_STEEL_BLUE

    /**
     * Gets default highlighting border color in search field.
     *
     * @return Default highlighting border color in search field.
     */
    final val SEARCH_BORDER_COLOR = WHITE

    /**
     * Gets default cursor search background color.
     *
     * @return Default cursor search background color.
     */
    final val CURSOR_SEARCH_BG_COLOR = YELLOW

    /**
     * Gets default cursor search border color.
     *
     * @return Default cursor search border color.
     */
    final val CURSOR_SEARCH_BORDER_COLOR = BLACK

    /**
     * Gets wave color for spell checker.
     *
     * @return Wave color for spell checker.
     */
    final val WAVE_COLOR = r(RED)

    /**
     * Gets dialog banner color.
     *
     * @return  Dialog banner color.
     */
    final val DIALOG_BANNER_COLOR = WHITE

    /**
     * Gets border color for popup menu.
     *
     * @return Border color for popup menu.
     */
    final val POPUP_MENU_BORDER_COLOR = LIGHT_GRAY

    /**
     * Gets border color for text field.
     *
     * @return Border color for text field.
     */
    final val TEXT_FIELD_BORDER_COLOR = LIGHT_GRAY

    /**
     * Gets tab close button color when mouse is over button.
     *
     * @return Tab close button color when mouse is over button.
     */
    final val TAB_CLOSE_BUTTON_ROLL_OVER_COLOR = RED

    /**
     * Gets color of tab close button while pressed.
     *
     * @return Color of tab close button while pressed.
     */
    final val TAB_CLOSE_BUTTON_PRESSED_COLOR = BLACK

    /**
     * Gets default color of tab close button.
     *
     * @return Default color of tab close button.
     */
    final val TAB_CLOSE_BUTTON_COLOR = LIGHT_GRAY

    /**
     * Gets border highlight for tabbed pane.
     *
     *  @return  Border highlight color for tabbed pane.
     */
    final val TABBED_PANE_BORDER_HIGHLIGHT_COLOR = r(LIGHT_GRAY)

    /**
     * Gets tabbed pane background.
     *
     * @return Tabbed pane background.
     */
    final val TABBED_PANE_CONTENT_AREA_COLOR = r(VERY_LIGHT_GRAY)

    /**
     * Gets tabbed pane dark shadow.
     *
     * @return Tabbed pane dark shadow.
     */
    final val TABBED_PANE_DARK_SHADOW_COLOR = r(LIGHT_GRAY)

    /**
     * Gets divider color for split pane when its being dragged.
     *
     * @return Divider color for split pane when its being dragged.
     */
    final val SPLIT_PANE_DIVIDER_DRAGGING_COLOR = GRAY

    /**
     * Gets default background color for value labels and non-editable text fields.
     *
     * @return Default background color for value labels and non-editable text fields
     */
    final val VALUE_LABEL_BACKGROUND_COLOR = WHITE

    /**
     * Gets background color for spinner buttons and text field.
     *
     * @return Spinner button color.
     */
    final val SPINNER_BACKGROUND_COLOR = WHITE

    /**
     * Gets foreground color for spinner buttons and text field.
     *
     * @return Spinner button color.
     */
    final val SPINNER_FOREGROUND_COLOR = BLACK

    /**
     * Gets color for disabled spinner buttons and text field.
     *
     * @return Spinner button color.
     */
    final val SPINNER_DISABLED_BACKGROUND_COLOR = VERY_LIGHT_GRAY

    /**
     * Gets foreground color for disabled spinner buttons and text field.
     *
     * @return Spinner button color.
     */
    final val SPINNER_DISABLED_FOREGROUND_COLOR = GRAY

    /**
     * Gets spinner invalid value indicator color.
     *
     * @return Background color for spinner value when it is invalid.
     */
    final val SPINNER_INVALID_BACKGROUND_COLOR = WHITE

    /**
     * Gets spinner invalid value indicator color.
     *
     * @return Foreground color for spinner value when it is invalid.
     */
    final val SPINNER_INVALID_FOREGROUND_COLOR = LIGHT_GRAY

    /**
     * Gets background color for labels in tab header.
     *
     * @return Background color for labels in tab header.
     */
    final val TAB_HEADER_LABEL_BACKGROUND_COLOR = LIGHT_BLUE

    /**
     * Gets border color for labels in tab header.
     *
     * @return Border color for labels in tab header.
     */
    final val TAB_HEADER_LABEL_BORDER_COLOR = LIGHT_STEEL_BLUE

    /**
     * Gets background color for overlay message.
     *
     * @return Background color for overlay message.
     */
    final val OVERLAY_MESSAGE_BACKGROUND_COLOR = VERY_LIGHT_GRAY

    /**
     * Gets foreground color for overlay message.
     *
     * @return  Foreground color for overlay message.
     */
    final val OVERLAY_MESSAGE_FOREGROUND_COLOR = DARK_GRAY

    /**
     * Gets border color for overlay message.
     *
     * @return  Border color for overlay message.
     */
    final val OVERLAY_MESSAGE_BORDER_COLOR = LIGHT_GRAY

    /**
      * Gets status bar border color.
      *
      * @return Border color for status bar.
      */
    final val STATUS_BAR_BORDER_COLOR = LIGHT_GRAY

    /**
     * Gets memory bar foreground color.
     *
     * @return Default foreground color for memory bar foreground color.
     */
    final val MEMORY_BAR_FOREGROUND_COLOR = LIGHT_PALE_GREEN

    /**
     * Gets memory bar background color.
     *
     * @return Default background color for memory bar.
     */
    final val MEMORY_BAR_BACKGROUND_COLOR = WHITE

    /**
     * Gets default color for memory bar border.
     *
     * @return Default color for memory bar border.
     */
    final val MEMORY_BAR_BORDER_COLOR = LIGHT_GRAY

    /**
     * Gets default color for memory bar text.
     *
     * @return Default color for memory bar text.
     */
    final val MEMORY_BAR_FONT_COLOR = DARK_GRAY

    /**
     * Gets line border color for titled border.
     *
     * @return   Line border color for titled border.
     */
    final val TITLE_BORDER_COLOR = LIGHT_GRAY

    /**
     * Gets line border color for button.
     *
     * @return   Line border color for button.
     */
    final val BUTTON_BORDER_COLOR = LIGHT_GRAY

    /**
     * Gets default button hot key color.
     *
     * @return Default button hot key color.
     */
    final val BUTTON_HOT_KEY_COLOR = DARKER_GREY

    /**
     * Gets default border color for default button.
     *
     * @return   Border color for default button.
     */
    final val DEFAULT_BUTTON_BORDER_COLOR = GRAY

    /**
     * Gets toolbar button seperator border color.
     *
     * @return Toolbar button separator border color.
     */
    final val BUTTON_DISABLED_TOOLBAR_BORDER_BACKGROUND_COLOR = r(LIGHT_GRAY)

    /**
     * Gets default toolbar button seperator border color.
     *
     * @return Default toolbar button separator border color.
     */
    final val BUTTON_TOOLBAR_BORDER_BACKGROUND_COLOR = r(LIGHT_GRAY)

    /**
     * Gets default frame border color.
     *
     * @return Default frame border color.
     */
    final val FRAME_BORDER_COLOR = VERY_LIGHT_GRAY2

    /**
     * Shadow fill color.
     */
    final val SHADOW_FILL_COLOR = GAINSBORO

    /**
     * Gets default separator color.
     *
     * @return   Default separator color.
     */
    final val SEPARATOR_COLOR = LIGHT_GRAY

    /**
     * Gets default separator gradient color.
     *
     * @return   Default separator gradient color.
     */
    final val SEPARATOR_GRADIENT_COLOR = LIGHT_GRAY

    // Pre-defined tasks and job session colors.
    final val TASK_SESSION_STARTED_COLOR = GREEN
    /**
     * The task session colors also back TASKS_SESSIONS_COLOR_SCHEME and, through it,
     * TASKS_SESSIONS_BORDERS. A change here changes both.
     */
    final val TASK_SESSION_FINISHED_COLOR = BLUE
    final val TASK_SESSION_TIMEDOUT_COLOR = LIGHT_GRAY
    final val TASK_SESSION_FAILED_COLOR = LIGHT_RED
    final val TASK_SESSION_UNDEFINED_COLOR = ORANGE

    // GGFS modes colors.
    final val GGFS_MODE_PRIMARY_COLOR = GREEN
    /**
     * The GGFS mode colors feed GGFS_MODES_COLOR_SCHEME and GGFS_MODES_BORDERS.
     */
    final val GGFS_MODE_PROXY_COLOR = BLUE
    final val GGFS_MODE_DUAL_SYNC_COLOR = LIGHT_GRAY
    final val GGFS_MODE_DUAL_ASYNC_COLOR = ORANGE

    // Cache ratio charts colors.
    final val CACHE_HIT_RATIO_SERIES_COLOR = BROWN
    /**
     * The ratio series reuse, position for position, the colors of the cache size series below
     * (BROWN, ORANGE, LIGHT_OLIVE, LEMON_CHIFFON, BRIGHT_PINK).
     */
    final val CACHE_MISS_RATIO_SERIES_COLOR = ORANGE
    final val CACHE_READ_RATIO_SERIES_COLOR = LIGHT_OLIVE
    final val CACHE_WRITE_RATIO_SERIES_COLOR = LEMON_CHIFFON
    final val CACHE_COMMIT_RATIO_SERIES_COLOR = BRIGHT_PINK
    final val CACHE_ROLLBACK_RATIO_SERIES_COLOR = PALE_GREEN

    // Cache charts colors
    final val CACHE_SIZE_SERIES_COLOR =  BROWN
    final val CACHE_NEAR_SIZE_SERIES_COLOR =  ORANGE
    final val CACHE_DHT_SIZE_SERIES_COLOR =  LIGHT_OLIVE
    final val CACHE_PRIMARY_SIZE_SERIES_COLOR =  LEMON_CHIFFON
    final val CACHE_SWAP_SIZE_SERIES_COLOR =  BRIGHT_PINK

    // CPU charts colors.
    final val CPU_USAGE_SERIES_COLOR = LIGHT_SKY_BLUE
    final val GC_CPU_USAGE_SERIES_COLOR = ORCHID

    // Heap charts colors.
    final val HEAP_AVG_COMMITTED_SERIES_COLOR = ORANGE
    /**
     * The gradient starts at ORANGE, the same color as the committed series line, and fades to
     * CORN_SILK.
     */
    final val HEAP_AVG_COMMITTED_SERIES_GRADIENT_START_COLOR = ORANGE
    final val HEAP_AVG_COMMITTED_SERIES_GRADIENT_END_COLOR = CORN_SILK
    final val HEAP_AVG_MAX_SERIES_COLOR = PINK
    final val HEAP_AVG_TAKEN_SERIES_COLOR = ORANGE
    final val HEAP_AVG_USED_SERIES_LINE_COLOR = LIGHT_OLIVE
    final val HEAP_AVG_USED_SERIES_FILL_COLOR = LIGHT_OLIVE_2

    final val HEAP_TOTAL_COMMITTED_SERIES_COLOR = BROWN
    /**
     * The total committed gradient runs from its own series color, BROWN, to ORANGE, which is the
     * average committed color.
     */
    final val HEAP_TOTAL_COMMITTED_SERIES_GRADIENT_START_COLOR = BROWN
    final val HEAP_TOTAL_COMMITTED_SERIES_GRADIENT_END_COLOR = ORANGE
    final val HEAP_TOTAL_MAX_SERIES_COLOR = ORCHID
    final val HEAP_TOTAL_USED_SERIES_LINE_COLOR = GREEN
    final val HEAP_TOTAL_USED_SERIES_FILL_COLOR = PALE_GREEN

    // Job metrics colors.
    final val JOB_ACTIVE_CURRENT_COUNT_SERIES_COLOR = LIGHT_OLIVE
    final val JOB_ACTIVE_AVERAGE_COUNT_SERIES_COLOR = LIGHT_SKY_BLUE
    final val JOB_ACTIVE_MAX_COUNT_SERIES_COLOR = ORANGE

    /**
     * Execution time series use the same current/average/max colors as the active count series
     * above.
     */
    final val JOB_CURRENT_EXECUTION_TIME_SERIES_COLOR = LIGHT_OLIVE
    final val JOB_AVERAGE_EXECUTION_TIME_SERIES_COLOR = LIGHT_SKY_BLUE
    final val JOB_MAX_EXECUTION_TIME_SERIES_COLOR = ORANGE

    final val JOB_CURRENT_WAIT_TIME_SERIES_COLOR = PINK
    final val JOB_AVERAGE_WAIT_TIME_SERIES_COLOR = ORCHID
    final val JOB_MAX_WAIT_TIME_SERIES_COLOR = MAROON

    /**
     * Waiting count series use the same PINK/ORCHID/MAROON triple as the wait time series above.
     */
    final val JOB_WAITING_CURRENT_COUNT_SERIES_COLOR = PINK
    final val JOB_WAITING_AVERAGE_COUNT_SERIES_COLOR = ORCHID
    final val JOB_WAITING_MAX_COUNT_SERIES_COLOR = MAROON

    // GGFS metrics colors.
    final val GGFS_TOTAL_CAPACITY_SERIES_COLOR = PINK
    final val GGFS_USED_SPACE_SERIES_COLOR = LIGHT_OLIVE
    final val GGFS_FREE_SPACE_SERIES_COLOR = LIGHT_SKY_BLUE

    // GGFS metrics colors.
    final val FS_READ_THROUGHPUT_SERIES_COLOR = ORANGE
    final val FS_WRITE_THROUGHPUT_SERIES_COLOR = ORCHID

    // GGFS metrics colors.
    final val FS_DIRECTORIES_SERIES_COLOR = ORANGE
    final val FS_FILES_SERIES_COLOR = ORCHID
    final val FS_FILES_FOR_READ_SERIES_COLOR = PINK
    final val FS_FILES_FOR_WRITE_SERIES_COLOR = LEMON_CHIFFON

    // Hyperlinks colors.
    final val LINK_NORMAL_COLOR = DIM_GRAY
    final val LINK_HOVER_COLOR = DARK_BLUE
    final val LINK_ACTION_COLOR = MAGENTA

    // Agenda color.
    final val AGENDA_COLOR_STR = "#666666"

    /**
     * Gets crosshair color for charts.
     *
     * @return Crosshair color for charts.
     */
    final val CROSSHAIR_COLOR = LIGHT_GRAY

    /**
     * This is wrapped in ColorUIResource like r() does elsewhere. Swing treats UIResource values
     * as look-and-feel defaults that updateUI may replace, while plain Color values set on a
     * component are kept.
     */
    final val FILTER_NO_MATCH_BG_COLOR = r(PINK)

    final val PROGRESS_BAR_BACKGROUND = WHITE

    final val PROGRESS_BAR_FOREGROUND = LIGHT_STEEL_BLUE

    final val PROGRESS_BAR_BORDER_FG = LIGHT_GRAY

    final val COLOR_CHECK_BOX_SELECTED_BORDER_COLOR = GRAY

    final val FOLDER_PANEL_ACTIVE_LABEL_BORDER_COLOR = RED

    final val FOLDER_PANEL_ACTIVE_LABEL_BACKGROUND_COLOR = LIGHT_RED

    final val FOLDER_PANEL_ACTIVE_LABEL_FOREGROUND_COLOR = WHITE

    final val NODE_TAB_INFO_LABEL_BORDER_COLOR = RED

    final val NODE_TAB_INFO_LABEL_BACKGROUND_COLOR = LIGHT_RED

    final val NODE_TAB_INFO_LABEL_FOREGROUND_COLOR = WHITE

    final val ABOUT_DIALOG_NEW_VERSION_COLOR = YELLOW

    // Streamers colors.
    final val STREAMERS_ACTIVE_CURRENT_COUNT_SERIES_COLOR = LIGHT_OLIVE
    final val STREAMERS_ACTIVE_MAX_COUNT_SERIES_COLOR = ORANGE

    final val STREAMERS_WAITING_CURRENT_COUNT_SERIES_COLOR = PINK
    final val STREAMERS_WAITING_MAX_COUNT_SERIES_COLOR = MAROON

    /**
     * The streamer min/average/max execution colors match the job execution time triple.
     */
    final val STREAMERS_MIN_EXECUTION_TIME_SERIES_COLOR = LIGHT_OLIVE
    final val STREAMERS_AVERAGE_EXECUTION_TIME_SERIES_COLOR = LIGHT_SKY_BLUE
    final val STREAMERS_MAX_EXECUTION_TIME_SERIES_COLOR = ORANGE

    /**
     * The streamer waiting time colors match the job wait time triple.
     */
    final val STREAMERS_MIN_WAITING_TIME_SERIES_COLOR = PINK
    final val STREAMERS_AVERAGE_WAITING_TIME_SERIES_COLOR = ORCHID
    final val STREAMERS_MAX_WAITING_TIME_SERIES_COLOR = MAROON

    final val STREAMERS_LOAD_SERIES_COLOR = GREEN
    final val STREAMERS_THROUGHPUT_SERIES_COLOR = BROWN
    final val STREAMERS_FAILURES_SERIES_COLOR = ORANGE

    // Mongo DB metrics colors.
    final val MONGO_QUERIES_SERIES_COLOR = LIGHT_OLIVE
    final val MONGO_UPDATES_SERIES_COLOR = ORANGE
    final val MONGO_INSERTS_SERIES_COLOR = PINK
    final val MONGO_REMOVES_SERIES_COLOR = LIGHT_SKY_BLUE

    final val MONGO_MIN_QUERY_TIME_SERIES_COLOR = PALE_GREEN
    final val MONGO_AVG_QUERY_TIME_SERIES_COLOR = OLIVE
    final val MONGO_MAX_QUERY_TIME_SERIES_COLOR = LIGHT_OLIVE

    final val MONGO_MIN_UPDATE_TIME_SERIES_COLOR = YELLOW
    final val MONGO_AVG_UPDATE_TIME_SERIES_COLOR = CORN_SILK
    final val MONGO_MAX_UPDATE_TIME_SERIES_COLOR = ORANGE

    final val MONGO_MIN_INSERT_TIME_SERIES_COLOR = PINK
    final val MONGO_AVG_INSERT_TIME_SERIES_COLOR = ORCHID
    final val MONGO_MAX_INSERT_TIME_SERIES_COLOR = LIGHT_BLUE

    final val MONGO_MIN_REMOVE_TIME_SERIES_COLOR = LIGHT_RED
    final val MONGO_AVG_REMOVE_TIME_SERIES_COLOR = BLUE
    final val MONGO_MAX_REMOVE_TIME_SERIES_COLOR = BROWN

    // DR metrics colors.
    final val DR_SEND_DATA_NODE_BATCHES_SENT_SERIES_COLOR = BROWN
    final val DR_SEND_DATA_NODE_BATCHES_ACKED_SERIES_COLOR = ORANGE
    final val DR_SEND_DATA_NODE_ENTRIES_SENT_SERIES_COLOR = OLIVE
    final val DR_SEND_DATA_NODE_ENTRIES_ACKED_SERIES_COLOR = LIGHT_OLIVE

    final val DR_SEND_HUB_BATCHES_RECEIVED_SERIES_COLOR = BROWN
    final val DR_SEND_HUB_ENTRIES_RECEIVED_SERIES_COLOR = ORANGE
    final val DR_SEND_HUB_BYTES_RECEIVED_SERIES_COLOR = MAROON

    final val DR_RECEIVE_DATA_NODE_ENTRIES_RECEIVED_SERIES_COLOR = BROWN
    final val DR_RECEIVE_DATA_NODE_CONFLICT_NEW_SERIES_COLOR = ORANGE
    final val DR_RECEIVE_DATA_NODE_CONFLICT_OLD_SERIES_COLOR = OLIVE
    final val DR_RECEIVE_DATA_NODE_CONFLICT_MERGE_SERIES_COLOR = LIGHT_OLIVE
    final val DR_RECEIVE_HUB_BATCHES_RECEIVED_SERIES_COLOR = BROWN
    final val DR_RECEIVE_HUB_ENTRIES_RECEIVED_SERIES_COLOR = ORANGE
    final val DR_RECEIVE_HUB_BYTES_RECEIVED_SERIES_COLOR = GREEN

    // GGFS profile colors.
    final val GGFS_PROFILER_BAR_COLOR = LIGHT_BLUE

    /**
     * JIDE look and feel related properties.
     */
    final val JIDE_HIGHLIGHT_BORDER = 0x10000

    /**
     * These three JIDE values are distinct single bits (0x10000, 0x20000, 0x40000), so they can be
     * combined with | without overlapping.
     */
    final val JIDE_HIGHLIGHT_BORDER_HAS_LEFT_LINE = 0x20000

    /**
     * Any new flag must use another unused bit to stay combinable with the two above.
     */
    final val JIDE_HIGHLIGHT_BORDER_HAS_RIGHT_LINE = 0x40000

    /**
     * Empty borders with different margins.
     */
    final val EMPTY_BORDER_0_0_0_0 = BorderFactory.createEmptyBorder(0, 0, 0, 0)

    /** Empty border with the right margin set to 5px. */
    final val EMPTY_BORDER_0_0_0_5 = BorderFactory.createEmptyBorder(0, 0, 0, 5)

    /** Empty border with the left margin set to 5px. */
    final val EMPTY_BORDER_0_5_0_0 = BorderFactory.createEmptyBorder(0, 5, 0, 0)

    /** Empty border with the left and the right margin set to 1px. */
    final val EMPTY_BORDER_0_1_0_1 = BorderFactory.createEmptyBorder(0, 1, 0, 1)

    /** Empty border with the left and the right margin set to 3px. */
    final val EMPTY_BORDER_0_3_0_3 = BorderFactory.createEmptyBorder(0, 3, 0, 3)

    /** Empty border with the left and the right margin set to 5px. */
    final val EMPTY_BORDER_0_5_0_5 = BorderFactory.createEmptyBorder(0, 5, 0, 5)

    /** Frame border. */
    final val FRAME_BORDER = BorderFactory.createLineBorder(FRAME_BORDER_COLOR, 1)

    /** Master text field insets. */
    final val TEXT_INSETS_BORDER = EMPTY_BORDER_0_3_0_3

    /** Border for main frame tabs. */
    final val MAIN_FRAME_TABS_BORDER = BorderFactory.createEmptyBorder(3, 5, 0, 5)

    final val PROGRESS_BAR_BORDER = BorderFactory.createLineBorder(PROGRESS_BAR_BORDER_FG, 1)

    final val TOOLTIP_BORDER = BorderFactory.createLineBorder(TOOLTIP_BORDER_COLOR, 1)

    /**
     * This is a 1px frame line with 3px left and right padding inside, for 4px of horizontal space
     * per side.
     */
    final val VALUE_LABEL_BORDER = BorderFactory.createCompoundBorder(
        FRAME_BORDER,
        TEXT_INSETS_BORDER
    )

    final val CHART_LEGEND_BORDER = BorderFactory.createLineBorder(LIGHT_GRAY)

    final val TITLE_BORDER_EMPTY_BORDER = BorderFactory.createEmptyBorder(1, 5, 5, 5)

    /**
     * The popup border draws 1px left, bottom and right lines with no top line.
     */
    final val COMBOBOX_POPUP_BORDER = BorderFactory.createMatteBorder(0, 1, 1, 1, COMBO_BOX_POPUP_BORDER_COLOR)

    /**
     * The combo border draws 1px top, left and bottom lines with no right line.
     */
    final val COMBOBOX_BORDER = BorderFactory.createMatteBorder(1, 1, 1, 0, COMBO_BOX_BORDER_COLOR)

    /**
     * Text sits 1px line + 4px padding = 5px from the left edge and 2px from the right, where
     * there is no line.
     */
    final val COMBOBOX_TEXT_FIELD_BORDER = BorderFactory.createCompoundBorder(
        COMBOBOX_BORDER,
        BorderFactory.createEmptyBorder(0, 4, 0, 2)
    )

    final val TEXT_AREA_BORDER = new VisorScrollPaneBorder

    final val TEXT_AREA_BORDER_NO_TOP = new VisorScrollPaneBorder(false)

    /**
     * From the outside in, this is a 1px frame, a 5px ABOUT_DIALOG_NEW_VERSION_COLOR stripe on the
     * right, and 3px side insets.
     */
    final val ABOUT_DIALOG_NEW_VERSION_BORDER = BorderFactory.createCompoundBorder(FRAME_BORDER,
        BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 0, 5, ABOUT_DIALOG_NEW_VERSION_COLOR),
            TEXT_INSETS_BORDER
        )
    )

    /** Buttons settings. */
    final val BUTTON_DFLT_GAPX = 9
    final val BUTTON_DFLT_GAPY = 3
    final val BUTTON_BORDER = BorderFactory.createLineBorder(BUTTON_BORDER_COLOR, 1)
    /**
     * These insets repeat BUTTON_DFLT_GAPY (3) and BUTTON_DFLT_GAPX (9) as literals. Changing the
     * gaps does not change this border.
     */
    final val BUTTON_DFLT_INSETS_BORDER = BorderFactory.createEmptyBorder(3, 9, 3, 9)
    final val BUTTON_DEFAULT_BORDER = BorderFactory.createLineBorder(DEFAULT_BUTTON_BORDER_COLOR, 1)

    /** Compound text field border. */
    final val TEXT_FIELD_BORDER = BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(TEXT_FIELD_BORDER_COLOR, 1),
        BorderFactory.createEmptyBorder(0, 1, 0, 0)
    )

    /**
     * The line border here is 1px thick. The unselected border below is an empty 1px on every
     * side, so toggling selection keeps the same size.
     */
    final val COLOR_SWATCH_CHECKBOX_SELECTED_BORDER =
        BorderFactory.createLineBorder(COLOR_CHECK_BOX_SELECTED_BORDER_COLOR)

    final val COLOR_SWATCH_CHECKBOX_UNSELECTED_BORDER = BorderFactory.createEmptyBorder(1, 1, 1, 1)

    final val HEAT_MAP_EMPTY_BORDER = BorderFactory.createEmptyBorder(1, 0, 1, 3)

    /**
     * This is a 1px frame around 1px top and bottom, 0px left and 3px right padding.
     */
    final val HEAT_MAP_N_A_BORDER = BorderFactory.createCompoundBorder(FRAME_BORDER, HEAT_MAP_EMPTY_BORDER)

    /**
     * Color equality compares RGB values, so two palette entries with the same RGB would collapse
     * into one key here. The LIGHT_RED key is reported under the name "RED".
     */
    final val HEAT_MAP_COLOR_NAMES = Map (
        BLUE -> "BLUE",
        GREEN -> "GREEN",
        YELLOW -> "YELLOW",
        LIGHT_RED -> "RED"
    )

    /**
     * There are four tooltip texts, the same count as the entries in HEAT_MAP_COLOR_NAMES.
     */
    final val HEAT_MAP_TOOLTIPS = Seq("Below Normal", "Normal", "Above Normal", "Very Above Normal")

    /** Cluster nodes metric panel border. */
    final val NODES_METRICS_AGENDA_BORDER = BorderFactory.createEmptyBorder(2 /*top*/, 0, 0, 0)

    /** Buttons settings. */
    final val BUTTON_HEIGHT = 22
    final val TABBED_PANE_BUTTON_HEIGHT = 24
    final val BUTTON_HOT_KEY_GAP = 5
    /** Combo box settings. */
    final val COMBO_HEIGHT = 22
    final val COMBO_WIDTH = 200
    /** Border width for the overlay message component. */
    final val OVERLAY_MESSAGE_BORDER_WIDTH = 1
    /** Menu item settings. */
    final val MENU_ITEM_HOT_KEY_GAP = 4
    /** Minimum size for the text fields. */
    final val MIN_TEXT_FIELD_HEIGHT = 22
    /** Span chooser height. */
    final val SPAN_CHOOSER_HEIGHT = 18
    /** Value label default height. */
    final val VALUE_LABEL_HEIGHT = 22
    /** Default split pane divider size in pixels. */
    final val SPLIT_PANE_DIVIDER_SIZE = 32

    /** Dnd message border and background colors. */
    final val DND_MESSAGE_BORDER_COLOR = OVERLAY_MESSAGE_BORDER_COLOR
    /**
     * These alias the overlay message colors, so changing the overlay palette also changes the DnD
     * message.
     */
    final val DND_MESSAGE_BACKGROUND_COLOR = OVERLAY_MESSAGE_BACKGROUND_COLOR

    /** Dnd message border width. */
    final val DND_MESSAGE_BORDER_WIDTH = 1
    /** Dnd message left and right margin. */
    final val DND_MESSAGE_MARGIN = 18
    /** Dnd message corner size. */
    final val DND_MESSAGE_CORNER_SIZE = 12

    /** Default monospaced font. */
    final val MONO_SPACED_FONT = new Font("Monospaced", Font.PLAIN, 13)

    /** Few default strokes. */
    final val STROKE_0_5 = new BasicStroke(0.5f)
    final val STROKE_1_0 = new BasicStroke(1.0f)
    final val STROKE_2_0 = new BasicStroke(2.0f)

    /** Desktop font rendering hints, may be `null`. */
    private final val HINTS = Toolkit.getDefaultToolkit.getDesktopProperty("awt.font.desktophints").
        asInstanceOf[JavaMap[_, _]]

    /**
     * Adds default hints for smooth pixel graphics.
     *
     * @param g Graphics to add hints to.
     */
    def addDefaultRenderingHints(g: Graphics2D) {
        // A null Graphics2D fails here, when assertions are enabled, rather than later inside the
        // hint calls.
        assert(g != null)

        // HINTS is null when the toolkit offers no "awt.font.desktophints" property, and then no
        // desktop hints are added.
        if (HINTS != null) g.addRenderingHints(HINTS)

        // Antialiasing is set after the desktop hints, so it overrides any antialiasing value
        // those hints carried.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    }

    /** Status icons. */
    final val NA_ICON = icon16("navigate_minus")
    final val ON_ICON = icon16("check")
    final val OFF_ICON = icon16("sign_forbidden")
    final val WARNING_ICON = icon16("sign_warning")
    final val PENDING_ICON = icon16("loader.gif")
    final val PENDING_IMAGE = image16("loader.gif")
    /**
     * This uses the same image name as ON_ICON.
     */
    final val SUCCESS_ICON = icon16("check")
    final val FAILED_ICON = icon16("delete")
    /**
     * This uses the same image name as OFF_ICON.
     */
    final val DISABLED_ICON = icon16("sign_forbidden")
    final val CANCEL_REQUESTED_ICON = icon16("hourglass")
    /**
     * This uses the same image name as FAILED_ICON.
     */
    final val CANCEL_PROCESSED_ICON = icon16("delete")

    /** Predefined color schemes. */
    final val TASKS_SESSIONS_COLOR_SCHEME =  Map(
        VisorTaskSessionState.STARTED -> TASK_SESSION_STARTED_COLOR,
        VisorTaskSessionState.FINISHED -> TASK_SESSION_FINISHED_COLOR,
        VisorTaskSessionState.TIMEDOUT -> TASK_SESSION_TIMEDOUT_COLOR,
        VisorTaskSessionState.FAILED -> TASK_SESSION_FAILED_COLOR,
        VisorTaskSessionState.UNDEFINED -> TASK_SESSION_UNDEFINED_COLOR
    )

    /** Predefined task session borders */
    final val TASKS_SESSIONS_BORDERS = TASKS_SESSIONS_COLOR_SCHEME.map {
        // This reads TEXT_INSETS_BORDER through colorStripeBorder. Object vals initialize top to
        // bottom, so this map must stay below that border. Above it, the map would see null
        // instead of the insets border. Each state gets its own border instance, built once.
        case (state, color) => state -> colorStripeBorder(color)
    }

    /** Predefined task session short names */
    final val TASKS_SESSIONS_SHORT_NAMES = Map(
        VisorTaskSessionState.STARTED -> "St",
        VisorTaskSessionState.FINISHED -> "Fi",
        VisorTaskSessionState.TIMEDOUT -> "Ti",
        VisorTaskSessionState.FAILED -> "Fa",
        VisorTaskSessionState.UNDEFINED -> "Na"
    )

    /** GGFS modes color scheme. */
    final val GGFS_MODES_COLOR_SCHEME = Map (
        GridGgfsMode.PRIMARY -> GGFS_MODE_PRIMARY_COLOR,
        GridGgfsMode.PROXY -> GGFS_MODE_PROXY_COLOR,
        GridGgfsMode.DUAL_SYNC -> GGFS_MODE_DUAL_SYNC_COLOR,
        GridGgfsMode.DUAL_ASYNC -> GGFS_MODE_DUAL_ASYNC_COLOR
    )

    /** Predefined GGFS modes borders */
    final val GGFS_MODES_BORDERS = GGFS_MODES_COLOR_SCHEME.map {
        // This follows the same stripe pattern as the task session borders, one border per GGFS
        // mode from the color scheme above.
        case (mode, color) => mode -> colorStripeBorder(color)
    }

    /** Predefined GGFS modes short names */
    final val GGFS_MODES_SHORT_NAMES = Map (
        GridGgfsMode.PRIMARY -> "Pr",
        GridGgfsMode.PROXY -> "Px",
        GridGgfsMode.DUAL_SYNC -> "Ds",
        GridGgfsMode.DUAL_ASYNC -> "Da"
    )

    /** Telemetry color scheme. */
    final val TELEMETRY_COLOR_SCHEME: Map[VisorTelemetryState, Color] = Map (
        VisorTelemetryState.STATE_WHITE -> LIGHT_GRAY,
        VisorTelemetryState.STATE_GREEN -> GREEN,
        VisorTelemetryState.STATE_GRACE -> YELLOW,
        VisorTelemetryState.STATE_RED -> LIGHT_RED
    )

    /** Predefined telemetry borders. */
    final val TELEMETRY_BORDERS = TELEMETRY_COLOR_SCHEME.map {
        // Telemetry borders add the 1px FRAME_BORDER outside the stripe. They therefore depend on
        // both FRAME_BORDER and TEXT_INSETS_BORDER being initialized above this line.
        case (state, color) => state -> frameBorder(colorStripeBorder(color))
    }

    /** Predefined event kind names. */
    final val EVENT_KIND_NAMES: Map[VisorEventKind, String] = Map (
        VisorEventKind.INF -> "INFORMATION",
        VisorEventKind.WRN -> "WARNING",
        VisorEventKind.ERR -> "ERROR"
    )

    /** Predefined event kinds short names. */
    final val EVENT_KIND_SHORT_NAMES: Map[VisorEventKind, String] = Map (
        VisorEventKind.INF -> "INF",
        VisorEventKind.WRN -> "WAR",
        VisorEventKind.ERR -> "ERR"
    )

    /** Predefined events color scheme. */
    final val EVENT_KIND_COLOR_SCHEME: Map[VisorEventKind, Color] = Map (
        VisorEventKind.INF -> BLUE,
        VisorEventKind.WRN -> YELLOW,
        VisorEventKind.ERR -> LIGHT_RED
    )

    /** Predefined event kind borders. */
    final val EVENT_KIND_BORDERS = EVENT_KIND_COLOR_SCHEME.map {
        // Event kind stripes are 5px on the left with no right stripe, the mirror image of the
        // default colorStripeBorder layout.
        case (state, color) => state -> colorStripeBorder(color, 5, 0)
    }

    /** Predefined event kind frame borders. */
    final val EVENT_KIND_FRAME_BORDERS = EVENT_KIND_BORDERS.map {
        // This is built from EVENT_KIND_BORDERS, so it must stay below that map. Each result is
        // FRAME_BORDER around the left stripe and the insets.
        case (state, border) => state -> frameBorder(border)
    }

    /**
     * Creates color stripe border.
     *
     * @param c Color.
     * @param wl Left offset.
     * @param wr Right offset.
     */
    def colorStripeBorder(c: Color, wl: Int = 0, wr: Int = 5) =
        // With the defaults, the stripe is 0px left and 5px right, inside which sit 3px left and
        // right insets. A default stripe border therefore takes 3 + 3 + 5 = 11px of width.
        BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, wl, 0, wr, c),
            TEXT_INSETS_BORDER
        )

    /**
     * Creates compound frame border.
     *
     * @param inner Inner border.
     */
    def frameBorder(inner: Border) = BorderFactory.createCompoundBorder(FRAME_BORDER, inner)

    /**
     * Creates compound title border.
     *
     * @param title Title text.
     * @return Titled border.
     */
    def titledBorder(title: String): CompoundBorder =
        // This gives a 1px TITLE_BORDER_COLOR line with the title, plus inner padding of 1px top
        // and 5px on the other sides from TITLE_BORDER_EMPTY_BORDER.
        BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(BorderFactory.createLineBorder(TITLE_BORDER_COLOR, 1), title),
            TITLE_BORDER_EMPTY_BORDER
        )

    /**
     * Creates partial titled border with given text.
     *
     * @param title Text of the partial titled border.
     * @return Partially titled border.
     */
    def partialTitledBorder(title: String): JideTitledBorder =
        // The partial line uses TITLE_BORDER_COLOR, like the full titled border above.
        new JideTitledBorder(new PartialLineBorder(TITLE_BORDER_COLOR, 1, PartialSide.NORTH), title)

    /** Whether running on Ubuntu, checked with `uname -v` unless disabled by system property. */
    final val isUbuntu = isLinux && System.getProperty("VISOR_UBUNTU_NO_FONT_FIX") == null && {
        // Because of the && chain, the external process runs only on Linux and only when the
        // VISOR_UBUNTU_NO_FONT_FIX property is unset. Setting that property to any value, at all,
        // turns the font change off. The check runs once, when the object is initialized, and
        // blocks that initialization until uname answers.
        try {
            // Any failure in this block, from the process not starting to an error while reading,
            // falls through to the catch. The result is then false, so fonts stay at their
            // defaults.
            val p = Runtime.getRuntime.exec("uname -v")

            try {
                // The output is decoded with the platform default charset, and only the first line
                // is read.
                val reader = new BufferedReader(new InputStreamReader(p.getInputStream))

                val line = reader.readLine()

                // The match ignores case, so any first line containing "ubuntu" in any
                // capitalization counts. When uname prints nothing, readLine returns null and the
                // result is false.
                line != null && line.toLowerCase.contains("ubuntu")
            }
            finally {
                // The process is destroyed whether or not reading succeeded. Any output after the
                // first line is discarded.
                p.destroy()
            }
        }
        catch {
            // Every Throwable, Errors included, is reported and turned into false rather than
            // aborting object initialization.
            case e: Throwable =>
                VisorDebug.printStackTrace(e)

                false
        }
    }
}
