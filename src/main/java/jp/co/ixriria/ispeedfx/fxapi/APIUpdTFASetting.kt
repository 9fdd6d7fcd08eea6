/*
 * Builds the request that updates a customer's two-factor authentication setting, and all
 * parameters go into the shared map in the init block. Optional arguments are sent only when they
 * are non-null. The device name and both channel codes are sent every time. getRows passes the
 * response to parseLines, which adds no rows.
 */
package jp.co.ixriria.ispeedfx.fxapi

import android.os.Build
import android.provider.Settings

import java.util.Arrays

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.App.Companion.logE
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.PlatformKbnCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

class APIUpdTFASetting(
        customerNumber: String,
        mode: String,
        did: String? = null,
        tfamethod: String? = null,
        publickey: String? = null,
        cnl: TradeChannelCode,
        cnld: TradeChannelDetailCode
) : API() {
    open class Row : BaseRow() {

    }

    override fun name(): String {
        return "APIUpdTFASetting "
    }

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        return parseLines(lines, rows)
    }

    init {
        parameter["customerno"] = customerNumber
        parameter["mode"] = mode
        // The platform key is sent only together with a device id. An Amazon device reports KINDLE
        // and any other device reports ANDROID.
        if (did != null) {
            parameter["did"] = did
            parameter["pft"] =
                    if (App.isAmazonDevice) PlatformKbnCode.KINDLE.codeString
                    else PlatformKbnCode.ANDROID.codeString
        }

        if (tfamethod != null) {
            parameter["tfamethod"] = tfamethod
        }
        // fall back to the model name when the settings lookup throws NoClassDefFoundError
        try {
            parameter["devicename"] =
                    Settings.Global.getString(App.contentResolver, Settings.Global.DEVICE_NAME)
        } catch (e: NoClassDefFoundError) {
            parameter["devicename"] = Build.MODEL
        }
        if (publickey != null) {
            parameter["publickey"] = publickey
        }
        // Unlike the push-setting requests, both channel codes are required here and have no
        // defaults, so they are always sent.
        parameter["cnl"] = cnl.codeString
        parameter["cnld"] = cnld.codeString
    }

    internal companion object {

        /**
         * Returns true for any input, including an empty list, and leaves rows untouched.
         */
        fun parseLines(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
            for (tokens in lines) {
                if (tokens.size < 0) {
                    logE(TAG, "*** invalid row ${Arrays.toString(tokens.toTypedArray())}")
                    continue
                }
            }
            return true
        }
    }
}
