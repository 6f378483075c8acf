package standin;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

/**
 * STAND-IN part of the native core's image analysis (used by the core stand-ins CoreV7 and the
 * legacy CoreLegacy): reads a QR code from the luminance plane of a frame with ZXing.
 */
public final class QrFrames {
    private QrFrames() {
    }

    /** A code read from a frame: its text and how much of the frame's short side it spans. */
    public static final class Code {
        public final String text;
        public final double extent;

        Code(String text, double extent) {
            this.text = text;
            this.extent = extent;
        }

        /** The distance rating the new flow reports for this code ("TOO_FAR", "TOO_CLOSE" or "EXPECTED"). */
        public String distanceRating() {
            if (extent < 0.1) {
                return "TOO_FAR";
            } else if (extent > 0.9) {
                return "TOO_CLOSE";
            }
            return "EXPECTED";
        }
    }

    /**
     * Reads the QR code of a frame whose first width * height bytes are its luminance (as in NV21).
     *
     * @return the code, or null when the frame holds no readable QR code
     * @throws IllegalArgumentException when the frame is smaller than width * height
     */
    public static Code read(byte[] luminance, int width, int height) {
        if (width <= 0 || height <= 0 || luminance.length < width * height) {
            throw new IllegalArgumentException("frame of " + luminance.length + " bytes is no "
                    + width + "x" + height + " frame");
        }
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        Result result;
        try {
            result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (NotFoundException | ChecksumException | FormatException e) {
            return null;
        }
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        ResultPoint[] points = result.getResultPoints();
        if (points != null) {
            for (ResultPoint p : points) {
                minX = Math.min(minX, p.getX());
                maxX = Math.max(maxX, p.getX());
                minY = Math.min(minY, p.getY());
                maxY = Math.max(maxY, p.getY());
            }
        }
        double extent = points == null || points.length == 0 ? 0
                : Math.max(maxX - minX, maxY - minY) / Math.min(width, height);
        return new Code(result.getText(), extent);
    }
}
