package com.example.llhhenry.myapplication;

import FourierTransform.Complex;

public class Baseband_to_passband {
    int  passband_length;
    double Ts=1./Global.fs;
    double[] time_steps;
    Complex[] com_up_shape;
    Complex[] shift_and_up_shape; //this is the shape for complex_up_conversion, which is a combination of up_conversion and spectral_shift
    double[] cos_shape;
    double[] sin_shape;

    public Baseband_to_passband(int passband_length_in)
    {
        passband_length=passband_length_in;

        time_steps=createT(passband_length);
        createCos();
        createSin();

        createComUpconverter();
        createShiftUpconverter();
    }

    public double[] createT(int passband_length_in)
    {
        double[] signal_T=new double[passband_length_in];

        for(int counter=0;counter<passband_length_in;counter++)
            signal_T[counter]=counter*Ts+Ts;

        return signal_T;
    }

    public void createCos() //this function creates the cosine wave which is to be multiplied with the real part in Tx_upconvert
    {
        cos_shape=new double[Global.fsf0ratio];

        double factor=2.*Math.PI*Global.f0;
        double sqrt2=Math.sqrt(2.);
        for(int t_ind=0;t_ind<Global.fsf0ratio;t_ind++)
            cos_shape[t_ind]=sqrt2*Math.cos(factor*time_steps[t_ind]);

    }

    public void createSin() //corresponds to createCos, which is to be multiplied with the imaginary part in Tx_upconvert
    {
        sin_shape=new double[Global.fsf0ratio];
        double factor=2.*Math.PI*Global.f0;
        double sqrt2=Math.sqrt(2.);
        for(int t_ind=0;t_ind<Global.fsf0ratio;t_ind++)
            sin_shape[t_ind]=-sqrt2*Math.sin(factor*time_steps[t_ind]);

    }


    public void createComUpconverter()//complex upconverter shape at half the block bandwidth, rotating clockwise
    {
        com_up_shape= new Complex[passband_length];
        double upconverter_frequency=1.*Global.Block_length/Global.N*0.5*Global.fs;
        double factor=2*Math.PI*upconverter_frequency;
        double temp=0.;
        for(int symbol=0;symbol<passband_length;symbol++)
        {
            temp=factor*time_steps[symbol];
            com_up_shape[symbol]=new Complex(Math.cos(temp),Math.sin(-temp));
        }
    }
    //Spectrum shift up conversion
    public void createShiftUpconverter()//complex upconverter shape shifted down by f0, rotating clockwise
    {

        double upconverter_frequency=1.*Global.Block_length/Global.N*0.5*Global.fs;
        shift_and_up_shape= new Complex[passband_length];
        double factor=2*Math.PI*(upconverter_frequency-Global.f0);
        double temp=0.;
        for(int symbol=0;symbol<passband_length;symbol++)
        {
            temp=factor*time_steps[symbol];
            shift_and_up_shape[symbol]=new Complex(Math.cos(temp),Math.sin(-temp));
        }
    }

    public  void spectrum_shift_upconverter(double[] inphase_and_quadrature)//input holds interleaved in-phase and quadrature values, shifted in place
    {


        for(int n=0;n<inphase_and_quadrature.length/2;n++)
        {
            Complex temp=new Complex(inphase_and_quadrature[2*n],inphase_and_quadrature[2*n+1]);
            temp=temp.times(com_up_shape[n]);

            inphase_and_quadrature[2*n]=temp.re();
            inphase_and_quadrature[2*n+1]=temp.im();
        }
    }

    public double[] Tx_up_channel(double[] inphase_and_quadrature) //mixes in-phase and quadrature values with the repeating cos/sin shapes
    {
        double[] up_signal=new double[inphase_and_quadrature.length/2];

        int counted_length=Global.fsf0ratio;
        int counter=0;

        for(int n=0;n<up_signal.length;n++)
        {
            if (counter>=(counted_length))
                counter=0;

            up_signal[n]=(inphase_and_quadrature[2*n]*cos_shape[counter]+inphase_and_quadrature[2*n+1]*sin_shape[counter]);

            counter++;
        }

        return up_signal;
    }

    public double[] spectrum_shift_and_upconversion(double[] inphase_and_quadrature)//this is the complex up_conversion, including spectrum_shift and upconversion
    {
        double[] up_signal=new double[inphase_and_quadrature.length/2];

        for(int n=0;n<inphase_and_quadrature.length/2;n++)
        {
            Complex temp=new Complex(inphase_and_quadrature[2*n],inphase_and_quadrature[2*n+1]);
            temp=temp.times(shift_and_up_shape[n]);
            up_signal[n]=temp.re()+temp.im();


        }

        return up_signal;
    }

}
