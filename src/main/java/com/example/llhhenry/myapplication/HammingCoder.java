/*
 * Implements two bit-level error-correction codes for byte data: a three-fold repetition code (the
 * hamming31 methods), decoded by majority vote, and a Hamming(7,4) code built from a generator
 * matrix and a parity-check matrix. Each method unpacks bytes to a 0/1 int array with
 * Global.byteToBit, works block by block, and packs results with Global.bitToByte where it returns
 * bytes. Callers pass the output lengths, so code words fit a fixed packet size and zeros pad the
 * tail. The only state is the two constant matrices, so one instance can serve any number of
 * calls.
 */
package com.example.llhhenry.myapplication;

/**
 * generatorMatrix has 7 rows of 4, and row j makes code bit j the parity of the data bits it
 * marks, so a code word reads p1 p2 d1 p3 d2 d3 d4; in parityCheckMatrix, column i holds i+1 in
 * binary with the first row as the lowest bit.
 */
public class HammingCoder {
    // Encoder matrix for zero-padded hamming coder:
    private int[] generatorMatrix = {1,1,0,1,
                                     1,0,1,1,
                                     1,0,0,0,
                                     0,1,1,1,
                                     0,1,0,0,
                                     0,0,1,0,
                                     0,0,0,1};

    // Check matrix for zero-padded hamming coder:
    private int[] parityCheckMatrix = {1,0,1,0,1,0,1,
                                       0,1,1,0,0,1,1,
                                       0,0,0,1,1,1,1}; //7 columns, 3 lines

    /**
     * Repeats each input bit three times in order. Example: 2 bytes give 16 bits and 48 code bits,
     * which fill arraylength 6 exactly; a larger arraylength leaves zero bits at the end.
     */
    public byte[] hamming31Encoding(byte[] input, int arraylength) {

        // Parse data to encode into bits
        int[] bits = Global.byteToBit(input);
        byte[] output;

        // Check valid input/output length
        if(arraylength < 3*input.length) {
            System.out.println("Choose valid output length for Hamming encoder.");
            // A too-short arraylength is reported on standard output and signalled by a null
            // return, so callers must check for null.
            output = null;
        }

        else{
            int[] encoded_block= new int[arraylength*8];

            int block_input = 0;
            int block_output = 0;

            while (block_input < bits.length) {
                for (int k=0; k<3;k++) {
                    encoded_block[block_output+k] = bits[block_input];
                }
                block_input++;
                block_output+=3;
            }

            output = Global.bitToByte(encoded_block);
        }
        return output;
    }

    public byte[] hamming31Decoding(byte[] input)
    {
        int[] bits = Global.byteToBit(input);
        // Keeps only whole 3-bit groups, which drops up to two trailing bits.
        int length=(bits.length/3)*3;
        int [] inputnew=new int[length];
        System.arraycopy(bits,0,inputnew,0,inputnew.length);

        int[] decoded_block= new int[length/3];

        int correction_threshold=1;
        int block_input = 0;
        int block_output = 0;
        int sum;
        while (block_input < inputnew.length) {
             sum=0;
            for (int k=0; k<3;k++) {
                sum=sum+inputnew[block_input+k];
            }
            // With a threshold of 1, two or three ones decode to 1: 1,0,1 sums to 2 and gives 1,
            // while 0,0,1 sums to 1 and gives 0, so any single flipped copy is outvoted.
            if (sum>correction_threshold) decoded_block[block_output]=1;
            else decoded_block[block_output]=0;

            block_input+=3;
            block_output++;
        }

        return Global.bitToByte(decoded_block);
    }



    public byte[] hamming74Encoding(byte[] input, int outputLengthBytes){

        // Parse data to encode into bits
        int[] bits = Global.byteToBit(input);

        // Each 4-bit group becomes 7 bits, so 16 input bits give 28 code bits.
        int[] encoded_bits= new int[bits.length*7/4];
        int block_input = 0;
        int block_output = 0;

        while (block_input < bits.length){
            // Coding 4 bits to 7 bits:
            for (int j = 0; j < 7; j++) {

                for (int i = 0; i < 4; i++) {
                    if (generatorMatrix[j * 4 + i]==1 && bits[block_input + i]==1) {
                        // Counting the matched ones here and taking the count mod 2 below gives
                        // the XOR of the selected data bits. Example: data 1011 encodes to
                        // 0110011.
                        encoded_bits[block_output+j]++;
                    }
                }
            }
            block_input+=4;
            block_output+=7;
        }

        // Modulo divide output:
        for (int i=0; i<encoded_bits.length;i++){
            encoded_bits[i]=encoded_bits[i]%2;
        }

        // Parse data to bytes:
        byte[] output_new = Global.bitToByte(encoded_bits);

        //zeroPaddBytes
        byte[] output= new byte[outputLengthBytes];
        // outputLengthBytes must be at least the packed length or arraycopy throws
        // IndexOutOfBoundsException; any extra bytes stay zero.
        System.arraycopy(output_new,0,output,0,output_new.length);

        return output;

    }


    /**
     * Does the same encoding as hamming74Encoding but skips byte packing, and returns the code
     * bits zero-padded to outputLengthBytes*8 entries.
     */
    public int[] hamming74EncodingGetBits(byte[] input, int outputLengthBytes){

        // Parse data to encode into bits
        int[] bits = Global.byteToBit(input);

        int[] encoded_bits= new int[bits.length*7/4];
        int block_input = 0;
        int block_output = 0;

        while (block_input < bits.length){
            // Coding 4 bits to 7 bits:
            for (int j = 0; j < 7; j++) {

                for (int i = 0; i < 4; i++) {
                    if (generatorMatrix[j * 4 + i]==1 && bits[block_input + i]==1) {
                        encoded_bits[block_output+j]++;
                    }
                }
            }
            block_input+=4;
            block_output+=7;
        }

        // Modulo divide output:
        for (int i=0; i<encoded_bits.length;i++){
            encoded_bits[i]=encoded_bits[i]%2;
        }

        int[] encoded_bits_new= new int[outputLengthBytes*8];

        //zeroPaddBytes
        System.arraycopy(encoded_bits,0,encoded_bits_new,0,encoded_bits.length);

        return encoded_bits_new;

    }


    /**
     * Decodes the input byte array with standard hamming code decoder.
     * @param input Input byte array to decode.
     * @param outputLength Length of decoded data
     * @return Decoded byte array.
     */
    public byte[] hamming74Decoding(byte[] input, int outputLength){


        int[] bits = Global.byteToBit(input);
        // outputLength counts decoded bytes, so 14*outputLength code bits are kept; the input must
        // supply at least that many bits, and any bits after them are ignored.
        int[] bits_new= new int[outputLength*8*7/4];
        System.arraycopy(bits, 0, bits_new, 0, bits_new.length);

        int[] decoded_bits= new int[outputLength*8];
        int[] syndrome= new int[3];

        int block_input = 0;
        int block_output = 0;

        while (block_input < bits_new.length){

            // Initialize arrays
            for (int i=0; i<3; i++){
                syndrome[i]=0;
            }

            // Create syndrome:
            for (int j = 0; j < 3; j++) {
                for (int i = 0; i < 7; i++) {
                    if (bits_new[block_input + i]==1 && parityCheckMatrix[j*7 + i]==1){
                        syndrome[j]++;
                    }
                }
                // Each syndrome bit is the parity of the code bits its check row selects; all
                // zeros means no error was detected.
                syndrome[j] = syndrome[j]%2;
            }

            // Find error position
            int error_pos = -1;
            int quantity = 1;

            for (int j = 0; j < 3; j++) {
                if (syndrome[j] == 1) {
                    // Syndrome rows weigh 1, 2 and 4, matching the binary column numbers of
                    // parityCheckMatrix, so error_pos becomes the zero-based index of the flipped
                    // bit. Example: 0110011 with index 4 flipped reads 0110111, which gives
                    // syndrome 1,0,1 and error_pos -1+1+4 = 4.
                    error_pos = error_pos + quantity;
                }
                quantity = quantity << 1;
            }

            // Correct error at error position
            if (error_pos!=-1){
                // One flip corrects a single error per 7-bit block; with two errors the syndrome
                // points at some other position.
                if (bits_new[block_input+error_pos]==0){
                    bits_new[block_input+error_pos] = 1;
                }
                else{
                    bits_new[block_input+error_pos] = 0;
                }
            }

            // Concatenate correct bits without parity bits
            decoded_bits[block_output]=bits_new[block_input+2];
            decoded_bits[block_output+1]=bits_new[block_input+4];
            decoded_bits[block_output+2]=bits_new[block_input+5];
            decoded_bits[block_output+3]=bits_new[block_input+6];

            // Indices 2, 4, 5 and 6, copied above, hold data bits d1 to d4 as generatorMatrix
            // places them, and the parity bits at 0, 1 and 3 are dropped.
            block_input += 7;
            block_output += 4;
        }

        return Global.bitToByte(decoded_bits);
    }



    /**
     * Decodes the input bit array with standard hamming code decoder.
     * @param bits Input bit array to decode.
     * @param outputLength Length of decoded data
     * @return Decoded byte array.
     */
    public byte[] hamming74Decoding(int[] bits, int outputLength){

        // Decodes the same way as the byte overload, but starts from an existing 0/1 array, such
        // as the output of hamming74EncodingGetBits, and skips byteToBit; bits needs at least
        // 14*outputLength entries.
        int[] bits_new= new int[outputLength*8*7/4];
        System.arraycopy(bits, 0, bits_new, 0, bits_new.length);

        int[] decoded_bits= new int[outputLength*8];
        int[] syndrome= new int[3];

        int block_input = 0;
        int block_output = 0;

        while (block_input < bits_new.length){

            // Initialize arrays
            for (int i=0; i<3; i++){
                syndrome[i]=0;
            }

            // Create syndrome:
            for (int j = 0; j < 3; j++) {
                for (int i = 0; i < 7; i++) {
                    if (bits_new[block_input + i]==1 && parityCheckMatrix[j*7 + i]==1){
                        syndrome[j]++;
                    }
                }
                syndrome[j] = syndrome[j]%2;
            }

            // Find error position
            int error_pos = -1;
            int quantity = 1;

            for (int j = 0; j < 3; j++) {
                if (syndrome[j] == 1) {
                    error_pos = error_pos + quantity;
                }
                quantity = quantity << 1;
            }

            // Correct error at error position
            if (error_pos!=-1){
                if (bits_new[block_input+error_pos]==0){
                    bits_new[block_input+error_pos] = 1;
                }
                else{
                    bits_new[block_input+error_pos] = 0;
                }
            }

            // Concatenate correct bits without parity bits
            decoded_bits[block_output]=bits_new[block_input+2];
            decoded_bits[block_output+1]=bits_new[block_input+4];
            decoded_bits[block_output+2]=bits_new[block_input+5];
            decoded_bits[block_output+3]=bits_new[block_input+6];

            block_input += 7;
            block_output += 4;
        }

        return Global.bitToByte(decoded_bits);
    }


}
