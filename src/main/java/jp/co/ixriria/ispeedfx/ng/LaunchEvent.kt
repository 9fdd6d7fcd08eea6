/*
 * Event that passes the LAUNCH_EVENT type to BaseEvent and carries no data.
 */
package jp.co.ixriria.ispeedfx.ng

class LaunchEvent(): BaseEvent(NGEventType.LAUNCH_EVENT)
