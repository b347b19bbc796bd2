package com.brareno.core.internal.model;

import java.util.HashMap;

/**
 * The member's "options" object as the server sends it, kept key by key.
 */
public class OptionProfile extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
