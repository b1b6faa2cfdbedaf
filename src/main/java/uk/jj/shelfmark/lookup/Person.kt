/*
 * Value record pairing a key and name with sort data and a list of raw strings.
 */
package uk.jj.shelfmark.lookup

data class Person(val key: String, val name: String, val surnameAt: Int, val sort: String, val n: Int, val raws: List<String>)
