/*
 * Stores one translation record with the source and result texts, their languages, and a
 * collection number.
 */
package zykj.com.translate.bean

data class RecordsBean(var languageFrom: String, var languageTo: String, var from: String, var result: String, var collection: Int)
