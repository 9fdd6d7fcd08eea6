/*
 * Empty class with no members, constructor arguments or state.
 */
package jp.co.ixriria.ispeedfx.ng

class CircleMeterBuyOrderEvent
