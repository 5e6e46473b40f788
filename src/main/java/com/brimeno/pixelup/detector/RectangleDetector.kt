/*
 * Finds the largest four-cornered shape in an encoded image and warps an image to a given set of
 * corners. detectRectangle decodes the bytes and hands the bitmap to getPoint, which resizes it so
 * its longest side is 1920 and passes it to getPoints. getPoints scans each colour channel for
 * contours and keeps only those that pass isRectangle. getPoint then sorts the survivors by area,
 * scales the largest back to original pixels, and detectRectangle turns its corners into fractions
 * of the image size with y flipped. getScannedBitmap runs the other way, taking eight integer
 * coordinates, flipping y, applying a perspective transform and encoding the result as PNG; no
 * mutable state is shared between calls.
 */
package com.brimeno.pixelup.detector

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.util.Collections
import kotlin.math.abs
import kotlin.math.max
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfInt
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

class RectangleDetector {

    companion object {

        /**
         * Length of the longest image side used for detection.
         */
        private const val DOWNSCALE_IMAGE_SIZE = 1920.0

        /**
         * Rectangles with areas less than this relative threshold will be discarded.
         */
        private const val AREA_LOWER_THRESHOLD = 0.05

        /**
         * Rectangles with areas more than this relative threshold will be discarded.
         */
        private const val AREA_UPPER_THRESHOLD = 0.9

        private const val THRESHOLD_LEVEL = 1

        /**
         * Comparator for detected rectangles. Rectangles with large area will be the first.
         */
        private val AreaDescendingComparator = Comparator<MatOfPoint2f> { lhs, rhs ->
            val area1 = Imgproc.contourArea(lhs)
            val area2 = Imgproc.contourArea(rhs)
            // A positive result puts rhs first, so larger areas sort earlier: areas 500 and 800
            // give 300. Differences under one round up to zero and count as equal.
            Math.ceil(area2 - area1).toInt()
        }

        /**
         * Applies a perspective transform to the original bitmap using the given corner points
         * and returns the result as PNG bytes.
         */
        fun getScannedBitmap(inputData: ByteArray, points: List<Int>): ByteArray {
            val perspectiveTransformation = PerspectiveTransformation()
            // points must hold at least eight values as x,y pairs; y is measured from the bottom,
            // so with height 1000 a value of 200 becomes row 800.
            val pointMat = MatOfPoint2f()
            // BitmapFactory returns null for bytes it cannot decode, which fails at the first
            // height access below.
            val originBitmap = BitmapFactory.decodeByteArray(inputData, 0, inputData.size)

            // The Y coordinates are flipped relative to the bitmap height.
            pointMat.fromArray(
                Point(points[0].toDouble(), (originBitmap.height - points[1]).toDouble()),
                Point(points[2].toDouble(), (originBitmap.height - points[3]).toDouble()),
                Point(points[4].toDouble(), (originBitmap.height - points[5]).toDouble()),
                Point(points[6].toDouble(), (originBitmap.height - points[7]).toDouble())
            )
            val originMat = ImageUtils.bitmapToMat(originBitmap)
            val scannedBitmap = ImageUtils.matToBitmap(
                perspectiveTransformation.transform(originMat, pointMat)
            )
            originMat.release()
            val baos = ByteArrayOutputStream()
            // PNG is lossless, so Android ignores the quality argument here.
            scannedBitmap.compress(Bitmap.CompressFormat.PNG, 90, baos)
            return baos.toByteArray()
        }

        /**
         * Returns the corners of the largest detected rectangle as normalized x/y pairs,
         * or a default full-frame set of corners when none is found.
         */
        fun detectRectangle(inputData: ByteArray): List<Double> {
            val bitmap = BitmapFactory.decodeByteArray(inputData, 0, inputData.size)
            val largestRectangle = getPoint(bitmap)
            // The default corners are (0,1), (1,1), (1,0) and (0,0) in bottom-up fractions,
            // covering the whole frame.
            val vertex = mutableListOf(
                0.0, 1.0, 1.0,
                1.0, 1.0, 0.0, 0.0, 0.0
            )
            // Width 1000, height 500 and point (250,100) give 0.25 and 1 - 0.2 = 0.8.
            largestRectangle?.toArray()?.forEachIndexed { index, point ->
                vertex[2 * index] = ((point?.x ?: 0.0) / bitmap.width)
                vertex[2 * index + 1] = 1 - ((point?.y ?: 0.0) / bitmap.height)
            }
            // The bitmap is recycled only after its width and height have been read.
            bitmap.recycle()
            return vertex
        }


        private fun getPoint(bitmap: Bitmap): MatOfPoint2f? {
            val originalMat = ImageUtils.bitmapToMat(bitmap)
            // A 4000x3000 image gives a ratio of 0.48 and a working size of 1920x1440, while
            // 960x720 is upscaled by 2.
            val ratio = DOWNSCALE_IMAGE_SIZE / max(originalMat.width(), originalMat.height())
            val newSize = Size(originalMat.width() * ratio, originalMat.height() * ratio)
            val downscaledMat = Mat(newSize, originalMat.type())
            Imgproc.resize(originalMat, downscaledMat, newSize)
            val rectangles = getPoints(downscaledMat)
            downscaledMat.release()
            if (rectangles.isEmpty()) {
                originalMat.release()
                return null
            }
            Collections.sort(rectangles, AreaDescendingComparator)
            val largestRectangle = rectangles[0]
            originalMat.release()
            // Dividing by the ratio maps the chosen corners back from the working size to original
            // pixels.
            return MathUtils.scaleRectangle(largestRectangle, 1.0f / ratio)
        }

        /**
         * Finds rectangles on the image.
         *
         * @param src input image
         * @return detected rectangles
         */
        private fun getPoints(src: Mat): List<MatOfPoint2f> {
            val blurred = Mat()
            Imgproc.medianBlur(src, blurred, 9)

            // gray0 holds one 8-bit channel that mixChannels refills from each colour channel in
            // turn.
            val gray0 = Mat(blurred.size(), CvType.CV_8U)
            val gray = Mat()

            val contours = ArrayList<MatOfPoint>()
            val foundRectangles = ArrayList<MatOfPoint2f>()

            val sources = ArrayList<Mat>().apply {
                add(blurred)
            }
            val destinations = ArrayList<Mat>().apply {
                add(gray0)
            }
            val srcArea = src.rows() * src.cols()

            // The loop assumes the input has at least three channels, and every channel adds to
            // the same foundRectangles list.
            for (c in 0..2) {
                val ch = intArrayOf(c, 0)

                MatOfInt(*ch).let {
                    Core.mixChannels(sources, destinations, it)
                }
                // Low Canny thresholds keep faint edges, and the 3x3 dilation bridges small gaps
                // so outlines close.
                Imgproc.Canny(gray0, gray, 10.0, 20.0)
                Imgproc.dilate(gray, gray, Mat.ones(Size(3.0, 3.0), CvType.CV_8U))
                // Find contours and store them all as a list
                Imgproc.findContours(gray, contours, Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE)
                for (contour in contours) {
                    val contourFloat = MathUtils.toMatOfPointFloat(contour)
                    // The tolerance is 2% of the closed perimeter, so a perimeter of 1000 px can
                    // lose detail up to 20 px.
                    val arcLen = Imgproc.arcLength(contourFloat, true) * 0.02
                    val approxContour = MatOfPoint2f()
                    Imgproc.approxPolyDP(contourFloat, approxContour, arcLen, true)
                    if (isRectangle(approxContour, srcArea)) {
                        foundRectangles.add(approxContour)
                    }
                }
            }
            blurred.release()
            gray0.release()
            gray.release()
            return foundRectangles
        }

        /**
         * Returns true if and only if a supplied contour is a suitable rectangle.
         */
        private fun isRectangle(polygon: MatOfPoint2f, srcArea: Int): Boolean {
            // The integer copy is needed only for the convexity test.
            val polygonInt = MathUtils.toMatOfPointInt(polygon)

            if (polygon.rows() != 4) {
                return false
            }

            val area = abs(Imgproc.contourArea(polygon))
            // srcArea is the downscaled area: at 1920x1440, areas between 138,240 and 2,488,320
            // pass.
            if (area < srcArea * AREA_LOWER_THRESHOLD || area > srcArea * AREA_UPPER_THRESHOLD) {
                return false
            }

            if (!Imgproc.isContourConvex(polygonInt)) {
                return false
            }

            var maxCosine = 0.0
            val approxPoints = polygon.toArray()

            // i = 2, 3 and 4 measure the corners at indices 1, 2 and 3 against their neighbours,
            // so vertex 0 is never measured.
            for (i in 2..4) {
                val cosine = abs(MathUtils.angle(approxPoints[i % 4], approxPoints[i - 2], approxPoints[i - 1]))
                maxCosine = max(cosine, maxCosine)
            }

            // The shape passes only if the largest absolute angle value is below 0.3.
            if (maxCosine < 0.3) {
                return true
            }
            return false
        }
    }
}
