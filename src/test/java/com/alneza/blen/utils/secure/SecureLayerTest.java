package com.alneza.blen.utils.secure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alneza.blen.stubs.keystore.AndroidKeyStoreStandIn;
import com.alneza.blen.utils.secure.FrameModelSecure.NACKType;
import com.alneza.blen.utils.secure.FrameModelSecure.PacketType;
import com.alneza.blen.utils.secure.curve25519.Curve25519;
import com.alneza.blen.utils.secure.curve25519.Curve25519KeyAgreement;
import com.alneza.blen.utils.secure.curve25519.Curve25519PrivateKey;
import com.alneza.blen.utils.secure.curve25519.Curve25519PublicKey;
import com.quavirex.nprotocol.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.security.KeyPair;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SecureLayerTest {

    // RFC 7748 section 6.1; the phone's built-in test keys are Alice's
    private static final String ALICE_PUBLIC = "8520F0098930A754748B7DDCB43EF75A0DBF3A0D26381AF4EBA4A98EAA9B4E6A";
    private static final String BOB_PRIVATE = "5DAB087E624A8A4B79E17F8B83800EE66F3BB1292618B6FD1C2F8B27FF88E0EB";
    private static final String BOB_PUBLIC = "DE9EDB7D7B7DC1B4D35B61C2ECE435373F8343C85B78674DADFC7E146F882B4F";
    private static final String SHARED = "4A5D9D5BA4CE2DE1728E3BF480350F25E07E21C947D19E3376F09B3C1E161742";

    private static byte[] bytes(String hex) {
        return CommonUtils.hexStringToByteArray(hex);
    }

    /** Sends the frames as the main screen writes an ekc frame and parses them on the other side. */
    private static ArrayList<FrameModelSecure> transfer(ArrayList<FrameModelSecure> frames, byte[] ekc, SecurityModel receiver) {
        ArrayList<FrameModelSecure> received = new ArrayList<FrameModelSecure>();
        for (FrameModelSecure frame : frames) {
            // Each wire frame is the plain frame header, then the AES-128 ciphertext of the user
            // data under the sender's ekc, then a checksum over both. 40 hex characters means 20
            // bytes per frame, so any change in the encrypted length fails the assertion below.
            String wire = frame.getFrameDataOnly() + SecureProtocolUtils.encryptAES128(frame.userData.toString(), ekc);
            wire += FrameModelSecure.calculateChecksum(wire);
            assertEquals(40, wire.length());
            // The receiver decrypts with its own ekc, so a receiver holding another key still gets
            // parsed frames back, and checkForError reports the failure from them.
            received.add(FrameModelSecure.parseMessageData(wire, receiver, false, false));
        }
        return received;
    }

    @Test
    public void keyExchangeFramesAndKeyStore() throws Exception {
        // X25519 vectors through the project's key classes
        SecurityModel phone = SecurityModel.initSecurityModel(null, null, true);
        byte[] alicePublic = new byte[32];
        // keygen writes the public key for the given private key into the first array. Matching
        // Alice's vector shows that the model built with true holds the fixed test key pair.
        Curve25519.keygen(alicePublic, new byte[32], phone.keyPair.getPrivate().getEncoded());
        assertEquals(ALICE_PUBLIC, CommonUtils.toHexString(alicePublic));
        Curve25519KeyAgreement agreement = new Curve25519KeyAgreement(new Curve25519PrivateKey(bytes(BOB_PRIVATE)));
        agreement.doFinal(phone.keyPair.getPublic());
        // Bob's private key combined with the phone's public key must give the RFC shared secret,
        // which checks the agreement class from the other side.
        assertEquals(SHARED, CommonUtils.toHexString(agreement.generateSecret(Curve25519.ALGORITHM).getEncoded()));

        // phone and lock agree on skc/ekc
        SecurityModel lock = new SecurityModel();
        // The lock gets Bob's vector key pair directly, so the secrets on both sides are known in
        // advance.
        lock.keyPair = new KeyPair(new Curve25519PublicKey(bytes(BOB_PUBLIC)), new Curve25519PrivateKey(bytes(BOB_PRIVATE)));
        assertTrue(phone.calculateSKc_EKc(BOB_PUBLIC));
        assertTrue(lock.calculateSKc_EKc(ALICE_PUBLIC, "0000000000000000"));
        // skc is the SHA-256 of the raw X25519 secret. Equal ekc values show that the phone's
        // one-argument derivation and the lock's call with its extra argument agree.
        assertArrayEquals(SecureProtocolUtils.SHA256(bytes(SHARED)), phone.skc);
        assertArrayEquals(phone.ekc, lock.ekc);

        // a 22-byte application event goes out as 2 encrypted frames and comes back whole
        String event = "10A10112" + "000102030405060708090A0B0C0D0E0F1011" + "7F";
        ArrayList<FrameModelSecure> frames = FrameModelSecure.makeFrameModelSecureList(event, PacketType._05_PT_APPLICATION_EVENT);
        assertEquals(2, frames.size());
        ArrayList<FrameModelSecure> received = transfer(frames, phone.ekc, lock);
        assertEquals(NACKType._FF_NO_ERROR, SecureProtocolUtils.checkForError(received));
        assertEquals(PacketType._05_PT_APPLICATION_EVENT, received.get(1).packetType);
        // Joining validData in list order rebuilds the event, so the order of the list is what
        // carries the split.
        assertEquals(event, received.get(0).userData.validData + received.get(1).userData.validData);

        // the same frames read with another key
        SecurityModel other = SecurityModel.initSecurityModel(null, null, true);
        other.calculateSKc_EKc(BOB_PUBLIC, "0000000000000002");
        // A different extra argument gives other a different ekc, so frames encrypted under the
        // phone's ekc fail to decrypt.
        assertEquals(NACKType._04_NACK_DECRYPTION_FAIL, SecureProtocolUtils.checkForError(transfer(frames, phone.ekc, other)));

        // the shared key kept in the (stand-in) Android keystore
        AndroidKeyStoreStandIn.install();
        String sk = CommonUtils.toHexString(phone.skc);
        SKData skData = SecureProtocolUtils.storeSKToKeyStore(sk, "AA:BB:CC:DD:EE:FFSKr");
        assertEquals(sk, SecureProtocolUtils.getSKFromKeyStore(skData.alias, skData.encData, skData.encIV));
    }
}
