package com.talnovia.android.scanner.library;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the scanner maker's native library "decode" (FrameHandler.decode and dmtxDecode),
 * which can't be had. A Robolectric shadow, listed in robolectric.properties: it loads no native
 * library and hands the frame's luminance plane to ZXing. VIN reads Code 39 of 17 characters.
 */
@Implements(FrameHandler.class)
public class ShadowFrameHandler {

    /**
     * Robolectric runs this empty method in place of FrameHandler's own static initializer, so
     * nothing that initializer does happens under this shadow.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected String decode(byte[] data, byte[] key, byte[] sig, int width, int height, int format) {
        Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);

        if ((format & (Utility.FORMAT_VIN | Utility.FORMAT_CODE39)) != 0) {
            formats.add(BarcodeFormat.CODE_39);
        }
        if ((format & Utility.FORMAT_EAN) != 0) {
            formats.addAll(EnumSet.of(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E));
        }
        if ((format & Utility.FORMAT_CODE128) != 0) {
            formats.add(BarcodeFormat.CODE_128);
        }

        Result r = read(data, width, height, formats);

        if (r == null || r.getBarcodeFormat() == BarcodeFormat.CODE_39 && (format & Utility.FORMAT_CODE39) == 0
                && r.getText().length() != 17) {
            return null;
        }
        return r.getText();
    }

    @Implementation
    protected String dmtxDecode(byte[] data, int width, int height) {
        Result r = read(data, width, height, EnumSet.of(BarcodeFormat.DATA_MATRIX));

        return r == null ? null : r.getText();
    }

    private static Result read(byte[] data, int width, int height, Set<BarcodeFormat> formats) {
        if (formats.isEmpty()) {
            return null;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))), hints);
        } catch (ReaderException e) {
            return null;
        }
    }

}
