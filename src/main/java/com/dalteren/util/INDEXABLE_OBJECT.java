/*
 * Defines the contract for objects indexed by an int hash of a prime key plus an optional
 * secondary key, and a list that keeps such objects sorted ascending by that hash. Inserts go
 * through add, add2 or add3. Lookups turn a key into a hash with internHashCode and findHexNumber,
 * find a position in the sorted order with getInsertPosition, then scan the run of equal hashes,
 * comparing keys with equalKeys and the secondary key when it is not negative. KEYSEARCH_INFO is a
 * per-thread scratch object that carries match flags and an insert index from a search into a
 * following add3, as jam does.
 */
package com.dalteren.util;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public interface INDEXABLE_OBJECT {

	/**
	 * Compared by equalKeys during lookups; add calls toString on it while prefix matching is
	 * still off.
	 */
	Object getPrimeKey(); 
	
	/**
	 * A negative value means the entry has no secondary key: searches then match on the prime key
	 * alone, and add refuses a second entry with an equal hash.
	 */
	long getSecondaryKey();
	
	/**
	 * Sort key of the list, so entries with equal values sit next to each other; a lookup by key
	 * only finds entries whose value equals internHashCode of that key.
	 */
	int getPrimeHashCode();
	
	/**
	 * Returns the value of the hex-digit run that ends the string, read no further left than
	 * startIndex, or 0 when there is no such run or it is longer than 16 digits; "Key-00FF" with
	 * startIndex 4 gives 255.
	 */
	static int findHexNumber(final String txt, int startIndex) {
		if (txt == null || txt.isEmpty()) {
			return 0;
		}
		if (startIndex < 0) {
			startIndex = 0;
		}
		// With a start of 0, a leading 'L' or 'e' is left out of the scan, so "e1" yields 1 rather
		// than 0xE1.
		if (startIndex == 0 && "Le".indexOf(txt.charAt(0)) >= 0) {
			startIndex++;
		}
		// Walks back from the last character while it is a hex digit; after the increment, i is
		// the first index of that trailing run, or the length when the last character is not a hex
		// digit.
		int i = txt.length() - 1;
		while(i >= startIndex && StringUtils.isHexDigit(txt.charAt(i))) {
			i--;
		}
		i++;
		if (i >= txt.length()) {
			return 0;
		}
		final String hexStr = txt.substring(i);
		int val = 0;
		if (!hexStr.isEmpty() && hexStr.length() <= 16) {
			// Up to 8 digits are tried as an int first; 9 to 16 digits go straight to the long
			// conversion below.
			boolean tooLargeForInt = (hexStr.length() > 8);
			if (!tooLargeForInt) {
				try {
					val = Integer.parseInt(hexStr, 16);
				} catch (NumberFormatException x) {
					// Eight digits with the top bit set, such as "80000000", overflow
					// Integer.parseInt and are then also sent to the long conversion.
					tooLargeForInt = (hexStr.length() >= 8);
				}
			}
			// A positive long result keeps only its low 31 bits, so a long of 0x80000001 becomes
			// 1.
			if (tooLargeForInt && val == 0) {
				final long lval = StringUtils.hexStrToLong(hexStr, 0L);
				if (lval > 0) {
					val = (int)(lval & 0x7FFF_FFFF);
				}
			}
		}
		return val;
	}
	
	/**
	 * Filter used by the remove, copy and search methods; an entry is taken when isQualified
	 * returns true.
	 */
	public interface SearchQualifier<T> {
		boolean isQualified(T object);
	}
	
	/**
	 * Called by add, add2, add3, removeIndex and remove(int); bulk removals, copies and edits made
	 * through an iterator do not call it.
	 */
	public interface ListChangeListener<T> {
		void indexedObjectAdded(T obj);
		void indexedObjectRemoved(T obj);
	}
	
	
	/**
	 * Search result holder: it records whether the hash matched, whether that counts as a full
	 * match, and the index where an entry with that hash belongs.
	 */
	public class KEYSEARCH_INFO 
	{
		private boolean hashPrimeMatched = false;
		
		private boolean isFullyMatched = false;
		
		private boolean ignoreSecondaryKey = false;
		
		private int insertIndex = -1;	// insert position found by the last search
		
		/**
		 * One instance per thread, reused by every getInst call on that thread, so an instance a
		 * caller holds is reset by any later getInst on the same thread, including calls made
		 * inside list methods such as add.
		 */
		private  final static ThreadLocal<KEYSEARCH_INFO> cached = new ThreadLocal<KEYSEARCH_INFO>() {
			@Override 
			public KEYSEARCH_INFO initialValue() {
				return new KEYSEARCH_INFO();
			}
		};
		

		public int getInsertIndex() {
			return insertIndex;
		}

		public static  KEYSEARCH_INFO getInst() {
			return getInst(-1L);
		}
		
		/**
		 * A negative secondary key sets ignoreSecondaryKey, which makes any hash match count as a
		 * full match; the other flags and the insert index are cleared.
		 */
		public static  KEYSEARCH_INFO getInst(final long secondaryKey) {
			final KEYSEARCH_INFO local = cached.get();
			local.hashPrimeMatched = false;
			local.isFullyMatched = false;
			local.insertIndex = -1;
			local.ignoreSecondaryKey = (secondaryKey < 0);
			return local;
		}
		
		private KEYSEARCH_INFO() {
			hashPrimeMatched = false;
			isFullyMatched = false;
			insertIndex = -1;
		}

		
		public boolean isFullyMatched() {
			return isFullyMatched;
		}

		private boolean isPrimeMatched() {
			return hashPrimeMatched;
		}

		/**
		 * When secondary keys are ignored, a hash match is already a full match; otherwise the
		 * full flag waits for setFullyMatched after the key comparison.
		 */
		private void setPrimeMatched() {
			hashPrimeMatched = true;
			isFullyMatched = ignoreSecondaryKey;
		}

		/**
		 * Acts only when secondary keys count; when they are ignored, setPrimeMatched has already
		 * set the flag.
		 */
		private void setFullyMatched() {
			if (!ignoreSecondaryKey) {
				isFullyMatched = true;
			}
		}

		private void reset() {
			hashPrimeMatched = false;
			isFullyMatched = false;
			insertIndex = -1;
		}
	}

	
	/**
	 * Keeps entries in an ArrayList ordered ascending by getPrimeHashCode, so equal hashes form
	 * one contiguous run; keyPrefix, when set, is skipped before string keys are hashed.
	 */
	public class HashSortedList<T extends INDEXABLE_OBJECT> implements Iterable<T> {
		
		private ListChangeListener<T> changeListener = null;
		private final List<T> list = new ArrayList<>();
		private final String keyPrefix;
		/**
		 * Becomes true the first time an added key's text does not start with a non-null
		 * keyPrefix, and never turns back; from then on equalKeys also treats a key as equal to a
		 * longer key that starts with it.
		 */
		private boolean hasPrimeKeyNoPrefix = false;
		
		public HashSortedList(String prefix) { 
			keyPrefix = prefix; 
		}
		
		public final int size() {
			return list.size();
		}
		
		public final boolean isEmpty() {
			return size() == 0;
		}
		
		/**
		 * Holds a single listener; a second call replaces the first.
		 */
		public final void addChangeListener(final ListChangeListener<T> listener) {
			changeListener = listener;
		}
		
		public final void removeChangeListener(final ListChangeListener<T> listener) {
			changeListener = null;
		}
		
		/**
		 * Returns null for an index out of range instead of throwing.
		 */
		public T get(int index) {
			T entry = null;
			synchronized (list) {
				if (index >= 0 && index < list.size()) {
					entry = list.get(index);
				}
			}
			return entry;
		}
		
		public T findObject(Object primeKey) {
			return findObject2(primeKey, null);
		}
		
		/**
		 * Looks up by prime key alone (secondary key -1) from index 0 and returns the entry chosen
		 * by minIndexOfExactMatch; a given search object receives the hash-match flags and the
		 * insert index.
		 */
		public T findObject2(Object primeKey, KEYSEARCH_INFO search) {
			final KEYSEARCH_INFO local = (search != null) ?
					search : KEYSEARCH_INFO.getInst(-1L);
			final int index = indexOfOject2(primeKey, -1L, 0, local);
			if (index >= 0 && local.isPrimeMatched()) {
				return list.get(index);
			} 
			// On a miss the insert index is cleared, so a later add3 with this search calls add
			// without a hint.
			if (index < 0 && search != null) {
				search.insertIndex = -1;
			}
			return null;
		}

		/**
		 * Matches on hash, prime key and secondary key through indexOfObject, not on identity, so
		 * an equal but distinct instance is removed too; the listener is told while the lock is
		 * held.
		 */
		public final int removeIndex(final T t) {
			int result = -1;
			if (t != null) {
				synchronized (list) {
					int i = indexOfObject(t);
					if (i >= 0) {
						result = i;
						list.remove(i);
						if (changeListener != null) {
							changeListener.indexedObjectRemoved(t);
						}
					}
				}
			}
			return result;
		}
		
		public final boolean remove(final T obj) {
			return removeIndex(obj) >= 0;
		}
		
		/**
		 * Removes by position; the listener is told only when the removed entry is non-null.
		 */
		public boolean remove(final int index) {
			boolean removed = false;
			if (index >= 0 && index < list.size()) {
				
				final T obj = list.get(index);
				list.remove(index);
				if (obj != null && changeListener != null) {
					changeListener.indexedObjectRemoved(obj);
				}
				removed = true;
			}
			return removed;
		}
		
		/**
		 * Removes all qualified items; a null qualifier removes all.
		 * @param qualifier
		 * @return removed count
		 */   
		public int removeAllQualified(SearchQualifier<T> qualifier) {
			int removedCount = 0;
			synchronized(list) {
				if (qualifier == null) {
					removedCount = list.size();
					list.clear();
				} else {
					// Walks from the end so that removing an item does not shift the indices still
					// to be visited.
					for (int k = list.size() - 1; k >= 0; k--) {
						T item = list.get(k);
						if (qualifier.isQualified(item)) {
							list.remove(k);
							removedCount++;
						}
					}
				}
			}
			return removedCount;
		}
		
		public void removeAll() {
			list.clear();
		}
		
		
		@Override
		public final  ListIterator<T> iterator() {
			return list.listIterator();
		}
		
		/**
		 * Returns null unless startIndex is an existing index, so an empty list or a startIndex
		 * equal to size also gives null.
		 */
		public final ListIterator<T> listIterator(int startIndex) {
			if (startIndex >= 0 && startIndex < list.size()) {
				return  list.listIterator(startIndex);
			}
			return null;
		}

		/**
		 * Appends the qualifying non-null entries to the destination's backing list in source
		 * order, without sorting or notifying; the destination stays sorted only if its existing
		 * entries hash no higher than the appended ones, as when it starts empty.
		 */
		public final void copyToSubList(HashSortedList<T> destination, SearchQualifier<T> qualifier) {
			synchronized (list) {
				for (T t : list) {
					if (t != null && (qualifier == null || qualifier.isQualified(t))) {
						destination.list.add(t);
					}
				}
			}
		}
		
		public final void copyToRegularList(List<T> destination, SearchQualifier<T> qualifier) {
			synchronized (list) {
				for (T t : list) {
					if (t != null && (qualifier == null || qualifier.isQualified(t))) {
						destination.add(t);
					}
				}
			}
		}
		
		public int indexOfObject(final T obj) {
			return indexOfObject2(obj, null);
		}
		
		/**
		 * Uses the object's own getPrimeHashCode and secondary key: getInsertPosition lands
		 * somewhere in the equal-hash run, and minIndexOfExactMatch then searches that run for the
		 * same prime key and secondary key.
		 */
		public int indexOfObject2(T obj, final KEYSEARCH_INFO search) {
			final int hash = obj.getPrimeHashCode();
			final KEYSEARCH_INFO local = (search != null) ?
					search : KEYSEARCH_INFO.getInst(obj.getSecondaryKey());
			int index = getInsertPosition(hash, 0, local);
			// isPrimeMatched rules out an index that is only an insertion point, where no entry
			// has this hash.
			if (index >= 0 && index < list.size() && local.isPrimeMatched()) {
				index = minIndexOfExactMatch(hash, obj.getPrimeKey(), obj.getSecondaryKey(), index);
				if (index >= 0) {
					local.setFullyMatched();
				}
				return index;
			}
			return -1;
		}
		
		/**
		 * Same as indexOfObject2, but hashes a bare key with internHashCode and can start at
		 * startIndex; a negative secKey matches any secondary key.
		 */
		public int indexOfOject2(final Object primeKey, final long secKey, final int startIndex, final KEYSEARCH_INFO search) {
			int hash = internHashCode(primeKey);
			KEYSEARCH_INFO local = (search != null) ?
					search : KEYSEARCH_INFO.getInst(secKey);
			int index = getInsertPosition(hash, startIndex, local);
			if (index >= 0 && index < list.size() && local.isPrimeMatched()) {
				index = minIndexOfExactMatch(hash, primeKey,  secKey, index);
				if (index >= 0) {
					local.setFullyMatched();
				}
				return index;
			}
			return -1;
		}
		
		/**
		 * Linear scan by reference identity (==), not equals, from startIndex to the end.
		 */
		public int simpleObjectIndex(final T obj, int startIndex) {
			if (obj == null) {
				return -1;
			}
			if (startIndex < 0) {
				startIndex = 0;
			}
			synchronized (list) {
				if (startIndex >= list.size()) {
					return -1;
				}
				for (; startIndex < list.size(); startIndex++) {
					if (obj == list.get(startIndex)) {
						return startIndex;
					}
				}
				return -1;
			}
		}
		
		/**
		 * A true result means no matching entry was found and an insert was tried through add3; a
		 * given search carries the insert index from indexOfObject2 into add3, so add2 can try
		 * that spot first.
		 */
		public final boolean jam(final T obj, final KEYSEARCH_INFO search) {
			final KEYSEARCH_INFO s = (search != null) ? 
					search : KEYSEARCH_INFO.getInst();
			synchronized (list) {
				boolean result;
				if (indexOfObject2(obj, s) < 0) {
					// Passes the caller's search, not s, so when no search is supplied add3 goes
					// straight to add.
					add3(obj, search);			
					result = true;
				} else {
					result = false;
				}
				return result;
			}
		}
		
		public final boolean jam(final T obj) {
			return jam(obj, null);
		}
		
		/**
		 * Fills outList with entries whose prime key matches and that pass the qualifier, and
		 * returns the index of the last one, or -1; outList is cleared first even when nothing is
		 * found.
		 */
		public int objectsOfPrimeKey(Object primkeKey, int start, final List<T> outList, final SearchQualifier<T> qualifier) {
			if (outList != null) {
				outList.clear();
			}
			if (start < 0) {
				start = 0;
			} else if (start >= list.size()) {
				return -1;
			}
			int hash = internHashCode(primkeKey);	
			// For four or fewer remaining entries, a linear scan finds the first entry with this
			// hash; if there is none, start reaches size and the result is -1.
			if (list.size() - start <= MAX_1BY1_SEARCH) { // just sequently search it.
				while (start < list.size() && list.get(start).getPrimeHashCode() != hash) {
					start++;
				}
				return findObjectsPrimeMatched(hash, primkeKey, start, 
						outList, qualifier);
			}
			final KEYSEARCH_INFO local = KEYSEARCH_INFO.getInst(-1L);
			final int index =  getInsertPosition(hash, start, local);
			int first = index;
			// getInsertPosition may land anywhere in the equal-hash run, so this walks back to the
			// run's first entry, but not before start, because findObjectsPrimeMatched only scans
			// forward.
			while (first > start && list.get(first - 1).getPrimeHashCode() == hash) {
				first--;
			}
			if (index >= 0 && index < list.size() && local.isPrimeMatched()) {
				return findObjectsPrimeMatched(hash, primkeKey, 
						first, outList, qualifier);
			}
			return -1;
		}
		
		/**
		 * A qualifier is required; start is clamped to 0, and a start past the end gives -1.
		 */
		public int firstIndexOfQualified(int start, SearchQualifier<T> qualifier) {
			if (start < 0) {
				start = 0;
			} else if (start >= list.size()) {
				return -1;
			}
			for (int index = start; index < list.size(); index++) {
				final T info = list.get(index);
				if (qualifier.isQualified(info)) {
					return index;
				}
			}
			return -1;
		}
		
		/**
		 * Converts a search key to the hash used for sorting: null and empty text give 0, a Number
		 * gives its intValue, and any other key is read through its text with findHexNumber.
		 */
		private int internHashCode(final Object primeKey) {
			if (primeKey == null) {
				return 0;
			}
			int code = 0;
			if (primeKey instanceof Number) {
				final Number intVal = (Number) primeKey;
				// intValue narrows, so a Long outside the int range keeps only its low 32 bits.
				code = intVal.intValue();
				return code;
			}
			final String key;
			if (primeKey instanceof String) {
				key = (String)primeKey;
			} else {
				key = primeKey.toString();
			}
			if (key.isEmpty()) {
				return 0;
			}
			// With no prefix, the hex run is read only after the last '-', when that '-' is
			// neither the first nor the last character; "order-7f" gives 0x7f, which is 127.
			if (keyPrefix == null || keyPrefix.isEmpty()) {
				int k = key.lastIndexOf('-');
				if (k > 0 && k + 1 < key.length()) {
					code = findHexNumber(key, k + 1);
				} else {
					code = findHexNumber(key, 0);

				}
			} else {
				// The start bound matters when the prefix ends in a hex letter: with prefix "ID",
				// "ID1A" is read from index 2 and gives 0x1A, which is 26, so the 'D' is left out.
				if (key.startsWith(keyPrefix)) {
					code = findHexNumber(key, keyPrefix.length());
				} else {
					code = findHexNumber(key, 0);
				}
			}
			return code;
		}
		
		/**
		 * return the index of last found primeKey & hash matched.
		 *        -1 if none found!
		 * @param hashValue
		 * @param primeKey
		 * @param start
		 * @return
		 */
		private int findObjectsPrimeMatched(int hashValue, Object primeKey, int start, 
				final List<T> outList, final SearchQualifier<T> qualifier) {
			// start should be the first entry of the hash run, because the scan only moves forward
			// and stops at the first different hash; every matching, qualified entry in the run is
			// appended to outList.
			int size = list.size();
			if (size == 0) {
				return -1;
			}
			if (start < 0) {
				start = 0;
			}
			int lastFound = -1;
			for (; start < size; start++) {
				T item = list.get(start);
				int code = item.getPrimeHashCode();
				if (code != hashValue) {
					break;
				}
				if (equalKeys(primeKey, item.getPrimeKey())) {
					if (qualifier == null || qualifier.isQualified(item)) {
						if (outList != null) {
							outList.add(item);
						}
						lastFound = start;
					}
				}
			}
			return lastFound;
		}
		
		/**
		 * Null on either side is never equal, not even two nulls, and different texts of equal
		 * length stay unequal even in prefix mode.
		 */
		private boolean equalKeys(Object primeKey1, Object primeKey2) {
			if (primeKey1 != null && primeKey2 != null) {
				if (primeKey1.equals(primeKey2)) {
					return true;
				}
				// In prefix mode, "AB" and "AB12" compare equal because the longer text starts
				// with the shorter one.
				if (hasPrimeKeyNoPrefix) {
					String str1 = primeKey1 instanceof String ? (String) primeKey1 : primeKey1.toString();
					String str2 = primeKey2 instanceof String ? (String) primeKey2 : primeKey2.toString();
					if (str1.length() < str2.length()) {
						return str2.startsWith(str1);
					} else if (str1.length() > str2.length()) {
						return str1.startsWith(str2);
					}
				}
			}
			return false;
		}
		
		/**
		 * Checks equalPrimeIndex first, then walks down and then up through the same hash run, and
		 * returns the first index whose prime key and secondary key match (any secondary key when
		 * secKey is negative); the given index wins whenever its entry matches.
		 */
		private int minIndexOfExactMatch(int hash, Object primeKey, long secKey, 
				int equalPrimeIndex) {
			if (equalPrimeIndex < 0 || equalPrimeIndex >= list.size()) {
				return -1;
			}
			final boolean ignoreSecKey = (secKey < 0);
			T item = list.get(equalPrimeIndex);
			int code = item.getPrimeHashCode();
			if (code != hash) {
				return -1;
			}
			if (equalKeys(primeKey, item.getPrimeKey())) {
				if (ignoreSecKey || item.getSecondaryKey() == secKey) {
					return equalPrimeIndex;
				}
			}
			// search -1 ..
			int index = equalPrimeIndex - 1;
			while(index >= 0 && code == hash) {
				item = list.get(index);
				code = item.getPrimeHashCode();
				if (code != hash) {
					break;
				}
				if (equalKeys(primeKey, item.getPrimeKey())) {
					if (ignoreSecKey || item.getSecondaryKey() == secKey) {
						return index;
					}
				}
				index--;
			}
			// search +1 
			final int maxIndex = list.size() - 1;
			index = equalPrimeIndex + 1;
			// The downward walk may have left code at a different hash, so it is reset before the
			// upward loop can start.
			code = hash;
			while(index <= maxIndex && code == hash) {
				item = list.get(index);
				code = item.getPrimeHashCode();
				if (code != hash) {
					break;
				}
				if (equalKeys(primeKey, item.getPrimeKey())) {
					if (ignoreSecKey || item.getSecondaryKey() == secKey) {
						return index;
					}
				}
				index++;
			}
			return -1;
		}
		
		private static final int INFINITE_LOOP_GUARD = 24;
	
		/**
		 * Gaps spanning at most this many positions are scanned one by one instead of probed.
		 */
		private static final byte  MAX_1BY1_SEARCH = 4;
		/**
		 * The probing loop in getInsertPosition stops once fewer than this many positions separate
		 * its bounds, and a linear scan finishes the search.
		 */
		private static final byte  MAX_1BY1_SEARCH2 = (MAX_1BY1_SEARCH + 2); // 6;
		private static int maxLoopCount = 0;
		
		/**
		 * Returns the index of an entry with this hash and sets the prime-match flag, or else
		 * returns the position where the hash belongs; the value is also stored in
		 * search.insertIndex. It returns -1 only when startIndex is past the end. Both ends are
		 * checked first, short ranges are scanned linearly, and longer ones are narrowed by
		 * probing before a final linear scan. A matched index may lie anywhere in the equal-hash
		 * run.
		 */
		private int getInsertPosition(int hash, int startIndex, KEYSEARCH_INFO search) {
			search.reset();

			if (startIndex < 0) {
				startIndex = 0;
			}
			final int size = list.size();
			// An empty list takes the first entry at 0, with no match.
			if (size == 0) { // means first add
				search.insertIndex = 0;
				return 0;
			}
			// The insert index stays -1 here, which add3 reads as no hint.
			if (startIndex >= size) {
				return -1;
			} 
			int code0 = list.get(startIndex).getPrimeHashCode();
			if (hash < code0) {
				search.insertIndex = startIndex;
				return startIndex;
			} else if (hash == code0) {
				search.setPrimeMatched();
				search.insertIndex = startIndex;
				return startIndex;
			}
			else if (hash > code0 && size == 1) {
				search.insertIndex = 1;
				return 1;
			}
			int rightIndex = size - 1;
			int code1 = list.get(rightIndex).getPrimeHashCode();
			// code1 <= code0 means every entry from startIndex to the end has the same hash, which
			// is below this one, so the new entry belongs at the end.
			if (code1 <= code0 || hash > code1) {
				search.insertIndex = size;
				return size;
			} 
			if (hash == code1) {
				search.setPrimeMatched();
				search.insertIndex = rightIndex;
				return rightIndex;
			}
			int loop_guard = 0;
			int matchedIndex = -1;
			// With hashes [2,5,9,12] at indices 0 to 3 and a hash of 7: index 1 is smaller and
			// index 2 is larger, so 2 is returned as the insert point.
			if ((rightIndex - startIndex) <= MAX_1BY1_SEARCH) { // for 1 by 1 search
				int lastSallerIndex = startIndex;
				for (int index = startIndex + 1; index < rightIndex; index++) {
					code0 = list.get(index).getPrimeHashCode();
					if (code0 == hash) {
						search.setPrimeMatched();
						search.insertIndex = index;
						return index;
					} else if (code0 < hash) {
						lastSallerIndex = index;
						loop_guard++;
					} else if (code0 > hash) {
						break;
					}
				}
				search.insertIndex = lastSallerIndex + 1;
				return lastSallerIndex + 1;
			} 
			int  leftIndex = startIndex;
			// code0 and code1 stay the hashes at leftIndex and rightIndex, with code0 < hash <
			// code1 throughout, so the target always lies strictly between the bounds.
			while((rightIndex - leftIndex) >=  MAX_1BY1_SEARCH2 /* 6 */ && matchedIndex < 0) {
				int midIndex;
				// With bounds 0 and 30, hashes 10 and 410 and a hash of 7: leftDiff is 40 and
				// quartDiff is 100, so the probe goes to (0 + 30) / 3 = 10 rather than the middle,
				// 15.
				int leftDiff = (hash - code0);
				int rightDiff = (code1 - hash);
				int quartDiff = (code1 - code0) >> 2;
				// probe nearer the end the hash is close to
				if (leftDiff <= quartDiff) {
					midIndex = (2 * leftIndex + rightIndex) / 3;
				} else if (rightDiff <= quartDiff) {
					midIndex = (leftIndex + 2 * rightIndex) / 3;
				} else {
					midIndex = (leftIndex + rightIndex) >> 1;
				}
				int code = list.get(midIndex).getPrimeHashCode();
				if (code == hash) {
					matchedIndex = midIndex;
				} else if (code < hash) {
					leftIndex = midIndex;
					code0 = code;
				} else if (code > hash) {
					rightIndex = midIndex;
					code1 = code;
				} 
				loop_guard++;
			}
			// Fewer than six positions remain, so the gap is scanned linearly; with no equal hash,
			// the result is one past the last smaller entry.
			if (matchedIndex < 0) {
				int lastSmallIndex = leftIndex;
				for (int k = leftIndex + 1; k < rightIndex && matchedIndex < 0; k++) {
					code0 = list.get(k).getPrimeHashCode();
					if (hash == code0) {
						matchedIndex = k;
						search.setPrimeMatched();
					} else if (code0 < hash){
						lastSmallIndex = k;
					} else if (code0 > hash) {
						break;
					}
					loop_guard++;
				}
				if (matchedIndex < 0) {
					matchedIndex = lastSmallIndex + 1;
				}
			} else {
				search.setPrimeMatched();
			}
			search.insertIndex = matchedIndex;
			return matchedIndex;
		}
		
		private static final int ESTIMATE_SEARCH_MIN = 2; // must >= 2
		private static int estimatedPosition(int hash, int x0, int hash0, int x1, int hash1) {
			if ((hash1 - hash0) != 0) {
				long v = ((long)(hash - hash0) * (long) (x1 - x0));
				v = (int)(v / (long)(hash1 - hash0));
				return x0 + (int)v;
			}
			hash1 = hash0 + 1;
			long v = ((long)(hash - hash0)) * (x1 - x0);
			v = (int)(v / (long)(hash1 - hash0));
			return x0 + (int)v;
		}

		private int getInsertPosition_NOT_USED(int hash, int startIndex, KEYSEARCH_INFO search) {
			search.reset();

			if (startIndex < 0) {
				startIndex = 0;
			}
			final int size = list.size();
			if (size == 0) { // means first add
				search.insertIndex = 0;
				return 0;
			}
			if (startIndex >= size) {
				return -1;
			} 
			int code0 = list.get(startIndex).getPrimeHashCode();
			if (hash < code0) {
				search.insertIndex = startIndex;
				return startIndex;
			} else if (hash == code0) {
				search.setPrimeMatched();
				search.insertIndex = startIndex;
				return startIndex;
			}
			else if (hash > code0 && size == 1) {
				search.insertIndex = 1;
				return 1;
			}
			int rightIndex = size - 1;
			int code1 = list.get(rightIndex).getPrimeHashCode();
			if (code1 <= code0 || hash > code1) {
				search.insertIndex = size;
				return size;
			} 
			if (hash == code1) {
				search.setPrimeMatched();
				search.insertIndex = size;
				return size;
			}
			int loop_guard = 0;
			int matchedIndex = -1;
			if ((rightIndex - startIndex) <= MAX_1BY1_SEARCH) { // for 1 by 1 search
				int lastSallerIndex = startIndex;
				for (int index = startIndex + 1; index < rightIndex; index++) {
					code0 = list.get(index).getPrimeHashCode();
					if (code0 == hash) {
						search.setPrimeMatched();
						search.insertIndex = index;
						return index;
					} else if (code0 < hash) {
						lastSallerIndex = index;
						loop_guard++;
					} else if (code0 > hash) {
						break;
					}
				}
				search.insertIndex = lastSallerIndex + 1;
				return lastSallerIndex + 1;
			}
			int leftIndex = startIndex;
			if ((code1 - code0) >= ESTIMATE_SEARCH_MIN) {
				int ex = estimatedPosition(hash, leftIndex, code0, rightIndex, code1);
				int exCode = list.get(ex).getPrimeHashCode();
				boolean stopSearch = false;
				if (exCode == hash) {
					matchedIndex = ex;
				} else if (exCode < hash) {
					leftIndex = ex;
					code0 = exCode;
				} else { // code extend right
					rightIndex = ex;
					code1 = exCode;
				}
				while (matchedIndex < 0 && (rightIndex - leftIndex) >= MAX_1BY1_SEARCH && !stopSearch && loop_guard < INFINITE_LOOP_GUARD) {
					int midIndex = (leftIndex + rightIndex) / 2;
					int midCode = list.get(midIndex).getPrimeHashCode();
					if (midCode == hash) {
						// may not be the smallest matching index
						matchedIndex = midIndex;
						continue;
					} else  if (midCode < hash) {
						leftIndex = midIndex;
						code0 = midCode;
					} else { // code > hash extend right
						rightIndex = midIndex;
						code1 = midCode;
					}
					if ((rightIndex - leftIndex) >= MAX_1BY1_SEARCH && (code1 - code0) >= ESTIMATE_SEARCH_MIN) {
						int exLocal = estimatedPosition(hash, leftIndex, code0, rightIndex, code1);
						if (exLocal == midIndex) { 
							stopSearch = true; // earlyBreak
						} else {
							int codeLocal = list.get(exLocal).getPrimeHashCode();
							if (codeLocal == hash) {
								matchedIndex = exLocal;
							} else if (codeLocal == midCode || codeLocal == code1)
							{ 
								stopSearch = true; // earlyBreak
							} else if (codeLocal < hash) {
								leftIndex = exLocal;
								code0 = codeLocal;
							} else if (codeLocal > hash) { // code extend right
								rightIndex = exLocal;
								code1 = codeLocal;
							}
						}
					}
					loop_guard++;
				}
			} 
			if (matchedIndex < 0 && (rightIndex - leftIndex) >= MAX_1BY1_SEARCH) { // search midIndex only
				while((rightIndex - leftIndex) >= 3 && matchedIndex < 0) {
					int midIndex = (leftIndex + rightIndex) / 2;
					int code = list.get(midIndex).getPrimeHashCode();
					if (code == hash) {
						// may not be the smallest matching index
						matchedIndex = midIndex;
					} else if (code < hash) {
						leftIndex = midIndex;
						code0 = code;
					} else if (code > hash) {
						rightIndex = midIndex;
						code1 = code;
					} 
					loop_guard++;
				}
			}

			{
				boolean matchedPrimeKey = (matchedIndex >= 0);
				if (matchedIndex < 0) {
					int lastSmallIndex = leftIndex;
					for (int k = leftIndex + 1; k < rightIndex && code0 < hash && matchedIndex < 0; k++) {
						code0 = list.get(k).getPrimeHashCode();
						if (hash == code0) {
							matchedIndex = k;
							matchedPrimeKey = true;
						} else if (code0 < hash) {
							lastSmallIndex = k;
						}
						loop_guard++;
					}
					if (!matchedPrimeKey) {
						matchedIndex = lastSmallIndex + 1;
					}
				}
				if (matchedPrimeKey) {
					search.setPrimeMatched();
				}
				search.insertIndex = matchedIndex;
				if (loop_guard > maxLoopCount) {
					maxLoopCount = loop_guard;
				}
				return matchedIndex;
			}
		}
		
		/**
		 * Returns the insert index, or -1 for null, for duplicates found at either end, and for a
		 * middle entry without secondary key whose hash is already present. The
		 * listener is called after the lock is released.
		 */
		public int add(T entry) {
			// The fast paths compare only with the first and last entries, and getInsertPosition
			// runs only for a hash strictly between them; at either end an equal hash is refused
			// unless the entry has a secondary key different from that neighbour's.
			if (entry == null) {
				return -1;
			}
			int k = -1;
			synchronized (list) {
				// Set before the entry is placed, so this add can switch on prefix matching in
				// equalKeys even when the add is refused.
				if (!hasPrimeKeyNoPrefix) {
					String primeKeyStr = entry.getPrimeKey().toString();
					hasPrimeKeyNoPrefix = keyPrefix != null && !primeKeyStr.startsWith(keyPrefix);
				}
				int hashCode = entry.getPrimeHashCode();
				final int size = list.size();
				final boolean useSecKey = (entry.getSecondaryKey() >= 0);
				if (size == 0) {
					list.add(entry);
					k = 0;
				} else {
					T first = list.get(0);
					if (hashCode < first.getPrimeHashCode()) {
						list.add(0, entry);
						k = 0;
					} else if (hashCode == first.getPrimeHashCode()) {
						if (!useSecKey || entry.getSecondaryKey() == first.getSecondaryKey()) {
							return -1;
						} else {
							list.add(0, entry);
							k = 0;
						}
					} else if (size == 1 && hashCode > first.getPrimeHashCode()) {
						list.add(entry);
						k = 1;
					}
					if (k < 0 && size >= 2) {
						T last = list.get(size - 1);
						if (hashCode > last.getPrimeHashCode()) {
							list.add(entry);
							k = size;
						} else if (hashCode == last.getPrimeHashCode()) {
							// An equal hash at the end, with no secondary key or the same one,
							// leaves k at -1, and nothing is added.
							if (useSecKey && entry.getSecondaryKey() != last.getSecondaryKey()) {
								list.add(entry);
								k = size;
							}
						} else {
							// The entry's own secondary key decides the outcome: a negative one
							// turns a hash match into a full match and the add is refused, while a
							// non-negative one lets the entry go in at the matched index inside
							// the run, without comparing secondary keys.
							KEYSEARCH_INFO local = KEYSEARCH_INFO.getInst(entry.getSecondaryKey());
							k = getInsertPosition(hashCode, 0, local);
							if (k >= 0 && !local.isFullyMatched()) {
								k = local.insertIndex;
								if (k >= 0) {
									list.add(k, entry);
								} else {
									k = -1;
								}
							} else {
								k = -1;
							}
						}
					}
				}
			}
			if (k >= 0 && changeListener != null) {
				changeListener.indexedObjectAdded(entry);
			}
			return k;
		}
		
		/**
		 * Tries estimatedInsertPos first. A hint of 0 is checked only against the first entry, a
		 * hint at or past the end only against the last, and any other hint against its two
		 * neighbours; a duplicate there returns -1, and every other mismatch falls back to add.
		 * For hashes [3,8,12], a hint of 2 with hash 10 inserts at 2, while hash 20 with the same
		 * hint falls back and is appended at 3.
		 */
		public int add2(T entry, int estimatedInsertPos) {
			if (entry == null) {
				return -1;
			}
			int k = -1;
			boolean repeated = false;
			if (estimatedInsertPos >= 0) {
				synchronized (list) {
					if (!hasPrimeKeyNoPrefix) {
						String primeKeyStr = entry.getPrimeKey().toString();
						hasPrimeKeyNoPrefix = keyPrefix != null && !primeKeyStr.startsWith(keyPrefix);
					}
					int hashCode = entry.getPrimeHashCode();
					final int size = list.size();
					final boolean useSecKey = (entry.getSecondaryKey() >= 0);
					if (size == 0) {
						list.add(entry);
						k = 0;
					} else {
						if (estimatedInsertPos == 0) {
							T first = list.get(0);
							if (hashCode < first.getPrimeHashCode()) {
								list.add(0, entry);
								k = 0;
							} else if (hashCode == first.getPrimeHashCode()) {
								if (!useSecKey || entry.getSecondaryKey() == first.getSecondaryKey()) {
									repeated = true;
								} else {
									list.add(0, entry);
									k = 0;
								}
							} 
						} else if (estimatedInsertPos >= size) {
							T last = list.get(size - 1);
							if (hashCode > last.getPrimeHashCode()) {
								list.add(entry);
								k = size;
							} else if (hashCode == last.getPrimeHashCode()) {
								if (!useSecKey || entry.getSecondaryKey() == last.getSecondaryKey()) {
									repeated = true;
								} else {
									list.add(entry);
									k = size;
								}
							}
						} else {
							T left = list.get(estimatedInsertPos - 1);
							T right = list.get(estimatedInsertPos);
							if (left.getPrimeHashCode() < hashCode && hashCode < right.getPrimeHashCode()) {
								list.add(estimatedInsertPos, entry);
								k = estimatedInsertPos;
							} else if (hashCode == left.getPrimeHashCode()) {
								if (useSecKey && entry.getSecondaryKey() != left.getSecondaryKey()) {
									list.add(estimatedInsertPos, entry);
									k = estimatedInsertPos;
								} else {
									repeated = true;
								}
							} else if (hashCode == right.getPrimeHashCode()) {
								if (useSecKey && entry.getSecondaryKey() != right.getSecondaryKey()) {
									list.add(estimatedInsertPos, entry);
									k = estimatedInsertPos;
								} else {
									repeated = true;
								}
							}
						}
					}
				}
			}
			// The fallback add notifies the listener itself, so add2 notifies here only for its
			// own direct insert.
			if (k < 0 && !repeated) {
				k = add(entry);
			} else if (k >= 0 && changeListener != null) {
				changeListener.indexedObjectAdded(entry);
			}
			
			return k;
		}
		
		
		/**
		 * Uses the insert index left by an earlier search as a hint for add2, or calls add when
		 * there is none, then writes the resulting index, or -1, back into search.
		 */
		public int add3(T entry, KEYSEARCH_INFO search) {
			int insertIndex;
			if (search != null && search.insertIndex >= 0) {
				insertIndex = add2(entry, search.insertIndex);
			} else {
				insertIndex = add(entry);
			}
			if (search != null && search.insertIndex != insertIndex) {
				search.insertIndex = insertIndex;
			}
			return insertIndex;
		}
		
	}
	

}
