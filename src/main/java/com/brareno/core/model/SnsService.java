/*
 * Sign-in services a member account can be tied to, guest among them.
 */
package com.brareno.core.model;

public enum SnsService {
	facebook,
	twitter,
	guest
}
