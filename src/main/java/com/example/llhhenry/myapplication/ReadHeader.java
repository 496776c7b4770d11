/*
 * Decodes a fixed-layout header: Read_header turns the received bytes into a bit array through
 * Global.byteToBit, and each other method reads one field from that array at a hard-coded bit
 * offset, most significant bit first. Callers must pass that bit array, not the raw bytes, and it
 * needs at least 816 entries, since the last field ends at index 815. Fields lie back to back:
 * flags at 0 and 8, a 7-bit QAM value, 5-byte and 80-byte text fields, then counters of 30, 20,
 * 30, 5, 13, 5 and 24 bits. The readers share no state, so any order of calls works.
 */
package com.example.llhhenry.myapplication;

import java.io.IOException;

public class ReadHeader {

    /**
     * The returned array is the input that every Read_ method below indexes into.
     */
    public int[] Read_header (byte[] Initial_package){
        return Global.byteToBit(Initial_package);
    }

    public boolean Read_modulation_decision(int[] Initial_package){
        boolean modulation_decision;
        // Only exactly 1 gives true; any other value, including 0, gives false.
        if(Initial_package[0] == 1){
            modulation_decision = true;
        }
        else modulation_decision = false;
        return modulation_decision;
    }
    public int Read_QAM_decision(int[] Initial_package){
        // Bits 1 to 7 are weighted 64 down to 1, so the result is 0 to 127; for example, bits
        // 0,0,1,0,0,0,1 give 17.
        return Initial_package[1]*64+Initial_package[2]*32+Initial_package[3]*16+
                Initial_package[4]*8+Initial_package[5]*4+Initial_package[6]*2+Initial_package[7];
    }
    public boolean Read_OFDM_decision(int[] Initial_package){
        boolean OFDM_decision;
        if(Initial_package[8] == 1){
            OFDM_decision = true;
        }
        else OFDM_decision = false;
        return OFDM_decision;
    }
    public String Read_file_format(int[] Initial_package){
        int[] file_format_int = new int[40];
        byte[] file_format_byte = new byte[5];
        int text_start = 0;
        // Bits 9 to 48 hold five bytes, eight bits each.
        System.arraycopy(Initial_package,9,file_format_int,0,40);
        for (int i = 0; i<5; i++){
            file_format_byte[i] = (byte)(file_format_int[i*8+0]*128+file_format_int[i*8+1]*64+file_format_int[i*8+2]*32+file_format_int[i*8+3]*16+file_format_int[i*8+4]*8+
                    file_format_int[i*8+5]*4+file_format_int[i*8+6]*2+file_format_int[i*8+7]);
            // text starts after the last zero padding byte
            if(file_format_byte[i] == 0) text_start = i + 1;
        }
        // For example, bytes 0,0,'t','x','t' set text_start to 2 and keep "txt"; a zero byte at
        // the last position leaves an empty string.
        byte[] file_format_byte_new = new byte[5-text_start];
        System.arraycopy(file_format_byte,text_start,file_format_byte_new,0,file_format_byte_new.length);
        // Stays null if the charset lookup throws, so callers can receive null.
        String file_format = null;
        try {
            file_format = new String(file_format_byte_new, "UTF-8");
        } catch (IOException ie) {
            ie.printStackTrace();
        }
        return file_format;
    }
    public String Read_file_name(int[] Initial_package){
        int[] file_name_int = new int[640];
        byte[] file_name_byte = new byte[80];
        int text_start = 0;
        // Bits 49 to 688 hold 80 bytes, decoded with the same zero-padding rule as the file
        // format.
        System.arraycopy(Initial_package,49,file_name_int,0,640);
        for (int i = 0; i<80; i++){
            file_name_byte[i] = (byte)(file_name_int[i*8+0]*128+file_name_int[i*8+1]*64+file_name_int[i*8+2]*32+file_name_int[i*8+3]*16+file_name_int[i*8+4]*8+
                    file_name_int[i*8+5]*4+file_name_int[i*8+6]*2+file_name_int[i*8+7]);
            // text starts after the last zero padding byte
            if(file_name_byte[i] == 0) text_start = i + 1;
        }
        byte[] file_name_byte_new = new byte[80-text_start];
        System.arraycopy(file_name_byte,text_start,file_name_byte_new,0,file_name_byte_new.length);
        String file_name = null;
        try {
            file_name = new String(file_name_byte_new, "UTF-8");
        } catch (IOException ie) {
            ie.printStackTrace();
        }
        return file_name;
    }
    public int Read_nr_bytes_input(int[] Initial_package){
        int nr_bytes_input = 0;
        int[] nr_bytes_input_int = new int[32];
        // The 30 field bits go to offset 2, so the top two bits stay zero and the four bytes read
        // as a big-endian value up to 1073741823.
        System.arraycopy(Initial_package,689,nr_bytes_input_int,2,30);
        for (int i=0; i<4; i++){
            // Math.pow yields a double, and the compound += narrows it back to int; for example,
            // bytes 0,0,3,232 give 3*256+232 = 1000.
            nr_bytes_input += (nr_bytes_input_int[i*8+0]*128+nr_bytes_input_int[i*8+1]*64
                    +nr_bytes_input_int[i*8+2]*32+nr_bytes_input_int[i*8+3]*16+
                    nr_bytes_input_int[i*8+4]*8+nr_bytes_input_int[i*8+5]*4+nr_bytes_input_int[i*8+6]*2
                    +nr_bytes_input_int[i*8+7])*Math.pow(256,3-i);
        }
        return nr_bytes_input;
    }
    public int Read_nr_package(int[] Initial_package){
        int nr_package = 0;
        int[] nr_package_int = new int[24];
        // The 20 bits at 719 to 738 are right-aligned in three bytes, so the maximum is 1048575.
        System.arraycopy(Initial_package,719,nr_package_int,4,20);
        for (int i=0; i<3; i++){
            nr_package += (nr_package_int[i*8+0]*128+nr_package_int[i*8+1]*64+nr_package_int[i*8+2]*32+nr_package_int[i*8+3]*16+
                    nr_package_int[i*8+4]*8+nr_package_int[i*8+5]*4+nr_package_int[i*8+6]*2+nr_package_int[i*8+7])*Math.pow(256,2-i);
        }
        return nr_package;
    }
    public int Read_nr_columns(int[] Initial_package){
        int[] nr_columns_int = new int[32];
        int nr_columns = 0;
        // Bits 739 to 768 are decoded like the byte count: 30 bits right-aligned in 32.
        System.arraycopy(Initial_package,739,nr_columns_int,2,30);
        for (int i=0; i<4; i++){
            nr_columns += (nr_columns_int[i*8+0]*128+nr_columns_int[i*8+1]*64+nr_columns_int[i*8+2]*32+nr_columns_int[i*8+3]*16+
                    nr_columns_int[i*8+4]*8+nr_columns_int[i*8+5]*4+nr_columns_int[i*8+6]*2+nr_columns_int[i*8+7])*Math.pow(256,3-i);
        }
        return nr_columns;
    }
    public int Read_nr_parity_bits(int[] Initial_package){
        // Five bits, 769 to 773, give a value from 0 to 31.
        return Initial_package[769]*16+Initial_package[770]*8+
                Initial_package[771]*4+Initial_package[772]*2+Initial_package[773];
    }

    public int Read_nr_added_zeros(int[] Initial_package){
        int nr_added_zeros = 0;
        int[] nr_added_zeros_int = new int[13];
        System.arraycopy(Initial_package,774,nr_added_zeros_int,0,13);
        for (int i = 0; i<13; i++){
            // The 13 bits at 774 to 786 are summed directly with weights 4096 down to 1, so the
            // range is 0 to 8191.
            nr_added_zeros += nr_added_zeros_int[i]*Math.pow(2,12-i);
        }
        return nr_added_zeros;
    }

    public int Read_nr_added_zeros_hamming(int[] Initial_package){
        // Five bits, 787 to 791, give 0 to 31.
        return Initial_package[787]*16+Initial_package[788]*8+Initial_package[789]*4
                +Initial_package[790]*2+Initial_package[791];
    }
    public int Read_nr_OFDM_symbols(int[] Initial_package){
        int nr_OFDM_symbols = 0;
        int[] nr_OFDM_symbols_int = new int[24];
        // Bits 792 to 815 form the last field, a 24-bit count up to 16777215.
        System.arraycopy(Initial_package,792,nr_OFDM_symbols_int,0,24);
        for (int i = 0; i<24; i++){
            nr_OFDM_symbols += nr_OFDM_symbols_int[i]*Math.pow(2,23-i);
        }
        return nr_OFDM_symbols;
    }
}
