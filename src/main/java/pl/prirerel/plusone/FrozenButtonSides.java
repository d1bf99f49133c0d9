/*
 * Enumerates four compass sides: north, south, west and east.
 */
package pl.prirerel.plusone;

enum FrozenButtonSides {
	NORTH, SOUTH, WEST, EAST
}
