package com.dratetro.app.android.dratetro.core.routing;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.dratetro.app.android.dratetro.core.DratetroManager;
import com.dratetro.app.android.dratetro.core.Utils;
import com.dratetro.app.android.dratetro.core.cache.DataHub;
import com.dratetro.app.android.dratetro.core.cache.DataHubRoutingController;
import com.dratetro.base.routing.Landmarks;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.helper.LatLongUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Route represents a route to a destination with all the route details
 */
@SuppressWarnings("unchecked")
public class Route {
    private static final Logger logger = LoggerFactory.getLogger(Route.class);
    SparseArray<Integer[]> edgePathsByStep;
    SparseIntArray sourceIndices;
    SparseIntArray targetIndices;
    /**
     * Thresholds in degrees and metres for merging nearly straight nodes in buildRouteArray.
     */
    private final double straightAngleMax = 12;
    private final double straightAngleMin = -12;
    private final double sharpAngleMax = 15;
    private final double sharpAngleMin = -15;
    private final double segmentDistanceLimit = 300;
    private long buildingId = 0;
    private LinkedList<RouteNode> routeNodes = null;
    private int routeId;
    private int sequenceNumber = 0;
    private boolean routeFailed = false;
    /**
     * -1 is passed to the graph lookup until setRoutingFlavorId is called.
     */
    private Integer routingFlavorId = -1;
    private DataHubRoutingController routingController;

    /**
     * A Route instance represents a route to a destination
     *
     * @param applicationContext An instance of the context
     * @param buildingId         the building id the route is in
     * @throws NullPointerException
     * @throws IOException
     */
    public Route(DratetroManager dratetroManager, Context applicationContext, long buildingId) throws NullPointerException, IOException {
        // These stay null until runDijkstraSearch creates fresh containers for each search.
        edgePathsByStep = null;
        sourceIndices = null;
        targetIndices = null;
        this.buildingId = buildingId;
        DataHub dh = DataHub.getDataHub(applicationContext);
        routingController = new DataHubRoutingController(dh.getCacheDatabase());
    }

    /**
     * Prepare a list of route nodes for the edge path
     *
     * @param edgePath     the edge path which contains the node ids
     * @param step         current index of the edge path currently checked
     * @param currentFloor the floor of the current node
     * @return a list of route nodes
     */
    private LinkedList<RouteNode> buildRouteNodes(Integer[] edgePath, int step, int currentFloor) {
        LinkedList<RouteNode> nodes = new LinkedList<>();
        LinkedList<Integer> prevNodeList = new LinkedList<>();
        LinkedList<Integer> nextNodeList = new LinkedList<>();
        EdgepathArgument[] epl = getEdgepathArguments(edgePath[step]);
        logger.trace("step is = {} epl = {}", step, edgePath.length);
        if (epl.length > 0) {
            for (int i = 0; i < epl.length; i++) {
                if (epl[i].getFloor() != null) {
                    currentFloor = epl[i].getFloor();
                }
                nodes.add(new RouteNode(epl[i].getNode_id(), null, null, epl[i].getEdge_id(), epl[i].getLat(), epl[i].getLon(), currentFloor, epl[i].getType()));
                prevNodeList.add(epl[i].getPrevnode_id());
                nextNodeList.add(epl[i].getNextnode_id());
            }
            for (int i = 0; i < nodes.size(); i++) {
                // A link id of 0 means no link. Links resolve only among the nodes of the same
                // step.
                if (prevNodeList.get(i) != 0) {
                    linkPrevNode(nodes.get(i), nodes.get(indexOfNodeId(nodes, prevNodeList.get(i))));
                }
                if (nextNodeList.get(i) != 0) {
                    linkNextNode(nodes.get(i), nodes.get(indexOfNodeId(nodes, nextNodeList.get(i))));
                }
            }
            if (step + 1 < edgePath.length)
                for (RouteNode route : buildRouteNodes(edgePath, step + 1, currentFloor)) {
                    nodes.add(route);
                }
        }
        else {
            return null;
        }
        return nodes;
    }

    /**
     * Compute angles and distances for each node in the input node list
     *
     * @param nodes the input node list
     * @return the input node list enriched with all information
     */
    private LinkedList<RouteNode> computeAnglesAndDistances(LinkedList<RouteNode> nodes) {
        // Loops are cut before angles are computed, so a revisited node cannot produce a turn back
        // onto itself.
        removeLoops(nodes);
        int c = 0, angle = -361, last_angle = -361;
        for (RouteNode n : nodes) {
            if (c > 0) {
                // This is the heading of the segment from node c-1 to node c, because bearing()
                // returns the direction from its second point to its first. -361 marks that no
                // earlier heading exists yet.
                angle = (int) bearing(n.getLon(), n.getLat(), nodes.get(c - 1).getLon(), nodes.get(c - 1).getLat());
                if (last_angle != -361) {
                    int delta = 0;
                    // This is the turn at node c-1, clockwise in [0, 360). Example: a heading of
                    // 350 followed by 20 gives mod(-330, 360) = 30. The first and last nodes get
                    // no angle.
                    delta = mod(angle - last_angle, 360);
                    nodes.get(c - 1).setAngle(delta);
                }
            }
            if (c < nodes.size() - 1) {
                // This is the rounded distance in metres to the next node. The last node gets
                // none.
                nodes.get(c).setDistance(Math.round(haversineDistance(n.getLon(), n.getLat(), nodes.get(c + 1).getLon(), nodes.get(c + 1).getLat())));
            }
            last_angle = angle;
            c++;
        }
        return nodes;
    }

    /**
     * Get the number of the node in the node list
     *
     * @param nodeList the input node list
     * @param id       the node id to be searched for
     * @return the node number
     */
    private int indexOfNodeId(LinkedList<RouteNode> nodeList, int id) {
        int index = 0;
        for (RouteNode n : nodeList) {
            if (n.getNode_id() == id) {
                return index;
            }
            index++;
        }
        return 0;
    }

    /**
     * Set the previous node of a node
     *
     * @param curr_node current node
     * @param prev_node previous node
     */
    private void linkPrevNode(RouteNode curr_node, RouteNode prev_node) {
        curr_node.setPrev_node(prev_node);
    }

    /**
     * Set the next node of a node
     *
     * @param curr_node current node
     * @param next_node next node
     */
    private void linkNextNode(RouteNode curr_node, RouteNode next_node) {
        curr_node.setNext_node(next_node);
    }

    /**
     * Mark the route calculation as failed
     */
    private void markFailed() {
        this.routeFailed = true;
    }

    /**
     * Remove the nodes after index a up to and including index b
     *
     * @param path the route nodes
     */
    private void removeNodesBetween(List<RouteNode> path, int a, int b) {
        // Removes from the high index down, so the indices still to remove do not shift.
        for (int i = b; i > a; i--) {
            path.remove(i);
        }
    }

    private int findNodeIndex(List<RouteNode> path, int firstNode) {
        // Index of the first occurrence of the node in the path, later occurrences are ignored.
        // Returns 0 if the node is not in the path.
        int index = 0;
        int count = 0;
        for (RouteNode n : path) {
            if (n.getNode_id() == firstNode) {
                index = count;
                break;
            }
            count++;
        }
        return index;
    }

    /**
     * For each index i, the last later index with the same node id wins, and everything after i up
     * to that index is removed. Example: ids [1,2,3,2,4] record {1:3} and become [1,2,4].
     */
    private void removeLoops(List<RouteNode> path) {
        HashMap<Integer, Integer> removeFromTo = new HashMap<>();
        int i,j;
        for (i = 0; i < path.size();  i++) {
            for (j = i + 1; j < path.size();j++) {
                if (path.get(i).getNode_id() == path.get(j).getNode_id()) {
                    removeFromTo.put(i, j);
                }
            }
        }
        boolean[] drop = new boolean[path.size()];
        for (Map.Entry<Integer,Integer> nn: removeFromTo.entrySet()) {
            for (j = nn.getKey() + 1; j <= nn.getValue(); j++) {
                drop[j] = true;
            }
        }
        for (i = drop.length - 1; i >= 0; i--) {
            if (drop[i]) {
                path.remove(i);
            }
        }
    }

    /**
     * Build an array of route nodes
     *
     * @param routeForOutput     an already finished compiled route
     * @param currentNodeId      id of the node the route array starts at
     * @param addCurrentLocation whether the current position is added in front of the route
     * @return an array of route nodes in that route
     */
    private RouteNode[] buildRouteArray(List<RouteNode> routeForOutput, int currentNodeId, boolean addCurrentLocation) {
        // Reduces the route to nodes where something changes, then marks BLE visibility, builds
        // landmarks and optionally prepends the current location. It starts at the first
        // occurrence of currentNodeId, or at 0 if that id is absent.
        RouteNode[] pathJson = routeForOutput.toArray(new RouteNode[routeForOutput.size()]);
        List<RouteNode> roundedPath = new ArrayList<>(pathJson.length);
        int sumDistance = 0, sumAngle = 0, cursor = 0;
        boolean doRound = false;

        int firstNodeNum = findNodeIndex(routeForOutput, currentNodeId);
        for (int i = firstNodeNum; i < pathJson.length; i++) {
            try {
                // If the floor changes at the next node and the node after it is back on the
                // current floor, give that node the next node's floor.
                if (!pathJson[i].getFloor().equals(pathJson[i+1].getFloor())) {
                    if (pathJson[i].getFloor().equals(pathJson[i+2].getFloor())) {
                        pathJson[i+2].setFloor(pathJson[i+1].getFloor());
                    }
                }
            }
            catch (ArrayIndexOutOfBoundsException e) {
                // Reached the end of the array
            }
            // The last node and any node whose floor differs from a neighbour always count as
            // segment edges, so they are never merged away.
            boolean segmentEdge = false;
            if (i < pathJson.length - 1) {
                if (!pathJson[i].getFloor().equals(pathJson[i + 1].getFloor())) {
                    segmentEdge = true;
                }
                if (i > 0) {
                    if (!pathJson[i - 1].getFloor().equals(pathJson[i].getFloor())) {
                        segmentEdge = true;
                    }
                }
            }
            else {
                segmentEdge = true;
            }
            // A node is kept if its turn is at least 12 degrees either way (mod(-348, 360) is 12),
            // if it is index 0, if the merged turn has left [-15, 15] or the merged distance
            // exceeds 300, or if it borders a floor change. Every other node is merged away.
            if (normalizeAngle(pathJson[i].getAngle()) <= straightAngleMin || normalizeAngle(pathJson[i].getAngle()) >= straightAngleMax || i == 0 || sumAngle > sharpAngleMax || sumAngle < sharpAngleMin || segmentDistanceLimit < sumDistance || segmentEdge) {
                if (doRound) {
                    // The merged turns are folded into this kept node, and the merged distances
                    // are added to the previous kept node. Example: dropped nodes with angles 5
                    // and 4 and distances 20 and 30 add 9 degrees here and 50 metres to the node
                    // before.
                    pathJson[i].setAngle(mod(sumAngle + pathJson[i].getAngle(), 360));
                    roundedPath.get(cursor - 1).setDistance(sumDistance + roundedPath.get(cursor - 1).getDistance());
                    sumDistance = sumAngle = 0;
                    doRound = false;
                }
                roundedPath.add(pathJson[i]);
                cursor++;
            } else {
                // Only the dropped node's distance and signed angle survive, through these sums.
                doRound = true;
                sumDistance += pathJson[i].getDistance();
                sumAngle += (pathJson[i].getAngle() > 180) ? pathJson[i].getAngle() - 360 : pathJson[i].getAngle();
            }
        }
        markBleVisibility(roundedPath);
        new Landmarks(buildingId, routingController, roundedPath);
        adjustForCurrentLocation(roundedPath, addCurrentLocation);
        RouteNode[] path = roundedPath.toArray(new RouteNode[roundedPath.size()]);
        return path;
    }

    /**
     * Walks the route floor by floor and marks floor-change nodes for BLE. It requires a non-empty
     * list, since get(0) is read first.
     */
    private void markBleVisibility(List<RouteNode> roundedPath) {
        int firstFloor = roundedPath.get(0).getFloor();
        int floorLevelChangeNode1 = 0;
        int floorLevelChangeNode0 = 0;
        double distanceInBetween = 0;

        for (int i=1;i<roundedPath.size();i++) {
            RouteNode somenode = roundedPath.get(i);
            distanceInBetween+=somenode.getDistance();

            // floorLevelChangeNode1 is the last node where the floor changed (initially 0).
            // distanceInBetween holds the metres walked since the last visible change.
            if (somenode.getFloor() != firstFloor) {
                double meters = distanceBetween(roundedPath.get(floorLevelChangeNode1).getPosition(), somenode.getPosition());
                // A change more than 1 m from the previous change, or after more than 100 m, marks
                // the previous change node and the node before this one as visible. Otherwise the
                // previous change node is hidden.
                if (meters > 1 || distanceInBetween > 100) {
                    roundedPath.get(floorLevelChangeNode1).setVisibleForBLE(true);
                    floorLevelChangeNode0 = i - 1;
                    roundedPath.get(floorLevelChangeNode0).setVisibleForBLE(true);
                    distanceInBetween = 0;
                }
                else {
                    roundedPath.get(floorLevelChangeNode1).setVisibleForBLE(false);
                }
                somenode.setVisibleForBLE(true);
                // Now check which type of transition is this: STAIRS or ELEVATOR
                double level_change2 = distanceBetween(roundedPath.get(floorLevelChangeNode0).getPosition(),somenode.getPosition());
                if (somenode.getTransitionType() == null) {
                    // If the floor changes between two nodes with different positions it is
                    // stairs, and at the same position an elevator. This applies only when no
                    // transition type is set yet.
                    if (level_change2 > 0.0001) {
                        somenode.setStairs(true);
                    } else {
                        somenode.setElevator(true);
                    }
                }
                floorLevelChangeNode1 = i;
                firstFloor = somenode.getFloor();
            }
        }
        // The last floor-change node (node 0 if the floor never changes) and the destination are
        // always visible.
        roundedPath.get(floorLevelChangeNode1).setVisibleForBLE(true);
        roundedPath.get(roundedPath.size()-1).setVisibleForBLE(true);
    }

    /**
     * Store the edge path in a list
     * @param edgePath the edge ids of the path, may be null
     * @param step     key under which the edge path is stored
     * @param sequence expected sequence number
     * @return true if the sequence number matched
     */
    private synchronized boolean storeEdgePath(final Integer[] edgePath, final int step, final int sequence) {
        if (sequence == this.sequenceNumber) {
            if (edgePath != null) {
                edgePathsByStep.append(step, edgePath);
            }
            sequenceNumber++;
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Calculate the bearing between two points
     *
     * @param aLongitude longitude of the first point
     * @param aLatitude  latitude of the first point
     * @param bLongitude longitude of the second point
     * @param bLatitude  latitude of the second point
     * @return the calculated bearing
     */
    private double bearing(double aLongitude, double aLatitude, double bLongitude, double bLatitude) {
        // Returns the rhumb-line bearing from the second point to the first, in degrees in [0,
        // 360). atan2 gives the direction from a to b, and the final +180 reverses it. Example:
        // with b due north of a, d is 0, atan2 gives 0 and the result is 180.
        double a = toRadians(bLatitude), b = toRadians(aLatitude), d = toRadians(bLongitude) - toRadians(aLongitude);
        // Difference of Mercator-projected latitudes, which makes atan2(d, y) a constant-heading
        // bearing.
        double y = Math.log(Math.tan(a / 2.0 + Math.PI / 4.0) / Math.tan(b / 2.0 + Math.PI / 4.0));
        // A longitude difference over 180 degrees is wrapped into [-180, 180] so the bearing takes
        // the shorter way round.
        if (Math.abs(d) > Math.PI) {
            if (d > 0.0)
                d = -1.0 * (2 * Math.PI - d);
            else
                d = (2 * Math.PI + d);
        }
        double bn = (toDegrees(Math.atan2(d, y)) + 360) % 360;
        double fin = (bn + 180) % 360;
        return fin;
    }

    private int absDiff(int f1, int f2) {
        int result = f1 - f2;
        if (result < 0) {
            return f2-f1;
        }
        return result;
    }

    /**
     * Returns the 1-based position of the first node with testNode's id whose edge id is
     * edgePath[step + lookbehind], or 0 if there is none. If that index is beyond the array,
     * nextId stays 0 and only edge id 0 can match.
     */
    private int findMatchingIndex(LinkedList<RouteNode> path, Integer[] edgePath, int step, RouteNode testNode, int lookbehind) {
        int cursor = 1;
        int nextId = 0;

        if (step + lookbehind < edgePath.length) {
            nextId = edgePath[step + lookbehind];
        }
        for (RouteNode n : path) {
            if (testNode.getNode_id() == n.getNode_id()) {
                if (nextId == n.getEdge_id()) {
                    return cursor;
                }
            }
            cursor++;
        }
        // Retries with lookbehind reduced by one down to 0, but only while lookbehind is below the
        // path size.
        if (lookbehind > 0) {
            if (lookbehind < path.size()) {
                // Try searching again looking one step earlier
                return findMatchingIndex(path,edgePath, step, testNode, lookbehind-1);
            }
        }
        return 0;
    }

    // convert from degrees to radians
    private double toRadians(double degrees) {
        return degrees * Math.PI / 180;
    }

    // convert from radians to degrees
    private double toDegrees(double radians) {
        return radians * 180 / Math.PI;
    }

    /**
     * Folds angles above 180 to their distance from 360, so 350 becomes 10 and 90 stays 90. Angles
     * of 180 or less, including negative ones, pass through unchanged.
     */
    private double normalizeAngle(double angle) {
        return (angle <= 180) ? angle : 360 - angle;
    }

    /**
     * Floor modulo: for positive y the result is always in [0, y), unlike Java's %. x is truncated
     * to int first. Examples: mod(-348, 360) = 12, mod(-90, 360) = 270, mod(370, 360) = 10.
     */
    private int mod(double x, int y) {
        return (int) x - y * (int) Math.floor(x / y);
    }

    private double haversineDistance(double aLongitude, double aLatitude, double bLongitude, double bLatitude) {
        double R = 6378137;
        double latDistance = Math.acos(Math.max(-1, Math.min(1, Math.sin(toRadians(aLatitude)) * Math.sin(toRadians(bLatitude)) + Math.cos(toRadians(aLatitude)) * Math.cos(toRadians(bLatitude)) * Math.cos(toRadians(bLongitude - aLongitude))))) * R;
        return latDistance;
    }

    private double distanceBetween(LatLong origin, LatLong destination) {
        return haversineDistance(origin.longitude, origin.latitude, destination.longitude, destination.latitude);
    }

    /**
     * Prepare and compile the route
     *
     * @param routePoints An already compiled route
     * @param edgePath    The edge path containing the node id's forming the route
     * @param step        the current of steps/nodes of the edge path
     * @param currNode    index of the node in routePoints to start from
     * @param lastNode    the last node in th route
     * @return the compiled route
     * @throws Exception
     */
    private LinkedList<RouteNode> buildPathSegment(LinkedList<RouteNode> routePoints, Integer[] edgePath, int step, int currNode, int lastNode) throws Exception {
        // Walks the prev links from routePoints[currNode] until a node reappears in routePoints on
        // a later edge of edgePath. It then continues from that copy with the next edge,
        // recursively. If the backward walk finds nothing, the same is tried along the next links.
        LinkedList<RouteNode> fullPath = new LinkedList<>();
        RouteNode currentNode = routePoints.get(currNode);
        // Callers pass step = -1, so the first lookup uses edge index 0.
        int currentStep = (step + 1);
        int indexNodePosition = 0;
        if (edgePath.length > 1) {
            int cursor = 1;
            do {
                // Try to find current node as a potential child of a previous node through the connection table
                if (currentNode.getPrev_node() == null) {
                    break;
                }
                if (currentNode.getPrev_node().getNode_id() == currentNode.getNode_id()) {
                    break;
                }
                // cursor grows with the walk, so each node further away is matched against an edge
                // further along edgePath.
                indexNodePosition = findMatchingIndex(routePoints, edgePath, (step + 1), currentNode.getPrev_node(), cursor);
                fullPath.add(currentNode);
                currentNode = currentNode.getPrev_node();
                cursor++;
            } while (indexNodePosition == 0);
            if (indexNodePosition == 0) {
                // Restart to find current node as a potential parent of a next node through the connection table
                fullPath.clear();
                currentNode = routePoints.get(currNode);
                cursor = 1;
                do {
                    // Try to find current node as a potential parent of a next node through the connection table
                    if (currentNode.getNext_node() == null) {
                        break;
                    }
                    if (currentNode.getNext_node().getNode_id() == currentNode.getNode_id()) {
                        // A node linked to itself ends the chain
                        break;
                    }
                    indexNodePosition = findMatchingIndex(routePoints, edgePath, (step + 1), currentNode.getNext_node(), cursor);
                    fullPath.add(currentNode);
                    currentNode = currentNode.getNext_node();
                    cursor++;
                } while (indexNodePosition == 0);
            }
        } else {
            // Only a single edge: look up the current node itself
            indexNodePosition = findMatchingIndex(routePoints, edgePath, (step + 1), currentNode, 0);
        }
        if (indexNodePosition != 0) {
            // findMatchingIndex is 1-based so that 0 can mean "not found", and this converts back
            // to a list index.
            indexNodePosition--;
            if (currentStep < edgePath.length - 1) {
                LinkedList<RouteNode> path = buildPathSegment(routePoints, edgePath, currentStep, indexNodePosition, lastNode);
                if (path != null) {
                    for (RouteNode rplist : path) {
                        fullPath.add(rplist);
                    }
                }
            }
            else {
                LinkedList<RouteNode> path = collectReachablePath(routePoints, edgePath, currentStep, indexNodePosition, lastNode);
                if (path != null) {
                    for (RouteNode rplist : path) {
                        fullPath.add(rplist);
                    }
                }
            }
        }
        int lastNodeId = 0;
        try {
            lastNodeId = fullPath.get(fullPath.size() - 1).getNode_id();
        }
        catch(Exception e) {
            // The path is empty
            return fullPath;
        }
        // A non-empty result is accepted only if it ends at lastNode, otherwise the result is
        // null. An empty result is returned as is.
        return (lastNodeId == lastNode)? fullPath: null;
    }

    private int indexOfStartNode(LinkedList<RouteNode> list, int id)  {
        int startIndex = 0;
        for (RouteNode rp: list){
            if (rp.getNode_id() == id){
                return startIndex;
            }
            startIndex++;
        }
        return 0;
    }

    /**
     * Follows prev links from allnodes[currNode] until lastNode is added, a link is null, or a
     * link leads back to the node just added. If lastNode is not reached, it retries along the
     * next links. The forward walk is returned even without lastNode, and the caller checks the
     * last id.
     */
    private LinkedList<RouteNode> collectReachablePath(LinkedList<RouteNode> allnodes, Integer[] edgePath, int step, int currNode, int lastNode) {
        LinkedList<RouteNode> path = new LinkedList<>();
        RouteNode currentNode = allnodes.get(currNode);
        RouteNode prevNode = null;
        boolean foundFullRoute = false;
        while (currentNode != null && !foundFullRoute && !currentNode.equals(prevNode)) {
            if (currentNode.getNode_id() == lastNode) {
                foundFullRoute = true;
            }
            path.add(currentNode);
            prevNode = currentNode;
            currentNode = currentNode.getPrev_node();
        }
        if (!foundFullRoute) {
            path.clear();
            currentNode = allnodes.get(currNode);
            prevNode = null;
            while (currentNode != null && !foundFullRoute && !currentNode.equals(prevNode)) {
                if (currentNode.getNode_id() == lastNode) {
                    foundFullRoute = true;
                }
                path.add(currentNode);
                prevNode = currentNode;
                currentNode = currentNode.getNext_node();
            }
        }
        return path;
    }

    // Convert a path of graph nodes into an array of their ids
    private Integer[] toEdgeIdArray(LinkedList<Node> sp) {
        if (sp == null) {
            return null;
        }
        List<Integer> shortestPathArray = new LinkedList<>();
        for (int i = 0; i < sp.size(); i++) {
            Integer node_id = sp.get(i).getID();
            shortestPathArray.add(node_id);
        }
        return shortestPathArray.toArray(new Integer[shortestPathArray.size()]);
    }

    private void runDijkstraSearch(final int startNodeId, final int endNodeId, final Integer startEdgeId, final Integer endEdgeId, final Integer startNodeFloor, final Integer endNodeFloor) {
        this.sequenceNumber = 0;
        Integer edgeIds[] = null;
        this.edgePathsByStep = new SparseArray<>();
        this.sourceIndices = new SparseIntArray();
        this.targetIndices = new SparseIntArray();
        // If start and end lie on the same edge, the route is that single edge and no graph search
        // is run.
        if (!startEdgeId.equals(endEdgeId)) {
            Graph g = getEdgeConnectionsByBuilding(startEdgeId, endEdgeId);
            Dijkstra dijkstra = new Dijkstra(g);
            dijkstra.run();
            LinkedList<Node> sp = dijkstra.getPath();
            logger.trace("path {}", sp.size());
            edgeIds = toEdgeIdArray(sp);
        } else {
            edgeIds = new Integer[]{startEdgeId};
        }
        // The path is keyed by the start floor, and computeRoute reads it back under the same key.
        storeEdgePath(edgeIds, startNodeFloor, 0);
    }

    /**
     * Compute the route with provided params
     *
     * @param startNodeId   id of the start node
     * @param endNodeId     id of the destination node
     * @param startNodeFloor floor number of the start node
     * @param endNodeFloor   floor number of the destination node
     * @throws Exception
     */
    private void computeRoute(final int startNodeId, final int endNodeId, final int startNodeFloor, final int endNodeFloor) throws Exception {
        // Only the first edge of each node is used. A node without edges throws here, and the
        // callers turn that into onRouteIsPrepared(null).
        Integer firstEdge = getEdgeIdofNode(startNodeId).get(0);
        Integer lastEdge = getEdgeIdofNode(endNodeId).get(0);
        routeNodes = new LinkedList<>();
        runDijkstraSearch(startNodeId, endNodeId, firstEdge, lastEdge, startNodeFloor, endNodeFloor);
        EdgePath storedPath = new EdgePath(this.edgePathsByStep, this.targetIndices, this.sourceIndices) ;
        storedPath.addSource(startNodeFloor,startNodeId);
        storedPath.addTarget(endNodeFloor,endNodeId);
        sequenceNumber = 0;
        LinkedList<RouteNode> fullPath_template = buildRouteNodes(storedPath.getEdgePath(startNodeFloor), 0, startNodeFloor);
        int startIndex = indexOfStartNode(fullPath_template, storedPath.getSource(startNodeFloor));
        LinkedList<RouteNode> fullPath = new LinkedList<>();
        try {
            fullPath = buildPathSegment(fullPath_template, storedPath.getEdgePath(startNodeFloor), -1, startIndex, endNodeId);
        }
        catch(Exception e) {
            // fullPath stays empty and the route is marked as failed below
        }
        if ((fullPath != null) && (!fullPath.isEmpty())) {
            routeNodes.addAll(computeAnglesAndDistances(fullPath));
        }
        else {
            markFailed();
        }
        // The flag is reset and the nodes are cleared so the instance can compute again. An empty
        // routeNodes makes buildRouteArray throw in the callers, which then report null.
        if (routeFailed) {
            routeFailed = false;
            routeNodes.clear();
        }
    }

    /**
     * Add the current position to the calculated route
     * @param output             the route nodes, changed in place
     * @param addCurrentLocation whether anything is done at all
     */
    private void adjustForCurrentLocation(List<RouteNode> output, boolean addCurrentLocation) {
        // A route of one node (the user stands at the destination) has no segment to adjust.
        if (!addCurrentLocation || output.size() < 2) {
            return;
        }
        int startIdx = -1;
        int currentFloor = -1;
        LatLong shortestPoint = null;
        boolean lookForShortestPoint = true;
        LatLong position = DratetroManager.getInstance().getPosition();
        RouteNode firstNode = output.get(0);
        currentFloor = firstNode.getFloor();
        // Checks at most the first two segments, and only while both ends are on the first node's
        // floor. The guard idx < size-2 leaves at least two nodes after the drop below.
        for (int idx = 0; idx < 2 && (idx < output.size()-2) && (lookForShortestPoint) ; ++idx) {
            RouteNode n1 = output.get(idx);
            RouteNode n2 = output.get(idx + 1);
            if ((!n1.getFloor().equals(firstNode.getFloor())) || (!n2.getFloor().equals(firstNode.getFloor()))) {
                lookForShortestPoint = false;
                break;
            }
            double d1 = LatLongUtils.distance(n1.getPosition(), position);
            LatLong nearestP = LatLongUtils.nearestPointOnSegment(n1.getPosition(), n2.getPosition(), position);
            double d2 = LatLongUtils.distance(nearestP, position);
            // A segment is chosen when its nearest point is at least as close as its start node
            // but not exactly at the position.
            if ((d2 <= d1) && (d2 > 0)) {
                startIdx = idx;
                shortestPoint = nearestP;
                lookForShortestPoint = false;
            }
        }
        if (startIdx >= 0) {
            output.subList(0, startIdx + 1).clear(); // Drop the nodes up to the segment with the nearest point
        }
        RouteNode n1 = output.get(0);
        RouteNode n2 = output.get(1);
        if (startIdx >= 0) {
            RouteNode nearestP = new RouteNode(0, null, null, 0, shortestPoint.latitude, shortestPoint.longitude, currentFloor, null);
            // The distance is measured from the inserted point to the new first node, and
            // nothing is inserted when it rounds to 0.
            double distance = Math.round(LatLongUtils.distance(shortestPoint, n1.getPosition()));
            if (distance > 0) {
                // bln is the heading from the inserted point to n1, and ilb the heading from n1 to
                // n2. Their difference is the turn at n1, using the same convention as
                // computeAnglesAndDistances.
                double bln = Utils.mod(bearing(n1.getLon(), n1.getLat(), nearestP.getLon(), nearestP.getLat()), 360);
                double ilb = Utils.mod(bearing(n2.getLon(), n2.getLat(), n1.getLon(), n1.getLat()), 360);
                nearestP.setDistance(distance);
                output.add(0, nearestP);
                n1.setAngle(Utils.mod(ilb - bln, 360));
            }
        }
        // These synthetic nodes use node and edge id 0.
        RouteNode currentLoc = new RouteNode(0, null, null, 0, position.latitude, position.longitude, DratetroManager.getInstance().getCurrentFloor(), null);
        n1 = output.get(0);
        n2 = output.get(1);
        double distance = Math.floor(LatLongUtils.distance(n1.getPosition(), position));
        if (distance > 0) {
            double bln = Utils.mod(bearing(n1.getLon(), n1.getLat(), currentLoc.getLon(), currentLoc.getLat()), 360);
            double ilb = Utils.mod(bearing(n2.getLon(), n2.getLat(), n1.getLon(), n1.getLat()), 360);
            currentLoc.setDistance(distance);
            output.add(0, currentLoc);
            n1.setAngle(Utils.mod(ilb - bln, 360));
        }
    }

    protected synchronized Graph getEdgeConnectionsByBuilding(Integer start, Integer end) {
        return routingController.getEdgeConnectionsByBuilding(this.buildingId, start, end, this.routingFlavorId);
    }

    protected synchronized ArrayList<Integer> getEdgeIdFromRoute(Integer currentNode) {
        return routingController.getEdgeIdFromRoute(currentNode, this.buildingId);
    }

    protected synchronized ArrayList<Integer> getEdgeIdofNode(int _id) {
        return routingController.getEdgeIdFromRoute(_id, this.buildingId);
    }

    protected synchronized EdgepathArgument[] getEdgepathArguments(Integer _id) {
        return routingController.getEdgepathArguments(_id, this.buildingId);
    }

    /**
     * Get the distance between two tags
     *
     * @param sourceTag Source tag
     * @param targetTag Target tag
     * @return The distance
     * @throws Exception
     */
    public double getEstimatedDistanceFromTag2Tag(String sourceTag, String targetTag) throws Exception {
        double distance = 0.0;
        int sourceNodeId = selectNodeIdFromTag(sourceTag);
        int targetNodeId = selectNodeIdFromTag(targetTag);
        int floor1 = selectFloorFromTag(sourceTag);
        int floor2 = selectFloorFromTag(targetTag);
        LatLong currentNodeCoord = getLatLongFromNode(sourceNodeId);
        LatLong nextNodeCoord = getLatLongFromNode(targetNodeId);
        distance += distanceBetween(currentNodeCoord, nextNodeCoord);
        // Straight-line metres plus 10 per floor of difference. Example: nodes 40 m apart on
        // floors 1 and 3 give 60.
        distance += (absDiff(floor1, floor2) * 10);
        return distance;
    }

    /**
     * Get the ID of the current route
     *
     * @return the route id
     */
    public int getId() {
        return routeId;
    }

    protected synchronized LatLong getLatLongFromNode(int _id) {
        return routingController.getLatLongFromNode(_id);
    }

    /**
     * Fetches route nodes for a location
     * @param point         the point from where a route will be started
     * @param floor         the floor of the start point
     * @param destTag       the destination point to which route is calculated
     * @param callback      receives the prepared route
     */
    public void getRouteFromLatLong2Tag(final LatLong point, final int floor, final String destTag, final OnRouteIsPrepared callback) throws ExecutionException, InterruptedException {
        // onPreparingRoute runs on the calling thread. The route is computed on a new thread, and
        // the callback results arrive there.
        callback.onPreparingRoute();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                // getNodeFromLocation returns the node id at [0] and the tag at [1].
                // Integer.decode also accepts 0x, # and leading-zero octal forms.
                String[] tagDetails = routingController.getNodeFromLocation(point, buildingId, floor);
                String sourceTag = tagDetails[1];
                int sourceNodeId = Integer.decode(tagDetails[0]);
                int targetNodeId = selectNodeIdFromTag(destTag);
                int sourceFloor = selectFloorFromTag(sourceTag);
                int destFloor = selectFloorFromTag(destTag);
                    computeRoute(sourceNodeId, targetNodeId, sourceFloor, destFloor);
                    RouteNode[] routePoints = buildRouteArray(routeNodes, sourceNodeId, true);
                    if ((routePoints != null) && (routePoints.length > 0)) {
                        routePoints[0].setTag(sourceTag);
                        routePoints[0].setFloor(sourceFloor);
                        routePoints[routePoints.length-1].setTag(destTag);
                        routePoints[routePoints.length-1].setIntermediateDestination(true);
                        callback.onRouteIsPrepared(routePoints, getId());
                    }
                } catch (Exception e) {
                    // Any failure, including an unknown tag, a node without edges or an empty route,
                    // reaches the callback as null through the one-argument overload.
                    callback.onRouteIsPrepared(null);
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * Fetches route nodes for a location
     * @param startPoint    the point from where a route will be started
     * @param destPoint     the destination point to which a route will be calculated
     * @param callback
     * @throws Exception
     */
    public void getRouteFromTag2Location(final LatLong startPoint, final int startFloor, final LatLong destPoint, final int destFloor, final OnRouteIsPrepared callback)
            throws ExecutionException, InterruptedException {
        callback.onPreparingRoute();
        // The destination lookup runs on the calling thread. onPreparingRoute is called here and
        // again inside getRouteFromLatLong2Tag.
        String destTag = routingController.getNodeFromLocation(destPoint, buildingId, destFloor)[1];
        getRouteFromLatLong2Tag(startPoint, startFloor, destTag, callback);
    }

    /**
     * Fetches route nodes for a tag
     * @param fromTag        the tag from where a route will be started
     * @param toTag          the destination tag to which a route will be calculated
     * @throws Exception
     */
    public void getRouteFromTag2Tag(final String fromTag, final String toTag, final OnRouteIsPrepared callback)
            throws ExecutionException, InterruptedException {
        callback.onPreparingRoute();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                int sourceNodeId = selectNodeIdFromTag(fromTag);
                int targetNodeId = selectNodeIdFromTag(toTag);
                int sourceFloor = selectFloorFromTag(fromTag);
                int destFloor = selectFloorFromTag(toTag);
                    computeRoute(sourceNodeId, targetNodeId, sourceFloor, destFloor);
                    RouteNode[] routePoints = buildRouteArray(routeNodes, sourceNodeId, false);
                    if ((routePoints != null) && (routePoints.length > 0)) {
                        routePoints[0].setTag(fromTag);
                        routePoints[0].setFloor(sourceFloor);
                        routePoints[routePoints.length-1].setTag(toTag);
                        routePoints[routePoints.length-1].setIntermediateDestination(true);
                        callback.onRouteIsPrepared(routePoints, getId());
                    }
                } catch (Exception e) {
                    callback.onRouteIsPrepared(null);
                }
            }
        };
        new Thread(r).start();
    }

    protected synchronized int selectFloorFromTag(String _id) {
        return routingController.getFloorFromTag(_id);
    }

    protected synchronized int selectNodeIdFromTag(String _id ) {
        return routingController.getNodeIdFromNodes(_id, this.buildingId);
    }

    /**
     * Set the route id
     *
     * @param id The route id
     */
    public void setId(int id) {
        this.routeId = id;
    }

    /**
     * Set the routing flavor of a route
     *
     * @param flavorId A routing flavor instance
     */
    public void setRoutingFlavorId(Integer flavorId) {
        this.routingFlavorId = flavorId;
    }
}
