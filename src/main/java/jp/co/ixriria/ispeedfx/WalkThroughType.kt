/*
 * Eight walk-through steps, named one through eight in declaration order.
 */
package jp.co.ixriria.ispeedfx

enum class WalkThroughType {
     one,two,three,four,five,six,seven,eight
}
