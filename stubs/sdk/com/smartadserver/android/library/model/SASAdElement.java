// Stand-in for the SmartAdServer SDK's SASAdElement (a loaded ad; the stand-in never loads one).
package com.smartadserver.android.library.model;

public class SASAdElement {
}
