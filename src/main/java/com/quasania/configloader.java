/*
 * Loads a native library by path and declares a native string function.
 */
package com.quasania;

public class configloader {
public static void loadScript(String path) {
	try {
		System.load(path);
	}catch(Exception e) {
			
		}
	}
public static native String display(String display);

}
