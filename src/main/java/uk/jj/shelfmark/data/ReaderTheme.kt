/*
 * Immutable value holding a named reader theme's strings and dark flag.
 */
package uk.jj.shelfmark.data

data class ReaderTheme(val name: String, val bg: String, val fg: String, val link: String, val dark: Boolean)
