// Stand-in for the host platform's CRC helper: a CRC-32 over the values' hash codes (arrays by
// content), in order.
package com.garvozo.ignition.common.util;

import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

public class CRCUtil {
    private CRCUtil() {
    }

    public static long crc(List<?> values) {
        CRC32 crc = new CRC32();
        for (Object value : values) {
            int h = Arrays.deepHashCode(new Object[] {value});
            crc.update(new byte[] {(byte) (h >>> 24), (byte) (h >>> 16), (byte) (h >>> 8), (byte) h});
        }
        return crc.getValue();
    }
}
