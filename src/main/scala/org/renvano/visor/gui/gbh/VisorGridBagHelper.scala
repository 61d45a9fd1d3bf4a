/*
 * Wraps an AWT container so that components are added with constraints parsed from short text
 * specs, for example "gx=0, gy=1, an=w". The helper installs a VisorGridBagLayout on the container
 * if needed, then each add call turns its spec into a fresh VisorGridBagConstraints and passes it
 * to the container with the component. The parse method reads the spec's pairs from left to right,
 * and a later pair overwrites any field an earlier one set. Bad specs end in an AssertionError
 * from fail, whose message names the element that could not be read.
 */
package org.renvano.visor.gui.gbh

import java.awt.{Component, Container, GridBagConstraints, Insets}

/**
 * ==Overview==
 * Lays out components in a container with `VisorGridBagLayout`, using short
 * textual constraint specs such as `"gx=0, gy=1, an=w"`.
 */
object VisorGridBagHelper {
    /**
     * Lets callers write VisorGridBagHelper(panel) without new; T keeps the concrete container
     * type, so the container field returns, for example, a JPanel rather than a plain Container.
     */
    def apply[T <: Container](cont: T) = new VisorGridBagHelper(cont)
}

/**
 * Holds no state of its own beyond the container; each add builds new constraints, so one spec
 * never leaks into the next component's layout.
 */
class VisorGridBagHelper[T <: Container](val container: T) {
    assert(container != null)
    
    // Only replaces the layout when it is not already a VisorGridBagLayout, so wrapping the same
    // container twice keeps the existing manager and the components already placed under it.
    if (!container.getLayout.isInstanceOf[VisorGridBagLayout])
        container.setLayout(new VisorGridBagLayout)
    
    /**
     * The default empty spec parses to untouched constraints, because parse skips blank elements
     * and sets no field.
     */
    def add(c: Component, spec: String = ""): VisorGridBagHelper[T] = {
        assert(c != null)
        assert(spec != null)
        
        // The parsed constraints object goes to Container.add, which hands it to the layout
        // manager for this component.
        container.add(c, parse(spec))
        
        // Returning the helper allows chained calls such as helper.add(label, "xy=0:0").add(field,
        // "xy=1:0, ha=w").
        this
    }

    def add(lst: List[(Component, String)]): VisorGridBagHelper[T] = {
        assert(lst != null)
        
        // Components are added in list order, each through the single-component add, so every spec
        // in the list is parsed on its own.
        lst.foreach(e => add(e._1, e._2))
        
        this
    }
         
    // Spec is a comma-separated list of case-insensitive 'name=value' pairs.
    private def parse(spec: String): VisorGridBagConstraints = {
        assert(spec != null)
        
        val gbc = new VisorGridBagConstraints()
        
        // Pairs are split on commas, so a value can never contain a comma; that is why xy and in
        // separate their numbers with colons. A spec of "" or ", ," yields only blank elements,
        // which the filter drops.
        for (elem <- spec.split(",") if elem.trim.length() > 0) {
            // The whole element, value included, is lowercased, so "AN=W" and "an=w" mean the
            // same. An element like "gx" or "gx=" splits into one part and fails the next
            // assertion; "a=b=c" gives three parts and fails too.
            val a = elem.toLowerCase.split("=")
            
            assert(a.length == 2, "Invalid GBH spec: " + elem)
            
            val name = a(0).trim
            val value = a(1).trim
            
            // Only NumberFormatException is caught here; AssertionErrors raised by fail or the
            // asserts inside the match pass straight out to the caller.
            try {
                // Any name not matched below, including an empty one from "=1", reaches the final
                // case and fails.
                name match {
                    // Sets only the anchor; fill and weights stay as they are.
                    case "an" => value match {
                        case "c" | "center"         => gbc.anchor = GridBagConstraints.CENTER
                        case "n" | "north"          => gbc.anchor = GridBagConstraints.NORTH
                        case "ne" | "northeast"     => gbc.anchor = GridBagConstraints.NORTHEAST
                        case "e" | "east"           => gbc.anchor = GridBagConstraints.EAST
                        case "se" | "southeast"     => gbc.anchor = GridBagConstraints.SOUTHEAST
                        case "s" | "south"          => gbc.anchor = GridBagConstraints.SOUTH
                        case "sw" | "southwest"     => gbc.anchor = GridBagConstraints.SOUTHWEST
                        case "w" | "west"           => gbc.anchor = GridBagConstraints.WEST
                        case "nw" | "northwest"     => gbc.anchor = GridBagConstraints.NORTHWEST
                        case "b" | "baseline" =>
                                gbc.anchor = GridBagConstraints.BASELINE
                        case "bl" | "baselineleading" =>
                                gbc.anchor = GridBagConstraints.BASELINE_LEADING
                        case "bt" | "baselinetrailing" =>
                                gbc.anchor = GridBagConstraints.BASELINE_TRAILING
                        case "ab" | "abovebaseline" =>
                                gbc.anchor = GridBagConstraints.ABOVE_BASELINE
                        case "abl" | "abovebaselineleading" =>
                                gbc.anchor = GridBagConstraints.ABOVE_BASELINE_LEADING
                        case "abt" | "abovebaselinetrailing" =>
                                gbc.anchor = GridBagConstraints.ABOVE_BASELINE_TRAILING
                        case "bb" | "belowbaseline" =>
                                gbc.anchor = GridBagConstraints.BELOW_BASELINE
                        case "bbl" | "belowbaselineleading" =>
                                gbc.anchor = GridBagConstraints.BELOW_BASELINE_LEADING
                        case "bbt" | "belowbaselinetrailing" =>
                                gbc.anchor = GridBagConstraints.BELOW_BASELINE_TRAILING
                        case _ => fail(elem)
                    }   
                    
                    
                    // Besides the anchor, each "ha" value also makes the component stretch
                    // horizontally and take extra width, with weightx set to 1, through
                    // horizontalFill.
                    case "ha" => value match {
                        case "c" | "center"         => horizontalFill(GridBagConstraints.CENTER,      gbc)
                        case "n" | "north"          => horizontalFill(GridBagConstraints.NORTH,       gbc)
                        case "ne" | "northeast"     => horizontalFill(GridBagConstraints.NORTHEAST,   gbc)
                        case "e" | "east"           => horizontalFill(GridBagConstraints.EAST,        gbc)
                        case "se" | "southeast"     => horizontalFill(GridBagConstraints.SOUTHEAST,   gbc)
                        case "s" | "south"          => horizontalFill(GridBagConstraints.SOUTH,       gbc)
                        case "sw" | "southwest"     => horizontalFill(GridBagConstraints.SOUTHWEST,   gbc)
                        case "w" | "west"           => horizontalFill(GridBagConstraints.WEST,        gbc)
                        case "nw" | "northwest"     => horizontalFill(GridBagConstraints.NORTHWEST,   gbc)
                        case "b" | "baseline" =>
                                horizontalFill(GridBagConstraints.BASELINE, gbc)
                        case "bl" | "baselineleading" =>
                                horizontalFill(GridBagConstraints.BASELINE_LEADING, gbc)
                        case "bt" | "baselinetrailing" =>
                                horizontalFill(GridBagConstraints.BASELINE_TRAILING, gbc)
                        case "ab" | "abovebaseline" =>
                                horizontalFill(GridBagConstraints.ABOVE_BASELINE, gbc)
                        case "abl" | "abovebaselineleading" =>
                                horizontalFill(GridBagConstraints.ABOVE_BASELINE_LEADING, gbc)
                        case "abt" | "abovebaselinetrailing" =>
                                horizontalFill(GridBagConstraints.ABOVE_BASELINE_TRAILING, gbc)
                        case "bb" | "belowbaseline" =>
                                horizontalFill(GridBagConstraints.BELOW_BASELINE, gbc)
                        case "bbl" | "belowbaselineleading" =>
                                horizontalFill(GridBagConstraints.BELOW_BASELINE_LEADING, gbc)
                        case "bbt" | "belowbaselinetrailing" =>
                                horizontalFill(GridBagConstraints.BELOW_BASELINE_TRAILING, gbc)
                        case _ => fail(elem)
                    }   
                    
                    // Like "ha" but vertical: verticalFill sets weighty to 1, fill to VERTICAL and
                    // the given anchor.
                    case "va" => value match {
                        case "c" | "center"         => verticalFill(GridBagConstraints.CENTER, gbc)
                        case "n" | "north"          => verticalFill(GridBagConstraints.NORTH, gbc)
                        case "ne" | "northeast"     => verticalFill(GridBagConstraints.NORTHEAST, gbc)
                        case "e" | "east"           => verticalFill(GridBagConstraints.EAST, gbc)
                        case "se" | "southeast"     => verticalFill(GridBagConstraints.SOUTHEAST, gbc)
                        case "s" | "south"          => verticalFill(GridBagConstraints.SOUTH, gbc)
                        case "sw" | "southwest"     => verticalFill(GridBagConstraints.SOUTHWEST, gbc)
                        case "w" | "west"           => verticalFill(GridBagConstraints.WEST, gbc)
                        case "nw" | "northwest"     => verticalFill(GridBagConstraints.NORTHWEST, gbc)
                        case "b" | "baseline" =>
                            verticalFill(GridBagConstraints.BASELINE, gbc)
                        case "bl" | "baselineleading" =>
                            verticalFill(GridBagConstraints.BASELINE_LEADING, gbc)
                        case "bt" | "baselinetrailing" =>
                            verticalFill(GridBagConstraints.BASELINE_TRAILING, gbc)
                        case "ab" | "abovebaseline" =>
                            verticalFill(GridBagConstraints.ABOVE_BASELINE, gbc)
                        case "abl" | "abovebaselineleading" =>
                            verticalFill(GridBagConstraints.ABOVE_BASELINE_LEADING, gbc)
                        case "abt" | "abovebaselinetrailing" =>
                            verticalFill(GridBagConstraints.ABOVE_BASELINE_TRAILING, gbc)
                        case "bb" | "belowbaseline" =>
                            verticalFill(GridBagConstraints.BELOW_BASELINE, gbc)
                        case "bbl" | "belowbaselineleading" =>
                            verticalFill(GridBagConstraints.BELOW_BASELINE_LEADING, gbc)
                        case "bbt" | "belowbaselinetrailing" =>
                            verticalFill(GridBagConstraints.BELOW_BASELINE_TRAILING, gbc)
                        case _ => fail(elem)
                    }   
                    
                    
                    // Stretches in both directions: bothFill sets both weights to 1 and fill to
                    // BOTH. "xa=c, fi=none" ends with fill NONE but both weights still 1, since
                    // later pairs overwrite earlier ones.
                    case "xa" => value match {
                        case "c" | "center"         => bothFill(GridBagConstraints.CENTER, gbc)
                        case "n" | "north"          => bothFill(GridBagConstraints.NORTH, gbc)
                        case "ne" | "northeast"     => bothFill(GridBagConstraints.NORTHEAST, gbc)
                        case "e" | "east"           => bothFill(GridBagConstraints.EAST, gbc)
                        case "se" | "southeast"     => bothFill(GridBagConstraints.SOUTHEAST, gbc)
                        case "s" | "south"          => bothFill(GridBagConstraints.SOUTH, gbc)
                        case "sw" | "southwest"     => bothFill(GridBagConstraints.SOUTHWEST, gbc)
                        case "w" | "west"           => bothFill(GridBagConstraints.WEST, gbc)
                        case "nw" | "northwest"     => bothFill(GridBagConstraints.NORTHWEST, gbc)
                        case "b" | "baseline" =>
                            bothFill(GridBagConstraints.BASELINE, gbc)
                        case "bl" | "baselineleading" =>
                            bothFill(GridBagConstraints.BASELINE_LEADING, gbc)
                        case "bt" | "baselinetrailing" =>
                            bothFill(GridBagConstraints.BASELINE_TRAILING, gbc)
                        case "ab" | "abovebaseline" =>
                            bothFill(GridBagConstraints.ABOVE_BASELINE, gbc)
                        case "abl" | "abovebaselineleading" =>
                            bothFill(GridBagConstraints.ABOVE_BASELINE_LEADING, gbc)
                        case "abt" | "abovebaselinetrailing" =>
                            bothFill(GridBagConstraints.ABOVE_BASELINE_TRAILING, gbc)
                        case "bb" | "belowbaseline" =>
                            bothFill(GridBagConstraints.BELOW_BASELINE, gbc)
                        case "bbl" | "belowbaselineleading" =>
                            bothFill(GridBagConstraints.BELOW_BASELINE_LEADING, gbc)
                        case "bbt" | "belowbaselinetrailing" =>
                            bothFill(GridBagConstraints.BELOW_BASELINE_TRAILING, gbc)
                        case _ => fail(elem)
                    }   
                    
                    // Sets fill alone, so it can override the fill chosen by an earlier ha, va or
                    // xa while keeping that pair's weight and anchor.
                    case "fi" => value match {
                        case "none" => gbc.fill = GridBagConstraints.NONE
                        case "hor" | "horizontal" => gbc.fill = GridBagConstraints.HORIZONTAL
                        case "ver" | "vertical" => gbc.fill = GridBagConstraints.VERTICAL
                        case "both" => gbc.fill = GridBagConstraints.BOTH
                        case _ => fail(elem)
                    }    
                    
                    // Text that toInt rejects, such as "ix=two", throws NumberFormatException and
                    // is turned into fail by the catch below.
                    case "ix" =>gbc.ipadx = value.toInt
                    case "iy" =>gbc.ipady = value.toInt
                    case "gw" =>gbc.gridwidth = value.toInt
                    case "gh" =>gbc.gridheight = value.toInt
                    case "gx" =>gbc.gridx = value.toInt
                    case "gy" =>gbc.gridy = value.toInt
                    // Weights accept fractions, for example "wx=0.5".
                    case "wx" =>gbc.weightx = value.toDouble
                    case "wy" =>gbc.weighty = value.toDouble
                        
                    // Shorthand for gx and gy together: "xy=2:3" sets gridx 2 and gridy 3. The
                    // parts are not trimmed, so "xy=2: 3" throws NumberFormatException and fails.
                    case "xy" =>
                        val xy = value.split(":")
                        
                        assert(xy.length == 2, "Invalid 'xy' in: " + elem)
                        
                        gbc.gridx = xy(0).toInt
                        gbc.gridy = xy(1).toInt
                        
                    // Four colon-separated ints go to Insets in its constructor order top, left,
                    // bottom, right; "in=1:2:3:4" gives top 1, left 2, bottom 3, right 4.
                    case "in" =>
                        val ins = value.split(":")
                        
                        assert(ins.length == 4, "Invalid insets in: " + elem)
                        
                        gbc.insets = new Insets(ins(0).toInt, ins(1).toInt, ins(2).toInt, ins(3).toInt)
                        
                    case _ => fail(elem)
                }
            }
            catch {
                // Reports a bad number with the same "Invalid GBH spec" message as other errors,
                // quoting the raw element, for example " gx=one".
                case e: NumberFormatException => fail(elem)
            }
        }
        
        // Returns a new constraints object for each call, so the caller's add hands the container
        // an instance that no other component shares.
        gbc
    }
    
    /**
     * The literal 1 widens to the double 1.0 for weightx; weighty is left unchanged, so a
     * component can take extra width without taking extra height.
     */
    def horizontalFill(an: Int, constraints: VisorGridBagConstraints) {
        constraints.weightx = 1
        constraints.fill = GridBagConstraints.HORIZONTAL
        constraints.anchor = an
    }
    
    /**
     * Mirrors horizontalFill for the vertical axis, leaving weightx unchanged.
     */
    def verticalFill(an: Int, constraints: VisorGridBagConstraints) {
        constraints.weighty = 1
        constraints.fill = GridBagConstraints.VERTICAL
        constraints.anchor = an
    }
    
    def bothFill(an: Int, constraints: VisorGridBagConstraints) {
        constraints.weighty = 1
        constraints.weightx = 1
        constraints.fill = GridBagConstraints.BOTH
        constraints.anchor = an
    }
    
    /**
     * Declared with Unit result so it can stand as a branch in parse's matches;
     * Predef.assert(false, ...) always throws an AssertionError whose message carries the element
     * text.
     */
    def fail(msg: String) {
        assert(false, "Invalid GBH spec: " + msg)
    }
}
