package org.renvano.visor.gui.images

import java.awt.geom._
import java.awt.image._
import java.awt.{Color, Component, Graphics, Graphics2D, Image}
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import javax.swing.ImageIcon

import org.renvano.visor.gui.apple.VisorMacOSXSpecifics
import org.renvano.visor.gui.plaf.VisorTheme

import scala.collection.JavaConversions._

/**
 * Anchor class used to resolve image resources.
 */
sealed class VisorImages

/**
 * Holds all application images.
 */
object VisorImages {
    /** Cache for icons. */
    private val icoCache = new ConcurrentHashMap[String, ImageIcon]()

    /** Cache for images. */
    private val imgCache = new ConcurrentHashMap[String, Image]()

    /** Renvano cube images. */
    final val GG_CUBE_IMAGES = List(image64("ggcube"), image48("ggcube"), image32("ggcube"), image24("ggcube"), image16("ggcube"))

    /**
     * Gets image icon for given absolute (file) path with 'dxd' dimension.
     *
     * @param p File path.
     * @param d Icon image dimension.
     */
    def iconDxD(p: String, d: Int): ImageIcon = iconWxH(p, d, d)

    /**
     * Gets image for given absolute (file) path with 'dxd' dimension.
     *
     * @param p File path.
     * @param d Icon image dimension.
     */
    def imageDxD(p: String, d: Int): Image = imageWxH(p, d, d)

    /**
      * Constructs the file name for image with 'wxh' dimension.
      *
      * @param p File path.
      * @param w Image width.
      * @param h Image height.
      * @return File name for image with given dimension.
      */
    private[this] def fileNameWxH(p: String, w: Int, h: Int) = {
        // Cuts at the first occurrence of the extension, so "a.png" at 16x16 becomes
        // "a_16x16.png".
        def build(ext: String) = p.substring(0, p.indexOf(ext)) + '_' + w + 'x' + h + ext

        if (p.indexOf(".png") >= 0)
            build(".png")
        else if (p.indexOf(".gif") >= 0)
            build(".gif")
        else
            // A name with no known extension gets ".png", so "ggcube" at 64 becomes
            // "ggcube_64x64.png".
            p + '_' + w + 'x' + h + ".png"
    }

    /**
      * Gets Retina icon image for given absolute (file) path with 'wxh' dimension.
      *
      * @param p File path.
      * @param w Base icon width.
      * @param h Base icon height.
      */
    def retinaIconWxH(p: String, w: Int, h: Int): Option[ImageIcon] = {
        if (VisorMacOSXSpecifics.retina)
            // On Retina displays the file at double size is loaded (16x16 asks for "_32x32"), and
            // VisorRetinaIcon halves it back to the requested size.
            icon(fileNameWxH(p, 2 * w, 2 * h), url => new VisorRetinaIcon(url))
        else
            None
    }

    /**
     * Gets image icon for given absolute (file) path with 'wxh' dimension.
     *
     * @param p File path.
     * @param w Base icon width.
     * @param h Base icon height.
     */
    def iconWxH(p: String, w: Int, h: Int): ImageIcon = {
        // The Retina variant wins when present; the plain size is the fallback.
        retinaIconWxH(p, w, h).getOrElse {
            val path = fileNameWxH(p, w, h)

            icon(path).getOrElse({
                // Only fails when assertions are enabled; otherwise a placeholder of the requested
                // size is returned.
                assert(false, "Unknown icon path: " + path)

                new VisorMissingIcon(w, h)
            })
        }
    }

    /**
     * Gets image for given absolute (file) path with 'wxh' dimension.
     *
     * @param p File path.
     * @param w Icon image width.
     * @param h Icon image height.
     */
    def imageWxH(p: String, w: Int, h: Int): Image = image(fileNameWxH(p, w, h))

    /**
     * 16x16 icons.
     *
     * @param fileName Icon file path.
     */
    def icon16(fileName: String): ImageIcon = iconDxD(fileName, 16)

    /**
     * 24x24 icons.
     *
     * @param fileName Icon file path.
     */
    def icon24(fileName: String): ImageIcon = iconDxD(fileName, 24)

    /**
     * 32x32 icons.
     *
     * @param fileName Icon file path.
     */
    def icon32(fileName: String): ImageIcon = iconDxD(fileName, 32)

    /**
     * 48x48 icons.
     *
     * @param fileName Icon file path.
     */
    def icon48(fileName: String): ImageIcon = iconDxD(fileName, 48)

    /**
     * 16x16 images.
     *
     * @param fileName Image file path.
     */
    def image16(fileName: String): Image = imageDxD(fileName, 16)

    /**
     * 24x24 images.
     *
     * @param fileName Image file path.
     */
    def image24(fileName: String): Image = imageDxD(fileName, 24)

    /**
     * 32x32 images.
     *
     * @param fileName Image file path.
     */
    def image32(fileName: String): Image = imageDxD(fileName, 32)

    /**
     * 48x48 images.
     *
     * @param fileName Image file path.
     */
    def image48(fileName: String): Image = imageDxD(fileName, 48)

    /**
     * 64x64 images.
     *
     * @param fileName Image file path.
     */
    def image64(fileName: String): Image = imageDxD(fileName, 64)

    /**
     * Gets image icon for given `fileName` in `media` folder.
     *
     * @param fileName Icon file name.
     * @param f Function to wrap URL to image icon.
     */
    def icon(fileName: String, f: (URL) => ImageIcon = url => new ImageIcon(url)): Option[ImageIcon] = {
        assert(fileName != null)

        val path = "media/" + fileName

        // This lookup and the later insert are not atomic, so two threads may both build an icon.
        // The first one stored stays cached, but each caller gets its own.
        Option(icoCache.getOrElse(path, {
            // A relative path resolves against this class's package, so files live in a "media"
            // folder beside it.
            val url = classOf[VisorImages].getResource(path)

            if (url == null)
                // A missing resource is never cached, so every call looks it up again and gets
                // None.
                null
            else {
                val ico = f(url)

                icoCache.putIfAbsent(path, ico)

                ico
            }
        }))
    }

    /**
     * Gets image for given `fileName` in `media` folder.
     *
     * @param fileName Image file name.
     */
    def image(fileName: String): Image = {
        assert(fileName != null)

        val path = "media/" + fileName

        imgCache.getOrElse(path, {
            val url = classOf[VisorImages].getResource(path)

            // With assertions disabled, a null URL reaches ImageIO.read, which throws.
            assert(url != null, "Unknown image path: " + path)

            val img = ImageIO.read(url)

            assert(img != null, s"Failed to create image for: $path")

            // ConcurrentHashMap rejects null values, so a null from ImageIO.read fails here when
            // assertions are off.
            imgCache.putIfAbsent(path, img)

            img
        })
    }

    /**
     * Gets 16x16 icon for given OS name.
     *
     * @param osName OS name.
     */
    def osIcon16(osName: String): ImageIcon = {
        if (osName != null) {
            val osLow = osName.toLowerCase

            // Checked in this order, so the first match wins. Null and unrecognised names fall
            // back to the Unix logo.
            if (osLow.contains("win"))
                icon16("win_logo")
            else if (osLow.contains("mac"))
                icon16("macos_logo")
            else if (osLow.contains("linux"))
                icon16("linux_logo")
            else
                icon16("unix_logo")
        }
        else
            icon16("unix_logo")
    }
}

/**
  * Special icon class to draw Retina-quality image on Retina display.
  * This icon takes high resolution 2x image and renders it at 1x size.
  * May be used on regular displays, however, will produce inferior image.
  */
class VisorRetinaIcon(url: URL) extends ImageIcon(url: URL) {
    /** @inheritdoc */
    override def paintIcon(c: Component, g: Graphics, x: Int, y: Int) {
        val observer = Option(getImageObserver).getOrElse(c)

        // getImage is overridden to return the half-size image, so this clip has the 1x size.
        val width = getImage.getWidth(observer)
        val height = getImage.getHeight(observer)

        val g2d = g.create(x, y, width, height).asInstanceOf[Graphics2D]

        try {
            VisorTheme.addDefaultRenderingHints(g2d)

            // Draws the 2x source into the 1x clip at half scale.
            g2d.scale(0.5d, 0.5d)
            g2d.drawImage(super.getImage, 0, 0, observer)
            g2d.scale(1d, 1d)
        }
        finally {
            g2d.dispose()
        }
    }

    /** @inheritdoc */
    override def getIconWidth(): Int = {
        // Halved so layout reserves the 1x size: a 32x32 file reports 16.
        super.getIconWidth / 2
    }

    /** @inheritdoc */
    override def getIconHeight(): Int = {
        super.getIconHeight / 2
    }

    /** @inheritdoc */
    override def getImage(): Image = {
        // Returns a downscaled 1x copy, so callers of getImage never see the 2x source.
        val img = new BufferedImage(getIconWidth, getIconHeight, BufferedImage.TYPE_INT_ARGB)

        val g2d = img.getGraphics.asInstanceOf[Graphics2D]

        try {
            VisorTheme.addDefaultRenderingHints(g2d)

            g2d.scale(0.5d, 0.5d)
            g2d.drawImage(super.getImage, 0, 0, null)
            g2d.scale(1d, 1d)
        }
        finally {
            g2d.dispose()
        }

        img
    }
}

/**
 * Special icon class to draw at its place if image not found.
 *
 * @param width Image width.
 * @param height Image height.
 */
class VisorMissingIcon(private[this] val width: Int, private[this] val height: Int) extends ImageIcon {
    // Runs in the constructor body, after width and height are set.
    setImage(createImage)

    /**
     * Creates missing icon image.
     */
    private[this] def createImage: BufferedImage = {
        val sign = "?"

        val img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)

        val g2 = img.createGraphics()

        try {
            VisorTheme.addDefaultRenderingHints(g2)

            val frc = g2.getFontRenderContext
            val font = g2.getFont.deriveFont(16f)

            val bounds = font.getStringBounds(sign, frc)
            val lm = font.getLineMetrics(sign, frc)

            val strWidth = bounds.getWidth
            val strHeight = bounds.getHeight

            g2.setColor(Color.RED)
            // drawRect covers width + 1 pixels, so the border is inset by one to stay inside the
            // image.
            g2.drawRect(0, 0, width - 1, height - 1)

            // Fits the glyph to the tighter dimension. A 16x16 icon with a 9x19 glyph gets
            // min(1.78, 0.84) = 0.84.
            val scale = math.min(width / strWidth, height / strHeight)
            // Centres horizontally and puts the baseline one scaled descent above the bottom edge.
            // The transform carries the offset, so drawString uses 0,0.
            val at = AffineTransform.getTranslateInstance((width - strWidth * scale) / 2, height - scale * lm.getDescent)

            at.scale(scale, scale)

            g2.setFont(font.deriveFont(at))
            g2.drawString(sign, 0, 0)
        }
        finally {
            g2.dispose()
        }

        img
    }
}
