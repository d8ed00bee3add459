/*
 * Holds the app's custom permission names as string constants in a nested class, so code can refer
 * to them by field rather than by literal.
 */
package de.tordevo.dropya;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest { 
    public static final class permission {
        public static final String C2D_MESSAGE="de.tordevo.dropya.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="de.tordevo.dropya.permission.MAPS_RECEIVE";
        public static final String RECEIVEDROPS="de.tordevo.dropya.permission.RECEIVEDROPS";
    }
}
