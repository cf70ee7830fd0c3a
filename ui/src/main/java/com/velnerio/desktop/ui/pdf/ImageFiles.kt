/*
 * Checks image files against a pixel limit and a byte limit for a scan step, and writes a reduced
 * JPEG copy into a work directory when a file falls outside them. forScan drives this: it reads
 * the image, decides whether the original passes through, and otherwise scales it and rewrites it
 * with falling quality. Exactly one side of its returned pair is non-null: either a file or a user
 * message.
 */
package com.velnerio.desktop.ui.pdf

import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.io.RandomAccessFile
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlin.math.roundToInt

object ImageFiles {

    const val SCAN_LONG_EDGE = 2576
    const val SCAN_MAX_BYTES = 3_500_000L

    /**
     * Quality is the JPEG writer's compression quality, from 0 to 1; lower values give smaller
     * files.
     */
    fun writeJpeg(image: BufferedImage, file: File, quality: Float = 0.85f) {
        // JPEG has no alpha channel, so other image types are flattened onto white first
        val rgb = if (image.type == BufferedImage.TYPE_INT_RGB || image.type == BufferedImage.TYPE_3BYTE_BGR) {
            image
        } else {
            BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB).also { out ->
                val g = out.createGraphics()
                g.color = Color.WHITE
                g.fillRect(0, 0, image.width, image.height)
                g.drawImage(image, 0, 0, null)
                g.dispose()
            }
        }
        val writer = ImageIO.getImageWritersByFormatName("jpg").next()
        try {
            // Emptied first: a shorter image written over an older, longer file keeps none of its tail.
            ImageIO.createImageOutputStream(RandomAccessFile(file, "rw").apply { setLength(0) }).use { output ->
                writer.output = output
                val param = writer.defaultWriteParam.apply {
                    compressionMode = ImageWriteParam.MODE_EXPLICIT
                    compressionQuality = quality
                }
                writer.write(null, IIOImage(rgb, null, null), param)
            }
        } finally {
            writer.dispose()
        }
    }

    /**
     * An image whose longer side already fits comes back as the same object. Otherwise both sides
     * scale by one ratio: 4000x3000 with longEdge 2576 gives a ratio of 0.644 and a result of
     * 2576x1932.
     */
    fun scaleToLongEdge(image: BufferedImage, longEdge: Int): BufferedImage {
        val source = maxOf(image.width, image.height)
        if (source <= longEdge) return image
        val ratio = longEdge.toDouble() / source
        // Held at 1 so a very thin image cannot round a side down to 0.
        val w = (image.width * ratio).roundToInt().coerceAtLeast(1)
        val h = (image.height * ratio).roundToInt().coerceAtLeast(1)
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = out.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        g.color = Color.WHITE
        g.fillRect(0, 0, w, h)
        g.drawImage(image, 0, 0, w, h, null)
        g.dispose()
        return out
    }

    fun contentType(file: File): String? = when (file.extension.lowercase()) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "webp" -> "image/webp"
        else -> null
    }

    /**
     * If ImageIO cannot decode the file, a known extension within the byte limit still passes the
     * original through; anything else gets a message asking for JPG or PNG.
     */
    fun forScan(file: File, workDir: File): Pair<File?, String?> {
        val type = contentType(file)
        val image = runCatching { ImageIO.read(file) }.getOrNull()
        if (image == null) {
            return if (type != null && file.length() <= SCAN_MAX_BYTES) {
                file to null
            } else {
                null to "이 사진 형식은 읽을 수 없어요. JPG나 PNG로 저장해서 다시 넣어 주세요."
            }
        }
        // A small image with an unknown extension is still re-encoded.
        if (type != null && maxOf(image.width, image.height) <= SCAN_LONG_EDGE && file.length() <= SCAN_MAX_BYTES) {
            return file to null
        }
        workDir.mkdirs()
        // The name is cut to 40 characters; the hash of the full path keeps two inputs that share
        // those characters from writing the same output file.
        val out = File(workDir, file.nameWithoutExtension.take(40) + "_" + Integer.toHexString(file.absolutePath.hashCode()) + "_scan.jpg")
        var quality = 0.85f
        writeJpeg(scaleToLongEdge(image, SCAN_LONG_EDGE), out, quality)
        // Lower the JPEG quality step by step until the file fits the size limit
        while (out.length() > SCAN_MAX_BYTES && quality > 0.5f) {
            quality -= 0.1f
            writeJpeg(scaleToLongEdge(image, SCAN_LONG_EDGE), out, quality)
        }
        return out to null
    }
}
