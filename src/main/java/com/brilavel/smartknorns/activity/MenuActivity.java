/*
 * Declares an empty class with no fields or methods.
 */
package com.brilavel.smartknorns.activity;

public class MenuActivity {
}
