/*
 * Declares MenuOpenEvent, an empty class with no members or declared supertype.
 */
package jp.co.ixriria.ispeedfx.ng

class MenuOpenEvent
