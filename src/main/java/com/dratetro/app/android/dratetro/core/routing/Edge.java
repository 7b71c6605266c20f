/*
 * Immutable directed edge from source to destination with a weight; Dijkstra matches edges by
 * source and destination and reads the weight. toString prints both nodes separated by a space and
 * omits the weight.
 */
package com.dratetro.app.android.dratetro.core.routing;

public class Edge {

    private final double weight;
    private final Node source;
    private final Node destination;


    public Edge(Node source, Node destination, double weight) {
        this.source = source;
        this.destination = destination;
        this.weight = weight;
    }

    public Node getDestination() {
        return destination;
    }

    public Node getSource() {
        return source;
    }

    public double getWeight() {
        return weight;
    }

    @Override
    public String toString() {
        return source + " " + destination;
    }

}
