/*
 * Values sent as the passkeyLogin parameter of the RBAuth request.
 */
package jp.co.ixriria.ispeedfx.fxapi

enum class PassKeyLoginParameter(val value: String) {

    TRUE("1"), // パスキー作成済みユーザがパスキーでログイン成功した場合
    FALSE("0"); // パスキー未作成ユーザがログインID/パスワードでログイン成功した場合

}
