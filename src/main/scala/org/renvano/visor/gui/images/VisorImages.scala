/*
 * Loads icons and images from classpath resources under a media/ prefix and caches each one by its
 * resource path. Size-specific lookups first turn the file name into a sized one, then go through
 * icon or image. Each cache is an immutable map held in a volatile field, and every insert
 * replaces the whole map. The icon lookup reuses an image already loaded for the same path before
 * it reads the resource. The OS icon helper picks a logo by matching substrings of the OS name.
 */
package org.renvano.visor.gui.images

import java.lang.String
import javax.swing._
import java.awt._
import org.renvano.visor.gui.impl.VisorSwingImplicits._

/**
 * Icons and images.
 */
object VisorImages {
    /** Icons cache. */
    @volatile private var icoCache = Map.empty[String, ImageIcon]

    /** Images cache. */
    @volatile private var imgCache = Map.empty[String, Image]

    /**
     * Gets icon for given size.
     *
     * @param p Icon file path relative to `media/` folder.
     * @param d Icon dimension.
     */
    def iconDxD(p: String, d: Int): ImageIcon = iconWxH(p, d, d)

    /**
     * Gets image for given size.
     *
     * @param p Icon file path relative to `media/` folder.
     * @param d Image dimension.
     */
    def imageDxD(p: String, d: Int): Image = imageWxH(p, d, d)

    /**
     * Builds file name for given size.
     *
     * @param p Icon file path relative to `media/` folder.
     * @param w Image width.
     * @param h Image height.
     */
    private[this] def fileNameWxH(p: String, w: Int, h: Int) = {
        // Only the first ".png" counts, and anything after it is dropped: "a.png" at 30 by 20
        // becomes "a_30x20.png". The ".gif" branch runs only when no ".png" appears.
        if (p.indexOf(".png") >= 0)
            p.substring(0, p.indexOf(".png")) + "_" + w + "x" + h + ".png"
        else if (p.indexOf(".gif") >= 0)
            p.substring(0, p.indexOf(".gif")) + "_" + w + "x" + h + ".gif"
        else
            // With no known extension, the suffix is appended and ".png" is assumed, so "win_logo"
            // at 16 becomes "win_logo_16x16.png".
            p + "_" + w + "x" + h + ".png"
    }

    /**
     * Gets icon for given size.
     *
     * @param p Icon file path relative to `media/` folder.
     * @param w Icon width.
     * @param h Icon height.
     */
    def iconWxH(p: String, w: Int, h: Int): ImageIcon = icon(fileNameWxH(p, w, h))

    /**
     * Gets image for given size.
     *
     * @param p Icon file path relative to `media/` folder.
     * @param w Image width.
     * @param h Image height.
     */
    def imageWxH(p: String, w: Int, h: Int): Image = image(fileNameWxH(p, w, h))

    /**
     * Gets 16x16 icon from images folder.
     * @param fname File name of the icon.
     */
    def icon16(fname: String) = iconDxD(fname, 16)

    /**
     * Gets 24x24 icon from images folder.
     * @param fname File name of the icon.
     */
    def icon24(fname: String) = iconDxD(fname, 24)

    /**
     * Gets 32x32 icon from images folder.
     * @param fname File name of the icon.
     */
    def icon32(fname: String) = iconDxD(fname, 32)

    /**
     * Gets 48x48 icon from images folder.
     * @param fname File name of the icon.
     */
    def icon48(fname: String) = iconDxD(fname, 48)

    /**
     * Gets 16x16 image from images folder.
     * @param fname File name of the icon.
     */
    def image16(fname: String) = imageDxD(fname, 16)

    /**
     * Gets 24x24 image from images folder.
     * @param fname File name of the icon.
     */
    def image24(fname: String) = imageDxD(fname, 24)

    /**
     * Gets 32x32 image from images folder.
     * @param fname File name of the icon.
     */
    def image32(fname: String) = imageDxD(fname, 32)

    /**
     * Gets icon from images folder.
     * @param fname File name of the icon.
     */
    def icon(fname: String): ImageIcon = {
        assert(fname != null)

        // The prefixed path is both the cache key and the resource name. Class.getResource
        // resolves a relative name against the package of VisorImages.
        val path = "media/" + fname

        icoCache.get(path).getOrElse {
            // An Image already cached by image() is wrapped directly, so the file is not read
            // again. The new icon is not added to the image cache.
            val ico = imgCache.get(path) match {
                case Some(img) => new ImageIcon(img)
                case None =>
                    val ico = classOf[VisorImages].getResource(path)

                    // A missing resource stops here with the path in the message, but only when
                    // assertions are enabled.
                    assert(ico != null, "Unknown icon path: " + path)

                    new ImageIcon(ico)
            }

            // The += builds a new map and reassigns the volatile field, so readers see either the
            // old map or the new one.
            icoCache += path -> ico

            ico
        }
    }

    /**
     * Loads image.
     *
     * @param fname Image name.
     */
    def image(fname: String): Image = {
        assert(fname != null)

        val path = "media/" + fname

        imgCache.get(path).getOrElse {
            val url = classOf[VisorImages].getResource(path)

            assert(url != null, "Unknown image path: " + path)

            // ImageIcon serves only as the loader here. Its Image is what gets cached and
            // returned.
            val img = (new ImageIcon(url)).getImage

            assert(img != null, "Failed to create image for: " + path)

            imgCache += path -> img

            img
        }
    }

    /**
     * Gets icon for OS name.
     *
     * @param osName OS name to find icon for.
     */
    def osIcon16(osName: String): ImageIcon = {
        if (osName != null) {
            // Lowercasing makes the checks case-insensitive. They run in order and the first match
            // wins. "inux" matches "Linux" once it is lowercased.
            val osLow = osName.toLowerCase

            if (osLow.contains("win"))
                return VisorImages.icon16("win_logo")

            if (osLow.contains("mac"))
                return VisorImages.icon16("macos_logo")

            if (osLow.contains("inux"))
                return  VisorImages.icon16("linux_logo")
        }

        // Use Unix logo by default.
        VisorImages.icon16("unix_logo")
    }
}

/**
 * Companion class; resources are looked up relative to it.
 */
sealed class VisorImages {
    /* No-op. */
}
