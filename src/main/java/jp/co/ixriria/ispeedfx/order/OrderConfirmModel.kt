/*
 * ViewModel holding one observable API outcome that survives configuration changes.
 */
package jp.co.ixriria.ispeedfx.order

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import jp.co.ixriria.ispeedfx.fxapi.APIResultSet

class OrderConfirmModel: ViewModel(){
    /**
     * Starts with no value until an APIResultSet is set or posted.
     */
    val orderResult: MutableLiveData<APIResultSet> = MutableLiveData()
}
