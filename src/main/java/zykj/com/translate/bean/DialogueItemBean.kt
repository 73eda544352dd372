/*
 * Holds a source text and its translation, each tagged with a language, plus id, type and del.
 */
package zykj.com.translate.bean

data class DialogueItemBean(var id: Int,
                            var type: Int,
                            var languageFrom: String,
                            var languageTo: String,
                            var strFrom: String,
                            var strTo: String,
                            var del: Int)
