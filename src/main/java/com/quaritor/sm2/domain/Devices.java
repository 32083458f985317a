/*
 * Declares an empty class with no fields or methods.
 */
package com.quaritor.sm2.domain;

public class Devices {}
