/*
 * Turns received passband samples into complex baseband. The constructor precomputes time steps,
 * one carrier period of cosine and negated sine, a 21-tap Hamming-windowed sinc lowpass and a
 * cos/sin table at fHalfBandwidth, building time_steps first because the tables read it.
 * downconvert_passband_to_baseband mixes with the carrier tables, lowpass filters both parts,
 * trims the filter delay and returns interleaved re/im values for OFDM or the Match_filter output
 * otherwise. spectrum_shift_downconverter separately multiplies interleaved complex samples by the
 * fHalfBandwidth table.
 */
package com.example.llhhenry.myapplication;

import java.util.Arrays;

public class Passband_to_baseband {
    double Ts = 1.0 / Global.fs;
    int length_vectors = 1;
    double[] com_down_cos_shape;
    double[] com_down_sin_shape;
    double[] cos_shape;
    double[] sin_shape;


    //Hamming window taps for the lowpass filter
    double[] hamming = {0.08, 0.10251, 0.16785, 0.26962, 0.39785, 0.54,
            0.68215, 0.81038, 0.91215, 0.97749, 1.0, 0.97749, 0.91215,
            0.81038, 0.68215, 0.54, 0.39785, 0.26962, 0.16785,
            0.10251, 0.08};


    /**
     * Filter delay in samples, 10 for 21 taps; also the amount trimmed from each end after
     * convolution.
     */
    int lp_lag = (hamming.length - 1) / 2;
    double[] lowpass;
    double[] time_steps;


    double[] baseband_re = null;
    double[] baseband_im = null;
    double[] Symbols_out = null;
    double[] baseband_re_inv = null;
    double[] baseband_im_inv = null;


    int passband_length;

    /**
     * Half of the allowed signal bandwidth in Hz
     */
    double fHalfBandwidth;

    /**
     * Ratio of sampling frequency/half of the allowed signal bandwidth
     */
    int fsHalfBandwidthRatio;

    /**
     * length sizes time_steps, so it must be at least Global.fsf0ratio and fsHalfBandwidthRatio,
     * which the tables index up to.
     */
    public Passband_to_baseband(int length) {
        this.passband_length = length;

        if (Global.UseOFDM == true) {
            fHalfBandwidth = (0.5) * Global.Block_length / Global.N * Global.fs;
        } else {
            fHalfBandwidth = (0.5) * Global.fs / Global.samples_per_symbol;
        }

        // Integer division truncates. Example: fs 48000 and a half bandwidth of 2400 Hz give a
        // 20-sample table period.
        fsHalfBandwidthRatio = (int) Global.fs / (int) fHalfBandwidth;

        time_steps = createT(length);
        createCos();
        createSin();
        lowpass = generateLPFilter();
        createComDownconverter();

    }

    //Create time-steps
    public double[] createT(int length) {
        double[] signal_T = new double[length];
        for (int i = 0; i < length; i++) {
            // Times start at Ts rather than 0, shifting every table's phase by one sample.
            signal_T[i] = i * Ts + Ts;
        }
        return signal_T;
    }

    //Create Cos vector
    public void createCos() {
        cos_shape = new double[Global.fsf0ratio];

        for (int i = 0; i < Global.fsf0ratio; i++) {
            // One table period is reused cyclically, so the phase runs on smoothly only if
            // fsf0ratio samples span a whole number of carrier periods.
            cos_shape[i] = (Math.sqrt(2) * Math.cos(2 * Math.PI * Global.f0 * (time_steps[i])));
        }
    }

    //Create Sin vector
    public void createSin() {
        sin_shape = new double[Global.fsf0ratio];

        for (int i = 0; i < Global.fsf0ratio; i++) {
            sin_shape[i] = (-(Math.sqrt(2) * Math.sin(2 * Math.PI * Global.f0 * (time_steps[i]))));
        }
    }

    public void createComDownconverter() {
        com_down_cos_shape = new double[fsHalfBandwidthRatio];
        com_down_sin_shape = new double[fsHalfBandwidthRatio];

        double factor = 2 * Math.PI * fHalfBandwidth;
        for (int i = 0; i < fsHalfBandwidthRatio; i++) {
            com_down_cos_shape[i] = Math.cos(time_steps[i] * factor);
            com_down_sin_shape[i] = Math.sin(time_steps[i] * factor);
        }
    }


    /**
     * Windowed sinc with cutoff factor = 2*fc/fs; the center tap uses the limit sin(x)/x = 1.
     * Example: 10 samples per symbol in single-carrier mode give factor 0.2, a center tap of 0.2
     * and other taps sin(0.2*pi*k)/(pi*k) times the window.
     */
    public double[] generateLPFilter() {
        double[] lowpass_filter = new double[lp_lag * 2 + 1];
        double factor;
        if (Global.UseOFDM) {
            factor = 2 * fHalfBandwidth * (Global.N + Global.L) / Global.N / Global.fs;
        } else {
            factor = 2.0 / Global.samples_per_symbol;
        }
        double divisor = Math.PI * factor;

        for (int i = 0; i < lowpass_filter.length; i++) {
            if (i - lp_lag == 0) {
                lowpass_filter[i] = factor * hamming[i];
            } else {
                lowpass_filter[i] = Math.sin(divisor * (i - lp_lag)) * factor / (divisor * (i - lp_lag)) * hamming[i];
            }
        }
        return lowpass_filter;
    }

    //Convolution lowpass with the bandpass signal
    public double[] Convolution(double[] lp_filter, double[] package_down) {
        double[] package_baseband_up = new double[lp_filter.length + package_down.length - 1];

        //Convolution operation-----------------------------------------------------------------------
        for (int n = 0; n < lp_filter.length + package_down.length - 1; n++) {
            if ((n - package_down.length) < 0) {
                if ((n) < lp_filter.length) {
                    for (int m = 0; m <= (n); m++) {
                        package_baseband_up[n] = package_baseband_up[n] + lp_filter[m] * package_down[n - m];
                    }
                }
                if ((n) >= lp_filter.length) {
                    for (int m = 0; m < lp_filter.length; m++) {
                        package_baseband_up[n] += lp_filter[m] * package_down[n - m];
                    }
                }
            }
            if ((n - package_down.length) >= 0) {
                for (int m = (n - package_down.length + 1); m < lp_filter.length; m++) {
                    package_baseband_up[n] += lp_filter[m] * package_down[n - m];
                }
            }
        }
        return package_baseband_up;
    }

    //Cutting the side lobe
    public double[] Cutting(double[] input, int lag) {
        // With L = 2*lag+1 taps, removing lag from each end returns the length to the input's N
        // and cancels the filter delay.
        return Arrays.copyOfRange(input, lag, input.length - lag);
    }

    //Perform downconversion of the received passband signal
    public double[] downconvert_passband_to_baseband(short[] samples_IN, byte[] trainingseq) {
        if (baseband_re == null) {
            baseband_re = new double[samples_IN.length];
        }
        if (baseband_im == null) {
            baseband_im = new double[samples_IN.length];
        }

        // 1. Downconvert -> baseband_re, baseband_im

        int index = 0;
        for (int i = 0; i < samples_IN.length; i++) {
            // The carrier tables repeat every fsf0ratio samples, so the index wraps.
            if (index >= Global.fsf0ratio) {
                index = 0;
            }
            baseband_re[i] = samples_IN[i] * cos_shape[index];
            baseband_im[i] = samples_IN[i] * sin_shape[index];
            index++;
        }

        // 2. Convolution
        double[] real = Convolution(lowpass, baseband_re);
        double[] imag = Convolution(lowpass, baseband_im);

        //Cutting side lobe
        baseband_re = Cutting(real, lp_lag);
        baseband_im = Cutting(imag, lp_lag);

        //Interleave for OFDM, otherwise matched filter-----------------------------------------------------------------------
        if (Global.UseOFDM == true) {
            // Allocated once and reused; output order is re0, im0, re1, im1 and so on.
            if (Symbols_out == null) Symbols_out = new double[baseband_re.length * 2];
            for (int j = 0; j < baseband_re.length; j++) {
                Symbols_out[2 * j] = baseband_re[j];
                Symbols_out[2 * j + 1] = baseband_im[j];
            }
        } else {
            Match_filter mf = new Match_filter();
            Symbols_out = mf.match_filter(baseband_re, baseband_im, trainingseq);
        }
        return Symbols_out;
    }

    /**
     * Multiplies each (re, im) pair by the (cos, sin) pair from the shift table, restarting the
     * table at index 0 on every call and wrapping every fsHalfBandwidthRatio samples. Results
     * overwrite symbols and the same array is returned.
     */
    public double[] spectrum_shift_downconverter(double[] symbols) {
        int moduloCounter = 0;
        int index;

        for (int i = 0; i < symbols.length >> 1; i++) {
            if (moduloCounter >= fsHalfBandwidthRatio) {
                moduloCounter = 0;
            }

            index = i << 1;

            System.arraycopy(Global.complexMultiplication(symbols[index], symbols[index + 1], com_down_cos_shape[moduloCounter], com_down_sin_shape[moduloCounter]), 0, symbols, index, 2);
            moduloCounter++;
        }

        return symbols;
    }
}
