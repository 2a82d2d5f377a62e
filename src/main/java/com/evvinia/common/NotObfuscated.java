package com.evvinia.common;

/**
* <p>Marks a class as exempt from obfuscation.
*/
public interface NotObfuscated {

}
