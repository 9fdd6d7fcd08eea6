/*
 * Serializable holder of encrypted bytes and their IV, passed whole to decryption by SaveData and
 * printable as hex.
 */
package jp.co.welvevik.lib.ispeedfxsavedatamanager;

import java.io.Serializable;

final class CipherData implements Serializable {
    private static final long serialVersionUID = 1L;

    private byte[] data = null;
    private byte[] iv = null;

    /**
     * Private constructor; nothing here assigns the fields, so deserialization supplies them.
     */
    private CipherData() {
        super();
    }

    /**
     * IVを取得する。
     * @return IV
     */
    protected byte[] getIv() {
        return this.iv;
    }

    /**
     * 暗号化データを取得する。
     * @return 暗号化データ
     */
    protected byte[] getData() {
        return this.data;
    }

    @Override
    public String toString() {
        StringBuilder ivHex = new StringBuilder();
        for (byte b : iv) {
            // Masking with 0xff prints each byte as two hex digits, e.g. -1 becomes ff.
            ivHex.append(String.format("%02x", b & 0xff));
        }
        StringBuilder dataHex = new StringBuilder();
        for (byte b : data) {
            dataHex.append(String.format("%02x", b & 0xff));
        }
        return String.format("{iv=%s, data=%s}", ivHex, dataHex);
    }

}
