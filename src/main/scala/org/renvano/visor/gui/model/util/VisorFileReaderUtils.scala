package org.renvano.visor.gui.model.util

import java.io.InputStream
import java.nio.charset.Charset
import org.apache.ignite.internal.util.IgniteUtils._
import org.apache.tika.io.TikaInputStream
import org.apache.tika.metadata.Metadata
import org.apache.tika.mime.{MediaType, MimeTypes}
import org.apache.tika.parser.txt.UniversalEncodingDetector

import org.renvano.visor.utils.VisorDebug

/**
 * Visor file reader utilities.
 */
object VisorFileReaderUtils {
    /** Mime-types for text data detection */
    private val TEXT_MIME_TYPE = Set(MediaType.TEXT_PLAIN,
        MediaType.APPLICATION_XML,
        MediaType.TEXT_HTML,
        MediaType.application("x-sh")
    )

    /** Encodings detector. */
    private final val TIKA_ENC_DETECTOR = new UniversalEncodingDetector

    /**
     * @param mt Media type to test for containment.
     * @return `True` if given media type is probably a text type.
     */
    private def textMimeType(mt: MediaType) = TEXT_MIME_TYPE.contains(mt)

    /**
     * Checks if this input stream may probably point to a text data.
     *
     * @param in Input stream to check.
     * @return `True` if the data this stream is pointing to is text.
     */
    def isTextStream(in: InputStream) = {
        try {
            val mt = MimeTypes.getDefaultMimeTypes.detect(in, new Metadata)

            // Only an exact match counts, so text subtypes outside the set are not treated as
            // text.
            textMimeType(mt)
        }
        catch {
            // Any detection failure, errors included, is reported as non-text instead of being
            // thrown.
            case ignored: Throwable => false
        }
        finally
            // This runs in every case, so the stream is always closed and cannot be read again
            // after the check.
            close(in, null)
    }

    /**
     * Tries to detect charset in provided byte array.
     * @param data Array of bytes to detect charset in.
     * @return Charset.
     */
    def detectCharset(data: Array[Byte]): Option[Charset] = {
        try {
            val charset = TIKA_ENC_DETECTOR.detect(TikaInputStream.get(data), new Metadata)

            // A null result from the detector becomes None, the same result a failure gives.
            Option(charset)
        }
        catch {
            case e: Throwable =>
                VisorDebug.logStackTrace("Visor failed to detect charset.", e)

                None
        }
    }
}
