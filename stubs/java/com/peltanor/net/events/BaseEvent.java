/*
 * Stand-in for the car adapter SDK's data types (the SDK and its cloud can't be had here): the base
 * of the events that the SDK delivers.
 */
package com.peltanor.net.events;

public class BaseEvent {
}
