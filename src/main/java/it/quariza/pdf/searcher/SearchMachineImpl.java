/*
 * Searches text with regular expressions built from the keyword string. Each run of word
 * characters becomes a case-insensitive token, and the tokens are combined either into a phrase
 * pattern (all tokens in order, separated only by non-word characters) or into an alternation.
 * searchText joins a page's words with spaces and records each word's character span in an
 * interval tree. It then maps each matched token group back to the PageWord objects whose spans
 * searchAll returns. searchBooks strips accents from each page's text and collects the numbers of
 * pages where the phrase occurs. It returns one result for each book that has at least one
 * matching page.
 */
package it.quariza.pdf.searcher;

import android.util.Log;

import it.quariza.searcher.PageWord;
import it.quariza.searcher.TextStore;
import it.quariza.treenewsstand.utils.CollectionUtils;
import it.quariza.treenewsstand.utils.Interval1D;
import it.quariza.treenewsstand.utils.IntervalST;
import it.quariza.utils.DLog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchMachineImpl implements SearchMachine
{
 
	private class TokenMatchQuery implements TextStore.QueryMatchTerms<String, String>
	{
		@Override
		public boolean matches(String term, String where) 
		{
			// Returns true when every keyword token fully matches some token of where, ignoring
			// case. Each token in where removes at most one pattern, so for term "a a" and where
			// "a b" one pattern remains and the result is false.
			List<String> whereTokenList = tokenize(where);
			
			List<Pattern> patternList = tokenListToPatternList(term);
			for (String whereToken : whereTokenList)
			{
				Pattern foundPattern = null;
				for (Pattern p : patternList)
				{
					Matcher m = p.matcher(whereToken);
					if (m.matches())
					{
						foundPattern = p;
						break;
					}
				}
				if (foundPattern != null)
				{
					patternList.remove(foundPattern);
				}
			}
			return patternList.isEmpty();
		}
	}

	private List<String> tokenize(String stringList)
	{
		List<String> tokenList = new ArrayList<String>();
		// Each find yields one run of word characters in group 1, and the non-word characters
		// around it are consumed; for example, "foo, bar!" gives foo and bar.
		Pattern p = Pattern.compile("\\W*(\\w+)\\W*");
		Matcher m = p.matcher(stringList);
		while (m.find())
		{
			String token = m.group(1);
			tokenList.add(token);
		}
		return tokenList;
	}
	
	private List<Pattern> tokenListToPatternList(String stringList)
	{
		List<Pattern> patternList = new ArrayList<Pattern>();
		Pattern findWordsPattern = Pattern.compile("\\W*(\\w+)\\W*");
		Matcher m = findWordsPattern.matcher(stringList);
		while (m.find())
		{
			String token = m.group(1);
			// The token is inserted without quoting, but it holds only word characters, so it
			// contains no regex metacharacters. Used with matches(), the pattern accepts a whole
			// token equal to the keyword, ignoring case and any surrounding punctuation.
			Pattern tokenPattern = Pattern.compile(String.format("(?i)\\W*%s\\W*", token));
			patternList.add(tokenPattern);
		}
		return patternList;
	}

	private Pattern tokenStringToPhrasePattern(String stringList)
	{
		List<String> tokenList = new ArrayList<String>();
		Pattern findWordsPattern = Pattern.compile("\\W*(\\w+)\\W*");
		Matcher m = findWordsPattern.matcher(stringList);
		// For "Hello, world" the result is (?i)\W*(Hello)\W*(world)\W*, with one capturing group
		// per token. With no tokens the pattern is (?i)\W*, which finds a match in any text, even
		// an empty one.
		StringBuffer phraseReBuf = new StringBuffer("(?i)\\W*");
		while (m.find())
		{
			String token = m.group(1);
			phraseReBuf.append(String.format("(%s)\\W*", token));
		}
		return Pattern.compile(phraseReBuf.toString());
	}

	private Pattern tokenStringToAnyPattern(String stringList)
	{
		Pattern findWordsPattern = Pattern.compile("\\W*(\\w+)\\W*");
		Matcher m = findWordsPattern.matcher(stringList);
		StringBuffer phraseReBuf = new StringBuffer("(?i)\\W*");
		int wordsFound = 0;
		while (m.find())
		{
			String token = m.group(1);
			// For "a b" the result is (?i)\W*(a)\W*|(b)\W*, with one capturing group per token.
			if (wordsFound > 0)
			{
				phraseReBuf.append("|");
			}
			phraseReBuf.append(String.format("(%s)\\W*", token));
			wordsFound++;
		}
		Pattern phraseRe = Pattern.compile(phraseReBuf.toString());
		Log.d("SearchMachine", String.format("Pattern:%s", phraseReBuf.toString()));
		return phraseRe;
	}
	
	@Override
	public List<TextStore.TextResult> searchText(String keywords, List<PageWord> pageWords)
	{
		List<TextStore.TextResult> result = new ArrayList<TextStore.TextResult>();
		
		// A new query object is made on every call, because PatternPhraseFind keeps per-call state
		// in its fields.
		TextStore.QueryFindTerms<String, List<PageWord>> searchQuery = new PatternPhraseFind();
		
		result.addAll(searchQuery.find(keywords, pageWords));
		
		return result;
	}

	@Override
	public List<TextStore.BookResult> searchBooks(String keywords, List<? extends TextStore.Book> bookList)
	{
		DLog.d("ricerca", "step A");
		
		PatternPhraseMatch searchQuery = new PatternPhraseMatch();
		
		
		List<TextStore.BookResult> result = new ArrayList<TextStore.BookResult>();
		
		DLog.d("ricerca", "step B: " + bookList.size());
		
		for (TextStore.Book b : bookList)
		{
			List<? extends TextStore.PageContents> pages = b.getPages();
			List<Integer> pagesMatching = new ArrayList<Integer>();
			
			DLog.d("ricerca", "step C: " + pages.size());

			int i = 0;
			for (TextStore.PageContents pc : pages)
			{
				i++;
				
				// Page text goes through SearchUI.stripAccents before matching; the keywords are
				// passed on as received.
				String ssS = SearchUI.stripAccents(pc.getText());
				
				DLog.d("ricerca", "step C.0 - (" + i + " di " + pages.size() + ")cerco... ");
				DLog.d("ricerca", "-----------");
				DLog.d("ricerca", ssS);				
				DLog.d("ricerca", "-----------");
				
				if (searchQuery.matches(keywords, ssS))
				{
					DLog.d("ricerca", "      step C.1 - trovato ed aggiungo!");
					// Pages are recorded by PageContents.getPageNumber, not by their position in
					// the list.
					pagesMatching.add(pc.getPageNumber());
				}
			}
			
			if (!pagesMatching.isEmpty())
			{
				result.add(new BookResultImpl(b, pagesMatching));
			}
		}
		
		DLog.d("ricerca", "step D: " + result.size());

		return result;
	}

	private abstract class PatternQuery 
	{
	
		protected abstract Pattern getPattern(String term);
	}
	
	private class PatternPhraseMatch extends PatternQuery implements TextStore.QueryMatchTerms<String, String>
	{
		@Override
		protected Pattern getPattern(String term)
		{
			return tokenStringToPhrasePattern(term);
		}
		
		@Override
		public boolean matches(String term, String where)
		{
			boolean find = false;
			
			// A null term or null text gives false instead of throwing.
			if (where != null && term != null)
			{
				Pattern termSearchRe = getPattern(term);
	
				Matcher termMatcher = termSearchRe.matcher(where);
				find = termMatcher.find();
			}
			
			return find;
		}
	}

	private class PatternAnyMatch extends PatternPhraseMatch
	{
		@Override
		protected Pattern getPattern(String term)
		{
			return tokenStringToAnyPattern(term);
		}
	}
	
	private class PatternAnyFind extends PatternPhraseFind
	{
		@Override
		protected Pattern getPattern(String term)
		{
			return tokenStringToAnyPattern(term);
		}
	}

	private class PatternPhraseFind extends PatternQuery implements TextStore.QueryFindTerms<String, List<PageWord>>
	{	
		private IntervalST<PageWord> wordIntervalSearchTree;
		private String pageFullText;
		
		@Override
		protected Pattern getPattern(String term)
		{
			return tokenStringToPhrasePattern(term);
		}
		
		@Override
		public List<? extends TextStore.TextResult> find(String term, List<PageWord> where)
		{
			List<TextStore.TextResult> result = new ArrayList<TextStore.TextResult>();
			
			// The tree and the joined text are rebuilt on every call and kept in fields, so one
			// instance must not run two finds at the same time.
			wordIntervalSearchTree = new IntervalST<PageWord>();
			pageFullText = new String();
			
			// Join the words into one text, remembering the span each word occupies
			StringBuffer pageTextBuffer = new StringBuffer();
			for (PageWord pw : where)
			{
				String word = pw.getWord();
				
				// For the words "Hi" and "there" the spans are (0,2) and (3,8), and the joined
				// text is "Hi there ", with each word followed by one space.
				int left = pageTextBuffer.length();
				int right = left + word.length();
				
				Interval1D wordInterval = new Interval1D(left, right);
				
				wordIntervalSearchTree.put(wordInterval, pw);
				
				pageTextBuffer.append(word).append(" ");
			}
			pageFullText = pageTextBuffer.toString();
			
			Pattern termSearchRe = getPattern(term);
	
			Matcher termMatcher = termSearchRe.matcher(pageFullText);
			int nGroups = termMatcher.groupCount();
			
			while (termMatcher.find())
			{
				int left = termMatcher.start();
				int right = termMatcher.end();
				
				Interval1D matchedInterval = new Interval1D(left, right); 

				Log.d(getClass().getSimpleName(), String.format("keywordMatchedInterval:%s", matchedInterval.toString()));
				
				// Only the token groups are mapped back to words, so the punctuation and spaces
				// the whole match covers add no words. Each interval that searchAll returns for a
				// group is looked up to its PageWord and added, so a word can appear once per
				// match that covers it.
				for (int ng = 1; ng <= nGroups; ng++)
				{
					int gLeft = termMatcher.start(ng);
					int gRight = termMatcher.end(ng);
					
					Interval1D groupInterval = new Interval1D(gLeft, gRight);
					
					Iterable<Interval1D> matchedWordIntervals = wordIntervalSearchTree.searchAll(groupInterval);

					Log.d(getClass().getSimpleName(), String.format("matchingWordIntervals:%s", groupInterval.toString()));

					for (Interval1D interval : matchedWordIntervals)
					{						
						result.add(wordIntervalSearchTree.get(interval));
					}
				}
			}
			
			return result;
		}
	}

	private class TokenListFindQuery implements TextStore.QueryFindTerms<String, List<PageWord>>
	{
		
		@Override
		public List<? extends TextStore.TextResult> find(final String term, List<PageWord> where)
		{
			// Keeps each PageWord whose whole word matches at least one keyword token, ignoring
			// case and surrounding non-word characters.
			final List<Pattern> patternList = tokenListToPatternList(term);
			
			CollectionUtils.Predicate<PageWord> matchPredicate = new CollectionUtils.Predicate<PageWord>()
			{
				@Override
				public boolean apply(PageWord pageWord)
				{
					boolean matches = false;
					
					for (Pattern p : patternList)
					{  
						Matcher m = p.matcher(pageWord.getWord());  
						matches = m.matches();
						if (matches)
						{
							break;
						}
					}
					
					return matches;
				}
				
			};
			
			return CollectionUtils.filterList(where, matchPredicate);
		}

	}

	private class BookResultImpl implements TextStore.BookResult
	{
		private TextStore.Book book;
		private List<Integer> pageNumbers;
		
		public BookResultImpl(TextStore.Book book, List<Integer> pageNumbers)
		{
			this.book = book;
			this.pageNumbers = pageNumbers;
		}

		@Override
		public TextStore.Book getBook()
		{
			return book;
		}

		@Override
		public List<Integer> getPageNumbers()
		{
			return pageNumbers;
		}
		
	}
}
