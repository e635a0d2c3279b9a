/*
 * Declares text search within one page's word list and page-level search across a list of books.
 */
package it.quariza.pdf.searcher;

import it.quariza.searcher.PageWord;
import it.quariza.searcher.TextStore;

import java.util.List;

public interface SearchMachine
{
	public List<TextStore.TextResult> searchText(String keywords, List<PageWord> pageWords);
	public List<TextStore.BookResult> searchBooks(String keywords, List<? extends TextStore.Book> bookList);
}
