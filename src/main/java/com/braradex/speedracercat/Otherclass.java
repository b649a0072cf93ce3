/*
 * Declares an empty public class with no fields or methods.
 */
package com.braradex.speedracercat;

public class Otherclass {

}
