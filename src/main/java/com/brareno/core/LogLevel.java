package com.brareno.core;

/**
 * Same order as PPProperties.PPLogLevel (DEBUG=0, ERROR=1).
 */
public enum LogLevel {
	DEBUG,
	ERROR
}
