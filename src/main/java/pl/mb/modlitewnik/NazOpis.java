/*
 * Holder pairing a name with a description string.
 */
package pl.mb.modlitewnik;

class NazOpis{
	String naz;
	String opis;
}
