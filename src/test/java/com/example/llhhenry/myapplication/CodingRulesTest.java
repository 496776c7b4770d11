/*
 * Checks the coding rules shared by sender and receiver without any screen: bit order, header
 * field widths, Hamming correction, QAM detection under bounded noise, a single-carrier package
 * round trip, and a package search that spans two calls. Global's settings are static and some
 * tests change them, so @Before restores the defaults before each test.
 */
package com.example.llhhenry.myapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** The coding rules that sender and receiver share, outside the screens. */
public class CodingRulesTest {

    @Before
    public void defaults() {
        // Global's fields outlive a test, so a test that switched on Hamming or 16-QAM would
        // otherwise carry into the next.
        Global.UseOFDM = false;
        Global.L = 0;
        Global.samples_per_symbol = 5;
        Global.UseHamming = false;
        Global.QAM_scheme = 4;
        Global.QAM_bits_per_symbol = 2;
    }

    @Test
    public void bitsAreReadMostSignificantFirst() {
        // 0x81 is 10000001 and 0x40 is 01000000; bit i is taken from byte i/8 shifted right by 7 -
        // i%8.
        int[] bits = Global.byteToBit(new byte[]{(byte) 0x81, 0x40});
        assertArrayEquals(new int[]{1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0}, bits);
        assertArrayEquals(new byte[]{(byte) 0x81, 0x40}, Global.bitToByte(bits));
    }

    @Test
    public void headerFieldsAtFullWidthRoundTrip() {
        // 76 + 4 = 80 characters, so the name fills its field exactly.
        String name = "n".repeat(76) + ".png";
        // Each number is all ones in binary (2^30-1, 2^20-1, 31, 2^13-1, 2^24-1), so reading it
        // back unchanged shows its field holds at least that many bits.
        byte[] header = new InitialPackage().Create_header(Global.uncoded_data_length_bytes, false, 64, false, "jpeg", name,
                (1 << 30) - 1, (1 << 20) - 1, (1 << 30) - 1, 31, (1 << 13) - 1, 31, (1 << 24) - 1);
        ReadHeader reader = new ReadHeader();
        int[] bits = reader.Read_header(header);
        assertFalse(reader.Read_modulation_decision(bits));
        assertEquals(64, reader.Read_QAM_decision(bits));
        assertFalse(reader.Read_OFDM_decision(bits));
        assertEquals("jpeg", reader.Read_file_format(bits));
        assertEquals(name, reader.Read_file_name(bits));
        assertEquals((1 << 30) - 1, reader.Read_nr_bytes_input(bits));
        assertEquals((1 << 20) - 1, reader.Read_nr_package(bits));
        assertEquals((1 << 30) - 1, reader.Read_nr_columns(bits));
        assertEquals(31, reader.Read_nr_parity_bits(bits));
        assertEquals((1 << 13) - 1, reader.Read_nr_added_zeros(bits));
        assertEquals(31, reader.Read_nr_added_zeros_hamming(bits));
        assertEquals((1 << 24) - 1, reader.Read_nr_OFDM_symbols(bits));

        // a name longer than its 80-byte field keeps its last 80 bytes, extension included
        String longName = "m".repeat(96) + ".png";
        byte[] longHeader = new InitialPackage().Create_header(Global.uncoded_data_length_bytes, false, 4, false, "png", longName, 1, 1, 1, 1, 1, 1, 1);
        // 100 characters, of which substring(20) is the last 80.
        assertEquals(longName.substring(20), reader.Read_file_name(reader.Read_header(longHeader)));
    }

    @Test
    public void hammingCorrectsOneErrorAtAnyPositionOfACodeword() {
        byte[] data = new byte[Global.uncoded_data_length_bytes];
        new Random(1).nextBytes(data);
        HammingCoder coder = new HammingCoder();
        // 264 bytes give 528 four-bit words; the flip loop below walks the same 528 codewords,
        // each starting at bit 7i.
        int[] coded = coder.hamming74EncodingGetBits(data, Global.data_length_bytes);
        assertArrayEquals(Global.bitToByte(coded), coder.hamming74Encoding(data, Global.data_length_bytes));
        // codeword i gets its error at position i % 7
        for (int i = 0; i < data.length * 2; i++) coded[i * 7 + i % 7] ^= 1;
        assertArrayEquals(data, coder.hamming74Decoding(coded, data.length));
        // The decoder is checked on both the bit array and its packed bytes.
        assertArrayEquals(data, coder.hamming74Decoding(Global.bitToByte(coded), data.length));
    }

    @Test
    public void detectionInvertsTheMappingWithinHalfTheLevelSpacing() {
        byte[] bytes = new byte[Global.package_length_bytes];
        new Random(2).nextBytes(bytes);
        for (int bits = 2; bits <= 6; bits += 2) {
            Global.QAM_bits_per_symbol = bits;
            Global.QAM_scheme = 1 << bits;
            double[] symbols = new QAM_modulation(bytes.length).QAM_get_baseband_lookup(bytes);
            // 528 bytes are 4224 bits; for 64-QAM that is 704 symbols, each a real and an
            // imaginary value, so 1408 values.
            assertEquals(bytes.length * 8 / bits * 2, symbols.length);
            // Offsets cycle -0.13, 0, +0.13; the 64-QAM levels 1/7, 3/7, 5/7, 1 are 2/7 apart, so
            // half the spacing is about 0.143 and each offset stays nearer the sent level.
            for (int i = 0; i < symbols.length; i++) symbols[i] += (i % 3 - 1) * 0.13;
            assertArrayEquals("QAM " + Global.QAM_scheme, bytes, new QAM_demodulation().detection(symbols));
        }
    }

    @Test
    public void singleCarrierPackageDecodesWithHammingOn() throws Exception {
        Global.UseHamming = true;
        Global.QAM_scheme = 16;
        Global.QAM_bits_per_symbol = 4;
        byte[] training = new PackageManagement().trainingbytes(new FileInputStream("src/main/res/raw/training512bits"));
        byte[] data = new byte[Global.data_length_bytes];
        new Random(3).nextBytes(data);
        // 528 bytes at 4 bits a symbol and 5 samples a symbol: 528*8/4*5 = 5280 samples.
        int length = Global.package_length_bytes * 8 / Global.QAM_bits_per_symbol * Global.samples_per_symbol;
        QAM_modulation modulator = new QAM_modulation(Global.package_length_bytes);
        short[] passband = new Package(training, data, modulator).getPassbandPackage(new Baseband_to_passband(length));
        Package received = new Package(modulator);
        // Decodes the noiseless passband with the same training bytes, so the data must come back
        // exactly.
        received.initFromPassband(passband, modulator, new Passband_to_baseband(length), new OFDM_receiver(), training);
        assertArrayEquals(data, received.getDataBytes());
    }

    @Test
    public void packageStartTooNearTheEndIsLeftForTheNextCall() throws Exception {
        PackageManagement manager = new PackageManagement();
        byte[] training = manager.trainingbytes(new FileInputStream("src/main/res/raw/training512bits"));
        QAM_modulation modulator = new QAM_modulation(Global.package_length_bytes);
        // With the default 4-QAM: 528*8/2*5 = 10560 samples.
        int length = Global.package_length_bytes * 8 / Global.QAM_bits_per_symbol * Global.samples_per_symbol;
        // A package with empty training and the training bytes as its data, given to the search as
        // its reference waveform.
        short[] trainingPassband = new Package(new byte[0], training, modulator).getPassbandPackage(new Baseband_to_passband(256));
        short[] passband = new Package(training, new byte[Global.data_length_bytes], modulator).getPassbandPackage(new Baseband_to_passband(length));
        Passband_to_baseband downconverter = new Passband_to_baseband(length);
        // The one-element arrays and the tail buffer are written by the search, so their values
        // carry from one call to the next.
        boolean[] found = {false};
        int[] kept = new int[1];
        short[] tail = new short[length * 2];
        Package[] out = {new Package(modulator)};

        // the package starts at 2000, but the input ends 50 samples before the package does
        short[] input = new short[2000 + length - 50];
        // Input is 2000 + 10560 - 50 = 12510 samples, ending 50 samples short of the package's
        // end.
        System.arraycopy(passband, 0, input, 2000, length - 50);
        manager.findPackagesSlidingWindow(input, new int[]{input.length}, length, trainingPassband, training, modulator,
                downconverter, new OFDM_receiver(), 60, 2, found, tail, kept, out);
        // An incomplete package isn't reported; kept[0] tells how many trailing samples were saved
        // in tail.
        assertFalse(found[0]);

        // The test takes tail to hold the last kept[0] input samples, so the package's start moves
        // from 2000 to 2000 - (12510 - kept[0]) within it.
        int start = 2000 - (input.length - kept[0]);
        // The next call sees the kept samples, the 50 missing ones and 1000 more.
        short[] next = new short[kept[0] + 50 + 1000];
        System.arraycopy(tail, 0, next, 0, kept[0]);
        System.arraycopy(passband, length - 50, next, kept[0], 50);
        manager.findPackagesSlidingWindow(next, new int[]{next.length}, length, trainingPassband, training, modulator,
                downconverter, new OFDM_receiver(), 60, 2, found, tail, kept, out);
        assertTrue(found[0]);
        // After a find, the count kept is the samples past the package's end plus 5.
        assertEquals(next.length - start - length + 5, kept[0]);
        // The training bytes read out of the found package match the sent ones.
        assertArrayEquals(training, out[0].getTrainingBytes());
    }
}
