package com.dratetro.app.android.dratetro.core.routing;

import java.util.LinkedList;

/**
 * Weighted graph with a start and a target node for the shortest path search.
 */
public class Graph {

    /**
     * Start node for Dijkstra in <code>Graph</code>
     */
    private Node start = null;

    /**
     * Target node for Dijkstra in <code>Graph</code>
     */
    private Node target = null;
    /**
     * Null until setGraph; building a Dijkstra before that fails when it copies the edges.
     */
    private LinkedList<Edge> edges;


    public LinkedList<Edge> getEdges() {
        return edges;
    }


    public Node getStart() {
        return this.start;
    }

    public Node getTarget() {
        return this.target;
    }

    /**
     * Stores the given list itself. Dijkstra copies it when constructed.
     */
    public void setGraph(LinkedList<Edge> edges) {
        this.edges = edges;
    }

    /**
     * @param start Start node for Dijkstra in Graph
     */
    public void setStart(Node start) {
        this.start = start;
    }

    /**
     * @param target Target node for Dijkstra in Graph
     */
    public void setTarget(Node target) {
        this.target = target;
    }
}
