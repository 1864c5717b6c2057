/*
 * Gives the integer minimum, which is a when both are equal.
 */
package com.alnolix.lar.bc.controller.helper

object Math {
    fun min(a: Int, b: Int): Int = if (a <= b) a else b
}
