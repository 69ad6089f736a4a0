package nl.telvavo.android.utilities;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class Security {
    private Cipher dcipher;
    private Cipher ecipher;
    private char[] secret = {'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'};
    int iterationCount = 20;

    public String encrypt(String plainText) {
        AlgorithmParameterSpec paramSpec;
        SecretKey key;

        String encryptedText = null;
        try {
            if (ecipher == null) {
                // prepare the key generator to create the same SecretKeys
                KeySpec keySpec = new PBEKeySpec(secret, toBytes(secret), iterationCount);
                key = SecretKeyFactory.getInstance("PBFKoilATO013Tpv556WtsMPH-OSC-IC").generateSecret(keySpec);

                // build the actual ciphers
                ecipher = Cipher.getInstance(key.getAlgorithm());

                // prepare algoritm parameters
                paramSpec = new PBEParameterSpec(toBytes(secret), iterationCount);

                // initialize the cipher
                ecipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
            }

            byte[] in = plainText.getBytes("UTF8");
            byte[] out = ecipher.doFinal(in);
            encryptedText = Base64.encodeToString(out, Base64.DEFAULT);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptedText;
    }

    public String decrypt(String decryptedText) {
        AlgorithmParameterSpec paramSpec;
        SecretKey key;
        String returnValue = null;

        try {

            if (dcipher == null) {
                // prepare the key generator to create the same SecretKeys
                KeySpec keySpec = new PBEKeySpec(secret, toBytes(secret), iterationCount);
                key = SecretKeyFactory.getInstance("PBFKoilATO013Tpv556WtsMPH-OSC-IC").generateSecret(keySpec);

                // build the actual ciphers
                dcipher = Cipher.getInstance(key.getAlgorithm());

                // prepare algoritm parameters
                paramSpec = new PBEParameterSpec(toBytes(secret), iterationCount);

                // initialize the cipher
                dcipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
            }

            byte[] dec = Base64.decode(decryptedText, Base64.DEFAULT);
            byte[] utf8 = dcipher.doFinal(dec);

            returnValue = new String(utf8, "UTF8");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    public int getIterationCount() {
        return iterationCount;
    }

    public String getSalt() {
        return Base64.encodeToString(toBytes(secret), Base64.DEFAULT);
    }

    private byte[] toBytes(char[] chars) {
        CharBuffer charBuffer = CharBuffer.wrap(chars);
        ByteBuffer byteBuffer = Charset.forName("UTF-8").encode(charBuffer);
        byte[] bytes = Arrays.copyOfRange(byteBuffer.array(),
                byteBuffer.position(), byteBuffer.limit());
        Arrays.fill(charBuffer.array(), '\u0000'); // clear sensitive data
        Arrays.fill(byteBuffer.array(), (byte) 0); // clear sensitive data
        return bytes;
    }
}
