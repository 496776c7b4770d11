package com.example.llhhenry.myapplication;

import FourierTransform.Complex;

public class Package
{
	private QAM_modulation QAM_modulator = null;
    private double[] rx_training_symbols = null;
    private Complex[] rxTrainingSymbolsComplex = null;
    private Complex[] tobeequalized = null;
    private QAM_demodulation demodulation = null;
	private byte[] trainingBytes;
	private byte[] dataBytes;

	// Initialize an empty Package with only the QAM_modulator
	public Package(QAM_modulation modulator)
	{
        trainingBytes = new byte[Global.training_length_bytes];
		dataBytes = new byte[Global.data_length_bytes];
		QAM_modulator = modulator;
	}

	// Initialize a Package with a given trainingData and dataBytes
	public Package(byte[] training, byte[] data, QAM_modulation modulator)
	{
        trainingBytes = training;
		dataBytes = data;
		QAM_modulator = modulator;
	}

	/** Create a Package from a corrupted passband package.
	 * Convert the Package from passband to baseband, OFDM demodulation (if Use_OFDM == true)
     * and equalize it.
	 *
	 * @param passbandPackage the passband package which has to be converted into baseband
	 * @param modulator the QAM_modulator
	 * @param Downconvert used for down-conversion.
	 * @param OFDMDemodulator used for OFDM demodulation.
	 * @param trainingSeq the known training bytes
	 * */
	// Use this function to convert a Passband Package into a baseband Package.
	public void initFromPassband(short[] passbandPackage, QAM_modulation modulator, Passband_to_baseband Downconvert, OFDM_receiver OFDMDemodulator, byte[] trainingSeq )
	{
		double[] symbols = Downconvert.downconvert_passband_to_baseband(passbandPackage, trainingSeq);
		if(Global.UseOFDM){
			symbols = Downconvert.spectrum_shift_downconverter(symbols);
			symbols = OFDMDemodulator.OFDM_receiver(symbols);
		}

		{	//Normalize after downconversion
			double max = 0;
			for (int j = 0; j < symbols.length; j++)
			{
				if (symbols[j] > max)
				{
					max = symbols[j];
				}
			}

			double factor = 16e3/max;
			for (int j = 0; j < symbols.length; j++)
			{
				symbols[j] = symbols[j]*factor;
			}
		}



		if(rx_training_symbols==null){ // triggered the first time
			rx_training_symbols = modulator.QAM_get_baseband_lookup(trainingSeq);

            rxTrainingSymbolsComplex = new Complex[rx_training_symbols.length >> 1]; // this array length is half of what of rx_training_symbols, to store both the real and the imaginary parts,

			// store each Complex into the rxTrainingSymbolsComplex array
			for (int i=0; i<rxTrainingSymbolsComplex.length; i++){
                rxTrainingSymbolsComplex[i] = new Complex(rx_training_symbols[i<<1],rx_training_symbols[(i<<1)+1]);
            }
		}
        if(tobeequalized==null){ // allocate memory and declare the array dimension
            tobeequalized = new Complex[symbols.length >> 1];// this has the length of all received blocks, with both the real and the imaginary parts,
        }

		for (int i=0; i<symbols.length >> 1; i++){
            tobeequalized[i] = new Complex(symbols[i<<1],symbols[(i<<1)+1]) ;
        }

		Complex[] Equalized;
		if(Global.UseOFDM)
			Equalized = averaging_Channel_estimate(tobeequalized, rxTrainingSymbolsComplex);
		else
			Equalized = averaging_Channel_estimate_without_OFDM(tobeequalized, rxTrainingSymbolsComplex);
		tobeequalized = null;
		for (int i=0; i<Equalized.length; i++){
            symbols[i << 1] = Equalized[i].re();
            symbols[(i << 1) + 1] = Equalized[i].im() ;
        }

		System.out.println("Channel equalized.");

		if(demodulation==null){
            demodulation = new QAM_demodulation();
		}

        byte[] packageBytes = demodulation.detection(symbols);

		System.out.println("Demodulated and detected");

        // Seperate the training bits from the data bits
        System.arraycopy(packageBytes, 0, trainingBytes, 0, Global.training_length_bytes);
        System.arraycopy(packageBytes, Global.training_length_bytes, dataBytes, 0, Global.data_length_bytes);

    }

	/** Get this Package with trainingBytes and dataBytes in baseband.
	 *
	 * @return the bytes as a baseband representation
	 */
	public byte[] getPackageBytes(){
        byte[] bbPackage = new byte[trainingBytes.length + dataBytes.length];
        System.arraycopy(trainingBytes, 0, bbPackage, 0, trainingBytes.length);
        System.arraycopy(dataBytes, 0, bbPackage, trainingBytes.length, dataBytes.length);
        return  bbPackage;
    }

    /** Get this Package's data bytes without training symbols.
     *
     * @return the bytes as a baseband representation
     */
    public byte[] getDataBytes(){
        return dataBytes;
    }

	public void encodeHamming(){
        HammingCoder encoder = new HammingCoder();
        if(Global.hammingOutputLength==7 && Global.hammingInputLength==4){
            dataBytes = encoder.hamming74Encoding(dataBytes, Global.data_length_bytes);
        }
		else if(Global.hammingOutputLength==3 && Global.hammingInputLength==1){
			dataBytes = encoder.hamming31Encoding(dataBytes, Global.data_length_bytes);
		}
        else{
            System.out.println("Invalid parameters for Hamming code.");
        }
    }

	// Hamming-encode the data bytes and, for the (7,4) code, interleave the coded bits
	public void encodeHammingAndInterleave(){
		HammingCoder encoder = new HammingCoder();
		if(Global.hammingOutputLength==7 && Global.hammingInputLength==4){
			int[] hammingBits;
			hammingBits = encoder.hamming74EncodingGetBits(dataBytes, Global.data_length_bytes);
			interleave(hammingBits);
		}
		else if(Global.hammingOutputLength==3 && Global.hammingInputLength==1){
			dataBytes = encoder.hamming31Encoding(dataBytes, Global.data_length_bytes);
		}
		else{
			System.out.println("Invalid parameters for Hamming code.");
		}
	}

	// decode the Hamming-coded data bytes
	public void decodeHamming(){
        HammingCoder decoder = new HammingCoder();
        if(Global.hammingOutputLength==7 && Global.hammingInputLength==4){
            dataBytes = decoder.hamming74Decoding(dataBytes, Global.uncoded_data_length_bytes);
        }
		else if(Global.hammingOutputLength==3 && Global.hammingInputLength==1){
			dataBytes = decoder.hamming31Decoding(dataBytes);
		}
        else{
            System.out.println("Invalid parameters for Hamming code.");
        }
    }

	// only use this function for RX with deinterleave
	public void deinterleaveAndDecodeHamming(){
		int[] deinterleaveddata = deinterleaveGetBits();
		HammingCoder decoder = new HammingCoder();
		if(Global.hammingOutputLength==7 && Global.hammingInputLength==4){
			dataBytes = decoder.hamming74Decoding(deinterleaveddata, Global.uncoded_data_length_bytes);
		}
		else{
			System.out.println("Invalid parameters for Hamming code.");
		}
	}

	/** Get training bytes.
	 *
	 * @return the training bytes
	 */
    public byte[] getTrainingBytes(){
		return trainingBytes;
	}

	// Get the passband package. (Modulation, up-sampling, flitering, up-conversion.)
    public short[] getPassbandPackage(Baseband_to_passband Upconverter){
		// up-conversion, flitering, up-sampling
		short[] bitstream;
		if(Global.UseOFDM){
			double[] symbols = QAM_modulator.QAM_get_baseband_lookup(getPackageBytes());
			OFDM_transmitter OFDMModulator = new OFDM_transmitter();
			double[] OFDMsymbols = OFDMModulator.OFDM_transmitter(symbols);
			double[] modulate_symbol = Upconverter.spectrum_shift_and_upconversion(OFDMsymbols);

			bitstream = new short[modulate_symbol.length];


			// find the max value of the normalized package signal
			double max = 0;
			for (int j = 0; j < modulate_symbol.length; j++) {
				if (modulate_symbol[j] > max) {
					max = modulate_symbol[j];
				}
			}

			double factor = 16e3 / max;
			for (int j = 0; j < modulate_symbol.length; j++) {
				bitstream[j] = (short) Math.round(modulate_symbol[j] * factor);
			}
		}
		else{
            double[] baseband_symbols = QAM_modulator.QAM_get_baseband_lookup(getPackageBytes());
            double[] baseband_symbols_re = new double[baseband_symbols.length / 2];// array length: baseband_symbols.length/2
            double[] baseband_symbols_im = new double[baseband_symbols.length / 2];
            for (int i = 0; i < baseband_symbols_re.length; i++){
                baseband_symbols_re[i] = baseband_symbols[i * 2];
                baseband_symbols_im[i] = baseband_symbols [i * 2 + 1];
			}
			double[] upsampled_baseband_re = QAM_modulator.upsampling(baseband_symbols_re);
			double[] upsampled_baseband_im = QAM_modulator.upsampling(baseband_symbols_im);


		double[] upsampled_baseband = new double[2 * upsampled_baseband_im.length];
		for (int i = 0; i < upsampled_baseband_im.length; i++)	{
			upsampled_baseband[i * 2] = upsampled_baseband_re[i];
			upsampled_baseband[i * 2 + 1] = upsampled_baseband_im[i];
		}

		double[] passband = Upconverter.Tx_up_channel(upsampled_baseband);
		double max = 0;
		for (int j = 0; j < passband.length; j++)
		{
			if (passband[j] > max) {
				max = passband[j];
			}
		}

		//Convert Double to short array and save in output vector
		 bitstream = new short[passband.length];

		double factor = 16e3 / max;
		for (int j = 0; j < passband.length; j++) {
			bitstream[j] = (short) Math.round(passband[j] * factor);
		}
		}
		return bitstream;
	}

	// Get the passband header. (Modulation, up-sampling, flitering, up-conversion.)
	public short[] getPassbandHeader(Baseband_to_passband Upconverter){
		// up-conversion, flitering, up-sampling
		short[] bitstream; // store the short values
		boolean OFDM_changestatu = false;
		if(!Global.UseOFDM){
			// the header is always sent with OFDM
			Global.UseOFDM = true;
			OFDM_changestatu = true;

		}

		double[] symbols = QAM_modulator.QAM_get_baseband_lookup(getPackageBytes());

		OFDM_transmitter OFDMModulator = new OFDM_transmitter();
		double[] OFDMsymbols = OFDMModulator.OFDM_transmitter(symbols);
		double[] modulate_symbol = Upconverter.spectrum_shift_and_upconversion(OFDMsymbols);
		bitstream = new short[modulate_symbol.length];

		// find the max value of the normalized package signal
		double max = 0;
		for (int j = 0; j < modulate_symbol.length; j++) {
			if (modulate_symbol[j] > max) {
				max = modulate_symbol[j];
			}
		}

		// change the header from double to short to be transmitted

		// scale so that the max value becomes 16000
		double factor = 16e3 / max;
		for (int j = 0; j < modulate_symbol.length; j++) {
			bitstream[j] = (short) Math.round(modulate_symbol[j] * factor);
		}
		if(OFDM_changestatu){
			Global.UseOFDM = false;
			Global.L = 0;
			Global.samples_per_symbol = 5;
		}

		return bitstream;
	}

	public void scramble(byte[] shorter_pn_sequence){
		byte[] Scrambled_tmpdata = new byte[dataBytes.length];
		for (int k=0; k < dataBytes.length; k++)
		{
			Scrambled_tmpdata[k] = (byte) (dataBytes[k] ^ shorter_pn_sequence[k]);
		}
		dataBytes = Scrambled_tmpdata;
	}

	public void interleave(){
		int[] data = Global.byteToBit(dataBytes);
		// interleaving process, should be invoked only in TX
		int[] tmpData = new int[data.length];
		int nrRows = data.length / Global.Block_length;
		int nrColumns = Global.Block_length;

		for(int i = 0; i < nrColumns; i++){
			for(int j = 0; j < nrRows; j++){
				tmpData[i*nrRows+j] = data[j*nrColumns+i];
			}
		}

		dataBytes = Global.bitToByte(tmpData);
	}

	public void interleave(int[] data){
		// interleaving process, should be invoked only in TX
		int[] tmpData = new int[data.length];
		int nrRows = data.length / Global.Block_length;
		int nrColumns = Global.Block_length;

		for(int i = 0; i < nrColumns; i++){
			for(int j = 0; j < nrRows; j++){
				tmpData[i*nrRows+j] = data[j*nrColumns+i];
			}
		}

		dataBytes = Global.bitToByte(tmpData);
	}

	public void deinterleave(){
		int[] data = Global.byteToBit(dataBytes);
		// deinterleaving process, should be invoked only in RX
		int[] tmpData = new int[data.length];
		int nrColumns = data.length / Global.Block_length;
		int nrRows = Global.Block_length;
		for(int i = 0; i < nrRows; i++){
			for(int j = 0; j < nrColumns; j++){
				tmpData[j*nrRows+i] = data[i*nrColumns+j];
			}
		}

		dataBytes = Global.bitToByte(tmpData);
	}

	public int[] deinterleaveGetBits(){
		int[] data = Global.byteToBit(dataBytes);
		// deinterleaving process, should be invoked only in RX
		int[] tmpData = new int[data.length];
		int nrColumns = data.length / Global.Block_length;
		int nrRows = Global.Block_length;
		for(int i = 0; i < nrRows; i++){
			for(int j = 0; j < nrColumns; j++){
				tmpData[j*nrRows+i] = data[i*nrColumns+j];
			}
		}
		return tmpData;
	}


	public Complex[]averaging_Channel_estimate(Complex[] rx_packages_OFDM_demod, Complex[] rx_training_symbols){
        Complex[] rx_packages_to_demod;

        Complex temp1;
		int length_training = rx_training_symbols.length; // number of training symbols in Complex form, half of those in double
		int number_of_blocks = length_training / Global.Block_length; // number of training blocks
		int length_rx_packages = rx_packages_OFDM_demod.length;
		Complex[] channel_estimate = new Complex[Global.Block_length]; // one estimate per subcarrier
		for (int i = 0; i < Global.Block_length; i++){
            channel_estimate[i] = new Complex(0, 0);
        }
		rx_packages_to_demod = new Complex[rx_packages_OFDM_demod.length]; // length of all blocks, including the training signals
		for (int i=0; i<number_of_blocks; i++){ // over the training blocks
			for (int j=0; j<(Global.Block_length); j++){ // j from 0 to block_length-1
                channel_estimate[j] = channel_estimate[j].plus(rx_packages_OFDM_demod[Global.Block_length *i+j].divides(rx_training_symbols[Global.Block_length *i+j]));
			}
		}

		temp1 = new Complex(number_of_blocks, 0);

		for (int j = 0; j < Global.Block_length; j++){
			channel_estimate[j] = channel_estimate[j].divides(temp1);

			if  (Math.abs(channel_estimate[j].re())<0.0001) {
                System.out.println("Error in the channel estimation. Real part too small.");
            }
		}

		for (int i=0;i<(length_rx_packages/Global.Block_length); i++){ // block wise for equalization
			for (int j=0; j<Global.Block_length; j++){
				rx_packages_to_demod[Global.Block_length * i+j] = rx_packages_OFDM_demod[Global.Block_length * i+j].divides(channel_estimate[j]) ;
			}
		}
		return rx_packages_to_demod;
	}

	public Complex[] averaging_Channel_estimate_without_OFDM(Complex[] rx_packages_demod, Complex[] rx_training_symbols){
		Complex[] rx_packages_to_demod;

		int length_training = rx_training_symbols.length; // number of training symbols
		int length_rx_packages = rx_packages_demod.length;
		Complex channel_estimate = new Complex(0,0); // single estimate for the whole package
		rx_packages_to_demod = new Complex[rx_packages_demod.length]; // length of all blocks, including the training signals
		for (int j=0; j<(length_training); j++){
			channel_estimate=channel_estimate.plus(rx_packages_demod[j].divides(rx_training_symbols[j]));
		}

		if  (Math.abs(channel_estimate.re())<0.0001)
			System.out.println("Error in the channel estimation. Real part too small.");

		channel_estimate = channel_estimate.divides(new Complex(length_training, 0));

		for(int j=0;j<(length_rx_packages); j++){
			rx_packages_to_demod[j] = rx_packages_demod[j].divides(channel_estimate);
		}
		return rx_packages_to_demod;
	}
}
