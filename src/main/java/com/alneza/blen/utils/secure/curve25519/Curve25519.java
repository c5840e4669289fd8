package com.alneza.blen.utils.secure.curve25519;

import org.bouncycastle.math.ec.rfc7748.X25519;

/**
 * X25519 (RFC 7748) on raw 32-byte little-endian keys. The curve arithmetic is BouncyCastle's;
 * the private key is clamped there, so the caller's private bytes are left as they are.
 */
public class Curve25519 {

    public static final String ALGORITHM = "Curve25519";

    /**
     * P = k * basepoint. s is the signing key output of the classic keygen; nothing here uses one,
     * so it is left untouched.
     */
    public static void keygen(byte[] P, byte[] s, byte[] k) {
        X25519.scalarMultBase(k, 0, P, 0);
    }

    /**
     * Z = k * P, the shared secret of private key k and the other side's public key P.
     */
    public static void curve(byte[] Z, byte[] k, byte[] P) {
        X25519.scalarMult(k, 0, P, 0, Z, 0);
    }
}
