/*
 * Pairs two drivable components so that one acts as driver and the other as driven, recording each
 * role in the component's own isDriver flag. configureDriver must run first, since both references
 * start as null. After that, toggleDriver swaps the roles and notifies only the new driver through
 * onDriverChange.
 */
package org.renvano.visor.gui.common

/**
 * Driver/driven selector component.
 */
trait VisorDriverSelector {
    /** Driver panel. */
    protected var driver: VisorDrivable = null

    /** Driven panel. */
    protected var driven: VisorDrivable = null

    /**
     * Panel should call this method inside its constructor.
     *
     * @param initialDriver Initial driver.
     * @param initialDriven Initial driven.
     */
    def configureDriver(initialDriver: VisorDrivable, initialDriven: VisorDrivable) {
        assert(initialDriver != null)
        assert(initialDriven != null)
        // If one object filled both roles, its last flag write would win and it would end up
        // marked as driven.
        assert(initialDriver != initialDriven)

        driver = initialDriver
        driver.isDriver = true

        driven = initialDriven
        driven.isDriver = false
    }

    /**
     * Toggles driver and driven panels.
     */
    def toggleDriver(): VisorDrivable = {
        val tmp = driver

        driver = driven
        driven = tmp

        driver.isDriver = true
        driven.isDriver = false

        driver.onDriverChange()

        driver
    }
}

/**
 * Component that can act as driver or driven.
 */
trait VisorDrivable {
    var isDriver: Boolean = false

    /**
     * Should be implemented by deriving classes to refresh panel's state when driver changes.
     */
    def onDriverChange()
}
