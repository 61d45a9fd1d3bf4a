package org.renvano.visor.gui.pref

import java.io.File
import java.nio.file.Files

import org.junit.Assert._
import org.junit.{After, Before, Test}

/**
 * Preferences that a store writes are read back by a new store of the same file; a key the file
 * does not hold keeps the new store's default.
 */
class VisorPersistentTest {
    private var home: File = _
    private var oldHome: String = _

    /** A preferences store with one default. */
    private class Store extends VisorPersistent {
        def filename = "visor-test.properties"

        def initDefaults() {
            setPropertyUnsafe("refresh", "5000")
            setPropertyUnsafe("theme", "light")
        }
    }

    @Before def setUp() {
        // The store keeps its file in the user's home.
        home = Files.createTempDirectory("visor-home").toFile
        oldHome = System.getProperty("user.home")

        System.setProperty("user.home", home.getPath)
    }

    @After def tearDown() {
        System.setProperty("user.home", oldHome)

        Option(home.listFiles).foreach(_.foreach(_.delete()))
        home.delete()
    }

    @Test def writtenPreferencesAreReadBack() {
        val written = new Store

        written.init()
        written.setProperty("refresh", 3000)
        written.setProperty("connect.auto", true)

        // The store writes its file in the background: a new store reads it once it is there.
        val end = System.currentTimeMillis + 10000
        var read = new Store

        read.init()

        while (read.getIntProperty("refresh") != 3000 || !read.getBoolProperty("connect.auto")) {
            assertTrue("Preferences were not written back.", System.currentTimeMillis < end)

            Thread.sleep(50)

            read = new Store
            read.init()
        }

        assertEquals(3000L, read.getLongProperty("refresh"))
        assertTrue(read.getBoolProperty("connect.auto"))
        assertEquals("light", read.getStringProperty("theme"))
        assertEquals("none", read.getStringProperty("absent", "none"))
    }
}
