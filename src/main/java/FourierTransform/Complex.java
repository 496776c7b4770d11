/*
 * Holds a complex number in two final doubles; plus, times and divides each return a new value and
 * change neither operand.
 */
package FourierTransform;

/** An immutable complex number. */
public class Complex {
    private final double re;
    private final double im;

    public Complex(double real, double imag) {
        re = real;
        im = imag;
    }

    public double re() { return re; }
    public double im() { return im; }

    public Complex plus(Complex b) {
        return new Complex(re + b.re, im + b.im);
    }

    public Complex times(Complex b) {
        return new Complex(re * b.re - im * b.im, re * b.im + im * b.re);
    }

    public Complex divides(Complex b) {
        // Squared modulus of b: (1+2i)/(1+i) has scale 2 and gives 1.5+0.5i, and a zero b gives
        // NaN parts.
        double scale = b.re * b.re + b.im * b.im;
        return new Complex((re * b.re + im * b.im) / scale, (im * b.re - re * b.im) / scale);
    }
}
