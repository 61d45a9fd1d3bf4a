package org.renvano.visor.gui

/**
 * Value division units.
 *
 * @param name Division name.
 * @param base Division base.
 */
sealed abstract class VisorMemoryUnit(name: String, val base: Long) {
    /**
     * Converts given value expressed in this division to a value expressed in bytes.
     *
     * @param m A value expressed in this division.
     * @return A value expressed in bytes.
     */
    def toBytes(m: Long): Long = {
        // Long multiplication wraps silently on overflow. For TERABYTES (base 2^40) any m of
        // 8388608 or more gives a wrong result.
        m * base
    }

    /**
     * Converts given value expressed in bytes to a value expressed in this division.
     *
     * @param m A value expressed in bytes.
     * @return A value expressed in this division.
     */
    def toUnits(m: Long): Double = {
        // Converting to Double first keeps the fraction. 1536 bytes in KILOBYTES gives 1.5, not 1.
        m.toDouble / base
    }

    /**
     * Returns 'true' is this base has given memory expresses in this base.
     *
     * @param m A value expressed in bytes.
     */
    def has(m: Long): Boolean = {
        // True only once the value reaches one whole unit. 1023 bytes gives 0.999 KB, so it is
        // false, while 1024 gives true. Zero and negatives are false for every unit.
        toUnits(m) >= 1
    }

    /**
     * String name for this division.
     */
    override def toString = name
}

/**
 * `BYTES` memory division.
 */
case object BYTES extends VisorMemoryUnit("Bytes", 1L)

/**
 * `KILOBYTES` memory division.
 */
case object KILOBYTES extends VisorMemoryUnit("KB", 1024L)

/**
 * `MEGABYTES` memory division.
 */
case object MEGABYTES extends VisorMemoryUnit("MB", 1024L * 1024L)

/**
 * `GIGABYTES` memory division.
 */
case object GIGABYTES extends VisorMemoryUnit("GB", 1024L * 1024L * 1024L)

/**
 * `TERABYTES` memory division.
 */
case object TERABYTES extends VisorMemoryUnit("TB", 1024L * 1024L * 1024L * 1024L)

/**
 * Value division units.
 *
 * @param name Division name.
 * @param base Division base.
 */
sealed abstract class VisorNumberUnit(name: String, val base: Long) {
    /**
     * Converts given value expressed in this division to a value in units of this division.
     *
     * @param n A value expressed in this division.
     * @return A value expressed in units.
     */
    def toNumber(n: Long): Long = {
        // Long multiplication wraps silently on overflow. For TRILLIONS any n above 9223372 gives
        // a wrong result.
        n * base
    }

    /**
     * Converts given value expressed in units to a value expressed in this division.
     *
     * @param n A value expressed in units.
     * @return A value expressed in this division.
     */
    def toUnits(n: Long): Double = {
        n.toDouble / base
    }

    /**
     * Returns 'true' is this base has given number is units.
     *
     * @param n A value expressed in units.
     */
    def has(n: Long): Boolean = {
        // HUNDREDS has base 1, so any n of 1 or more passes. 999 fails for THOUSANDS.
        toUnits(n) >= 1
    }

    /**
     * String name for this division.
     */
    override def toString = name
}

/**
 * `HUNDREDS` number division.
 */
case object HUNDREDS extends VisorNumberUnit("", 1L)

/**
 * `THOUSANDS` number division.
 */
case object THOUSANDS extends VisorNumberUnit("K", 1000L)

/**
 * `MILLIONS` number division.
 */
case object MILLIONS extends VisorNumberUnit("M", 1000000L)

/**
 * `BILLIONS` number division.
 */
case object BILLIONS extends VisorNumberUnit("B", 1000000000L)

/**
 * `TRILLIONS` number division.
 */
case object TRILLIONS extends VisorNumberUnit("T", 1000000000000L)
