package com.dratetro.app.android.dratetro.core.routing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * This class runs the Dijkstra algorithm.
 * <p/>
 * "Dijkstras algorithm is a graph algorithm that finds the shortest path from a
 * source vertex to a target or all other vertices in a weighted graph."
 */
public class Dijkstra {

    private final ArrayList<Edge> edges;
    // with which vertices has the current vertex been updated
    private Map<Node, Node> previous;
    private Map<Node, Double> distances;
    private Set<Node> queue;
    private Set<Node> settled;
    private Node target = null;
    private Node start = null;

    /**
     * Dijkstra
     *
     * @param graph Graph to be processed by Dijkstra
     */
    public Dijkstra(Graph graph) {
        // The edge list is copied, and start and target are read once. Later changes to the graph
        // do not affect this instance.
        this.edges = new ArrayList<Edge>(graph.getEdges());
        this.start = graph.getStart();
        this.target = graph.getTarget();
    }

    /**
     * relax the edges of the current node
     *
     * @param node Node whose outgoing edges are relaxed
     */
    private void relax(Node node) {

        // find outgoing edges of the current node
        ArrayList<Node> neighbours = getNeighbors(node);

        // check the cost to every neighbor of the current vertex
        for (Node destination : neighbours) {

            // if lowest cost to destination is more than cost from current to destination plus cost to current
            if (getDistance(destination) > getDistance(node) + edgeWeight(node, destination)) {

                // the cost to the next vertex is the cost to the current plus the actual edge weight
                distances.put(destination, getDistance(node) + edgeWeight(node, destination));

                // keep the path to the current vertex
                previous.put(destination, node);

                // add destination to queue for further updates
                queue.add(destination);
            }
        }
    }

    /**
     * Lookup the weight of an edge between two given vertices.
     *
     * @param source      source vertex
     * @param destination destination vertex
     * @return weight of the edge between the two vertices
     */
    private double edgeWeight(Node source, Node destination) {

        // Linear scan per lookup. With several edges for the same pair, the first one listed wins,
        // not the lightest.
        for (Edge edge : edges) {
            if (edge.getSource().equals(source) && edge.getDestination().equals(destination)) {
                return edge.getWeight();
            }
        }
        return Integer.MAX_VALUE;// only that routing between 2 nodes is impossible

    }

    /**
     * Lookup the vertex in the queue with the minimum distance from source to it
     *
     * @param nodes Nodes
     * @return vertex with the minimum distance
     */
    private Node extractMin(Set<Node> nodes) {
        Node minNode = null;

        // Ties keep the first node in HashSet iteration order, which is unspecified.
        for (Node node : nodes) {
            if (minNode == null) {
                minNode = node;
            } else if (getDistance(node) < getDistance(minNode)) {
                minNode = node;
            }
        }

        return minNode;
    }

    /**
     * Find all outgoing edges
     *
     * @param node Current node
     * @return List of <code>Node</code>s reachable from current node
     */
    private ArrayList<Node> getNeighbors(Node node) {
        ArrayList<Node> neighbors = new ArrayList<Node>();

        for (Edge edge : edges) {
            if (edge.getSource().equals(node) && !settled.contains(edge.getDestination())) {
                neighbors.add(edge.getDestination());
            }
        }

        return neighbors;
    }

    /**
     * Get distance form the vertex source to this node
     *
     * @param destination Vertex
     * @return Distance to source vertex
     */
    private double getDistance(Node destination) {
        Double d = distances.get(destination);

        if (null == d) {
            // Unreached nodes count as infinitely far, so any real path improves on them.
            return Double.MAX_VALUE;
        }
        return d;
    }

    /**
     * Calculate shortest path
     *
     * @return List of <code>Node</code>s traversed on the calculated shortest path, <code>null</code> if no valid path exists
     */
    public LinkedList<Node> getPath() {
        // run() must be called first, otherwise previous is still null.
        LinkedList<Node> path = new LinkedList<Node>();
        Node step = target;

        // check if a path exists
        if (null == previous.get(step)) {
            return null;
        }

        // add the predecessor as long as an edge exists to start
        while (null != previous.get(step)) {
            step = previous.get(step);
            path.add(step);
        }
        // With C←B←A and target C, the loop collects B, A. Reversing gives A, B, and appending the
        // target gives A, B, C.
        Collections.reverse(path);

        if (path.size() > 0) {
            // DESTINATION NODE IS NOT IN THE PATH YET
            path.add(target);
        }

        return path;
    }

    /**
     * Generate all shortest paths. Params start and target should be set already.
     */
    public void run() {

        this.settled = new HashSet<Node>();// nodes which have their shortest path from start
        this.queue = new HashSet<Node>();// nodes which have yet to be updated
        distances = new HashMap<Node, Double>();// distance form the start node to key
        previous = new HashMap<Node, Node>();// predecessor on the path from the start node to key

        distances.put(start, 0.0);// start has distance/cost zero from itself
        queue.add(start);// breadth-first, start is the first one for an update

        // With an unreachable target, this runs until every reachable node is settled.
        while (queue.size() > 0) {

            // Always process node with lowest cost from start as it is the only one with a given, final cost from source
            Node node = extractMin(queue);
            settled.add(node);// store the node, its cost will not change anymore
            queue.remove(node);// node is getting update at the moment

            // now relax/update each among the found edges between node and its neighbors
            relax(node);

            // stop once the target has been settled
            if (node.equals(target)) {
                // After the early stop, only the path to target is final. Distances of unsettled
                // nodes may still shrink.
                break;
            }
        }
    }
}
