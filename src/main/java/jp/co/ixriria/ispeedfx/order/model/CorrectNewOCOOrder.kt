/*
 * Adds nothing to CorrectOCOOrder and inherits all its behavior unchanged.
 */
package jp.co.ixriria.ispeedfx.order.model

class CorrectNewOCOOrder : CorrectOCOOrder()
