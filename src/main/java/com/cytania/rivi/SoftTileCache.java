package com.cytania.rivi;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Hashtable;

/**
   Images are kept as SoftReference in Hashtable. 
   To make them more persistent the last protectedCount tiles are 
   stored in ArrayList also.
*/
class SoftTileCache {

	private int width, height;
	private int protectedCount = 10;
	private Hashtable ht;
	private ArrayList ring;

	public SoftTileCache(int width, int height) {
		ht = new Hashtable();
		ring = new ArrayList(protectedCount);
		this.width = width;
		this.height = height;
	}

	public int getProtectedCount() {
		return protectedCount;
	}

	/**
	 * A lower count takes effect gradually, because each put drops at most one old entry from the
	 * ring.
	 */
	public void setProtectedCount(int protectedCount) {
		this.protectedCount = protectedCount;
	}

	public Object get(int x, int y) {
		// Keys are row-major, so x must stay below width. With width 4, both (4,0) and (0,1) map
		// to key 4.
		Integer key = new Integer(y * width + x);
		SoftReference ref = (SoftReference)ht.get(key);
		if(ref != null){
			return ref.get();
		}
		return null;
	}

	public void put(int x, int y, Object o) {
		// Strong references to the most recent puts keep those tiles reachable, so their soft
		// references are not cleared. The oldest is dropped first.
		ring.add(o);
		if(ring.size() > protectedCount){
			ring.remove(0);
		}
		Integer key = new Integer(y * width + x);
		ht.put(key, new KSoftReference(this, o, key));
	}

	public Object remove(int x, int y) {
		Integer key = new Integer(y * width + x);
		return ht.remove(key);
	}

	public void clear() {
		ht = new Hashtable();
		ring.clear();
	}

	public boolean contains(int x, int y) {
		Integer key = new Integer(y * width + x);
		SoftReference ref = (SoftReference)ht.get(key);
		// An entry whose referent has been cleared counts as absent, so the tile gets stored
		// again.
		return ref != null && ref.get() != null;
	}

	private static class KSoftReference extends SoftReference{
		
		private Integer key;
		private final SoftTileCache owner;
		
		private KSoftReference(SoftTileCache owner, Object o, Integer key) {
			super(o);
			this.owner = owner;
			this.key = key;
		}

		/**
		 * Removes this entry from the owner's table once the reference object itself is finalized.
		 * A newer entry under the same key, put after a clear or a cleared referent, stays.
		 */
		protected void finalize() throws Throwable {
			super.finalize();
			if(key != null){
				owner.ht.remove(key, this);
				key = null;
			}
		}
	}
}
