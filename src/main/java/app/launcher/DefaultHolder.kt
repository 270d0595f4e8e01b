/*
 * Declares an empty singleton object that holds no state.
 */
package app.launcher

object DefaultHolder
