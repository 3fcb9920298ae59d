/*
 * A checked exception that adds nothing beyond a fixed serialization version.
 */
package com.telvinix;

public class TelvinixException extends Exception {

    private static final long serialVersionUID = 1;
}
