package com.quaritor.sm2.communication;

/**
 * Marks that a method is called by native code. 
 */
public @interface UsedByNativeCode {

}
