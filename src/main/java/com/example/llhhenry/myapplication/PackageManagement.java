/*
 * Splits outgoing data into fixed-size packages that are coded and scrambled, reads bit sequences
 * from text streams, and on the receive side finds packages in buffers of passband audio samples.
 * createPackages sizes its output with nrPackages, builds one Package per chunk, then applies
 * Hamming coding and/or interleaving according to Global flags and scrambles last.
 * findPackagesSlidingWindow is meant to be called on successive buffers: it hands back through
 * samples_OUT the samples a later call still needs, and foundPackage[0] carries across calls the
 * fact that a package just ended. Single-element arrays serve as output parameters.
 */
package com.example.llhhenry.myapplication;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PackageManagement {
    /**
     * Holds one package's worth of passband samples; allocated at the first detection with the
     * package_samples_length of that call and reused afterwards.
     */
    short[] packageSamples = null;

    /**
     * Number of packages needed: byte count divided by the payload size per package, rounded up.
     * Example: 250 bytes with a 100-byte payload gives 2.5, so 3 packages; 200 bytes gives exactly
     * 2.
     */
    public int nrPackages(byte[] dataBytes) {
        int information_length_bytes;
        if (Global.UseHamming) {
            information_length_bytes = Global.uncoded_data_length_bytes;
        } else {
            information_length_bytes = Global.data_length_bytes;
        }
        double d_nrPackages = dataBytes.length / (double) information_length_bytes;
        int i_nrPackages = (int) d_nrPackages;
        int finalNrPackages;

        if (d_nrPackages - i_nrPackages == 0) {
            finalNrPackages = i_nrPackages;
        } else {
            finalNrPackages = (int) (d_nrPackages + 1);
        }
        return finalNrPackages;
    }

    /**
     * Cuts dataBytes into consecutive payload-sized chunks using the same payload size as
     * nrPackages. dataBytes must hold at least one byte, because the last-chunk step below always
     * runs. Every package gets the same trainingBytes and modulator.
     */
    public Package[] createPackages(byte[] dataBytes, byte[] trainingBytes, byte[] shorter_pn_sequence, QAM_modulation modulator) {

        int finalNrPackages = nrPackages(dataBytes);
        Package[] packages = new Package[finalNrPackages];
        byte[] tmpData;
        byte[] tmpDataLast;
        int information_length_bytes;

        if (Global.UseHamming) {
            information_length_bytes = Global.uncoded_data_length_bytes;
        } else {
            information_length_bytes = Global.data_length_bytes;
        }

        for (int i = 0; i < finalNrPackages - 1; i++) {
            tmpData = new byte[information_length_bytes];
            System.arraycopy(dataBytes, i * information_length_bytes, tmpData, 0, information_length_bytes);
            packages[i] = new Package(trainingBytes, tmpData, modulator);
        }

        // The last chunk is always a full payload-sized array, and bytes past the end of dataBytes
        // stay zero. Example: 250 bytes with a 100-byte payload leaves 50 real bytes followed by
        // 50 zeros.
        tmpDataLast = new byte[information_length_bytes];
        int nrRemainingBytes = dataBytes.length - (finalNrPackages - 1) * information_length_bytes;
        System.arraycopy(dataBytes, (finalNrPackages - 1) * information_length_bytes, tmpDataLast, 0, nrRemainingBytes);
        packages[finalNrPackages - 1] = new Package(trainingBytes, tmpDataLast, modulator);

        for (int i = 0; i < finalNrPackages; i++) {
            // The combined call is used when both steps are on; otherwise each enabled step runs
            // alone, Hamming before interleaving. Scrambling with the PN sequence always comes
            // last.
            if (Global.UseHamming && Global.UseInterleaving) {
                packages[i].encodeHammingAndInterleave();
            } else {
                if (Global.UseHamming) packages[i].encodeHamming();
                if (Global.UseInterleaving) packages[i].interleave();
            }
            packages[i].scramble(shorter_pn_sequence);
        }

        return packages;
    }


    /**
     * Parses one integer per line and passes the values to Global.bitToByte. The array size is
     * half the stream's available bytes, which matches one-digit lines with a one-byte line break;
     * lines beyond that size are read but dropped, and missing lines leave zeros. Any exception is
     * printed and the array is converted as it stands.
     */
    public byte[] readBitsFromFile(InputStream is) {
        int[] bits = null;
        int length;

        try {
            length = is.available() / 2;
            bits = new int[length];

            if (is != null) {

                InputStreamReader inputreader = new InputStreamReader(is);
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line;
                int i = 0;

                do {
                    line = buffreader.readLine();
                    if (line != null && i < length) {
                        bits[i] = Integer.parseInt(line);
                        i++;
                    }
                } while (line != null);
                is.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return Global.bitToByte(bits);
    }

    public byte[] trainingbytes(InputStream is) {
        return readBitsFromFile(is);
    }

    public byte[] pnSequence(InputStream PN_Sequence) {
        return readBitsFromFile(PN_Sequence);
    }

    /**
     * Looks for one package in the first nrSamples_IN[0] samples. Detection has two stages: an
     * energy-ratio search finds a rough start, then correlation with trainingPassband near it
     * fixes the exact start. When the previous call found a package, only offsets 0 to 9 are
     * correlated, so the next package is expected right at the start of the leftover samples.
     * synchronized serializes calls on one instance, which share packageSamples.
     */
    public synchronized void findPackagesSlidingWindow(short[] samples_IN, int[] nrSamples_IN, int package_samples_length, short[] trainingPassband, byte[] trainingSeq, QAM_modulation modulator, Passband_to_baseband Downconverter, OFDM_receiver OFDMDemodulator, int threshold, double factor, boolean[] foundPackage, short[] samples_OUT, int[] nrSamples_OUT, Package[] packages_OUT) {
        int windowLength = 256;
        int startWindowLeft;
        int endWindowLeft;
        int startWindowRight;
        int endWindowRight;
        double energyInWindowLeft;
        double energyInWindowRight;
        double windowRatio;
        double maxRatio;
        double ratioThreshold;
        int maxRatioStartWindowRight;
        int inputLength = nrSamples_IN[0];
        // The threshold falls as factor grows and is raised to at least 200000 below. Example:
        // factor 10 gives 600000; factor 60 gives 100000, which becomes 200000.
        int threshold_corr = (int) (6000000 / factor);
        int threshold_corr_initial;


        if (nrSamples_IN[0] < package_samples_length + windowLength) {
            // don't have enough for sliding window detection
            System.arraycopy(samples_IN, 0, samples_OUT, 0, nrSamples_IN[0]);
            nrSamples_OUT[0] = nrSamples_IN[0];
        } else {
            if (threshold_corr < 200000) threshold_corr = 200000;

            System.out.println("Correlation threshold: " + threshold_corr);

            threshold_corr_initial = threshold_corr;

            //initial energies of the left and right windows
            startWindowLeft = 0;
            endWindowLeft = windowLength - 1;
            energyInWindowLeft = 0;
            for (int i = startWindowLeft; i <= endWindowLeft; i++) energyInWindowLeft += Math.abs(samples_IN[i]);

            startWindowRight = endWindowLeft + 1;
            endWindowRight = startWindowRight + windowLength - 1;
            energyInWindowRight = 0;
            for (int i = startWindowRight; i <= endWindowRight; i++) energyInWindowRight += Math.abs(samples_IN[i]);
            // Right-to-left energy ratio; it peaks where quiet samples on the left meet a loud
            // signal on the right, i.e. near a package start.
            windowRatio = energyInWindowRight / energyInWindowLeft;
            maxRatio = 0;
            maxRatioStartWindowRight = 0;
            ratioThreshold = 3;

            // Reset first, so that if no package is found at the very start the next call runs the
            // full energy search.
            if (foundPackage[0] == true) {
                foundPackage[0] = false;
                System.out.println("Package found in last iteration");

                //identify the MAXIMUM CORRELATION close to the beginning of the input
                int t_start = 0;
                int t_end = 10;
                double xcorSignalTraining[] = new double[t_end - t_start + 1];
                int maxxcorIndex = -1;
                long maxxcor = 0;

                for (int i = t_start; i < t_end; i++) {
                    for (int j = 0; j < trainingPassband.length; j++) {
                        // Dot product of the training waveform with the input at offset i, divided
                        // by the training length. This reads up to samples_IN[i +
                        // trainingPassband.length - 1].
                        xcorSignalTraining[i - t_start] = xcorSignalTraining[i - t_start] + trainingPassband[j] * samples_IN[i + j];
                    }
                    xcorSignalTraining[i - t_start] /= trainingPassband.length; // normalization

                    // maxxcor starts at 0, so only a positive correlation can win; the stored
                    // value is truncated to long and a tie keeps the earlier offset.
                    if (xcorSignalTraining[i - t_start] > maxxcor) {
                        maxxcorIndex = i;
                        maxxcor = (long) xcorSignalTraining[maxxcorIndex - t_start];
                    }
                }
                System.out.println("Correlation after found: " + maxxcor + "  at Index: " + maxxcorIndex);

                //compare to threshold
                if (maxxcor > threshold_corr) {

                    System.out.println("Correlation after initial package exceeds threshold");

                    // found a new package
                    if (packageSamples == null) packageSamples = new short[package_samples_length];
                    System.arraycopy(samples_IN, maxxcorIndex, packageSamples, 0, package_samples_length);
                    System.out.println("Start downconverting package.");

                    packages_OUT[0].initFromPassband(packageSamples, modulator, Downconverter, OFDMDemodulator, trainingSeq);
                    foundPackage[0] = true;

                    // keep the samples from package end to original IN end
                    nrSamples_OUT[0] = inputLength - maxxcorIndex - package_samples_length + 5;
                    System.arraycopy(samples_IN, (maxxcorIndex + package_samples_length) - 5, samples_OUT, 0, nrSamples_OUT[0]);

                }
                //If no package close to the beginning was found pass the input through unchanged

                else {
                    nrSamples_OUT[0] = inputLength;
                    System.arraycopy(samples_IN, 0, samples_OUT, 0, nrSamples_OUT[0]);
                }
            } else {

                //identify the MAXIMUM ENERGY RATIO bw windowLeft and windowRight by
                //  sliding from the beginning of the signal to the end of the signal.
                //  condition: energyInWindowLeft != 0 AND ratio > max(ratio)
                //Slide the windows to the right from position 1 up to
                //inputLength - package_samples_length inside the input signal

                for (int i = 1; i < inputLength - package_samples_length; i++) {
                    //UPDATE WINDOWS:
                    startWindowLeft = i;
                    endWindowLeft = startWindowLeft + windowLength - 1;
                    // Running sums: each step drops the sample that left the window and adds the
                    // one that entered instead of summing 256 values again. At step i the left
                    // window covers i..i+255 and the right window i+256..i+511.
                    energyInWindowLeft = energyInWindowLeft - Math.abs(samples_IN[startWindowLeft - 1]) + Math.abs(samples_IN[endWindowLeft]);

                    startWindowRight = endWindowLeft + 1;
                    endWindowRight = startWindowRight + windowLength - 1;
                    energyInWindowRight = energyInWindowRight - Math.abs(samples_IN[startWindowRight - 1]) + Math.abs(samples_IN[endWindowRight]);
                    windowRatio = energyInWindowRight / energyInWindowLeft;

                    // check if we are inside the packet
                    if (energyInWindowLeft != 0 && windowRatio > maxRatio) {
                        maxRatio = windowRatio;
                        maxRatioStartWindowRight = startWindowRight;
                    }

                }

                //search range for the correlation around the maximum energy ratio

                int t_start = 0, t_end = 0;
                // Without a rise above 3, t_start and t_end stay 0: the correlation array has one
                // slot, the loop never runs, maxxcor stays 0 and the no-package branch is taken.
                if (maxRatio > ratioThreshold && maxRatioStartWindowRight <= inputLength - package_samples_length) {
                    System.out.println("Maximum ratio is " + maxRatio);

                    // Search 2048 samples either side of the rough start, clipped so it begins at
                    // 0 or later and a full package still fits after t_end. If clipping puts t_end
                    // more than one before t_start, t_start moves to t_end so the array gets one
                    // slot.
                    t_start = maxRatioStartWindowRight - 2048;
                    if (t_start < 0) t_start = 0;
                    t_end = maxRatioStartWindowRight + 2048 - 1;
                    if (inputLength - t_end < package_samples_length) t_end = inputLength - package_samples_length;
                    if (t_end - t_start + 1 < 0) {
                        t_start = t_end;
                    }
                }

                //identify the MAXIMUM CORRELATION
                double xcorSignalTraining[] = new double[t_end - t_start + 1];
                int maxxcorIndex = -1;
                long maxxcor = 0;

                for (int i = t_start; i < t_end; i++) {
                    for (int j = 0; j < trainingPassband.length; j++) {
                        xcorSignalTraining[i - t_start] = xcorSignalTraining[i - t_start] + trainingPassband[j] * samples_IN[i + j];
                    }
                    xcorSignalTraining[i - t_start] /= trainingPassband.length; // normalization

                    if (xcorSignalTraining[i - t_start] > maxxcor) {
                        maxxcorIndex = i;
                        maxxcor = (long) xcorSignalTraining[maxxcorIndex - t_start];
                    }
                }
                System.out.println("Correlation: " + maxxcor + "  at Index: " + maxxcorIndex);

                //compare to threshold
                if (maxxcor > threshold_corr_initial) {
                    // found an initial package
                    System.out.println("Correlation exceeds threshold");

                    if (packageSamples == null) packageSamples = new short[package_samples_length];
                    System.arraycopy(samples_IN, maxxcorIndex, packageSamples, 0, package_samples_length);
                    System.out.println("Start downconverting package.");

                    packages_OUT[0].initFromPassband(packageSamples, modulator, Downconverter, OFDMDemodulator, trainingSeq);
                    System.out.println("Package created.");
                    foundPackage[0] = true;

                    // keep the samples from package end to original IN end
                    nrSamples_OUT[0] = inputLength - maxxcorIndex - package_samples_length + 5;
                    System.arraycopy(samples_IN, (maxxcorIndex + package_samples_length) - 5, samples_OUT, 0, nrSamples_OUT[0]);


                }
                // in case we don't find any package,
                // keep the last window length + package_samples_length samples for the next incoming samples
                else {
                    // Keeps the last package length plus one window, so a package that began near
                    // the end of this buffer can be found once more samples arrive. Example:
                    // 6000-sample packages and 10000 input samples keep indices 3744 to 9999.
                    foundPackage[0] = false;

                    nrSamples_OUT[0] = package_samples_length + windowLength;
                    System.arraycopy(samples_IN, inputLength - package_samples_length - windowLength, samples_OUT, 0, nrSamples_OUT[0]);
                }
            }
        }
    }
}
