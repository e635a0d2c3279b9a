package it.quariza.preferences.plistparser.domain;

/**
 * Kinds of PList objects.
 */
public enum PListObjectType {
	ARRAY, DATE, DICT, FALSE, INTEGER, REAL, STRING, TRUE
}
