package org.renvano.visor.gui.plaf

import java.awt.Color

/**
 * Define Visor palette to maintain consistency across application.
 */
object VisorPalette {
    // White palette.
    /** White Color - 0xFFFFFF */
    final val WHITE = Color.WHITE
    /** VERY_LIGHT_GREY Color - 0xEEEEEE */
    final val VERY_LIGHT_GRAY = new Color(0xEEEEEE)

    /**
     * Despite the name, 0xCDCDCD is darker than GAINSBORO (0xDCDCDC) and VERY_LIGHT_GRAY
     * (0xEEEEEE). Color(int) ignores the top byte, so this and every other single-argument colour
     * here is fully opaque. Only LIGHT_VIOLET and LIGHT_SPRING_GREEN pass true to keep their 0x77
     * alpha.
     */
    final val VERY_LIGHT_GRAY2 = new Color(0xCDCDCD)

    /** GAINSBORO Color - 0xDCDCDC */
    final val GAINSBORO = new Color(0xDCDCDC)

    /** LIGHT_GREY Color - 0xC0C0C0 */
    final val LIGHT_GRAY = Color.LIGHT_GRAY

    /** GREY Color - 0x808080 */
    final val GRAY = Color.GRAY

    /** DIM_GRAY Color - 0x666666 */
    final val DIM_GRAY = new Color(0x666666)
    
    /**
     * Same value as DIM_GRAY, written as a "#RRGGBB" string for places that take colour text
     * rather than a Color. Nothing derives one from the other, so a change to DIM_GRAY must be
     * repeated here by hand.
     */
    final val DIM_GRAY_STR = "#666666"

    /** DARK_GRAY Color - 0x404040 */
    final val DARK_GRAY = Color.DARK_GRAY

    /** DARKER_GRAY Color - 0x6E6A6B */
    final val DARKER_GREY = new Color(0x6E6A6B)
    
    // Dark palette.
    /** BLACK Color - 0x000000 */
    final val BLACK = Color.BLACK
    
    /** PINK Color - 0xFFAFAF */
    final val PINK = Color.PINK
    
    /** BRIGHT_PINK Color - 0xFF95A6 */
    final val BRIGHT_PINK = new Color(0xFF95A6)
    
    /** ORCHID Color - 0xFFA1FF */
    final val ORCHID = new Color(0xFFA1FF)
    
    /** LIGHT_VIOLET Color - 0x9400D3 with alpha 0x77 */
    final val LIGHT_VIOLET = new Color(0x779400D3, true)
    
    /** VIOLET Color - 0x9400D3 */
    final val VIOLET = new Color(0x9400D3)
    
    /** MAGENTA Color - 0xFF00FF*/
    final val MAGENTA = Color.MAGENTA
    
    /** RED Color - 0xFE242A */
    final val RED = new Color(0xFE242A)
    
    /** LIGHT_RED Color - 0xFF5B5F */
    final val LIGHT_RED = new Color(0xFF5B5F)
    
    /** VERY_LIGHT_RED Color - 0xFF8689 */
    final val VERY_LIGHT_RED = new Color(0xFF8689)
    
    /** LIGHT_SKY_BLUE Color - 0x9DCDFF */
    final val LIGHT_SKY_BLUE = new Color(0x9DCDFF)
    
    /** LIGHT_BLUE Color - 0xE5DCF6 */
    final val LIGHT_BLUE = new Color(0xE5DCF6)
    
    /** LIGHT_STEEL_BLUE Color - 0xCEBEEE */
    final val LIGHT_STEEL_BLUE = new Color(0xCEBEEE)
    
    /** MEDIUM_PURPLE Color - 0x898CC4 */
    final val MEDIUM_PURPLE = new Color(0x898CC4)
    
    /** BLUE Color - 0x2BA4E4 */
    final val BLUE = new Color(0x2BA4E4)
    
    /** DARK_BLUE Color - 0x336699 */
    final val DARK_BLUE = new Color(0x336699)
    
    /** LIGHT_YELLOW Color - 0xFFFEAD */
    final val LIGHT_YELLOW = new Color(0xFFFEAD)
    
    /** YELLOW Color - 0xFFE424 */
    final val YELLOW = new Color(0xFFE424)
    
    /** LEMON_CHIFFON Color - 0xFFE795 */
    final val LEMON_CHIFFON = new Color(0xFFE795)
    
    /** CORN_SILK Color - 0xFFD8A3 */
    final val CORN_SILK = new Color(0xFFD8A3)
    
    /** NAVAJO_WHITE Color - 0xFFCD88 */
    final val NAVAJO_WHITE = new Color(0xFFCD88)
    
    /** ORANGE Color - 0xFFA122 */
    final val ORANGE = new Color(0xFFA122)
    
    /** BROWN Color - 0xA65830 */
    final val BROWN = new Color(0xA65830)
    
    /** MAROON Color - 0x772233 */
    final val MAROON = new Color(0x772233)
    
    /** LIGHT_PALE_GREEN Color - 0xE6FFDE */
    final val LIGHT_PALE_GREEN = new Color(0xE6FFDE)
    
    /** PALE_GREEN Color - 0xC5FF95 */
    final val PALE_GREEN = new Color(0xC5FF95)
    
    /** GREEN Color - 0xA9D700 */
    final val GREEN = new Color(0xA9D700)
    
    /** OLIVE Color - 0x95A522 */
    final val OLIVE = new Color(0x95A522)
    
    /** LIGHT_OLIVE Color - 0xC6D440 */
    final val LIGHT_OLIVE = new Color(0xC6D440)
    
    /** LIGHT_OLIVE_2 Color - 0xD8DF22 */
    final val LIGHT_OLIVE_2 = new Color(0xD8DF22)
    
    /** LIGHT_SPRING_GREEN Color - 0x00FA9A with alpha 0x77 */
    final val LIGHT_SPRING_GREEN = new Color(0x7700FA9A, true)
    
    /** MEDIUM_SPRING_GREEN Color - #00FA9A */
    final val MEDIUM_SPRING_GREEN = new Color(0x00FA9A)
}
