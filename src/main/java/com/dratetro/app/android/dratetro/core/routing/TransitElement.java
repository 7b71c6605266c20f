/*
 * Records, for one relation number, which node serves each floor, in a SparseIntArray keyed by
 * floor, plus one position. Elements sort by how many floors they cover, most first.
 */
package com.dratetro.app.android.dratetro.core.routing;

import android.util.SparseIntArray;

import com.dratetro.cps.helper.LatLong;

public class TransitElement implements Comparable<TransitElement> {
	private int relationNo;
	private SparseIntArray nodesAndFloors;
	private LatLong latLong;

	public TransitElement(int relationNo) {
		this.relationNo = relationNo;
		nodesAndFloors = new SparseIntArray();
	}

	public void addTransition(int floor, int node){
		// An existing floor's node is replaced, so each floor maps to one node.
		nodesAndFloors.append(floor, node);
	}

	public boolean containsFloor(int floor){
		if(nodesAndFloors.indexOfKey(floor) >= 0){
			return true;
		}
		return false;
	}

	/**
	 * pos is an index into the floor-sorted keys, from 0 to size() - 1, not a floor.
	 */
	public Integer getFloor(int pos){
		return nodesAndFloors.keyAt(pos);
	}

	public LatLong getLatLong() {
		return latLong;
	}

	public Integer getNodeId(int floor){
		// Returns 0 for a floor that was never added, because SparseIntArray.get defaults to 0.
		return nodesAndFloors.get(floor);
	}

	public SparseIntArray getNodesAndFloors() {
		return nodesAndFloors;
	}

	public int getRelationNo() {
		return relationNo;
	}

	public void setRelationNo(int relationNo) {
		this.relationNo = relationNo;
	}

	public int size(){
		return nodesAndFloors.size();
	}

	public void addTransition(int floor, int node, LatLong latlong) {
		nodesAndFloors.append(floor, node);
		// latLong stays null until this overload is called, and each call overwrites it.
		latLong = latlong;
	}

	@Override
	public int compareTo(TransitElement t) {
        // Reversed order: an element with 3 floors sorts before one with 2.
        if (size() > t.size()) {
            return -1;
        } else if (size() < t.size()) {
            return 1;
		}
		return 0;
    }
    
}
