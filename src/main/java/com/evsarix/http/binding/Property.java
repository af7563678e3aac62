/*
 * Empty common base of the generic, list and model property kinds.
 */
package com.evsarix.http.binding;

public abstract class Property {

}
