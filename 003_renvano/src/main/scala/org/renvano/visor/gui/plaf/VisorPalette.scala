/*
 * Holds the shared java.awt.Color constants of the Visor look and feel as final vals on one
 * object, grouped into grays, pinks and violets, reds and blues, yellows and browns, and greens.
 * Each value is built once, when the object is first accessed, and is then reused by reference.
 */
package org.renvano.visor.gui.plaf

import java.awt.Color

/**
 * Visor color palette.
 */
object VisorPalette {
    final val WHITE = Color.WHITE
    final val VERY_LIGHT_GRAY = new Color(0xeeeeee)
    final val VERY_LIGHT_GRAY2 = new Color(0xcdcdcd)
    final val GAINSBORO = new Color(0xdcdcdc)
    final val LIGHT_GRAY = Color.LIGHT_GRAY
    final val GRAY = Color.GRAY
    final val DIM_GRAY = new Color(0x666666)
    /**
     * Same RGB value as DIM_GRAY, written as a hex text string; keep the two in step when either
     * changes.
     */
    final val DIM_GRAY_STR = "#666666"
    final val DARK_GRAY = Color.DARK_GRAY
    final val DARKER_GREY  = new Color(0x6e6a6b)
    final val BLACK = Color.BLACK

    final val PINK = Color.PINK
    final val BRIGHT_PINK = new Color(0xff95a6)
    final val ORCHID = new Color(0xffa1ff)
    /**
     * The true flag makes the top byte the alpha, so 0x77 gives a partly transparent color; the
     * one-argument constructors elsewhere ignore that byte and stay opaque.
     */
    final val LIGHT_VIOLET = new Color(0x779400d3, true)
    final val VIOLET = new Color(0x9400d3)
    final val MAGENTA = Color.MAGENTA

    final val RED = new Color(0xfe242a)
    final val LIGHT_RED = new Color(0xff5b5f)
    final val VERY_LIGHT_RED = new Color(0xff8689)
    final val LIGHT_SKY_BLUE = new Color(0x9dcdff)
    final val LIGHT_BLUE = new Color(0xe5dcf6)
    final val LIGHT_STEEL_BLUE = new Color(0xcebeee)
    final val MEDIUM_PURPLE = new Color(0x898cc4)
    final val BLUE = new Color(0x2ba4e4)
    final val DARK_BLUE = new Color(0x336699)

    final val LIGHT_YELLOW = new Color(0xfffead)
    final val YELLOW = new Color(0xffe424)
    final val LEMON_CHIFFON = new Color(0xffe795)
    final val CORN_SILK = new Color(0xffd8a3)
    final val NAVAJO_WHITE = new Color(0xffcd88)
    final val ORANGE = new Color(0xffa122)
    final val BROWN = new Color(0xa65830)
    final val MAROON = new Color(0x772233)

    final val LIGHT_PALE_GREEN = new Color(0xe6ffde)
    final val PALE_GREEN = new Color(0xc5ff95)
    final val GREEN = new Color(0xa9d700)
    final val OLIVE = new Color(0x95a522)
    final val LIGHT_OLIVE_2 = new Color(0xd8df22)
    final val LIGHT_OLIVE = new Color(0xc6d440)
    final val LIGHT_SPRING_GREEN = new Color(0x7700fa9a, true)
    final val MEDIUM_SPRING_GREEN = new Color(0x00fa9a)
}
