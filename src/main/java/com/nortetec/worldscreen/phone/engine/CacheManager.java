/*
 * Keeps an in-memory map of magazine database wrappers keyed by their ItemId, which callers fill,
 * extend, query and prune. The map is created lazily by the set and add methods and stays null
 * until one of them runs, so every reader treats null as an empty cache. Read progress from an
 * OpenMagazineInfo is written straight into the cached wrapper objects rather than into copies.
 */
package com.nortetec.worldscreen.phone.engine;

import com.nortetec.worldscreen.phone.engine.data.OpenMagazineInfo;
import com.nortetec.worldscreen.phone.engine.database.MagazineDbWarpper;
import com.nortetec.worldscreen.phone.provider.MagazineContent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheManager {
	/**
	 * Keys are ItemId, so adding a second wrapper with the same ItemId replaces the first.
	 */
	private ConcurrentHashMap<Integer, MagazineDbWarpper> mMagazineDbWarpperListCache = null;

	/**
	 * Clearing instead of allocating reuses the same map; a null list leaves the cache empty
	 * rather than null.
	 */
	public void setMagazineDbWarpperListCache(List<MagazineDbWarpper> tempList) {
		if (mMagazineDbWarpperListCache != null)
			mMagazineDbWarpperListCache.clear();
		else
			mMagazineDbWarpperListCache = new ConcurrentHashMap<Integer, MagazineDbWarpper>();

		if (tempList != null)
			for (MagazineDbWarpper mi : tempList)
				if (mi != null)
					mMagazineDbWarpperListCache.put(mi.ItemId, mi);
	}

	/**
	 * Changes the shared cached object in place, so every holder of that wrapper sees it; items
	 * not cached are ignored.
	 */
	public void updateMagazineOpenInfo(OpenMagazineInfo omi) {
		if (omi != null) {
			MagazineDbWarpper mi = this.getMagazineDbWarpper(omi.getItemId());
			if (mi != null) {
				mi.lastReadPosition = omi.getChapterId();
				mi.lastReadTime = omi.getOpenTime();
			}
		}
	}

	public void removeMagazineDbWarpperListCache(List<MagazineDbWarpper> tempList) {
		if (tempList != null)
			for (MagazineDbWarpper mi : tempList)
				this.removeMagazineDbWarpper(mi);
	}

	/**
	 * Removes by ItemId, so a different wrapper object with the same id is removed too.
	 */
	public void removeMagazineDbWarpper(MagazineDbWarpper temp) {
		if (temp != null && mMagazineDbWarpperListCache != null)
			mMagazineDbWarpperListCache.remove(temp.ItemId);
	}

	public void addMagazineDbWarpper(MagazineDbWarpper temp) {
		if (mMagazineDbWarpperListCache == null)
			mMagazineDbWarpperListCache = new ConcurrentHashMap<Integer, MagazineDbWarpper>();

		if (temp != null)
			mMagazineDbWarpperListCache.put(temp.ItemId, temp);
	}

	public void addMagazineDbWarpperListCache(List<MagazineDbWarpper> tempList) {
		if (mMagazineDbWarpperListCache == null)
			mMagazineDbWarpperListCache = new ConcurrentHashMap<Integer, MagazineDbWarpper>();

		if (tempList != null)
			for (MagazineDbWarpper mi : tempList)
				if (mi != null)
					mMagazineDbWarpperListCache.put(mi.ItemId, mi);
	}

	/**
	 * Matches on ItemId only, not on object identity.
	 */
	public boolean isExistThisMagazineDbWarpper(MagazineDbWarpper temp) {
		if (mMagazineDbWarpperListCache == null ||temp==null)
			return false;
		if (mMagazineDbWarpperListCache.containsKey(temp.ItemId))
			return true;
		
		return false;
	}

	/**
	 * Returns null, not an empty list, when nothing is cached; the list is new but its elements
	 * are the cached objects, in map iteration order.
	 */
	public List<MagazineDbWarpper> getMagazineDbWarpperList() {
		List<MagazineDbWarpper> rtn = null;
		if (mMagazineDbWarpperListCache != null) {
			Collection<MagazineDbWarpper> temp = mMagazineDbWarpperListCache.values();
			if (temp != null && !temp.isEmpty()) {
				rtn = new ArrayList<MagazineDbWarpper>();
				Iterator<MagazineDbWarpper> it = temp.iterator();
				while (it.hasNext()) {
					MagazineDbWarpper info = it.next();
					rtn.add(info);
				}
			}
		}
		return rtn;
	}

	/**
	 * Null both when the cache was never created and when the id is absent.
	 */
	public MagazineDbWarpper getMagazineDbWarpper(int itemId) {
		if (mMagazineDbWarpperListCache == null)
			return null;
		return mMagazineDbWarpperListCache.get(itemId);
	}

	public void clearAllCache() {
		
	}

	// flag true: drop only entries whose state is 0; false: drop everything
	public void clearMagazineDbWarpperCache(boolean flag) {
		if (mMagazineDbWarpperListCache == null)
			return;
		if (flag) {
			// Removing through the entry iterator is allowed on a ConcurrentHashMap while
			// iterating.
			Iterator<Map.Entry<Integer, MagazineDbWarpper>> it = mMagazineDbWarpperListCache.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Integer, MagazineDbWarpper> entry = it.next();
				MagazineDbWarpper mi = entry.getValue();
				if (mi.state == MagazineContent.Magazine.STATE_DOWNLOAD_INIT)
					it.remove();
			}
		} else {
			mMagazineDbWarpperListCache.clear();
		}
	}
}
