/*
 * Adds nothing to CorrectLeaveOrder and inherits all its behavior unchanged.
 */
package jp.co.ixriria.ispeedfx.order.model

open class CorrectNewLeaveOrder : CorrectLeaveOrder()
