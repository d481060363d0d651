package licence;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.codec.binary.Base64;

/**
 * This class provide decoding of Strings.
 */

public class Decoder {
    // Make instances not possible
    private Decoder(){}

    /**
     * Here is the PASSWORD to be used to decode our strings. Changing it makes
     * previously encoded strings undecodable.
     */
    private static final char[] PASSWORD = "CHANGE_ME".toCharArray();

    /**
     * Here is the SALT, a sequence of bits which is combined with the PASSWORD before
     * using a one-way function.  Using a salt helps to strengthen security by making it more
     * difficult for an attacker to forward calculate possible keys used to encode files.
     */
    private static final byte[] SALT =
            new byte[] { (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                    (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};

    /**
     * Algorithm used for the key factory and the cipher.
     **/
    private static final String keyFactory = "PBEWITHSHA1ANDRC2_40";

    /**
     * String is decrypted with the supplied PASSWORD and SALT.
     * @param property String to be decrypted.
     * @return String decrypted string.
     * @throws GeneralSecurityException if there is no such algorithm
     * or if padding is wrong.
     * @throws IOException if there is an I/O problem.
     */
    public static String decrypt( String property ) throws GeneralSecurityException, IOException{
        // Create the PBE secret key
        SecretKeyFactory factory = SecretKeyFactory.getInstance(keyFactory);
        // One algorithm name drives both the key factory and the cipher. Changing keyFactory
        // changes key derivation and decryption together.
        SecretKey key = factory.generateSecret( new PBEKeySpec(PASSWORD));
        // Create PBE parameters from the SALT and iteration count
        AlgorithmParameterSpec paramSpec = new PBEParameterSpec(SALT, 20);

        //Create the cipher
        Cipher pbeCipher = Cipher.getInstance(keyFactory);

        // Initialize the cipher using the key and parameters.
        pbeCipher.init(Cipher.DECRYPT_MODE, key, paramSpec );

        // Decode the property and convert from Base64 encoding.
        byte[] encoded = base64Decode(property);
        // A wrong key or damaged input makes doFinal throw a GeneralSecurityException subtype,
        // such as a padding or block size error.
        byte[] decoded = pbeCipher.doFinal(encoded);

        // Decrypt and convert back into a string
        return new String(decoded, "UTF-8");
    }

    /**
     * Base 64 decoding method.
     *
     * @param property Base that will be decoded.
     * @return byte array decoded.
     * @throws IOException if there is an I/O problem.
     */
    private static byte[] base64Decode( String property ) throws IOException{
        // The decoded bytes are the raw ciphertext that decrypt passes to the cipher.
        return Base64.decodeBase64(property);
    }

}
