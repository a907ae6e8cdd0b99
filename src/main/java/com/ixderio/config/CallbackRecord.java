package com.ixderio.config;

import java.util.Collection;

/**
 * A plain holder; cbType takes one of kTypeNew, kTypeChange or kTypeDelete.
 */
public class CallbackRecord { // @@ CallbackRecord M
	/** Callback type for add. */
	public static final int kTypeNew = 1;
	/** Callback type for changed. */
	public static final int kTypeChange = 2;
	/** Callback type for deleted. */
	public static final int kTypeDelete = 3;

	/** List of callbacks objects. */
	public Collection cbList;
	/** Object to callback. */
	public Object cbObject;
	/** Operation type. */
	public int cbType;
}
