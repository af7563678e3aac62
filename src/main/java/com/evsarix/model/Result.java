/*
 * Pairs a parsed Head with the reply payload and a push flag.
 */
package com.evsarix.model;

public class Result {
    public static final int RES_CODE_SUCCESS = 0 ;
    public Head head = new Head();
    public Object object ;
    public boolean isPush ;
}
