/*
 * Names two ad kinds, banner and interstitial, as enum constants.
 */
package pl.prirerel.plusone;

enum AdTypes {
	BANNER, INTERSTITIAL
}
