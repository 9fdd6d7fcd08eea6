/*
 * Empty class with no members; its instances carry no data.
 */
package jp.co.ixriria.ispeedfx

class BackKeyEvent
