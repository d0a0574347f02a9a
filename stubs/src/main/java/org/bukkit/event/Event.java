// Stand-in for the Bukkit server API (1.12 era): the base of the events the stand-in server fires.
package org.bukkit.event;

public abstract class Event {
}
