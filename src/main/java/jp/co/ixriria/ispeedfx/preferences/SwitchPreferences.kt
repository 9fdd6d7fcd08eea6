/*
 * Declares SwitchPreferences, an interface with no members that can only serve as a type marker.
 */
package jp.co.ixriria.ispeedfx.preferences

interface SwitchPreferences
