/*
 * Holds one static helper that decrypts a CipherData's bytes with the IV stored alongside them.
 */
package jp.co.welvevik.lib.ispeedfxsavedatamanager;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 保存データの暗号を解く。AES/CBC/PKCS5Padding、鍵は暗号化用文字列(32文字)のバイト列。
 */
final class Encryptor {

    private Encryptor() {
    }

    /**
     * 復号する。
     * @param key 暗号化用文字列 (SaveData.getEncryptToken)
     * @param cipherData 暗号化データとIV
     * @return 復号結果
     * @throws Exception 鍵が空、データがない、または復号できない場合
     */
    static byte[] decrypt(String key, CipherData cipherData) throws Exception {
        // AES takes only 16, 24 or 32 byte keys, so other key lengths fail at init; an empty key
        // fails already here.
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(cipherData.getIv()));
        return cipher.doFinal(cipherData.getData());
    }
}
