/*
 * Holds an RSA private key in two optional forms: the modulus with both exponents, and the CRT
 * primes with their exponents and coefficient. Each constructor fills one form or both.
 * hasExponents and hasCRT tell which form is present by null checks on modulus and prime1. RSA
 * relies on hasExponents to size the modulus, and toString prints only the groups present, in base
 * 16. The BigInteger constructors reject negative values, while the byte[] constructors convert
 * through OS2IP with no sign check. Getters return the stored references, or null for the unset
 * form.
 */
package com.zalmerix.ecc.rsa;

import com.zalmerix.ecc.util.Conversion;

import java.math.BigInteger;

/**
 * Represents a RSA private key.
 */

public class RSAPrivateKey implements RSAKey {
    /**
     * Null when the key was built from CRT values only.
     */
    private BigInteger modulus, privateExponent, publicExponent;
     /**
      * Null when the key was built from modulus and exponents only.
      */
     protected BigInteger primeExponent1, primeExponent2,
        prime1,
            prime2, crtCoefficient;

    public RSAPrivateKey(BigInteger modulus, BigInteger publicExponent,
                         BigInteger privateExponent) {
        // Zero is accepted; only negatives are refused, and a null argument fails at signum with
        // NullPointerException.
        if (modulus.signum() != -1 && publicExponent.signum() != -1 &&
                privateExponent.signum() != -1) {
            this.modulus = modulus;
            this.publicExponent = publicExponent;
            this.privateExponent = privateExponent;
        }
        else
            throw new IllegalArgumentException("nonnegative integers only.");
    }

    public RSAPrivateKey(BigInteger prime1, BigInteger prime2,
                         BigInteger primeExponent1,
                         BigInteger primeExponent2,
                         BigInteger crtCoefficient) {
        if (prime1.signum() != -1 && prime2.signum() != -1 &&
                primeExponent1.signum() != -1 &&
                primeExponent2.signum() != -1 &&
                crtCoefficient.signum() != -1) {
            this.prime1 = prime1;
            this.prime2 = prime2;
            this.primeExponent1 = primeExponent1;
            this.primeExponent2 = primeExponent2;
            this.crtCoefficient = crtCoefficient;
        }
        else
            throw new IllegalArgumentException("nonnegative integers only.");
    }

    public RSAPrivateKey(BigInteger modulus, BigInteger publicExponent,
                         BigInteger privateExponent,
                         BigInteger prime1, BigInteger prime2,
                         BigInteger primeExponent1,
                         BigInteger primeExponent2,
                         BigInteger crtCoefficient) {
        // The CRT values are checked first, so a negative one throws before the modulus and
        // exponents are examined.
        this(prime1, prime2, primeExponent1, primeExponent2, crtCoefficient);
        if (modulus.signum() != -1 && publicExponent.signum() != -1 &&
                privateExponent.signum() != -1) {
            this.modulus = modulus;
            this.publicExponent = publicExponent;
            this.privateExponent = privateExponent;
        }
        else
            throw new IllegalArgumentException("nonnegative integers only.");
    }

    public RSAPrivateKey(byte[] modulus, byte[] publicExponent,
                         byte[] privateExponent) {
        this.modulus = Conversion.OS2IP(modulus);
        this.publicExponent = Conversion.OS2IP(publicExponent);
        this.privateExponent = Conversion.OS2IP(privateExponent);
    }

    public RSAPrivateKey(byte[] prime1, byte[] prime2,
                         byte[] primeExponent1,
                         byte[] primeExponent2,
                         byte[] crtCoefficient) {
        this.prime1 = Conversion.OS2IP(prime1);
        this.prime2 = Conversion.OS2IP(prime2);
        this.primeExponent1 = Conversion.OS2IP(primeExponent1);
        this.primeExponent2 = Conversion.OS2IP(primeExponent2);
        this.crtCoefficient = Conversion.OS2IP(crtCoefficient);
    }

    public RSAPrivateKey(byte[] modulus, byte[] publicExponent,
                         byte[] privateExponent,
                         byte[] prime1, byte[] prime2,
                         byte[] primeExponent1,
                         byte[] primeExponent2,
                         byte[] crtCoefficient) {
        // Fills the CRT form first, then the modulus and exponents, leaving both forms set.
        this(prime1, prime2, primeExponent1, primeExponent2, crtCoefficient);
        this.modulus = Conversion.OS2IP(modulus);
        this.publicExponent = Conversion.OS2IP(publicExponent);
        this.privateExponent = Conversion.OS2IP(privateExponent);
    }

    public BigInteger d() {
        return privateExponent;
    }

    public BigInteger dP() {
        return primeExponent1;
    }

    public BigInteger dQ() {
        return primeExponent2;
    }

    public BigInteger e() {
        return publicExponent;
    }

    public boolean hasCRT() {
        return prime1 != null;
    }

    public boolean hasExponents() {
        return modulus != null;
    }

    public BigInteger n() {
        return modulus;
    }
    
    public BigInteger p() {
        return prime1; 
    }

    public BigInteger q() {
        return prime2; 
    }
    
    public BigInteger qInv() {
        return crtCoefficient; 
    }
    
    /**
     * Prints n, e and d, then the CRT values, each in hex; a key with only modulus 255 and
     * exponents starts "[  n = ff".
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("[ ");

        if (hasExponents()) {
            sb.append(" n = ").append(modulus.toString(16));
            sb.append(" e = ").append(publicExponent.toString(16));
            sb.append(" d = ").append(privateExponent.toString(16));
        }

        if (hasCRT()) {
            sb.append(" p = ").append(prime1.toString(16));
            sb.append(" q = ").append(prime2.toString(16));
            sb.append(" dP = ").append(primeExponent1.toString(16));
            sb.append(" dQ = ").append(primeExponent2.toString(16));
            sb.append(" qInv = ").append(crtCoefficient.toString(16));
        }

        sb.append(" ]");
        return sb.toString();
    }
}
