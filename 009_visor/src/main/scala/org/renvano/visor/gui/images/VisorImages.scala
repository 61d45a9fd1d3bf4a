/*
 * Loads icons and images from classpath resources under "media/", resolved relative to the
 * VisorImages class, and caches each one by its resolved path. Every size helper passes through
 * fileNameWxH to build a size-suffixed file name, and then through icon or image, which do the
 * lookup and loading. The two volatile immutable maps are replaced whole on every insert. icon can
 * wrap an Image that image already cached, but image never reads the icon cache.
 */
package org.renvano.visor.gui.images

import javax.swing._
import java.awt._

object VisorImages {
    /** Internal icons cache. */
    @volatile private var icoCache = Map.empty[String, ImageIcon]

    /** Internal images cache. */
    @volatile private var imgCache = Map.empty[String, Image]

    /**
     * Gets icon file name for given size.
     *
     * @param p File name.
     * @param w Size in pixels.
     * @param h Size in pixels.
     * @return Fixed file name.
     */
    private[this] def fileNameWxH(p: String, w: Int, h: Int) = {
        // Only the first ".png" counts, and anything after it is dropped: "tab.png" with 16x16
        // gives "tab_16x16.png", and "a.png.x" gives "a_16x16.png".
        if (p.indexOf(".png") >= 0)
            p.substring(0, p.indexOf(".png")) + "_" + w + "x" + h + ".png"
        else if (p.indexOf(".gif") >= 0)
            p.substring(0, p.indexOf(".gif")) + "_" + w + "x" + h + ".gif"
        else
            // With no known extension the suffix and ".png" are appended, so "win_logo" at 16
            // gives "win_logo_16x16.png".
            p + "_" + w + "x" + h + ".png" // We assume that default extension is .png
    }

    /**
     * Gets 16x16 icon.
     *
     * Sizing information is added to the file name by this method.
     *
     * @param fname Icon file name.
     */
    def icon16(fname: String) = {
        // The icon24, icon32 and icon48 helpers, and the image helpers below, differ from this one
        // only in the size they pass.
        iconDxD(fname, 16)
    }

    /**
     * Gets 24x24 icon.
     *
     * Sizing information is added to the file name by this method.
     *
     * @param fname Icon file name.
     */
    def icon24(fname: String) = {
        iconDxD(fname, 24)
    }

    /**
     * Gets 32x32 icon.
     *
     * Sizing information is added to the file name by this method.
     *
     * @param fname Icon file name.
     */
    def icon32(fname: String) = {
        iconDxD(fname, 32)
    }

    /**
     * Gets 48x48 icon.
     *
     * Sizing information is added to the file name by this method.
     *
     * @param fname Icon file name.
     */
    def icon48(fname: String) = {
        iconDxD(fname, 48)
    }

    /**
     * Gets 16x16 image.
     *
     * @param fname File name.
     */
    def image16(fname: String) = {
        imageDxD(fname, 16)
    }

    /**
     * Gets 24x24 image.
     *
     * @param fname File name.
     */
    def image24(fname: String) = {
        imageDxD(fname, 24)
    }

    /**
     * Gets 32x32 image.
     *
     * @param fname File name.
     */
    def image32(fname: String) = {
        imageDxD(fname, 32)
    }

    /**
     * Gets square icon.
     *
     * @param p Icon path.
     * @param d Icon size.
     */
    def iconDxD(p: String, d: Int) = {
        // A square size uses one value for both the width and the height in the suffix.
        iconWxH(p, d, d)
    }

    /**
     * Gets square image.
     *
     * @param p Image path.
     * @param d Image size.
     */
    def imageDxD(p: String, d: Int) = {
        imageWxH(p, d, d)
    }

    /**
     * Gets icon for given size.
     *
     * @param p Path.
     * @param w Size in pixels.
     * @param h Size in pixels.
     */
    def iconWxH(p: String, w: Int, h: Int) = {
        icon(fileNameWxH(p, w, h))
    }

    /**
     * Gets image for given size.
     *
     * @param p Path.
     * @param w Size in pixels.
     * @param h Size in pixels.
     */
    def imageWxH(p: String, w: Int, h: Int) = {
        image(fileNameWxH(p, w, h))
    }

    /**
     * Gets icon by file name.
     *
     * @param fname Icon file name.
     */
    def icon(fname: String) = {
        assert(fname != null)

        // With no leading slash, Class.getResource resolves this path against the package of
        // VisorImages, not against the classpath root.
        val path = "media/" + fname

        val ico = icoCache.get(path)

        // On a cache hit the resource is not read again.
        if (!ico.isEmpty)
            ico.get
        else {
            // Reuse cached image for this path if present.
            val ico = imgCache.get(path) match {
                // Wrapping an Image that image() already loaded means the icon and the image share
                // the same Image object.
                case Some(img) => new ImageIcon(img)
                case None =>
                    val url = classOf[VisorImages].getResource(path)

                    // A missing resource fails here only when assertions are enabled.
                    assert(url != null, "Unknown icon path: " + path)

                    new ImageIcon(url)
            }

            // The += builds a new map and assigns it to the volatile field, which makes the new
            // map visible to other threads.
            icoCache += path -> ico

            ico
        }
    }

    /**
     * Gets image by file name.
     *
     * @param fname Image file name.
     */
    def image(fname: String) = {
        assert(fname != null)

        val path = "media/" + fname

        val img = imgCache.get(path)

        if (!img.isEmpty)
            img.get
        else {
            val url = classOf[VisorImages].getResource(path)

            assert(url != null, "Unknown image path: " + path)

            // The Image is taken from an ImageIcon built from the URL, so the icon cache is
            // neither read nor filled here.
            val img = new ImageIcon(url).getImage

            assert(img != null, "Failed to create image for: " + path)

            imgCache += path -> img

            img
        }
    }

    /**
     * Gets OS icon.
     *
     * @param osName OS name.
     */
    def osIcon16(osName: String) = {
        osName match {
            case s if s != null =>
                // The match ignores case. "Windows 7" gives win_logo, "Mac OS X" gives macos_logo,
                // "Linux" gives linux_logo, and "SunOS" falls through to unix_logo.
                val osLow = s.toLowerCase

                if (osLow.contains("win"))
                    icon16("win_logo")
                else if (osLow.contains("mac"))
                    icon16("macos_logo")
                else if (osLow.contains("inux"))
                    icon16("linux_logo")
                else
                    icon16("unix_logo")

            // A null OS name also gets the generic unix icon.
            case _ => icon16("unix_logo")
        }
    }
}

/**
 * Holder for images for Visor GUI.
 *
 */
sealed class VisorImages () {
    // No-op.
}
