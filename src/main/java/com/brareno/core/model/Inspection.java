package com.brareno.core.model;

/**
 * A maintenance notice; PPImpl only keeps a (cleared) cache of this type.
 */
public class Inspection {
}
