/*
 * Turns interleaved real/imaginary symbols into OFDM blocks: each run of Block_length complex
 * symbols fills the low subcarriers of an N-point inverse FFT, then the last L samples are copied
 * in front as a cyclic prefix.
 */
package com.example.llhhenry.myapplication;

import org.jtransforms.fft.DoubleFFT_1D;

public class OFDM_transmitter {
    private DoubleFFT_1D fft = new DoubleFFT_1D(Global.N);
    public OFDM_transmitter(){}
    public double[] OFDM_transmitter(double[] symbols) {
        //  prepare to put the symbols into N parallel streams
        int nr_blocks = symbols.length / (2 * Global.Block_length);
        // Symbols left over after the last full block are dropped.
        double[] channel_input = new double[(Global.N + Global.L) * nr_blocks * 2];
        for (int i = 0; i < nr_blocks; i++) {

            // A new zeroed array per block keeps subcarriers Block_length to N-1 at zero.
            double[] parallel_symbols = new double[Global.N * 2];

            System.arraycopy(symbols, i * 2 * Global.Block_length, parallel_symbols, 0, Global.Block_length * 2);

            boolean scale = false;
            // Unscaled, so output amplitude grows with N.
            this.fft.complexInverse(parallel_symbols, scale);

            double[] ifft_output_one_block = new double[(Global.N + Global.L) * 2];
            //insert prefix and prolongation without ramp_up and ramp_down
            System.arraycopy(parallel_symbols, (Global.N - Global.L) * 2, ifft_output_one_block, 0, Global.L * 2); // add a cyclic prefix ahead

            System.arraycopy(parallel_symbols, 0, ifft_output_one_block, Global.L * 2, Global.N * 2);



            System.arraycopy(ifft_output_one_block, 0, channel_input, (Global.N + Global.L) * 2 * i, (Global.N + Global.L) * 2);

        }
        return channel_input;
    }
}
