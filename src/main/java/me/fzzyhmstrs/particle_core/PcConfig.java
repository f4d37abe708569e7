/*
 * particle_core's configuration: the settings the particle engine reads, and the logger it
 * reports problems to. Settings are changed in code; there is no config file.
 */
package me.fzzyhmstrs.particle_core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PcConfig {
	public static final PcConfig INSTANCE = new PcConfig();
	private final Logger logger = LoggerFactory.getLogger( "particle_core" );
	private final PcConfigImpl impl = new PcConfigImpl();

	private PcConfig() {
	}

	public Logger getLogger() {
		return logger;
	}

	public PcConfigImpl getImpl() {
		return impl;
	}
}
