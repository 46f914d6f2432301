package org.pridefen.capi.classes;

/**
 * The rotation codes of the form; ClsDeclaration.mRotateIndex picks the current one.
 */
public class ClsRotation {
    public static String[] mRotateCode = new String[0];
}
