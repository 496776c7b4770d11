package com.example.llhhenry.myapplication;

/** Settings shared by the sender and the receiver, and the bit helpers used by every part. */
public class Global {
    // Switched by the start screen's menu and the settings screen
    public static boolean UseOFDM = false;
    public static boolean UseHamming = false;
    public static boolean UseInterleaving = false;
    public static int L = 0; // cyclic prefix length
    public static int samples_per_symbol = 5;
    public static int QAM_scheme = 4;
    public static int QAM_bits_per_symbol = 2;

    public static int N = 256; // IFFT points
    public static int Block_length = 16; // symbols per OFDM block
    public static double fs = 44100;
    public static int fsf0ratio = 4;
    public static double f0 = fs / fsf0ratio;

    public static int training_length_bytes = 64;
    public static int data_length_bytes = 464;
    public static int uncoded_data_length_bytes = 264;
    public static int package_length_bytes = training_length_bytes + data_length_bytes;
    public static int hammingInputLength = 4;
    public static int hammingOutputLength = 7;

    // Read from the received header
    public static String file_format;
    public static String file_name;
    public static int nr_bytes_receive;
    public static int nr_packages_receive;

    // Most significant bit first
    public static int[] byteToBit(byte[] bytes) {
        int[] bits = new int[bytes.length * 8];
        for (int i = 0; i < bits.length; i++) {
            bits[i] = (bytes[i / 8] >> (7 - i % 8)) & 1;
        }
        return bits;
    }

    public static byte[] bitToByte(int[] bits) {
        byte[] bytes = new byte[bits.length / 8];
        for (int i = 0; i < bytes.length * 8; i++) {
            bytes[i / 8] |= bits[i] << (7 - i % 8);
        }
        return bytes;
    }

    public static double[] complexMultiplication(double re1, double im1, double re2, double im2) {
        return new double[]{re1 * re2 - im1 * im2, re1 * im2 + im1 * re2};
    }
}
