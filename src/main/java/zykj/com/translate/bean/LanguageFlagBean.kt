/*
 * Describes one language by its string, a flag number, dictation and pronunciation switches, and
 * ch.
 */
package zykj.com.translate.bean

data class LanguageFlagBean(var language: String, var flag: Int,
                            var dictation: Boolean,
                            var pronunciation: Boolean,
                            var ch: String)
