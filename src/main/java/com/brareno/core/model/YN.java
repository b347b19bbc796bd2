/*
 * Server yes/no flag; RegisterTokenResult treats only Y as true.
 */
package com.brareno.core.model;

public enum YN {
	Y,
	N
}
