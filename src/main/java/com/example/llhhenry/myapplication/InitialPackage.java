/*
 * Packs transfer settings and file metadata into a fixed bit layout and returns it as a byte array
 * header. Create_header first fills an int array with one 0 or 1 per bit. Each field goes at a
 * fixed offset, right-aligned and padded with zeros on the left. Every eight bits are then folded
 * into one byte, most significant bit first. The fields cover bits 0 to 815, so header_length must
 * be at least 102, and any bits after that stay zero.
 */
package com.example.llhhenry.myapplication;

import java.util.Arrays;

public class InitialPackage {
	/**
	 * A value that needs more bits than its field makes the padding array size negative, which
	 * throws NegativeArraySizeException. A negative count gives a binary string with a minus sign,
	 * which Integer.parseInt rejects with NumberFormatException.
	 */
	public byte[] Create_header(int header_length, boolean modulation_decision, int QAM_decision, boolean OFDM_decision, String file_format, String file_name, int nr_bytes_input, int nr_packages, int nr_columns, int nr_parity_bits, int nr_added_zeros, int nr_added_zeros_hamming, int nr_OFDM_symbols) {
		// initial array of bytes
		byte[] Initial_package = new byte[header_length];
		// package data with first 9 bits modulation and other information 
		int[] package_int = new int[header_length*8];
		
		// fill first bit of package with modulation_decision
		if (modulation_decision) {
			package_int[0] = 1;
		}
		else {
			package_int[0] = 0;
		}
		
		// fill first byte of package with QAM decision 1,2,4,8 modes
		int QAM_log = (int) (Math.log(QAM_decision) / Math.log(2));
		// QAM 1, 2, 4 and 8 give logs 0, 1, 2 and 3, so exactly one of bits 7, 6, 5 or 4 is set.
		// For QAM 4, bit 5 is 1 and the rest of bits 1 to 7 stay 0.
		package_int[7-QAM_log] = 1;
		
		// 9th bit of package OFDM decision
		if (OFDM_decision) {
			package_int[8] = 1;
		}
		else {
			package_int[8] = 0;
		}
		
		// get file_format as bit array in 40 bit form
		int byte_index = 0;
		// getBytes uses the platform default charset, so the byte count of non-ASCII text depends
		// on it. The format may take at most 5 bytes to fit its 40 bits.
		byte[] file_format_bytes = file_format.getBytes();
		int[] file_format_int = new int[file_format_bytes.length*8];
		
		for (byte b: file_format_bytes) {
			// val is sign-extended from the byte, but only bit 7 is tested after each left shift.
			// The eight tests therefore read the byte's bits from most to least significant, so
			// 0x61 gives 0,1,1,0,0,0,0,1.
			int val = b;
				for (int i = 0; i < 8; i++) {
					file_format_int[i+byte_index*8] = (val & 128) == 0 ? 0 : 1;
	                val <<= 1;
	            }
            byte_index++;
            }
		
		// Bits 9 to 48 hold the format. Copying the zero array only rewrites bits that are already
		// zero; its length is what pushes the format to end at bit 48. A 3-byte format gets 16
		// zeros and starts at bit 25.
		int[] file_format_int_zeros = new int[40-file_format_int.length];
		System.arraycopy(file_format_int_zeros, 0, package_int, 9, file_format_int_zeros.length);
		System.arraycopy(file_format_int, 0, package_int, file_format_int_zeros.length+9, file_format_int.length);
		
		// get file_name as bit array in 640 bit form
		byte_index = 0;
		byte[] file_name_bytes = file_name.getBytes();
		// a longer name keeps its last 80 bytes, so its extension stays
		file_name_bytes = Arrays.copyOfRange(file_name_bytes, Math.max(0, file_name_bytes.length - 80), file_name_bytes.length);
		int[] file_name_int = new int[file_name_bytes.length*8];
		
		for (byte b: file_name_bytes) {
			int val = b;
				for (int i = 0; i < 8; i++) {
					file_name_int[i+byte_index*8] = (val & 128) == 0 ? 0 : 1;
	                val <<= 1;
	            }
			byte_index++;
        }
		// Bits 49 to 688 hold 80 bytes. A 10-byte name gets 560 leading zeros and starts at bit
		// 609.
		int[] file_name_int_zeros = new int[640-file_name_int.length];
		System.arraycopy(file_name_int_zeros, 0, package_int, 49, file_name_int_zeros.length);
		System.arraycopy(file_name_int, 0, package_int, file_name_int_zeros.length+49, file_name_int.length);
		
		// get number of bytes in 30 bit form
		String nr_bytes_input_string = Integer.toString(nr_bytes_input, 2);
        int[] nr_bytes_input_int = new int[nr_bytes_input_string.length()];
        for (int i=0; i < nr_bytes_input_string.length(); i++) {
        	nr_bytes_input_int[i] = Integer.parseInt(nr_bytes_input_string.substring(i, i+1));
        }
        int[] nr_bytes_input_int_zeros = new int[30-nr_bytes_input_int.length];
		System.arraycopy(nr_bytes_input_int_zeros, 0, package_int, 689, nr_bytes_input_int_zeros.length);
		System.arraycopy(nr_bytes_input_int, 0, package_int, nr_bytes_input_int_zeros.length+689, nr_bytes_input_int.length);
        
		// get number of packages in 20 bit form
        String nr_packages_input_string = Integer.toString(nr_packages, 2);
        int[] nr_packages_input_int = new int[nr_packages_input_string.length()];
        for (int i=0; i < nr_packages_input_string.length(); i++) {
        	nr_packages_input_int[i] = Integer.parseInt(nr_packages_input_string.substring(i, i+1));
        }
        int[] nr_packages_input_int_zeros = new int[20-nr_packages_input_int.length];
		System.arraycopy(nr_packages_input_int_zeros, 0, package_int, 719, nr_packages_input_int_zeros.length);
		System.arraycopy(nr_packages_input_int, 0, package_int, nr_packages_input_int_zeros.length+719, nr_packages_input_int.length);
		
		// get number of columns in 30 bit form
		String nr_columns_string = Integer.toString(nr_columns, 2);
        int[] nr_columns_int = new int[nr_columns_string.length()];
        for (int i=0; i < nr_columns_string.length(); i++) {
        	nr_columns_int[i] = Integer.parseInt(nr_columns_string.substring(i, i+1));
        }
        int[] nr_columns_int_zeros = new int[30-nr_columns_int.length];
		System.arraycopy(nr_columns_int_zeros, 0, package_int, 739, nr_columns_int_zeros.length);
		System.arraycopy(nr_columns_int, 0, package_int, nr_columns_int_zeros.length+739, nr_columns_int.length);
		
		// get number of parity bits in 5 bit form
		String nr_parity_bits_string = Integer.toString(nr_parity_bits, 2);
        int[] nr_parity_bits_int = new int[nr_parity_bits_string.length()];
        for (int i=0; i < nr_parity_bits_string.length(); i++) {
        	nr_parity_bits_int[i] = Integer.parseInt(nr_parity_bits_string.substring(i, i+1));
        }
        int[] nr_parity_bits_int_zeros = new int[5-nr_parity_bits_int.length];
		System.arraycopy(nr_parity_bits_int_zeros, 0, package_int, 769, nr_parity_bits_int_zeros.length);
		System.arraycopy(nr_parity_bits_int, 0, package_int, nr_parity_bits_int_zeros.length+769, nr_parity_bits_int.length);
		
		// get number of added zeros in 13 bit form
		String nr_added_zeros_string = Integer.toString(nr_added_zeros, 2);
        int[] nr_added_zeros_int = new int[nr_added_zeros_string.length()];
        for (int i=0; i < nr_added_zeros_string.length(); i++) {
        	nr_added_zeros_int[i] = Integer.parseInt(nr_added_zeros_string.substring(i, i+1));
        }
        int[] nr_added_zeros_int_zeros = new int[13-nr_added_zeros_int.length];
		System.arraycopy(nr_added_zeros_int_zeros, 0, package_int, 774, nr_added_zeros_int_zeros.length);
		System.arraycopy(nr_added_zeros_int, 0, package_int, nr_added_zeros_int_zeros.length+774, nr_added_zeros_int.length);
		
		// get number of added zeros for hamming decoding in 5 bit form
		String nr_added_zeros_hamming_string = Integer.toString(nr_added_zeros_hamming, 2);
        int[] nr_added_zeros_hamming_int = new int[nr_added_zeros_hamming_string.length()];
        for (int i=0; i < nr_added_zeros_hamming_string.length(); i++) {
        	nr_added_zeros_hamming_int[i] = Integer.parseInt(nr_added_zeros_hamming_string.substring(i, i+1));
        }
        int[] nr_added_zeros_hamming_int_zeros = new int[5-nr_added_zeros_hamming_int.length];
		System.arraycopy(nr_added_zeros_hamming_int_zeros, 0, package_int, 787, nr_added_zeros_hamming_int_zeros.length);
		System.arraycopy(nr_added_zeros_hamming_int, 0, package_int, nr_added_zeros_hamming_int_zeros.length+787, nr_added_zeros_hamming_int.length);
		
		// get number of OFDM symbols in 24 bit form
		String nr_OFDM_symbols_string = Integer.toString(nr_OFDM_symbols, 2);
        int[] nr_OFDM_symbols_int = new int[nr_OFDM_symbols_string.length()];
        for (int i=0; i < nr_OFDM_symbols_string.length(); i++) {
        	nr_OFDM_symbols_int[i] = Integer.parseInt(nr_OFDM_symbols_string.substring(i, i+1));
        }
        int[] nr_OFDM_symbols_int_zeros = new int[24-nr_OFDM_symbols_int.length];
		System.arraycopy(nr_OFDM_symbols_int_zeros, 0, package_int, 792, nr_OFDM_symbols_int_zeros.length);
		System.arraycopy(nr_OFDM_symbols_int, 0, package_int, nr_OFDM_symbols_int_zeros.length+792, nr_OFDM_symbols_int.length);
        
        // transform bit array in byte array 
		for (int i=0; i<package_int.length/8; i++) {
			// Weights 128 down to 1 read each group most significant bit first. A sum above 127
			// wraps in the byte cast, so eight ones give 255, which is stored as -1.
			Initial_package[i] = (byte) (128*package_int[i*8] + 64*package_int[i*8+1] + 32*package_int[i*8+2] + 16*package_int[i*8+3] + 8*package_int[i*8+4] + 4*package_int[i*8+5] + 2*package_int[i*8+6] + package_int[i*8+7]);
		}
        	
		// return package in bytes 
		return Initial_package;
	}

}
