/*
 * Declares an empty class with no fields or methods.
 */
package it.quariza.pdf.searcher;

public class StoreFactory {

}
