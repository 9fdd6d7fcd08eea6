/*
 * Event tagged with the PREFERENCES_UPDATED type that carries no data of its own.
 */
package jp.co.ixriria.ispeedfx.ng

class PreferencesUpdatedEvent : BaseEvent(NGEventType.PREFERENCES_UPDATED)
