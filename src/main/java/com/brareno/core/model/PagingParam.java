package com.brareno.core.model;

/**
 * Page request: size items from start on.
 */
public class PagingParam {
	private final long start;
	private final long size;

	public PagingParam(long start, long size) {
		this.start = start;
		this.size = size;
	}
}
