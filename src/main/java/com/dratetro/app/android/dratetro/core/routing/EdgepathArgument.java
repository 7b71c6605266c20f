/*
 * Holds one step of an edge path as read-only values: the node, its edge, the neighbouring node
 * ids, its position, floor and type.
 */
package com.dratetro.app.android.dratetro.core.routing;

public class EdgepathArgument {
    private Integer nodeId, edgeId, prevNodeId, nextNodeId, floor;
    private String type;
    /**
     * The coordinates are primitives and so are never null, unlike the boxed id and floor fields.
     */
    private double lat, lon;

    public EdgepathArgument(Integer node_id, Integer edge_id, Integer prevnode_id, Integer nextnode_id, double lat, double lon, Integer floor, String type) {

        nodeId = node_id;
        edgeId = edge_id;
        prevNodeId = prevnode_id;
        nextNodeId = nextnode_id;
        this.lat = lat;
        this.lon = lon;
        this.floor = floor;
        this.type = type;
    }

    public Integer getEdge_id() {
        return edgeId;
    }

    public Integer getFloor() {
        return floor;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public Integer getNextnode_id() {
        return nextNodeId;
    }

    public Integer getNode_id() {
        return nodeId;
    }

    public Integer getPrevnode_id() {
        return prevNodeId;
    }

    public String getType() {
        return type;
    }
}
