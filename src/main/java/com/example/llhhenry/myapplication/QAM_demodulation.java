/*
 * Makes hard decisions on interleaved complex symbols (re, im, re, im, ...) and packs the bits
 * into bytes, most significant bit first, for the QAM order in Global.QAM_scheme. Each order takes
 * bits from the signs of the imaginary and real parts and, for 16 and 64, from distances to fixed
 * amplitude thresholds; a positive or larger value gives 0.
 */
package com.example.llhhenry.myapplication;

public class QAM_demodulation {
    public byte[] detection(double[] symbols_in) {

        int byte_array_length = 0;

        // Complex symbols are half the input length, carrying 2, 4 or 6 bits each. Example: 64
        // inputs are 32 symbols, giving 8, 16 or 24 bytes; any other scheme gives an empty array.
        if (Global.QAM_scheme == 4)
            byte_array_length = symbols_in.length >> 3;
        else if (Global.QAM_scheme == 16)
            byte_array_length = symbols_in.length / 4;
        else if (Global.QAM_scheme == 64)
            byte_array_length = (symbols_in.length * 3) / 8;

        byte[] byteArray = new byte[byte_array_length];

        // split interleaved symbols into real and imaginary parts
        double[] real = new double[symbols_in.length / 2];
        double[] imag = new double[symbols_in.length / 2];

        int index;

        for (int i = 0; i < symbols_in.length / 2; i++) {
            index = i << 1;
            real[i] = symbols_in[index];
            imag[i] = symbols_in[index + 1];
        }


        int byteValue;

        if (Global.QAM_scheme == 4) {    //QAM4

            // Four symbols per byte: symbol j sets bit 2j from the imaginary sign and bit 2j+1
            // from the real sign, zero counting as negative. Example: (re,im) = (+,+), (-,+),
            // (+,-), (-,-) gives 00011011, i.e. 27.
            for (int i = 0; i < real.length / 4; i++) {
                int[] bits = new int[8];

                for (int j = 0; j < 4; j++) {
                    if (real[(i << 2) + j] > 0) bits[(j << 1) + 1] = 0;
                    else bits[(j << 1) + 1] = 1;

                    if (imag[(i << 2) + j] > 0) bits[j << 1] = 0;
                    else bits[j << 1] = 1;
                }
                byteValue = 0;
                if (bits[0] == 1) byteValue += 128;
                if (bits[1] == 1) byteValue += 64;
                if (bits[2] == 1) byteValue += 32;
                if (bits[3] == 1) byteValue += 16;
                if (bits[4] == 1) byteValue += 8;
                if (bits[5] == 1) byteValue += 4;
                if (bits[6] == 1) byteValue += 2;
                if (bits[7] == 1) byteValue += 1;
                if (byteValue > 127) byteValue -= 256;

                byteArray[i] = (byte) byteValue;

            }
        }


        if (Global.QAM_scheme == 16) { //QAM16

            // Two symbols per byte, four bits each: imaginary sign, real sign, then 0 if |imag| or
            // |real| exceeds 2/3. Example: re = -0.9, im = 0.3 gives 0, 1, 1, 0.
            for (int i = 0; i < real.length / 2; i++) {
                int[] bits = new int[8];           //outcome bits

                for (int j = 0; j < 2; j++) {
                    if (imag[i * 2 + j] > 0) bits[j * 4] = 0;
                    else bits[j * 4] = 1;

                    if (real[i * 2 + j] > 0) bits[j * 4 + 1] = 0;
                    else bits[j * 4 + 1] = 1;

                    if (Math.abs(imag[i * 2 + j]) > (2.0 / 3)) bits[j * 4 + 2] = 0;
                    else bits[j * 4 + 2] = 1;

                    if (Math.abs(real[i * 2 + j]) > (2.0 / 3)) bits[j * 4 + 3] = 0;
                    else bits[j * 4 + 3] = 1;

                }
                byteValue = bits[0] * 128 + bits[1] * 64 + bits[2] * 32 + bits[3] * 16 + bits[4] * 8 + bits[5] * 4 + bits[6] * 2 + bits[7];

                byteArray[i] = (byte) byteValue;

            }
        }

        if (Global.QAM_scheme == 64) { // QAM 64

            // Four symbols give 24 bits, packed into three bytes; symbols that do not complete a
            // group are ignored. Per part the extra bits say whether |x| exceeds 4/7 and whether
            // |x| lies more than 2/7 from 4/7. Example: |x| = 0.5 gives 1 and 1; |x| = 0.9 gives 0
            // and 0.
            for (int i = 0; i < real.length / 4; i++) {
                int[] bits = new int[8 * 3];           //outcome bits detected from each group of 4 symbols

                for (int j = 0; j < 4; j++) {
                    if (imag[i * 4 + j] > 0) bits[j * 6] = 0;
                    else bits[j * 6] = 1;

                    if (real[i * 4 + j] > 0) bits[j * 6 + 1] = 0;
                    else bits[j * 6 + 1] = 1;

                    if (Math.abs(imag[i * 4 + j]) > 4.0 / 7) bits[j * 6 + 2] = 0;
                    else bits[j * 6 + 2] = 1;

                    if (Math.abs(real[i * 4 + j]) > 4.0 / 7) bits[j * 6 + 3] = 0;
                    else bits[j * 6 + 3] = 1;

                    if (Math.abs(Math.abs(imag[i * 4 + j]) - 4.0 / 7) > 2.0 / 7) bits[j * 6 + 4] = 0;
                    else bits[j * 6 + 4] = 1;

                    if (Math.abs(Math.abs(real[i * 4 + j]) - 4.0 / 7) > 2.0 / 7) bits[j * 6 + 5] = 0;
                    else bits[j * 6 + 5] = 1;
                }
                for (int k = 0; k < 3; k++) {
                    byteValue = bits[k * 8] * 128 + bits[k * 8 + 1] * 64 + bits[k * 8 + 2] * 32 + bits[k * 8 + 3] * 16 + bits[k * 8 + 4] * 8 + bits[k * 8 + 5] * 4 + bits[k * 8 + 6] * 2 + bits[k * 8 + 7];

                    byteArray[i * 3 + k] = (byte) byteValue;
                }
            }
        }

        return byteArray;
    }
}
