package com.example.llhhenry.myapplication;

import org.jtransforms.fft.DoubleFFT_1D;

public class OFDM_receiver {
    private DoubleFFT_1D fft = new DoubleFFT_1D(Global.N);
    private double[] data_output = null;
    private double[] parallel_symbols = null;
    public OFDM_receiver(){}

    /** Used for the OFDM demodulation process of the transmitted blocks.
     * Input: channel_output: interleaved real/imaginary samples, blocks of N + L complex samples
     * Output: demodulated symbols: Block_length complex symbols per block
     */
    public double[] OFDM_receiver(double[] channel_output) {

        int nr_block = (channel_output.length / 2) / (Global.N + Global.L);

        if (data_output == null || data_output.length != Global.Block_length * nr_block * 2) {
            data_output = new double[(Global.Block_length)*nr_block*2]; // the length of modulated baseband symbols, without training symbols
        }
        if (parallel_symbols == null) {
            parallel_symbols = new double[Global.N * 2];
        }


        for (int i = 0; i < nr_block; i++) {
            // discard samples in cyclic prefix
            System.arraycopy(channel_output, ((Global.N + Global.L) * 2 * i) + Global.L * 2, parallel_symbols, 0, Global.N * 2);

            // parallel_symbols got updated
            this.fft.complexForward(parallel_symbols);

            System.arraycopy(parallel_symbols, 0, data_output, Global.Block_length*i * 2, Global.Block_length * 2);

        }


        return data_output;
    }
}
