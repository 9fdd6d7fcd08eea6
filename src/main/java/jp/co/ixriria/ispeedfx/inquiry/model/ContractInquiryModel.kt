/*
 * ViewModel that holds the contract inquiry filter across configuration changes.
 */
package jp.co.ixriria.ispeedfx.inquiry.model

import androidx.lifecycle.ViewModel

class ContractInquiryModel : ViewModel() {
    var filter = ContractInquiryFilter()
}
