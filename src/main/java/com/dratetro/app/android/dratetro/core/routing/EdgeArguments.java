/*
 * Holds a pair of edge ids set once at construction; either may be null because both are boxed
 * Integers.
 */
package com.dratetro.app.android.dratetro.core.routing;

public class EdgeArguments {
    private Integer edge1Id, edge2Id;

    public EdgeArguments(Integer edge1_id, Integer edge2_id) {

        edge1Id = edge1_id;
        edge2Id = edge2_id;
    }
    public Integer getEdge1_id() {
        return edge1Id;
    }

    public Integer getEdge2_id() {
        return edge2Id;
    }
}
