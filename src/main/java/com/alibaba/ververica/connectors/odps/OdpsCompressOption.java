/*
 * Keeps an ODPS tunnel compression choice as plain serializable fields so it can be held by a
 * source, and rebuilds the tunnel library's CompressOption from them when asked.
 */
package com.alibaba.ververica.connectors.odps;

import com.aliyun.odps.tunnel.io.CompressOption;

import java.io.Serializable;

/**
 * A serializable wrapper of {@link CompressOption}.
 */
public class OdpsCompressOption implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Algorithm algorithm;

	private final int level;

	private final int strategy;

	/** The default OdpsCompressOption. */
	public OdpsCompressOption() {
		this(Algorithm.ZLIB, 1, 0);
	}

	public OdpsCompressOption(Algorithm algorithm, int level, int strategy) {
		this.algorithm = algorithm;
		this.level = level;
		this.strategy = strategy;
	}

	public CompressOption createCompressOption() {
		// The tunnel constant is looked up by a prefixed name: SNAPPY becomes ODPS_SNAPPY.
		// Enum.valueOf throws IllegalArgumentException if the tunnel enum has no constant of that
		// name.
		return new CompressOption(
			CompressOption.CompressAlgorithm.valueOf("ODPS_" + algorithm.name().toUpperCase()),
			level,
			strategy);
	}

	// ----------------------------------------------------------------------------------------
	//  Getter Methods
	// ----------------------------------------------------------------------------------------

	public Algorithm getAlgorithm() {
		return algorithm;
	}

	public int getLevel() {
		return level;
	}

	public int getStrategy() {
		return strategy;
	}

	// ----------------------------------------------------------------------------------------
	//  Enum Classes
	// ----------------------------------------------------------------------------------------

	/** The compress algorithm. */
	public enum Algorithm {
		/**
		 * Each name must match a tunnel library constant once prefixed with ODPS_, because
		 * createCompressOption resolves it by name.
		 */
		RAW,
		ZLIB,
		SNAPPY
	}
}
