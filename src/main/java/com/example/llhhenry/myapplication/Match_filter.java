package com.example.llhhenry.myapplication;

/**used for down-conversion of data package,**/
public class Match_filter
{
	public Match_filter(){}

    /** Used for the matched filter process. Condense each symbol into one data point.
     * Input: samplesIN_real, samplesIN_imag, training_ref_symbols
     * Output: Symbol_OUT: interleaved real/imaginary values, one pair per symbol
     */
    public double[] match_filter(double[] samplesIN_real, double[] samplesIN_imag, byte[] training_ref_symbols)
    {
        double[] mf_pulse = new double[Global.samples_per_symbol];
        for(int i = 0; i < mf_pulse.length; i++){
            mf_pulse[i] = 1;
        }

        // DOWNCOVERSION
        Passband_to_baseband pass_to_base = new Passband_to_baseband(samplesIN_real.length);

        double[] package_baseband_after_mf_real = pass_to_base.Convolution(mf_pulse, samplesIN_real);
        double[] package_baseband_after_mf_imag = pass_to_base.Convolution(mf_pulse, samplesIN_imag);

        QAM_modulation modulate_training = new QAM_modulation(Global.package_length_bytes);
        double[] training_ref_mf_real = modulate_training.QAM_get_real_lookup(training_ref_symbols);
        double[] training_ref_mf_imag = modulate_training.QAM_get_imag_lookup(training_ref_symbols);
        training_ref_mf_real = modulate_training.upsampling(training_ref_mf_real);
        training_ref_mf_imag = modulate_training.upsampling(training_ref_mf_imag);
        // Without OFDM, keep only the first sample of each upsampled symbol
        if(!Global.UseOFDM){
            for (int i = 0; i < training_ref_mf_real.length; i += Global.samples_per_symbol)
            {
                for (int j = 1; j < Global.samples_per_symbol; j++)
                {
                    training_ref_mf_real[i + j] = 0;
                    training_ref_mf_imag[i + j] = 0;
                }
            }
        }
        int max_position = 0;
        if (Global.UseOFDM == false)
            max_position = Global.samples_per_symbol - 1;

        // save the modulated transmitted symbols into an array
        double[] Symbol_OUT = new double[(package_baseband_after_mf_real.length / Global.samples_per_symbol) * 2];

        // condense pulses into symbols
        for (int j = 0; j < package_baseband_after_mf_real.length / Global.samples_per_symbol; j++)
        {
            Symbol_OUT[j * 2] = package_baseband_after_mf_real[Global.samples_per_symbol * j + max_position];
            Symbol_OUT[j * 2 + 1] = package_baseband_after_mf_imag[Global.samples_per_symbol * j + max_position];
        }

        return Symbol_OUT;
    }
}
