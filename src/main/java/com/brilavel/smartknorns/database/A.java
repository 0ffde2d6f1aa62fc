/*
 * Declares an empty public class A in the database package.
 */
package com.brilavel.smartknorns.database;

public class A {

}
