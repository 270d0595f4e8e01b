/*
 * Declares a single shared object with no members.
 */
package app.launcher

object Singleton
