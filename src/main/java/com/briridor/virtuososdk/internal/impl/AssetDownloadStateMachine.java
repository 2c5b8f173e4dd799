package com.briridor.virtuososdk.internal.impl;

import android.util.SparseArray;
import android.util.SparseIntArray;

/**
 * Wrapper class used to redirect any status updates based on current engine download status.
 * 
 *	A given status update may not be sensible within the context of the current download status
 * of an asset. In this case the update could be ignored or replaced with another update based on those
 * same criteria. This class provides the logic to handle any such (perhaps malformed, corrupted, tardy etc.) updates.
 *
 */
public class AssetDownloadStateMachine {

	/**
	 * Sentinel returned instead of a status; callers must compare against it and skip the update.
	 */
	public static int DO_NOT_COMMIT_CHANGE = Integer.MIN_VALUE;
	
	/**
	 * Each table maps a current status to a SparseIntArray keyed by the requested status.
	 */
	private static SparseArray overrideTransitions;
	private static SparseArray allowedTransitions;
	private static SparseArray parserTransitions;
	
	/**
	 * Lazy instantiation for the state tables which consist of nested SparseIntArrays
	 */
	private static void initTables()
	{
		overrideTransitions = new SparseArray();
		allowedTransitions = new SparseArray();
		parserTransitions = new SparseArray();
		
        // From -1, requests for 10, 1 or 9 become -2, and a request for -2 itself is dropped.
        SparseIntArray transition = new SparseIntArray();
        transition.put(10, -2);
        transition.put(1, -2);
        transition.put(9, -2);
        transition.put(-2, DO_NOT_COMMIT_CHANGE);
        overrideTransitions.put(-1, transition);
      
        // only the statuses listed here may follow the keyed status
        transition = new SparseIntArray();
        // The value 1 only marks a status as allowed; any status not listed reads back as 0 and is
        // rejected in verifyUpdate, so entries here must stay non-zero.
        transition.put(-3, 1);
        transition.put(21, 1);
        transition.put(20, 1);
        transition.put(0, 1);
        transition.put(1, 1);
        transition.put(-1, 1);
        transition.put(13, 1);
        transition.put(14, 1);
        transition.put(17, 1);
        transition.put(16, 1);
        transition.put(12, 1);
        transition.put(19, 1);
        transition.put(15, 1);
        allowedTransitions.put(-2, transition);
        
        transition = new SparseIntArray();
        transition.put(-1, DO_NOT_COMMIT_CHANGE);
        transition.put(2, DO_NOT_COMMIT_CHANGE);
        overrideTransitions.put(19, transition);
        
        // 20 and 21 share this one array, so a change applies to both states.
        transition = new SparseIntArray();
        transition.put(-3, 1);
        transition.put(20, 1);
        transition.put(21, 1);
        allowedTransitions.put(20, transition);
        allowedTransitions.put(21, transition);
        
        transition = new SparseIntArray();
        transition.put(-1, DO_NOT_COMMIT_CHANGE);
        transition.put(-2, DO_NOT_COMMIT_CHANGE);
        transition.put(21, DO_NOT_COMMIT_CHANGE);
        transition.put(20, DO_NOT_COMMIT_CHANGE);
        
        overrideTransitions.put(2, transition);
        
        transition = new SparseIntArray();
        // From 1, a request for -1 is redirected to 2.
        transition.put(-1, 2);
        transition.put(-2, DO_NOT_COMMIT_CHANGE);
        transition.put(-3, DO_NOT_COMMIT_CHANGE);
        overrideTransitions.put(1, transition);
        
        // One shared array for all these states; each redirects a request for -1 to 2.
        transition = new SparseIntArray();
        transition.put(-1, 2);
        overrideTransitions.put(3, transition);
        overrideTransitions.put(4, transition);
        overrideTransitions.put(5, transition);
        overrideTransitions.put(6, transition);
        overrideTransitions.put(7, transition);
        overrideTransitions.put(15, transition);
        overrideTransitions.put(9, transition);
        overrideTransitions.put(16, transition);
        overrideTransitions.put(18, transition);
        overrideTransitions.put(13, transition);
        overrideTransitions.put(12, transition);
        
        // parser updates that are disallowed from these states
        transition = new SparseIntArray();
        transition.put(1, DO_NOT_COMMIT_CHANGE);
        transition.put(2, DO_NOT_COMMIT_CHANGE);
        transition.put(-2, DO_NOT_COMMIT_CHANGE);
        transition.put(-3, DO_NOT_COMMIT_CHANGE);
        parserTransitions.put(3, transition);
        parserTransitions.put(4, transition);
        parserTransitions.put(5, transition);
        parserTransitions.put(6, transition);
        parserTransitions.put(7, transition);
        parserTransitions.put(11, transition);
        parserTransitions.put(12, transition);
        parserTransitions.put(13, transition);
        parserTransitions.put(14, transition);
        parserTransitions.put(15, transition);
        parserTransitions.put(17, transition);
        parserTransitions.put(16, transition);
        parserTransitions.put(18, transition);
        parserTransitions.put(19, transition);
        
	}
	
	
	/**
	 * Update the new status incase we need to re-route it or disallow it
	 * @param currentStatus the current download status
	 * @param newStatus the status the parser wants to set
	 * @return the newStatus or an internal redirection (must check for DO_NOT_COMMIT_CHANGE reference).
	 * It is up to the caller to stop processing requests in this case.
	 */
	public static int verifyParserUpdate(int currentStatus, int newStatus)
	{
		// The parser table is applied last and wins. Example: current 3, new 1: verifyUpdate
		// returns 1 (3 has no allowed table and its override only maps -1), then the parser table
		// turns it into DO_NOT_COMMIT_CHANGE.
		int result = verifyUpdate(currentStatus, newStatus);
		SparseIntArray nested = (SparseIntArray)parserTransitions.get(currentStatus);
		if(nested != null)
		{
			// Integer.MAX_VALUE marks a missing entry because no table stores that value.
			int redirect = nested.get(newStatus, Integer.MAX_VALUE);
			if(redirect != Integer.MAX_VALUE)
			{
				result = redirect;
			}
		}
		return result;

	}

	/**
	 * Update the new status incase we need to re-route it or disallow it
	 * @param currentStatus the current download status
	 * @param newStatus the status to set
	 * @return the newStatus or an internal redirection (must check for DO_NOT_COMMIT_CHANGE reference).
	 * It is up to the caller to stop processing requests in this case.
	 */
	public static int verifyUpdate(int currentStatus, int newStatus)
	{
		// Tables are built on first use; verifyParserUpdate depends on this call running before it
		// reads parserTransitions.
		if(overrideTransitions == null)
			initTables();
		
		int result = newStatus;
		
		SparseIntArray nested = (SparseIntArray)allowedTransitions.get(currentStatus);
		if(nested != null)
		{
			// get() returns 0 for an absent key, which is why allowed entries store 1.
			if (nested.get(newStatus) == 0){
				result = DO_NOT_COMMIT_CHANGE;
			}
		}
		
		// The override runs after the allowed check and can replace its result. Example: current
		// -1, new 10 gives -2.
		nested = (SparseIntArray)overrideTransitions.get(currentStatus);
		if(nested != null)
		{
			int redirect = nested.get(newStatus, Integer.MAX_VALUE);
			if(redirect != Integer.MAX_VALUE)
			{
				result = redirect;
			}
		}
		
		return result;
	}
}
