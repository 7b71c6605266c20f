/*
 * Holds one stop on a route: position (latitude, longitude, floor), edge id, angle, distance, tag,
 * landmark and flags for the kind of transition at the node. References to the previous and next
 * node let a route be walked as a doubly linked chain. The main constructor sets the links and
 * derives the stairs, elevator, escalator and hill flags from the transition type string, and
 * setters can change any of them later. Parcelling writes only the scalar fields and the two
 * strings, so a node rebuilt from a Parcel has no neighbours and no landmark, and every boolean
 * flag stays false.
 */
package com.dratetro.app.android.dratetro.core.routing;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import com.dratetro.base.routing.Landmark;
import com.dratetro.cps.helper.LatLong;

import org.jetbrains.annotations.Nullable;

public class RouteNode implements Parcelable, com.dratetro.base.routing.RouteNode {
	private final String transitionType;
	private int node_id_ = 0;
	private int edge_id_ = 0;
	private double angle_ = 0;
	private double distance_ = 0;
	private double lat_ = 0;
	private double lon_ = 0;
	private boolean visibleForBLE = false;
	private boolean isStairs = false;
	private boolean isElevator = false;
	private boolean isEscalator = false;
	private boolean isHill = false;
	private boolean isIntermediateDestination = false;
	private String tag_;
	/**
	 * Boxed, so the constructor or setFloor can store null, but writeToParcel unboxes it.
	 */
	private Integer floor_ = 0;

	private RouteNode prev_node_ = null;
	private RouteNode next_node_ = null;
	private Landmark landmark = null;

	public RouteNode(int node_id, RouteNode prev_node, RouteNode next_node, int edge_id, double lat, double lon,
					 Integer floor, String transitionType) {
		this.node_id_ = node_id;
		this.prev_node_ = prev_node;
		this.next_node_ = next_node;
		this.edge_id_ = edge_id;
		this.lat_ = lat;
		this.lon_ = lon;
		this.floor_ = floor;
		this.transitionType = transitionType;

		// Both "steps" and "stairs" mark stairs. Calling equals on the literal means a null
		// transitionType sets every flag to false instead of throwing.
		isStairs = "steps".equals(transitionType) || "stairs".equals(transitionType) ? true : false;
		isElevator = "elevator".equals(transitionType);
		isEscalator = "escalator".equals(transitionType);
		isHill = "hill".equals(transitionType);
	}

	/**
	 * These are return codes of describeContents, not combinable bits: a node with neither
	 * neighbour gets 4, not 1 | 2.
	 */
	public static int HAS_ALL_NODES = 0;
	public static int HAS_NO_PREVNODE = 1;
	public static int HAS_NO_NEXTNODE = 2;
	public static int HAS_NO_PREV_AND_NEXTNODE = 4;
	@SuppressLint("WrongConstant")
	@Override
	public int describeContents() {
		// The both-null case must be tested first, otherwise such a node would report
		// HAS_NO_PREVNODE.
		if (prev_node_ == null && next_node_ == null) return HAS_NO_PREV_AND_NEXTNODE;
		if (prev_node_ == null) return HAS_NO_PREVNODE;
		if (next_node_ == null) return HAS_NO_NEXTNODE;
		return HAS_ALL_NODES;
	}

	@Override
	public double getAngle() {
		return this.angle_;
	}

	public double getDistance() {
		return this.distance_;
	}

	public int getEdge_id() {
		return this.edge_id_;
	}

    @Override
    public Integer getFloor() {
        return this.floor_;
    }

    public double getLat() {
		return this.lat_;
	}

	@Override
	public double getLatitude() {
		return this.lat_;
	}

	public double getLon() {
		return this.lon_;
	}

	@Override
    public double getLongitude() {
		return this.lon_;
	}

	public RouteNode getNext_node() {
		return this.next_node_;
	}

	public int getNode_id() {
		return this.node_id_;
	}

	/**
	 * Builds a new LatLong on every call from the plain fields, so changing the returned object
	 * does not move the node.
	 */
	public LatLong getPosition() {
		return new LatLong(this.lat_, this.lon_);
	}

	public RouteNode getPrev_node() {
		return this.prev_node_;
	}

	public String getTag() {
		return this.tag_;
	}

	public String getTransitionType() {
		return transitionType;
	}

	public boolean isElevator() {
		return isElevator;
	}

	public boolean isEscalator() {
		return isEscalator;
	}

	public boolean isHill() {
		return isHill;
	}

	public boolean isIntermediateDestination() {
		return isIntermediateDestination;
	}

	public boolean isStairs() {
		return isStairs;
	}

	public boolean isVisibleForBLE() {
		return visibleForBLE;
	}

	public void setAngle(double angle) {
		// Java's % keeps the sign of the dividend: 370 becomes 10, 720 becomes 0 and -30 stays
		// -30, so the stored angle lies between -360 and 360, exclusive.
		this.angle_ = angle % 360;
	}

	public void setDistance(double distance) {
		this.distance_ = distance;
	}

	public void setEdge_id(int edge_id) {
		this.edge_id_ = edge_id;
	}

	public void setElevator(boolean isElevator) {
		this.isElevator = isElevator;
	}

	public void setEscalator(boolean isEscalator) {
		this.isEscalator = isEscalator;
	}

	public void setFloor(Integer floor_) {
		this.floor_ = floor_;
	}

	public void setHill(boolean hill) {
		isHill = hill;
	}

	public void setIntermediateDestination(boolean intermediateDestination) {
		isIntermediateDestination = intermediateDestination;
	}

	@Override
	public void setLandMark(@Nullable Landmark landMark) {
		this.landmark = landMark;
	}

	public void setLat(double lat) {
		this.lat_ = lat;
	}

	public void setLon(double lon) {
		this.lon_ = lon;
	}

	public void setNext_node(RouteNode next_node) {
		this.next_node_ = next_node;
	}

	public void setNode_id(int node_id) {
		this.node_id_ = node_id;
	}

	public void setPosition(LatLong newPosition) {
		this.lat_ = newPosition.latitude;
		this.lon_ = newPosition.longitude;
	}

	public void setPrev_node(RouteNode prev_node) {
		this.prev_node_ = prev_node;
	}

    public void setStairs(boolean isStairs) {
        this.isStairs = isStairs;
    }

	public void setTag(String tag) {
		this.tag_ = tag;
	}

	public void setVisibleForBLE(boolean visibleForBLE) {
		this.visibleForBLE = visibleForBLE;
	}

	@Override
	public String toString() {
		// A missing neighbour yields an empty id, e.g. "node_id {5} next_id {6} prev_id {}".
		String prev = "";
		if (prev_node_ != null) {
			prev += prev_node_.getNode_id();
		}
		String next = "";
		if (next_node_ != null) {
			next += next_node_.getNode_id();
		}
		return "node_id {" + this.getNode_id() + "} next_id {" + next + "} prev_id {" + prev + "}";
	}


	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the reads in RouteNode(Parcel) exactly, since a Parcel
		// carries no field names.
		out.writeInt(this.node_id_);
		out.writeInt(this.edge_id_);
		out.writeDouble(this.lat_);
		out.writeDouble(this.lon_);
		// Unboxes floor_, so a null floor throws NullPointerException here.
		out.writeInt(this.floor_);
		out.writeDouble(this.angle_);
		out.writeDouble(this.distance_);
		out.writeString(this.tag_);
		out.writeString(this.transitionType);
	}

	public RouteNode(Parcel in) {
		setNode_id(in.readInt());
		setEdge_id(in.readInt());
		setLat(in.readDouble());
		setLon(in.readDouble());
		setFloor(in.readInt());
		// Goes through setAngle, which applies % 360 again; the written value was already reduced,
		// so it comes back unchanged.
		setAngle(in.readDouble());
		setDistance(in.readDouble());
		setTag(in.readString());
		// transitionType is final and has no setter, so it is assigned directly.
		this.transitionType = in.readString();
	}

	public static final Parcelable.Creator<RouteNode> CREATOR = new Parcelable.Creator<RouteNode>() {
		@Override
		public RouteNode createFromParcel(Parcel in) {
			return new RouteNode(in);
		}
		@Override
		public RouteNode[] newArray(int size) {
			return new RouteNode[size];
		}
	};

}
