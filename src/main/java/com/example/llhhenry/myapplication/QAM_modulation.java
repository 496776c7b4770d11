package com.example.llhhenry.myapplication;

/** Maps bytes to QAM symbols, the inverse of QAM_demodulation.detection. */
public class QAM_modulation {
    // Magnitude of one axis, indexed by its bits after the sign bit (outer, inner)
    private static final double[][] MAGNITUDES = {{1}, {1, 1.0 / 3}, {1, 5.0 / 7, 1.0 / 7, 3.0 / 7}};

    public QAM_modulation(int length_bytes) {}

    /** Bits are read as one stream, QAM_bits_per_symbol a symbol; a trailing part symbol is dropped.
     * Output: interleaved real/imaginary values, one pair per symbol
     */
    public double[] QAM_get_baseband_lookup(byte[] bytes) {
        int[] bits = Global.byteToBit(bytes);
        int bits_per_axis = Global.QAM_bits_per_symbol / 2;
        double[] symbols = new double[bits.length / Global.QAM_bits_per_symbol * 2];
        for (int i = 0; i < symbols.length / 2; i++) {
            // the bits alternate imaginary, real: sign first, then the magnitude bits
            int start = i * Global.QAM_bits_per_symbol;
            symbols[2 * i] = axis(bits, start + 1, bits_per_axis);
            symbols[2 * i + 1] = axis(bits, start, bits_per_axis);
        }
        return symbols;
    }

    private double axis(int[] bits, int start, int bits_per_axis) {
        int index = 0;
        for (int j = 1; j < bits_per_axis; j++) {
            index = index * 2 + bits[start + 2 * j];
        }
        double magnitude = MAGNITUDES[bits_per_axis - 1][index];
        return bits[start] == 0 ? magnitude : -magnitude;
    }

    public double[] QAM_get_real_lookup(byte[] bytes) {
        return part(QAM_get_baseband_lookup(bytes), 0);
    }

    public double[] QAM_get_imag_lookup(byte[] bytes) {
        return part(QAM_get_baseband_lookup(bytes), 1);
    }

    private double[] part(double[] symbols, int offset) {
        double[] part = new double[symbols.length / 2];
        for (int i = 0; i < part.length; i++) {
            part[i] = symbols[2 * i + offset];
        }
        return part;
    }

    // Each value is repeated samples_per_symbol times
    public double[] upsampling(double[] symbols) {
        double[] upsampled = new double[symbols.length * Global.samples_per_symbol];
        for (int i = 0; i < upsampled.length; i++) {
            upsampled[i] = symbols[i / Global.samples_per_symbol];
        }
        return upsampled;
    }
}
