package it.quariza.treenewsstand.utils;

/**
 * Exception to throw when an Activity was gone.
 *
 */
public class ActivityGoneException extends Exception {

}
