package org.pridefen.capi.classes;

/**
 * Layout sizes of the form; FormActivity sets the question's width from the screen.
 */
public class ClsBaseDesign {
    public static int QuestionWd;
}
