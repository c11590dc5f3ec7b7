// Stand-in for the capture agent that loads the plug-in, a host program that cannot be had:
// the event the agent sends when the capture session path runs low on space.
package com.obmevan.agents.configuration_module.model.vos.events.system;

public class DiskSpaceEvent {
}
