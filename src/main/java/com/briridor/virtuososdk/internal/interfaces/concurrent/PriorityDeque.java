package com.briridor.virtuososdk.internal.interfaces.concurrent;

import java.util.AbstractQueue;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.SortedSet;

/**
 * A priority deque based on a min-max-heap. It is ordered by:
 * <ol>
 * <li>its natural order, 
 * <li>or a {@link java.util.Comparator} provided at construction time, 
 * </ol>
 * depending on which constructor is used.
 * A priority deque does not permit {@code null} elements; it relies either on 
 * natural ordering (if the elements implement 
 * {@link java.lang.Comparable Comparable}), 
 * or on a {@link java.util.Comparator Comparator} that permits the comparison of the elements. 
 * Methods such as {@link #remove(Object)}, {@link #removeFirstOccurrence(Object)}, 
 * and {@link #removeLastOccurrence(Object)} match elements using their
 * <i>equals</i> implementation.
 * <p>
 * Implementation notes: This implementation provides O(log(n)) time 
 * for the {@code offer} and {@code poll} methods; linear time for the
 * {@code remove(Object)} and {@code contains(Object)} methods; and constant
 * time for retrieval methods such as {@code peek}, {@code element}, and {@code size}.
 */
public class PriorityDeque<E> extends AbstractQueue<E>
    implements Deque<E>, java.io.Serializable {
      
	private static final long serialVersionUID = -5410497035045299533L;	
    
	// natural ordering is used unless a comparator is
    // given as a constructor argument
    private final Comparator comparator;
    
    // the heap. Be careful to guard against modifications and treat private
    private transient Object[] heap;
    
    // the number of elements in the queue
    private int count = 0;
    
    // the current modification count for this collection
    private transient int modCount = 0;
    
    // level of a position in the heap
    private enum HeapLevel { MIN, MAX; }
    
    /**
     * <p>Inner class to provide iteration. Iterates over the heap array in index
     * order, ascending or descending, and removes through {@code removeForIterator}</p>
     */
    private final class DequeIterator implements Iterator {
    	
    	// set to true if iterator is descending
    	private boolean descending = false;
    	
    	// set to the position where next occurs
    	private int cursor = 0;
    	
    	// set to the last position a next occurred to allow for remove
    	private int lastReturned = -1;
    	
    	// the expectedModCount
    	private int expectedModCount;
    	
    	private DequeIterator(boolean des) {
    		// Captured so that next and remove throw ConcurrentModificationException after any
    		// change made outside this iterator.
    		this.expectedModCount = modCount;
    		descending = des;
    		if (descending) {
    			// Descending starts at the last used slot. For an empty deque the cursor is -1, so
    			// hasNext is false at once.
    			cursor = count-1; // set to last element in array 
    		}    		
    	}
    	
    	private Object ascendingNext() {    		
    		int i = cursor;
            if (i >= count)
                throw new NoSuchElementException();    			
    		Object[] elements = heap;
            
            cursor = i + 1;
    		
    		// set last returned
    		lastReturned = i;
    		
    		// Slots come back in array order, which is heap layout and not sorted order. Only slot
    		// 0 is sure to be the least.
    		return elements[i];     		
    	}
    	
    	private Object descendingNext() {    		
    		int i = cursor;
            if (i < 0)
                throw new NoSuchElementException();    			
    		Object[] elements = heap;
            
            cursor = i - 1;
    		
    		// set last returned
    		lastReturned = i;
    		
    		return elements[i];    		
    	}

    	/*
    	 * @see java.util.Iterator#hasNext()
    	 */
    	@Override
		public boolean hasNext() {
    		return (!descending && cursor < count) || (descending && cursor >= 0);
		}

    	/*
    	 * @see java.util.Iterator#next()
    	 */
    	@Override
		public Object next() {
    		// check for concurrent modification
    		if (expectedModCount != modCount)
    			throw new ConcurrentModificationException();    			
    		
    		if (!descending) {
    			return ascendingNext();
    		}
    		
    		if (!descending)
    			throw new NoSuchElementException();
    		
    		return descendingNext();
		}

    	/*
    	 * @see java.util.Iterator#remove()
    	 */
    	@Override
		public void remove() {
    		// check for concurrent modification
    		if (expectedModCount != modCount)
    			throw new ConcurrentModificationException();
    		
    		// check that last returned is index of element
    		if (lastReturned == -1)
    			throw new IllegalStateException();
    		
    		// The helper moves the last element into lastReturned. In ascending order that slot is
    		// behind the cursor, so the cursor steps back once to visit the moved element next.
    		boolean needReset = PriorityDeque.this.removeForIterator(lastReturned, descending); 
    		
    		// Cleared so that a second remove without a next in between throws
    		// IllegalStateException.
    		lastReturned = -1; // reset back to -1

    		// if one returned, then decrement the cursor as the last element
    		// will have been moved to this spot in the array
    		if (needReset) {
    			cursor--;
    		}
    		
    		// re-initialise modification count in the iterator
    		expectedModCount = modCount;    		
    		
		}
    	
    }
    
    /**
     * Constructs a {@code PriorityDeque} with the default initial capacity
     * and the natural ordering of its elements.
     */
    public PriorityDeque() {
    	// 11 is also the fallback used for a capacity of zero or below.
    	this(11,null);
    }

    /**
     * <p>Constructs a {@code PriorityDeque} with the specified initial 
     * capacity and the natural ordering of its elements.</p>
     * <p>If an illegal value is passed the minimum initial capacity
     * of eleven is set.</p>
     *
     * @param  initialCapacity the initial capacity for this priority deque
     */
    public PriorityDeque(int initialCapacity) {
        this(initialCapacity, null);
    }
    
    /**
     * <p>Constructs a {@code PriorityDeque} with the specified initial 
     * capacity that orders its elements according to the
     * specified comparator.</p>
     * <p>If an illegal value is passed the minimum initial capacity
     * of eleven is set.</p>
     *
     * @param  initialCapacity the initial capacity for this priority deque
     * @param  comparator the comparator that will be used to order
     *         this priority deque.  If {@code null}, the natural ordering
     *         of the elements will be used.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public PriorityDeque(int initialCapacity, Comparator<? super E> comparator) {
        // guard against illegal capacity
        this.heap = new Object[(initialCapacity <= 0) ? 11 : initialCapacity];
        // A null comparator selects natural ordering.
        this.comparator = comparator;
    }

    /**
     * Constructs a {@code PriorityDeque} containing the elements in the
     * specified collection.  If the specified collection is a
     * {@link java.util.SortedSet} or a 
     * {@link PriorityDeque}, this
     * priority deque will be ordered according to the
     * same ordering.  Otherwise, this priority deque
     * will be ordered according to the natural
     * ordering of its elements.
     *
     * @param  c the collection whose elements are to be placed
     *         into this priority deque
     * @throws ClassCastException if elements of the specified collection
     *         cannot be compared to one another according to the
     *         priority deque's ordering
     * @throws NullPointerException if the specified collection or any
     *         of its elements are null
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public PriorityDeque(Collection<? extends E> c) {
        this.heap = new Object[11];
        if (c instanceof SortedSet) {
            SortedSet<? extends E> ss = (SortedSet<? extends E>) c;
            this.comparator = (Comparator<? super E>) ss.comparator();
            // addAll inserts through add and offer one element at a time. It uses the comparator
            // assigned on the line above, so that assignment has to come first.
            addAll(ss);
        }
        else if (c instanceof PriorityDeque<?>) {
            PriorityDeque<? extends E> pdq = (PriorityDeque<? extends E>) c;
            this.comparator = (Comparator<? super E>) pdq.comparator();
            initFrom(pdq);
        }
        else {
            // Plain collections get natural ordering, so every element must implement Comparable.
            this.comparator = null;
            addAll(c);
        }
    }

    /**
     * Constructs a {@code PriorityDeque} containing the elements in the
     * specified priority deque.  This priority deque will be ordered
     * according to the same ordering as the given priority deque.
     *
     * @param  c the priority deque whose elements are to be placed
     *         into this priority deque
     * @throws ClassCastException if elements of {@code c} cannot be
     *         compared to one another according to {@code c}'s
     *         ordering
     * @throws NullPointerException if the specified priority deque or any
     *         of its elements are null
     */
    public PriorityDeque(PriorityDeque<? extends E> c) {
    	this.comparator = c.comparator();
    	this.initFrom(c);
    }

    /**
     * Constructs a {@code PriorityDeque} containing the elements in the
     * specified sorted set.   This priority deque will be ordered
     * according to the same ordering as the given sorted set.
     *
     * @param  c the sorted set whose elements are to be placed
     *         into this priority deque
     * @throws ClassCastException if elements of the specified sorted
     *         set cannot be compared to one another according to the
     *         sorted set's ordering
     * @throws NullPointerException if the specified sorted set or any
     *         of its elements are null
     */
    public PriorityDeque(SortedSet<? extends E> c) {
        this.heap = new Object[11];
        this.comparator = c.comparator();
        addAll(c);
    }
    
    /****************************************
     * 
     * Heap Utility Methods
     * 
     ****************************************/
    
    /**
     * Find the parent index from the given index. Will return
     * -1 if no parent i.e. root node.
     * 
     * @param i The index to find parent for.
     * @return The index of the parent.
     */
    private static int parentIndex(int i) {
    	// For example, indexes 5 and 6 both give parent 2. The root gives -1, and so does -1
    	// itself, so a grandparent lookup near the top also yields -1.
    	return (i>0) ? (i-1)/2 : -1;
    }
    
    /**
     * Get the index of the left child of passed index. Does not
     * check if this actually exists in a heap.
     * 
     * @param index The index of the parent node to find child for.
     * @return The index of the child node.
     */
    private static int leftChild(int index) {
    	// For example, leftChild(2) = 5 and rightChild(2) = 6.
    	return (index * 2)+1;
    }
    
    /**
     * Get the index of the right child of passed index. Does not
     * check if this actually exists in a heap.
     * 
     * @param index The index of the parent node to find child for.
     * @return The index of the child node.
     */
    private static int rightChild(int index) {
    	return (index+1) * 2;
    }
    
    /**
     * Does the heap have a child node at the passed parent index for the left side
     * 
     * @param heap The heap content
     * @param length The length of the heap
     * @param parent The parent's index
     * @return Return true if the parent has a child on left side
     */
    private static boolean hasLeftChild(Object[] heap, int length, int parent) {
    	int left = PriorityDeque.leftChild(parent);
    	// A slot counts as a child only if it lies below length and is not null. So every slot
    	// from count up to the end of the array has to stay null, and removeAt and clear null out
    	// the slots they vacate for this reason.
    	return (left < length && heap[left] != null) ? true : false;
    }
    
    /**
     * Does the heap have a child node at the passed parent index for the right side
     * 
     * @param heap The heap content
     * @param length The length of the heap
     * @param parent The parent's index
     * @return Return true if the parent has a child on right side
     */
    private static boolean hasRightChild(Object[] heap, int length, int parent) {
    	int right = PriorityDeque.rightChild(parent);
    	return (right < length && heap[right] != null) ? true : false;
    }
    
    /**
     * Get the smallest child of the parent
     * @param heap The heap array
     * @param length The length of the heap
     * @param index The index from which to find the child
     * @param cmp If a comparator is to be used. Can be null
     * @return The index of the smallest child, or -1 if no children exist.
     */
    private static int minChild(Object[] heap, int length, int index, Comparator cmp) {
    	// first get the children
    	Object[][] children = PriorityDeque.children(heap, length, index);
    	
    	// cases could be that both children null, only one present, or both present
    	if (children[0][0] != null || children[0][1] != null) {
    		if (children[0][0] == null) {
    			return (Integer)children[1][1];
    		}
    		else if (children[0][1] == null) {
    			return (Integer)children[1][0];
    		}
    		else {
    			// we have both, find smallest
    			if (cmp == null) {
    				// compareTo < 1 lets the left child win ties, so equal children return the
    				// left index.
    				return ((Comparable)children[0][0]).compareTo(children[0][1]) < 1 ? (Integer)children[1][0] : (Integer)children[1][1];
    			}
    			else {
    				return cmp.compare(children[0][0], children[0][1]) < 1 ? (Integer)children[1][0] : (Integer)children[1][1];
    			}
    		}
    	}
    	
    	// no children were found
    	return -1;
    }
    
    /**
     * Get the largest child of the parent
     * @param heap The heap array
     * @param length The length of the heap
     * @param index The index from which to find the child
     * @param cmp If a comparator is to be used. Can be null
     * @return The index of the largest child, or -1 if no children exist.
     */
    private static int maxChild(Object[] heap, int length, int index, Comparator cmp) {
    	// first get the children
    	Object[][] children = PriorityDeque.children(heap, length, index);
    	
    	// cases could be that both children null, only one present, or both present
    	if (children[0][0] != null || children[0][1] != null) {
    		if (children[0][0] == null) {
    			return (Integer)children[1][1];
    		}
    		else if (children[0][1] == null) {
    			return (Integer)children[1][0];
    		}
    		else {
    			// we have both, find largest
    			if (cmp == null) {
    				// Only a strictly greater left child is picked, so ties return the right
    				// index.
    				return ((Comparable)children[0][0]).compareTo(children[0][1]) > 0 ? (Integer)children[1][0] : (Integer)children[1][1];
    			}
    			else {
    				return cmp.compare(children[0][0], children[0][1]) > 0 ? (Integer)children[1][0] : (Integer)children[1][1];
    			}
    		}
    	}
    	
    	// no children were found
    	return -1;
    }
   
    /**
     * Get the grandchildren of the passed index parent node. This always returns a 2-d array and organised
     * as follows:-
     * <ul>
     * <li>[0][0] = Grandchildren 1, stored in this order i.e. [0][0] grandchild-1, [0][1] grandchild-2,
     * [0][2] grandchild-3, [0][3] grandchild-4.</li>
     * <li>[1][0] = Indexes of grandchildren, stored in the above order.</li>
     * </ul>
     * 
     * @param heap The heap array of items
     * @param length The length of the heap
     * @param parent The index to find grandchildren for
     * @return A 2-d Object array containing all grandchildren found.
     */
    private static Object[][] grandchildren(Object[] heap, int length, int parent) {
    	// Row 0 holds the grandchild elements and row 1 their indexes as boxed Integers. A null
    	// means that grandchild is absent. For parent 0 the four slots are indexes 3, 4, 5 and 6.
    	Object[][] grandchildren = new Object[2][4];
    	
    	// get grandchildren indexes from parent
    	int left = PriorityDeque.leftChild(parent);
    	int right = PriorityDeque.rightChild(parent);
    	int leftleft = PriorityDeque.leftChild(left);
    	int leftright = PriorityDeque.rightChild(left);
    	int rightleft = PriorityDeque.leftChild(right);
    	int rightright = PriorityDeque.rightChild(right);
    	
    	if (PriorityDeque.hasLeftChild(heap, length, parent)) {
    		if (PriorityDeque.hasLeftChild(heap, length, left)) {
    			grandchildren[0][0] = heap[leftleft];
    			grandchildren[1][0] = leftleft;
    		}
    		if (PriorityDeque.hasRightChild(heap, length, left)) {
    			grandchildren[0][1] = heap[leftright];
    			grandchildren[1][1] = leftright;
    		}
    	}
    	
    	if (PriorityDeque.hasRightChild(heap, length, parent)) {
    		if (PriorityDeque.hasLeftChild(heap, length, right)) {
    			grandchildren[0][2] = heap[rightleft];
    			grandchildren[1][2] = rightleft;
    		}
    		if (PriorityDeque.hasRightChild(heap, length, right)) {
    			grandchildren[0][3] = heap[rightright];
    			grandchildren[1][3] = rightright;
    		}    		
    	}
    	
    	return grandchildren;
    }

    /**
     * Get the children of the passed index parent node. This always returns a 2-d array and organised
     * as follows:-
     * <ul>
     * <li>[0][0] = children 1, stored in this order i.e. [0][0] child-1, [0][1] child-2.</li>
     * <li>[1][0] = Indexes of children, stored in the above order.</li>
     * </ul>
     * 
     * @param heap The heap array of items
     * @param length The length of the heap
     * @param parent The index to find children for
     * @return A 2-d Object array containing all children found.
     */
    private static Object[][] children(Object[] heap, int length, int parent) {
    	// Row 0 holds the child elements and row 1 their boxed indexes. A null means no child on
    	// that side.
    	Object[][] children = new Object[2][2];
    	
    	// get children indexes from parent
    	int left = PriorityDeque.leftChild(parent);
    	int right = PriorityDeque.rightChild(parent);
    	
    	if (PriorityDeque.hasLeftChild(heap, length, parent)) {
   			children[0][0] = heap[left];
   			children[1][0] = left;
    	}
    	
    	if (PriorityDeque.hasRightChild(heap, length, parent)) {
   			children[0][1] = heap[right];
   			children[1][1] = right;
    	}
    	
    	return children;
    }

    /**
     * Get the largest grandchild of the parent
     * @param heap The heap array
     * @param length The length of the heap
     * @param index The index from which to find the child
     * @param cmp If a comparator is to be used. Can be null
     * @return The index of the largest grandchild, or -1 if no grandchildren exist.
     */
    private static int maxGrandchild(Object[] heap, int length, int index, Comparator cmp) {
    	// first get the children
    	Object[][] children = PriorityDeque.grandchildren(heap, length, index);
    	
    	// now gets largest grandchild
    	Object largest = children[0][0];
    	Object largestIndex = children[1][0];    	
    	for(int i=1; i<children[0].length; i++) {
    		// Until one grandchild has been taken, each slot is copied across even if it is null.
    		// This skips leading gaps, and the result is -1 only when all four are absent.
    		if (largest == null) {
    			largest = children[0][i];
    			largestIndex = children[1][i];
    		}
    		else if (children[0][i] == null) {
    			continue; // bottom of the heap
    		}
    		else {
    			if (cmp == null) {
    				if (((Comparable)largest).compareTo(children[0][i]) < 0) {
    	    			largest = children[0][i];
    	    			largestIndex = children[1][i];
    				}
    			}
    			else {
    				if (cmp.compare(largest, children[0][i]) < 0) {
    	    			largest = children[0][i];
    	    			largestIndex = children[1][i];
    				}
    			}
    		}
    	}

    	// get the index of the largest grandchild
    	return (largestIndex != null) ? (Integer)largestIndex : -1;
    }
    
    /**
     * Get the smallest grandchild of the parent
     * @param heap The heap array
     * @param length The length of the heap
     * @param index The index from which to find the child
     * @param cmp If a comparator is to be used. Can be null
     * @return The index of the smallest grandchild, or -1 if no grandchildren exist.
     */
    private static int minGrandchild(Object[] heap, int length, int index, Comparator cmp) {
    	// first get the children
    	Object[][] children = PriorityDeque.grandchildren(heap, length, index);
    	
    	// now gets smallest grandchild
    	Object smallest = children[0][0];
    	Object smallestIndex = children[1][0];
    	for(int i=1; i<children[0].length; i++) {
    		// Same gap handling as maxGrandchild, keeping the first of equal grandchildren.
    		if (smallest == null) {
    			smallest = children[0][i];
    			smallestIndex = children[1][i];    			
    		}
    		else if (children[0][i] == null) {
    			continue; // empty so bottom of heap
    		}
    		else {
    			if (cmp == null) {
    				// use the natural ordering of the elements
	    			if (((Comparable)smallest).compareTo(children[0][i]) > 0) {
	    				smallest = children[0][i];
	    				smallestIndex = children[1][i];
	    			}
    			}
    			else {
    				// use supplied comparator
	    			if (cmp.compare(smallest, children[0][i]) > 0) {
	    				smallest = children[0][i];
	    				smallestIndex = children[1][i];
	    			}    				
    			}
    		}
    	}
    	
    	// get the index of the smallest grandchild
    	return (smallestIndex != null) ? (Integer)smallestIndex : -1;
    }

    /**
     * Get the level of the index. This analyses the position of an element in a heap i.e. passed index, and summarises this index
     * into either a ground level i.e. Min / Max.
     * @param length The length of the heap
     * @param index The index of the element to check
     * @return The {@link HeapLevel} at this position
     */
    private static HeapLevel levelOf(int length, int index) {
    	int i = 0;
    	int mark = 0;    	
    	// For any index below length, the break comes by i = index at the latest, because mark
    	// grows as 2^(i+1)-1. So length only bounds the loop.
    	for(i=0; i<length; i++) {
    		// mark is one past the last index of level i, taking the values 1, 3, 7, 15. For
    		// example, index 5 gets past marks 1 and 3 and stops at 7 with i = 2, an even level,
    		// so MIN. Indexes 7 to 14 stop with i = 3, so MAX.
    		mark += Math.pow(2,i);
    		if ( (index - mark) < 0) {
    			break;
    		}
    	}
    	
    	// Even levels, starting with the root at level 0, hold minimums. Odd levels hold maximums.
    	return (i % 2 == 0) ? HeapLevel.MIN : HeapLevel.MAX;    	
    }
    
    /**
     * Swap the two items at the indexes i and j
     * @param heap The heap array of items
     * @param length The length of the heap
     * @param i The index of the first item to swap
     * @param j The index of the second item to swap
     * @throws {@link IllegalArgumentException}.
     */
    private static void swap(Object[] heap, int length, int i, int j) {
    	// range check both indexes
    	if (i >= 0 && i < length && j >= 0 && j < length) {	
    		// swap
    		Object temp = heap[i];
	    	// Both indexes must be below length; otherwise IllegalArgumentException is thrown and
	    	// the array is left untouched.
	    	heap[i] = heap[j];
	    	heap[j] = temp;
    	}
    	else {
    		throw new IllegalArgumentException();
    	}
    	
    }
    
    /**
     * Remove the element at the index in the heap.
     * @param index The index of the item to delete
     * @return The deleted element
     */
    private Object removeAt(int index) {
    	// check for garbage in
    	if (index<0 || index>= count)
    		throw new IllegalArgumentException();
    	
    	if (count > 0) {
    		// gain reference to the element removed
	    	Object removed = heap[index]; 
	    			    			
	    	// decrement the count and use this as a reference
	    	int i = --count;
	    	if (i > 0) {
	    		Object moved = heap[i];
	    		heap[index] = moved;
	    		// Nulls the old last slot so the child checks no longer treat it as part of the
	    		// heap once count has shrunk.
	    		heap[i] = null;
	    		
	    		// Trickles down within the new count i, so the vacated slot at i is outside the
	    		// heap. For example, removing index 0 from five elements moves heap[4] to the root
	    		// and trickles over indexes 0 to 3.
	    		PriorityDeque.trickleDown(heap, i, index, comparator);
	    		if (index < i && heap[index] == moved) {
	    			if (comparator == null) {
	    				PriorityDeque.bubbleUp(heap, i, index);
	    			}
	    			else {
	    				PriorityDeque.bubbleUp(heap, i, index, comparator);
	    			}
	    		}
	    	}
	    	else {
	    		heap[index] = null;
	    	}
	    		    	
	    	return removed;
    	}
    	
    	return null;
    	
    }
    
    /**
     * Bubble an item up the heap. Assumes you know that the new item should be added at the index
     * passed in and that it is ready to be 'bubbled' up into the correct position supplied by its value. 
     * Checks the index and level to ensure that the heap is valid at all times.
     * @param heap The heap array of items
     * @param length The length of the heap
     * @param index The index where new item is added
     * @throws {@link IllegalArgumentException}.
     */
    private static void bubbleUp(Object[] heap, int length, int index) {
    	//First get the parent, given that exists 
    	int parentIndex = PriorityDeque.parentIndex(index);

    	// get level of new index in heap and depending how that compares to the smaller
    	// swap and invert the check depending on heap level.
    	HeapLevel level = PriorityDeque.levelOf(length, index);
    	
    	if (HeapLevel.MIN.equals(level)) {
    		// The natural-order path casts to Comparable, so an element that does not implement it
    		// raises ClassCastException here. A new element on a MIN level that is larger than its
    		// MAX-level parent belongs on the max levels. It swaps with the parent and keeps
    		// rising among MAX grandparents; otherwise it rises among MIN grandparents.
    		if (index > 0 && ((Comparable)heap[index]).compareTo(heap[parentIndex]) > 0) {
    			PriorityDeque.swap(heap, length, index, parentIndex);
    			PriorityDeque.bubbleUpMax(heap, length, parentIndex);    					
    		}
    		else {
        		PriorityDeque.bubbleUpMin(heap, length, index);
    		}    		
    	}
    	else {
    		// On a MAX level the element moves to the min levels if it is not larger than its
    		// parent. compareTo < 1 counts a tie as not larger.
    		if (index > 0 && ((Comparable)heap[index]).compareTo(heap[parentIndex]) < 1) {    			
    			PriorityDeque.swap(heap, length, index, parentIndex);
    			PriorityDeque.bubbleUpMin(heap, length, parentIndex);    					
    		}
    		else {
    			PriorityDeque.bubbleUpMax(heap, length, index);
    		}
    	}
    	
    }
    
    /**
     * Bubble an item up the heap from a Max level. Uses the natural ordering
     * of the items.
     * 
     * @param heap The heap array of items
     * @param length The length of the heap
     * @param index The index where new item is placed
     * @throws {@link IllegalArgumentException}.
     */
    private static void bubbleUpMax(Object[] heap, int length, int index) {
    	
    	// Moves two levels at a time, so the element is only compared with ancestors on its own
    	// kind of level. The loop ends at the top, where the grandparent index comes back as -1.
    	int gParentIndex = PriorityDeque.parentIndex(PriorityDeque.parentIndex(index));
    	
    	// insert at the index given and then bubble
    	while (gParentIndex >= 0) {
    		// compare with the grandparent
    		if (((Comparable)heap[index]).compareTo(heap[gParentIndex]) > 0) {
    			PriorityDeque.swap(heap, length, index, gParentIndex);
    			index = gParentIndex;
    			gParentIndex = PriorityDeque.parentIndex(PriorityDeque.parentIndex(index));
    		}
    		else {
    			// no more swapping to be done, so return.
    			return;
    		}
    	}
    	
    }
    
    /**
     * Bubble an item up the heap from a Min level. Uses the natural ordering
     * of the items.
     * 
     * @param heap The heap array of items
     * @param length The length of the heap
     * @param index The index where new item is placed
     * @throws {@link IllegalArgumentException}.
     */
    private static void bubbleUpMin(Object[] heap, int length, int index) {
    	
    	// Mirror of bubbleUpMax. The element rises while it is not larger than its grandparent, so
    	// ties also move up.
    	int gParentIndex = PriorityDeque.parentIndex(PriorityDeque.parentIndex(index));
    	
    	// insert at the index given and then bubble
    	while (gParentIndex >= 0) {
    		// compare with the grandparent
    		if (((Comparable)heap[index]).compareTo(heap[gParentIndex]) < 1) {
    			PriorityDeque.swap(heap, length, index, gParentIndex);
    			index = gParentIndex;
    			gParentIndex = PriorityDeque.parentIndex(PriorityDeque.parentIndex(index));
    		}
    		else {
    			// no more swapping to be done, so return.
    			return;
    		}
    	}
    	
    }

    /**
     * Bubble an item up the heap. Assumes you know that the new item should be added at the index
     * passed in and that it is ready to be 'bubbled' up into the correct position supplied by its value. 
     * Checks the index and level to ensure that the heap is valid at all times.
     * @param heap The heap array of items
     * @param length The length of the heap
     * @param index The index where new item is added
     * @param cmp The comparator used to make comparisons. Must not be null.
     * @throws {@link IllegalArgumentException}.
     */
    private static void bubbleUp(Object[] heap, int length, int index, Comparator cmp) {
    	//	First get the parent, given that exists 
    	int parentIndex = PriorityDeque.parentIndex(index);

    	// get level of new index in heap and depending how that compares to the smaller
    	// swap and invert the check depending on heap level.
    	HeapLevel level = PriorityDeque.levelOf(length, index);
    	
     	if (HeapLevel.MIN.equals(level)) {
    		// Same decision as the natural-order bubbleUp, with cmp in place of compareTo. cmp
    		// must be non-null here.
    		if (index > 0 && cmp.compare(heap[index], heap[parentIndex]) > 0) {
    			PriorityDeque.swap(heap, length, index, parentIndex);
    			PriorityDeque.bubbleUpMax(heap, length, parentIndex, cmp);    					
    		}
    		else {
        		PriorityDeque.bubbleUpMin(heap, length, index, cmp);
    		}    		
    	}
    	else {
    		if (index > 0 && cmp.compare(heap[index], heap[parentIndex]) < 1) {
    			PriorityDeque.swap(heap, length, index, parentIndex);
    			PriorityDeque.bubbleUpMin(heap, length, parentIndex, cmp);    					
    		}
    		else {
    			PriorityDeque.bubbleUpMax(heap, length, index, cmp);
    		}
    	}
    	
    }

    /**
     * Bubble an item up the heap from a Max level. Uses the {@link Comparator} provided
     * to sort the items.
     * 
     * @param heap The heap array of items
     * @param length The length of the heap
     * @param index The index where new item is placed
     * @param cmp The comparator used to make comparisons. Must not be null.
     * @throws {@link IllegalArgumentException}.
     */
    private static void bubbleUpMax(Object[] heap, int length, int index, Comparator cmp) {
    	
    	int gParentIndex = PriorityDeque.parentIndex(PriorityDeque.parentIndex(index));
    	
    	// insert at the index given and then bubble
    	while (gParentIndex >= 0) {
    		// compare with the grandparent
    		if (cmp.compare(heap[index], heap[gParentIndex]) > 0) {
    			PriorityDeque.swap(heap, length, index, gParentIndex);
    			index = gParentIndex;
    			gParentIndex = PriorityDeque.parentIndex(PriorityDeque.parentIndex(index));
    		}
    		else {
    			// no more swapping to be done, so return.
    			return;
    		}
    	}
    	
    }

    /**
     * Bubble an item up the heap from a Min level. Uses the {@link Comparator} provided
     * to sort the items.
     * 
     * @param heap The heap array of items
     * @param length The length of the heap
     * @param index The index where new item is placed
     * @param cmp The comparator used to make comparisons. Must not be null.
     * @throws {@link IllegalArgumentException}.
     */
    private static void bubbleUpMin(Object[] heap, int length, int index, Comparator cmp) {
    	
    	int gParentIndex = PriorityDeque.parentIndex(PriorityDeque.parentIndex(index));
    	
    	// insert at the index given and then bubble
    	while (gParentIndex >= 0) {
    		// compare with the grandparent
    		if (cmp.compare(heap[index], heap[gParentIndex]) < 1) {
    			PriorityDeque.swap(heap, length, index, gParentIndex);
    			index = gParentIndex;
    			gParentIndex = PriorityDeque.parentIndex(PriorityDeque.parentIndex(index));
    		}
    		else {
    			// no more swapping to be done, so return.
    			return;
    		}
    	}
    	
    }
    
    /**
     * Trickle an item down the heap. Assumes you know that the new item should be dropped from the index
     * passed in and that it is ready to be 'pushed' down into the correct position supplied by its value. 
     * Checks the index and level to ensure that the heap is valid at all times.
     * @param heap The heap array of items
     * @param length The length of the heap
     * @param index The index from which the new item is dropped
     * @param cmp If a comparator is to be used. Can be null
     * @throws {@link IllegalArgumentException}.
     */
    private static void trickleDown(Object[] heap, int length, int index, Comparator cmp) {
    	// get level of new index in heap and depending how that compares to the smaller
    	// swap and invert the check depending on heap level.
    	HeapLevel level = PriorityDeque.levelOf(length, index);
    	
    	// Dispatches on the level of index. A MIN slot must sink below smaller descendants, and a
    	// MAX slot below larger ones.
    	if (HeapLevel.MIN.equals(level)) {
    		if (cmp == null) {
    			PriorityDeque.trickleDownMin(heap, length, index);
    		}
    		else {
    			PriorityDeque.trickleDownMin(heap, length, index, cmp);
    		}
    	}
    	else {
    		if (cmp == null) {
    			PriorityDeque.trickleDownMax(heap, length, index);    			
    		}
    		else {
    			PriorityDeque.trickleDownMax(heap, length, index, cmp);  
    		}
    	}
    }

    /**
     * Trickle an item down the heap. Assumes you know that the new item should be dropped from the index
     * passed in and that it is ready to be 'pushed' down into the correct position supplied by its value. 
     * Uses the natural ordering of the items.
     * @param heap The heap array of items
     * @param length The length of the heap
     * @param index The index from which the new item is dropped
     * @throws {@link IllegalArgumentException}.
     */
    private static void trickleDownMin(Object[] heap, int length, int index) {
    	
    	int max = -1;
    	
    	// insert at the index given and then bubble
    	while (index >= 0 && (PriorityDeque.hasLeftChild(heap, length, index) || PriorityDeque.hasRightChild(heap, length, index))) {
    		max = PriorityDeque.minGrandchild(heap, length, index, null);
    		
    		int smaller = PriorityDeque.minChild(heap, length, index, null);
    		
    		// swap with the grandchild if it is not larger than the index
    		if (max > 0 && ((Comparable)heap[max]).compareTo(heap[index]) < 1) {
    			PriorityDeque.swap(heap, length, index, max);
				int maxParent = PriorityDeque.parentIndex(max);
				// After the swap, the element that came down sits under a MAX-level parent. If it
				// is larger than that parent, the two trade places.
				if (((Comparable)heap[max]).compareTo(heap[maxParent]) > 0) { // check that parent is still valid
	    			PriorityDeque.swap(heap, length, max, maxParent);    				
	    		}
    		}
    		
			// Child indexes are at least 1, so smaller > 0 means a child was found.
			if (smaller > 0 && ((Comparable)heap[smaller]).compareTo(heap[index]) < 1) {
    			PriorityDeque.swap(heap, length, index, smaller);
    		}
			
			index = max;
    	}
    }
    
    /**
     * Trickle an item down the heap. Assumes you know that the new item should be dropped from the index
     * passed in and that it is ready to be 'pushed' down into the correct position supplied by its value. 
     * Checks the index and level to ensure that the heap is valid at all times.
     * @param heap The heap array of items
     * @param length The length of the heap
     * @param index The index from which the new item is dropped
     * @param cmp The comparator used to make comparisons. Must not be null.
     * @throws {@link IllegalArgumentException}.
     */
    @SuppressWarnings("unchecked")
	private static void trickleDownMin(Object[] heap, int length, int index, Comparator cmp) {
    	
    	int max = -1;
    	
    	// insert at the index given and then bubble
    	while (index >= 0 && (PriorityDeque.hasLeftChild(heap, length, index) || PriorityDeque.hasRightChild(heap, length, index))) {
    		
    		max = PriorityDeque.minGrandchild(heap, length, index, cmp);
    		
    		int smaller = PriorityDeque.minChild(heap, length, index, cmp);
    		
    		// swap with the grandchild if it is not larger than the index
    		if (max > 0 && cmp.compare(heap[max], heap[index]) < 1) {
    			PriorityDeque.swap(heap, length, index, max);
				int maxParent = PriorityDeque.parentIndex(max);
				if (cmp.compare(heap[max], heap[maxParent]) > 0) { // check that parent is still valid
	    			PriorityDeque.swap(heap, length, max, maxParent);    				
	    		}
    		}
    		
			if (smaller > 0 && cmp.compare(heap[smaller], heap[index]) < 1) {
    			PriorityDeque.swap(heap, length, index, smaller);
    		}
			
			index = max;
    	}
    }

    /**
     * Trickle an item down the heap. Assumes you know that the new item should be dropped from the index
     * passed in and that it is ready to be 'pushed' down into the correct position supplied by its value. 
     * Uses the natural ordering of the items.
     * @param heap The heap array of items
     * @param length The length of the heap
     * @param index The index from which the new item is dropped
     * @throws {@link IllegalArgumentException}.
     */
    private static void trickleDownMax(Object[] heap, int length, int index) {
    	int min = -1;
    	
    	// insert at the index given and then bubble
    	while (index >= 0 && (PriorityDeque.hasLeftChild(heap, length, index) || PriorityDeque.hasRightChild(heap, length, index))) {
    		
    		min = PriorityDeque.maxGrandchild(heap, length, index, null);
    		
    		int bigger = PriorityDeque.maxChild(heap, length, index, null);

    		// min > 0 means a grandchild was found. The element pushed down is swapped with its
    		// MIN-level parent if it is not larger than that parent.
    		if (min > 0 && ((Comparable)heap[min]).compareTo(heap[index]) > 0) {
    			PriorityDeque.swap(heap, length, index, min);
    			int minParent = PriorityDeque.parentIndex(min);
				if (((Comparable)heap[min]).compareTo(heap[minParent]) < 1) { // check that parent is still valid
	    			PriorityDeque.swap(heap, length, min, minParent);    				
	    		}
    		}
    		
			if (bigger > 0 && ((Comparable)heap[bigger]).compareTo(heap[index]) > 0) {
    			PriorityDeque.swap(heap, length, index, bigger);
    		}
			
			index = min;
    	}
    	
    }
    
    /**
     * Trickle an item down the heap. Assumes you know that the new item should be dropped from the index
     * passed in and that it is ready to be 'pushed' down into the correct position supplied by its value. 
     * Checks the index and level to ensure that the heap is valid at all times.
     * @param heap The heap array of items
     * @param length The length of the heap
     * @param index The index from which the new item is dropped
     * @param cmp The comparator used to make comparisons. Must not be null.
     * @throws {@link IllegalArgumentException}.
     */
    @SuppressWarnings("unchecked")
	private static void trickleDownMax(Object[] heap, int length, int index, Comparator cmp) {
    	int min = -1;
    	
    	// insert at the index given and then bubble
    	while (index >= 0 && (PriorityDeque.hasLeftChild(heap, length, index) || PriorityDeque.hasRightChild(heap, length, index))) {
    		
    		min = PriorityDeque.maxGrandchild(heap, length, index, cmp);
    		
    		int bigger = PriorityDeque.maxChild(heap, length, index, cmp);
    		
    		if (min > 0 && cmp.compare(heap[min], heap[index]) > 0) {
    			PriorityDeque.swap(heap, length, index, min);
    			int minParent = PriorityDeque.parentIndex(min);
				if (cmp.compare(heap[min], heap[minParent]) < 1) { // check that parent is still valid
	    			PriorityDeque.swap(heap, length, min, minParent);    				
	    		}
    		}
    		
			if (bigger > 0 && cmp.compare(heap[bigger], heap[index]) > 0) {
    			PriorityDeque.swap(heap, length, index, bigger);
    		}
			
			index = min;
    	}
    	
    }
    
	/****************************************
     * 
     * Rest of Private Methods for Queue
     * 
     ****************************************/
    
    /**
     * Common method for initialising a {@link PriorityDeque} from another priority deque.
     */
    @SuppressWarnings("unchecked")
	private void initFrom(PriorityDeque<? extends E> pq) {
        // Only the exact class has its array taken as is, since that array is already in heap
        // order under the same comparator. Any other deque is re-inserted element by element
        // through addAll.
        if (pq.getClass() == PriorityDeque.class) {
            // toArray yields exactly count slots, so the first offer afterwards grows the array.
            this.heap = pq.toArray();
            this.count = pq.size();
        }
        else {
        	addAll(pq);
        }    	
    }
    
    /**
     * Find the first postion of the passed object in the array of items. Uses
     * the m.equals() on each element to determine a match is found.
     * @param m The object to match
     * @param a The array of objects to match against
     * @param length The total no. of items to compare.
     * @return The first position where a match has been made, or -1 if none found.
     */
    private static int indexOf(Object m, Object[] a, int length) {
    	// A null argument never matches, so remove(null) and contains(null) return false.
    	if (m != null) {    		
    		for(int i=0; i<length; i++) {
    			if (m.equals(a[i])) {
    				return i;
    			}
    		}
    	}
    	
    	return -1;
    }
    
    /** 
     * Passed an index to remove an item from a heap managed by this priority
     * queue and using the descent flag given. The removed item is replaced
     * with the last item in the heap.
     * @param index The index of the item to remove
     * @param des The descent flag of the iterator
     * @return True if the last item was replaced at the new position after removal. This
     * can be used to decide whether to decrement the cursor in the iterator functionality 
     * of the priority queue.
     */
    private boolean removeForIterator(int index, boolean des) {
    	// boolean for last returned
		boolean replacedWithLast = false;
		
		
		if (!des) {
			int last = count-1;
			if (index < last) {
				// remember the last element to see whether it moved into the removed position
				Object oldLast = heap[last];
				// Raised here, and the iterator then copies modCount, so the iterator's own
				// removal does not trip its concurrent-modification check.
				modCount++;
				removeAt(index);
				
				// This is an identity comparison. It is true only if the object that was last now
				// sits at index, meaning it filled the removed slot and was not trickled further
				// down.
				if (oldLast == heap[index]) {
					replacedWithLast = true;
				}
			}
			else if (index == last) {
				modCount++;
				removeAt(index);
			}
		}
		else {
			if (index >= 0) {
				removeAt(index);			
			}
		}
		
		return replacedWithLast;    					
    }
     
    
    /**
     * Custom deserialization method
     */
    private void readObject(java.io.ObjectInputStream s) throws java.io.IOException, ClassNotFoundException {
            // modCount is transient and restarts at 0.
            s.defaultReadObject();

            // Read in (and discard) array length
            s.readInt();

            // Sized exactly to count, so the next offer grows it. An empty deque gets a
            // zero-length array.
            this.heap = new Object[this.count];

            for (int i=0; i<count; i++)
            	this.heap[i] = s.readObject();
	}

    /**
     * Custom serialization method
     */
    private void writeObject(java.io.ObjectOutputStream s) throws java.io.IOException  {
            // Writes count and the comparator. A comparator that is not Serializable makes this
            // throw NotSerializableException. The length written next is read back and discarded.
            s.defaultWriteObject();

            // Write out array length
            s.writeInt(Math.max(2, count + 1));

            // Elements go out in array order, so the heap layout is kept on reading back.
            for (int i=0; i<count; i++)
                s.writeObject(heap[i]);

    }
    
    /**
     * Make sure that the heap is big enough for the new element to be added.
     * The size is doubled plus two spares while small, else grown by 50%;
     * near the maximum array size the requested minimum capacity decides.
     * @param minCapacity The requested minimum capacity for the heap.
     */
    private void grow(int minCapacity) {
    	// Small arrays more than double, and larger ones grow by half. For example, 11 becomes 24
    	// and 64 becomes 96. A zero-length array read back from serialization grows to 2.
    	int oldCapacity = heap.length;
    	
        // Double size if small; else grow by 50%
        int newCapacity = oldCapacity + ((oldCapacity < 64)?
        					(oldCapacity + 2):
        					(oldCapacity >> 1));
        // deal with overflow
        newCapacity = (newCapacity - (Integer.MAX_VALUE - 8) > 0) ?
            hugeCapacity(minCapacity) :
            newCapacity;
        // Arrays.copyOf pads the new slots with null, which the child checks rely on.
        heap = Arrays.copyOf(heap, newCapacity);
    }
    
    
    private static int hugeCapacity(int minCapacity) {
        // A negative minimum means count + 1 wrapped past Integer.MAX_VALUE.
        if (minCapacity < 0) // overflow
            throw new OutOfMemoryError();
        return (minCapacity > Integer.MAX_VALUE - 8) ?
            Integer.MAX_VALUE :
            Integer.MAX_VALUE - 8;
    }
    
    
    /****************************************
     * 
     * Methods from {@link Queue} interface
     * 
     ****************************************/ 
    
	/**
	 * Offer a single element to be added to the {@link PriorityDeque}. Unless otherwise
	 * defined using a comparator then compares using the respective compareTo( ) method of the Object. 
	 * <i>Does not allow for a null element to added.</i>
	 * @throws ClassCastException If the element cannot be cast to an {@link Comparable} object.
	 * @throws NullPointerException If the element is null.
	 * @param e The new added element.
	 * @return True if the element has been added to the queue.
	 */
	@SuppressWarnings("unchecked")
	public boolean offer(E e) {
		modCount++;
		
		// Throws NullPointerException for a null element before any slot is written. modCount has
		// already been raised by this point.
		e.getClass(); // implicit check for null requirement
		
		int i = count;
		// Grows only when every slot is in use. The new element then goes into slot i.
		if (i >= heap.length) {
			grow(i+1);
		}

		// increment the count
		count = ++i;

		// the first element goes straight to the root
		if (i == 1) {
			heap[0] = e;
		}
		else {
			heap[i-1] = e;
			if (this.comparator == null) {
				// The new element starts in the last used slot, i-1, and rises from there. Length
				// i covers it.
				PriorityDeque.bubbleUp(heap, i, i-1);
			}
			else {
				PriorityDeque.bubbleUp(heap, i, i-1, this.comparator);
			}
		}

		
		return true;
	}
	
    /**
     * Retrieves and removes the head of the queue, i.e. its least element.
     * @return The head element, or {@code null} if this queue is empty
     */
    public E poll() {
    	return pollFirst();
    }
    
    /**
     * Retrieves but does not remove the element at the front of the
     * queue.
     *
     * @return the next element in priority order, or {@code null} if
     *         this queue is empty
     */
    public E peek() {
    	return peekFirst();
    }

    /****************************************
     * 
     * Standard AbstractQueue Methods
     * 
     ****************************************/
	
	/**
	 * Adds a new element to the {@link PriorityDeque}, as {@code add} does. Its
	 * position is decided by the ordering of the deque.
	 * @param e The element to be inserted
	 */
	@Override
	public void addFirst(E e) {
		// Insertion position comes from the ordering alone, so addFirst and addLast both behave
		// like add.
		this.add(e);
	}

	/**
	 * Adds a new element to the {@link PriorityDeque}, as {@code add} does. Its
	 * position is decided by the ordering of the deque.
	 * @param e The element to be inserted
	 */
	@Override
	public void addLast(E e) {
		this.add(e);
	}
	
	/**
     * <p>
     * An O( n ) implementation that removes the first occurrence 
     * of the specified element from this priority deque when traversing the deque 
     * from head to tail (i.e. it searches in the order dictated by the 
     * priority deque, whose first element is the least). If 
     * the priority deque does not contain the element, it is unchanged. 
     * </p>
     *
     * @param o element to be removed from this priority deque, if present
     * @return {@code true} if this deque changed as a result of the call
     */
	@Override
	public boolean removeFirstOccurrence(Object o) {
		int target = 0;
		int i = -1;
		
		// search from the head
		while (target < count) {
			// Scans slots 0 to count-1 in array order and calls equals on the stored element. A
			// null o finds nothing.
			if (heap[target].equals(o)) {
				i = target;
				break;
			}
			target++;
		}
		
		if (i == -1) {
			return false;
		}
		else {
			// increment modifier
			modCount++;
			
			// remove at index
			removeAt(i);
			
			return true;
		}		
	}

	/**
	 * <p>
     * An O( n ) implementation that removes the first occurrence 
     * of the specified element from this priority deque when traversing the deque 
     * from tail to head. If 
     * the priority deque does not contain the element, it is unchanged. 
     * </p>
     *
     * @param o element to be removed from this priority deque, if present
     * @return {@code true} if this deque changed as a result of the call
	 */
	@Override
	public boolean removeLastOccurrence(Object o) {
		int TARGET = count-1;
		int i = -1;
		
		// search in reverse
		while (TARGET >=0) {
			// Same scan from slot count-1 down to 0.
			if (heap[TARGET].equals(o)) {
				i = TARGET;
				break;
			}
			TARGET--;			
		}
		
		if (i == -1) {
			return false;
		}
		else {
			// increment modifier
			modCount++;
			
			// remove at index
			removeAt(i);
			
			return true;
		}	
		
	}	
	
	/*
	 * @see java.util.Collection#iterator()
	 */
	@Override
	public Iterator<E> iterator() {
		return new DequeIterator(false);
	}
	
	/**
	 * Removes an element from the {@link PriorityDeque}.
	 * @param o The element to be removed
	 */
	@Override
	public boolean remove(Object o) {
		int i = PriorityDeque.indexOf(o, heap, count); // as o may be any class
		if (i == -1)
			return false;
		
		// increment modifier
		modCount++;
		
		removeAt(i);
		return true;
	}

	/**
	 * Does the {@link PriorityDeque} contain the element.
	 * @param o The element to match on
	 * @return True if the object is found.
	 */
	@Override
	public boolean contains(Object o) {
		int i = PriorityDeque.indexOf(o, heap, count); // as o may be any class

		return i != -1;
	}	

	/*
	 * @see java.util.Collection#toArray()
	 */
	@Override
	public Object[] toArray() {
		// A copy of the used slots, in heap layout rather than sorted order.
		return Arrays.copyOf(heap, count);
	}
	
	/*
	 * @see java.util.Collection#toArray(T[])
	 */
	@Override
	public <T> T[] toArray(T[] a) {
	       if (a.length < count)
	            // Make a new array of a's runtime type, but my contents:
	            return (T[]) Arrays.copyOf(heap, count, a.getClass());

	        System.arraycopy(heap, 0, a, 0, count);

	        // Following the Collection contract, the slot just after the last element is set to
	        // null when the given array is larger.
	        if (a.length > count)
	            a[count] = null;

	        return a;
	}

	/**
	 * Count the elements in the deque.
	 */
	@Override
	public int size() {
		return count;
	}

	/*
	 * @see java.util.Collection#clear()
	 */
	@Override
	public void clear() {
		modCount++;
		// Nulls every used slot so the child checks see an empty array and the elements can be
		// collected.
		for(int i=0; i<count; i++) {
			heap[i] = null;
		}

		count = 0;		
	}
    
    /****************************************
     * 
     * Methods from {@link Deque} interface
     * 
     ****************************************/
	
	/**
	 * Offers a new element to the {@link PriorityDeque}, as {@code offer} does. Its
	 * position is decided by the ordering of the deque.
	 * @param e The element to be inserted
	 */
	@Override
	public boolean offerFirst(E e) {
		// Same as offer. The end named has no effect on placement.
		return this.offer(e);
	}

	/**
	 * Offers a new element to the {@link PriorityDeque}, as {@code offer} does. Its
	 * position is decided by the ordering of the deque.
	 * @param e The element to be inserted
	 */
	@Override
	public boolean offerLast(E e) {
		return this.offer(e);
	}

	/* (non-Javadoc)
	 * @see java.util.Deque#removeFirst()
	 */
	@Override
	public E removeFirst() {
		E elem = this.pollFirst();
		
		if (elem == null)
			throw new NoSuchElementException();
		
		return elem;
	}

	/* (non-Javadoc)
	 * @see java.util.Deque#removeLast()
	 */
	@Override
	public E removeLast() {
		E elem = this.pollLast();
		
		if (elem == null)
			throw new NoSuchElementException();
		
		return elem;
	}

	/* (non-Javadoc)
	 * @see java.util.Deque#pollFirst()
	 */
	@SuppressWarnings("unchecked")
	@Override
	public E pollFirst() {
    	if (count == 0)
    		return null;
    	modCount++;
    	// Slot 0 holds the least element. removeAt refills it from the last slot and trickles that
    	// element down.
    	return (E) this.removeAt(0);
	}

	/* (non-Javadoc)
	 * @see java.util.Deque#pollLast()
	 */
	@SuppressWarnings("unchecked")
	@Override
	public E pollLast() {
    	if (count == 0)
    		return null;
    	modCount++;
    	
    	// The largest element sits at one of the root's children, on the first MAX level. With a
    	// single element maxChild returns -1, and the root itself is then removed as the largest.
    	int i = PriorityDeque.maxChild(heap, count, 0, this.comparator);
    	
        return (E) removeAt((i>0) ? i : 0);
	}

	/* (non-Javadoc)
	 * @see java.util.Deque#getFirst()
	 */
	@Override
	public E getFirst() {
		E elem = this.peekFirst();
		
		if (elem == null)
			throw new NoSuchElementException();
		
		return elem;
	}

	/* (non-Javadoc)
	 * @see java.util.Deque#getLast()
	 */
	@Override
	public E getLast() {
		E elem = this.peekLast();
		
		if (elem == null)
			throw new NoSuchElementException();
		
		return elem;
	}

	/* (non-Javadoc)
	 * @see java.util.Deque#peekFirst()
	 */
	@SuppressWarnings("unchecked")
	@Override
	public E peekFirst() {
		if (count > 0) {
			return (E)heap[0];
		}
		return null;		
	}

	/* (non-Javadoc)
	 * @see java.util.Deque#peekLast()
	 */
	@SuppressWarnings("unchecked")
	@Override
	public E peekLast() {
		if (count > 0) {
	    	// Same lookup as pollLast. With one element the child search gives -1, and the root is
	    	// returned.
	    	int i = PriorityDeque.maxChild(heap, count, 0, this.comparator);
	    	
	        return (E) heap[(i>0) ? i : 0];
		}
		return null;
	}

	/**
	 * Not supported as a priority deque is not to be used as a stack. This is
	 * not removed as required by the {@link Deque} interface.
	 * @throws UnsupportedOperationException
	 */
	@Override
	public void push(E e) {
		// Stack insertion cannot be honoured, because placement comes from the ordering only.
		throw new UnsupportedOperationException("Cannot use a priority deque as a stack");
	}

	/**
	 * Not supported as a priority deque is not to be used as a stack. This is
	 * not removed as required by the {@link Deque} interface.
	 * @throws UnsupportedOperationException
	 */
	@Override
	public E pop() {
		throw new UnsupportedOperationException("Cannot use a priority deque as a stack");
	}
	
	/**
     * Returns an iterator over the heap array in reverse index order.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Iterator<E> descendingIterator() {
		return new DequeIterator(true);
	}

    /****************************************
     * 
     * Other Methods
     * 
     ****************************************/

	/* (non-Javadoc)
	 * @see java.util.PriorityQueue#comparator()
	 */
	public Comparator<? super E> comparator() {
		// Returns null when natural ordering is in use.
		return this.comparator;
	}


}
