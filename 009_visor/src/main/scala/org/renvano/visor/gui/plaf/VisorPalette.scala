package org.renvano.visor.gui.plaf

import java.awt.Color

/**
 * Palette for all custom colors in RenvaNo Visor Console UI.
 */
object VisorPalette {
    /** Standard `white` color. */
    final val WHITE = Color.WHITE

    /** Very light gray color. */
    final val VERY_LIGHT_GRAY = new Color(0xEEEEEE)

    /** Very light gray color 2. */
    final val VERY_LIGHT_GRAY2 = new Color(0xCDCDCD)

    /** Gainsboro color. */
    final val GAINSBORO = new Color(0xdcdcdc)

    /** Standard `lightGray` color. */
    final val LIGHT_GRAY = Color.LIGHT_GRAY

    /** Standard `gray` color. */
    final val GRAY = Color.GRAY

    /** Dim gray color. */
    final val DIM_GRAY = new Color(0x666666)

    /** Dim gray color string. */
    final val DIM_GRAY_STR = "#666666"

    /** Standard `darkGray` color. */
    final val DARK_GRAY = Color.DARK_GRAY

    /** Darker grey service color. */
    final val DARKER_GREY = new Color(0x6E6A6B)

    /** Standard `black` color. */
    final val BLACK = Color.BLACK

    /** Standard `pink` color. */
    final val PINK = Color.PINK

    /** Bright pink color. */
    final val BRIGHT_PINK = new Color(0xFF95A6)

    /** Orchid color. */
    final val ORCHID = new Color(0xFFA1FF)

    /** Transparent violet color. */
    final val LIGHT_VIOLET = new Color(0x779400D3,  true)

    /** Violet color. */
    final val VIOLET = new Color(0x9400D3)

    /** Standard `magenta` color. */
    final val MAGENTA = Color.MAGENTA

    /** Red color. */
    final val RED = new Color(0xFE242A)

    /** Light red. */
    final val LIGHT_RED = new Color(0xFF5B5F)

    /** Very light red. */
    final val VERY_LIGHT_RED = new Color(0xFF8689)

    /** Light sky blue color. */
    final val LIGHT_SKY_BLUE = new Color(0x9dcdff)

    /** Light blue color. */
    final val LIGHT_BLUE = new Color(0xE5DCF6)

    /** Light steel blue color. */
    final val LIGHT_STEEL_BLUE = new Color(0xCEBEEE)

    /** Medium purple color. */
    final val MEDIUM_PURPLE = new Color(0x898CC4)

    /** Blue color. */
    final val BLUE = new Color(0x2BA4E4)

    /** Dark blue color. */
    final val DARK_BLUE = new Color(0x336699)

    /** Light yellow color. */
    final val LIGHT_YELLOW = new Color(0xFFFEAD)

    /** Yellow color. */
    final val YELLOW = new Color(0xFFE424)

    /** Lemon chiffon color. */
    final val LEMON_CHIFFON = new Color(0xFFE795)

    /** Corn silk color. */
    final val CORN_SILK = new Color(0xFFD8A3)

    /** Navajo white color. */
    final val NAVAJO_WHITE = new Color(0xFFCD88)

    /** Orange color. */
    final val ORANGE = new Color(0xFFA122)

    /**
     * Brown color.
     */
    final val BROWN = new Color(0xA65830)

    /**
     * Maroon color.
     */
    final val MAROON = new Color(0x772233)

    /** Light pale green color. */
    final val LIGHT_PALE_GREEN = new Color(0xE6FFDE)

    /**
     * Pale green color.
     */
    final val PALE_GREEN = new Color(0xC5FF95)

   /**
    * Green color.
    */
    final val GREEN = new Color(0xA9D700)

    /**
     * Olive color.
     */
    final val OLIVE = new Color(0x95A522)

    /**
     * Light olive color 2.
     */
    final val LIGHT_OLIVE_2 = new Color(0xD8DF22)

    /**
     * Light olive color.
     */
    final val LIGHT_OLIVE = new Color(0xC6D440)

    /**
     * Transparent spring green color.
     */
    final val LIGHT_SPRING_GREEN = new Color(0x7700fa9a, true)

    /**
     * Medium spring green color.
     */
    final val MEDIUM_SPRING_GREEN = new Color(0x00fa9a)
}
