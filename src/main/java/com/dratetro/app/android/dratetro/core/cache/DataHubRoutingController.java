/*
 * Reads indoor routing data (nodes, routes, edge connections, tags and their attributes) from one
 * SQLCipher database handle, opened in the constructor, and turns query rows into routing objects.
 * getEdgeConnectionsByBuilding builds a Graph whose nodes stand for edge ids, joined by arcs
 * weighted with averaged edge lengths, optionally taken from per-flavor lengths.
 * getNodeFromLocation tries building nodes nearest first and runs findTagByRouteWalk from each,
 * which recurses along routes rows through getTagFromNodeId and getFloorFromTag until it reaches a
 * tag on the wanted floor. The walk shares the visitedNodes field, which getNodeFromLocation must
 * reset before each walk. Every public method except findBestDescribingPoi is synchronized on this
 * instance.
 */
package com.dratetro.app.android.dratetro.core.cache;

import android.database.Cursor;

import com.dratetro.app.android.dratetro.base.persistence.database.Tables;
import com.dratetro.app.android.dratetro.core.persistence.database.CacheDatabaseHelper;
import com.dratetro.app.android.dratetro.core.routing.Edge;
import com.dratetro.app.android.dratetro.core.routing.EdgeArguments;
import com.dratetro.app.android.dratetro.core.routing.EdgepathArgument;
import com.dratetro.app.android.dratetro.core.routing.Graph;
import com.dratetro.app.android.dratetro.core.routing.Node;
import com.dratetro.app.android.dratetro.core.routing.TransitElement;
import com.dratetro.base.routing.RouteNode;
import com.dratetro.base.routing.RoutingDataAccess;
import com.dratetro.base.routing.Tag;
import com.dratetro.cps.helper.LatLong;

import java.util.ArrayList;
import java.util.LinkedList;

import net.sqlcipher.database.SQLiteDatabase;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routing data access backed by the cache database of the DataHub.
 */
public class DataHubRoutingController implements RoutingDataAccess {

	/**
	 * Identifier for node table
	 */
	private final String nodesTable = "nodes";

	/**
	 * Identifier for edge connection table
	 */
	private final String edgeConnectionsTable = "edge_connections";
	
	/**
	 * Identifier for route table 
	 */
	private final String routesTable = "routes";
	
	/**
	 * Working cache datahub 
	 */
	private SQLiteDatabase database;
	
	/**
	 * Nodes already visited during a route walk
	 */
	private ArrayList<Integer> visitedNodes;

	private static final Logger logger = LoggerFactory.getLogger(DataHubRoutingController.class);
	
	/**
	 * Takes a readable database from the helper once; every query in this class runs on that
	 * handle.
	 */
	public DataHubRoutingController(CacheDatabaseHelper indoorDatabaseHelper) {
		this.database = indoorDatabaseHelper.getReadableDatabase();
	}

	/**
	 * Walks along the routes from the given node until a node with a tag on the searched floor is found.
	 */
	private String findTagByRouteWalk(Integer nodeId, int searchedFloor, Long building_id) {
		// Stays null for a null node, an already visited node, or a branch that ends without a
		// matching tag; only a recursive call can set it.
		String foundTagId = null;
		
		// visitedNodes must already exist, as getNodeFromLocation creates it before each walk; the
		// check stops cycles, since neighbours point back through prevnode_id and nextnode_id, so
		// each node is expanded at most once per walk.
		if(nodeId!=null && !visitedNodes.contains(nodeId)) {
			visitedNodes.add(nodeId);
			
			String tagId = getTagFromNodeId(nodeId, building_id);

			// A tagged node ends its branch: on the searched floor its tag is the answer, on any
			// other floor this branch returns null and the walk does not pass through it.
			if ( tagId != null ) {
				// getFloorFromTag yields 0 when the tag has no floor attribute, so such a tag
				// matches only when searchedFloor is 0.
				int floor = getFloorFromTag ( tagId );

				if (searchedFloor == floor) {
					return tagId;
				}
				else {
					return null;
				}
			}

			// A node can lie on several edges, so it may have several routes rows, each naming its
			// neighbours on one edge.
			String sql = "SELECT edge_id, prevnode_id, nextnode_id FROM routes AS r WHERE r.building_id = ? AND r.node_id = ?";
			String[] args = new String[2];
			args[0] = building_id.toString();
			args[1] = nodeId.toString();
	
			Cursor c = this.database.rawQuery(sql, args);
			try {
				if (c.getCount() > 0) {
				// Depth-first: rows are tried in order and the loop ends at the first row whose
				// branch returns a tag.
				while ( c.moveToNext() && foundTagId == null) {
					int prevnodeIndex = c.getColumnIndexOrThrow("prevnode_id");
					int nextnodeIndex = c.getColumnIndexOrThrow("nextnode_id");
		
					int prevNodeId = c.getInt(prevnodeIndex);
					int nextNodeId = c.getInt(nextnodeIndex);
					
					// A value of 0, which getInt also returns for SQL NULL, means no neighbour on
					// that side.
					if (prevNodeId != 0) {
						foundTagId = findTagByRouteWalk(prevNodeId, searchedFloor, building_id);
	
					}
					// The next neighbour is tried only when the previous neighbour's branch found
					// nothing.
					if ( foundTagId == null && nextNodeId != 0) {
						foundTagId = findTagByRouteWalk(nextNodeId, searchedFloor, building_id);
					}
				}
				}
			} finally {
				if (c != null) {
					c.close();
				}
			} 
		} 
		
		return foundTagId;
	}
	
	@Override
	public Tag findBestDescribingPoi(long building_id, @NotNull RouteNode routeNode) {
		// The check only logs; the query below runs either way.
		if (this.database == null || this.database.isOpen() != true) {
			logger.error("sqliteConnection MUST be opened here!");
		}
		
		com.dratetro.app.android.dratetro.core.routing.Tag responseTag = null;
		// Ordering ascending by the distance() result with LIMIT 1 keeps the single closest named
		// tag; the distance column itself is not read back.
		String sql = "SELECT displayname, lat, lon, distance(lat, lon, ?, ?) AS distance FROM tagdetails AS n WHERE building_id = ? AND floor = ? AND displayname IS NOT NULL ORDER BY distance ASC LIMIT 1";
		String[] args = new String[4];
		args[0] = String.valueOf(routeNode.getLatitude());
		args[1] = String.valueOf(routeNode.getLongitude());
		args[2] = String.valueOf(building_id);
		args[3] = String.valueOf(routeNode.getFloor());
		
		Cursor c = this.database.rawQuery(sql, args);
		try {
			if (c.moveToFirst()) {
				int displayNameIndex = c.getColumnIndexOrThrow("displayname");
				int latIndex = c.getColumnIndexOrThrow("lat");
				int lonIndex = c.getColumnIndexOrThrow("lon");
				String displayName = c.getString(displayNameIndex);
				double lat = c.getDouble(latIndex);
				double lon = c.getDouble(lonIndex);
				
				responseTag = new com.dratetro.app.android.dratetro.core.routing.Tag(displayName, lat, lon);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return responseTag;
	}

	/**
	 * Returns one EdgeArguments per edge_connections row that names the edge on either side, or
	 * null rather than an empty array when there are none.
	 */
	public synchronized EdgeArguments[] getEdgeConnections(Integer edge_id) {
		
		if (this.database == null || this.database.isOpen() != true) {
			logger.error("sqliteConnection MUST be opened here!");
		}
		
		EdgeArguments[] result = null;

		String[] columns = {"edge1_id", "edge2_id"};
		String selection = "edge1_id = ? OR edge2_id = ?";
		String selectionArgs[] = {edge_id.toString(), edge_id.toString()};
		
		Cursor c = this.database.query(this.edgeConnectionsTable, columns, selection, selectionArgs, null, null, null);

		if (c.getCount() > 0) {
			// The array is sized from the row count, and index fills it in cursor order, so every
			// slot is set.
			result = new EdgeArguments[c.getCount()];
			int index = 0;
			while (c.moveToNext()){
				int edge1Index = c.getColumnIndexOrThrow("edge1_id");
				int edge2Index = c.getColumnIndexOrThrow("edge2_id");
				
				result[index] = new EdgeArguments(c.getInt(edge1Index), c.getInt(edge2Index));
				index++;
			}
		}
		
		c.close();
		
		return result;
	}


	/**
	 * Builds a Graph whose Nodes carry edge ids; each edge_connections row of the building adds
	 * one or two arcs. Returns null when the building has no connection rows, and start or target
	 * stay unset if no row mentions those edge ids.
	 */
	public synchronized Graph getEdgeConnectionsByBuilding(Long bid, Integer starting_edge, Integer destination_edge, Integer accessFlavorID) {
		
		if (this.database == null || this.database.isOpen() != true) {
			logger.error("sqliteConnection MUST be opened here!");
		}
		
		Graph result = null;

		LinkedList<Edge> edges = new LinkedList<Edge>();
		
		String sql = "SELECT ec.edge1_id, ec.edge2_id, e1.length AS weight1, e2.length AS weight2 , ec.direction FROM edge_connections AS ec JOIN edges AS e1 ON (e1.id = ec.edge1_id) JOIN edges AS e2 ON (e2.id = ec.edge2_id) WHERE ec.building_id = ?";
		String selectionArgs[] = {bid.toString()};

		// A positive flavor id switches to per-flavor lengths. The LEFT JOINs keep edges with no
		// edge_has_flavor row, giving them NULL weights. Arguments follow placeholder order:
		// flavor, building, flavor, building, building.
		if(accessFlavorID != null && accessFlavorID > 0){
			sql = "SELECT ec.edge1_id, ec.edge2_id, ehf1.length AS weight1, ehf2.length AS weight2, e1.length AS orgweight1, e2.length AS orgweight2, ec.direction FROM edge_connections AS ec JOIN edges AS e1 ON (e1.id = ec.edge1_id) JOIN edges AS e2 ON (e2.id = ec.edge2_id) LEFT JOIN edge_has_flavor AS ehf1 ON (ehf1.flavor_id = ? AND ehf1.building_id = ? AND ehf1.edge_id = e1.id) LEFT JOIN edge_has_flavor AS ehf2 ON (ehf2.flavor_id = ? AND ehf2.building_id = ? AND ehf2.edge_id = e2.id) WHERE ec.building_id = ?";
			String selectionArgs2[] = {accessFlavorID.toString(), bid.toString(), accessFlavorID.toString(), bid.toString(), bid.toString()};
			selectionArgs = selectionArgs2;
		}
		
		Cursor c = this.database.rawQuery(sql, selectionArgs);

		if (c.getCount() > 0) {
			result = new Graph();
			while (c.moveToNext()){
				int edge1Index = c.getColumnIndexOrThrow("edge1_id");
				int edge2Index = c.getColumnIndexOrThrow("edge2_id");
				Integer edge1 = c.getInt(edge1Index);
				Integer edge2 = c.getInt(edge2Index);
				
				// With a flavor, weight1 and weight2 come from edge_has_flavor, and a NULL there
				// reads as 0.
				double weight1 = c.getDouble(c.getColumnIndex("weight1"));
				double weight2 = c.getDouble(c.getColumnIndex("weight2"));
				
				// if the flavor weight is 0, use original weight
				if(weight1 == 0 && c.getColumnIndex("orgweight1") > -1)
					weight1 = c.getDouble(c.getColumnIndex("orgweight1"));
				// Without a flavor the orgweight columns are absent, getColumnIndex gives -1, and
				// a zero length stays zero.
				if(weight2 == 0 && c.getColumnIndex("orgweight2") > -1)
					weight2 = c.getDouble(c.getColumnIndex("orgweight2"));
				
				// The arc weight is the mean of both edge lengths, for example lengths 4 and 6
				// give 5.
				double weight = Math.abs((weight1 + weight2)/2);

				// Fresh Node objects are made for every row, so an edge id seen in several rows
				// gets several Node instances.
				Node e1 = new Node(edge1);
				Node e2 = new Node(edge2);
				
				// Each endpoint is tested for start before target, so if both ids are equal only
				// start is set; later rows replace earlier settings with their own Node instances.
				if(edge1.equals(starting_edge)){
					result.setStart(e1);
				} else if(edge1.equals(destination_edge)){
					result.setTarget(e1);
				}

				if(edge2.equals(starting_edge)){
					result.setStart(e2);
				} else if(edge2.equals(destination_edge)){
					result.setTarget(e2);
				}
				
				// Direction decides which arcs are added: 0 passes both tests and gives e1 to e2
				// and e2 to e1; 1 gives only e1 to e2; -1 gives only e2 to e1.
				int directionIndex = c.getColumnIndexOrThrow("direction");
				int direction = c.getInt(directionIndex);

				// direction 0 we have an undirected entry in the routing table, means the road can be walked from both sides
				if(direction > -1) {
					Edge edge = new Edge(e1, e2, weight);
					// With direction 0 both arcs share this row's Nodes, so both endpoints end up
					// flagged.
					edge.getDestination().hasDirection = true;
					edges.add(edge);
				}
				
				if(direction < 1) {
					Edge edge = new Edge(e2, e1, weight);
					edge.getDestination().hasDirection = true;
					edges.add(edge);
				}
			}
			
			// The edge list is handed to the graph once, after all rows are read.
			result.setGraph(edges);
		}
		
		c.close();
		
		return result;
	}


	/**
	 * Returns the distinct edge ids the node lies on in the building, in cursor order, or null
	 * when it lies on none.
	 */
	public synchronized ArrayList<Integer> getEdgeIdFromRoute(Integer node_id, Long building_id) {
		if (this.database == null || this.database.isOpen() != true) {
			logger.error("sqliteConnection MUST be opened here!");
		}

		ArrayList<Integer> result = null;

		String[] columns = {"edge_id" };
		String selection = "node_id = ? AND building_id = ?";
		
		String selectionArgs[] = {node_id.toString(), building_id.toString()};

		Cursor c = this.database.query(this.routesTable, columns, selection, selectionArgs, null, null, null);

		if (c.getCount() > 0) {
			// Capacity is the row count even though duplicates are skipped, so the list may end up
			// shorter.
			result = new ArrayList<Integer>(c.getCount());
			
			while (c.moveToNext()){

				int edgeIndex = c.getColumnIndexOrThrow("edge_id");

				// Duplicates are dropped with a linear contains, keeping the first occurrence.
				if( !result.contains(c.getInt(edgeIndex)) ){
					result.add(c.getInt(edgeIndex));
				}
			}
		}

		c.close();

		return result;
	}


	/**
	 * Returns one EdgepathArgument per joined row for the edge, carrying the node, its neighbours,
	 * coordinates, and the floor and transitionType attributes of the node's tag when present;
	 * null when the edge has no rows.
	 */
	public synchronized EdgepathArgument[] getEdgepathArguments(Integer edge_id, Long building_id) {
		if (this.database == null || this.database.isOpen() != true) {
			logger.error("sqliteConnection MUST be opened here!");
		}

		EdgepathArgument[] result = null;

		// Routes rows without a matching nodes row are dropped by the INNER JOIN; the LEFT JOINs
		// keep untagged nodes, and a node with several tags yields one row per tag, ordered by tag
		// id.
		String sql = "SELECT "+
				"r.node_id, "+
				"r.edge_id, "+
				"r.prevnode_id, "+
				"r.nextnode_id, "+
				"n.lat AS lat, "+
				"n.lon AS lon, "+
				"tha.attribute_value AS attr, "+
				"tha2.attribute_value AS type "+
				"FROM routes AS r "+
				"INNER JOIN nodes AS n ON (r.node_id = n.node_id AND r.building_id = n.building_id) "+
				"LEFT OUTER JOIN tag AS t ON (t.node_id = n.node_id AND t.building_id = n.building_id) "+
				"LEFT OUTER JOIN tag_has_attributes AS tha ON (tha.tag_id = t.id AND tha.attribute_name = ?) " +
				"LEFT OUTER JOIN tag_has_attributes AS tha2 ON (tha2.tag_id = t.id AND tha2.attribute_name = 'transitionType') "+
				"WHERE r.edge_id = ? AND r.building_id = ?" +
				"ORDER BY t.id";

		// The first argument fills the attribute_name placeholder of the tha join with "floor";
		// order must match the placeholders.
		String[] selectionArgs = {"floor", edge_id.toString(), building_id.toString()};

		Cursor c = this.database.rawQuery(sql, selectionArgs);

		
		if (c.getCount() > 0) {
			
			// create number of edgespathinformations
			result = new EdgepathArgument[c.getCount()];
			
			int index = 0;
			while (c.moveToNext()) {
				
				int nodeIndex = c.getColumnIndexOrThrow("node_id");
				int edgeIndex = c.getColumnIndexOrThrow("edge_id");
				int pnodeIndex = c.getColumnIndexOrThrow("prevnode_id");
				int nnodeIndex = c.getColumnIndexOrThrow("nextnode_id");
				int latIndex = c.getColumnIndexOrThrow("lat");
				int lonIndex = c.getColumnIndexOrThrow("lon");
				int floorIndex = c.getColumnIndexOrThrow("attr");
				int typeIndex = c.getColumnIndexOrThrow("type");
				
				// A missing floor is passed as null rather than 0, so a node without a floor
				// differs from one on floor 0.
				if(c.isNull(floorIndex)){
				result[index] = new EdgepathArgument(c.getInt(nodeIndex), 
						c.getInt(edgeIndex), 
						c.getInt(pnodeIndex), 
						c.getInt(nnodeIndex), 
						c.getDouble(latIndex), 
						c.getDouble(lonIndex), 
						null,
						c.getString(typeIndex));
				}
				else{
					result[index] = new EdgepathArgument(c.getInt(nodeIndex), 
							c.getInt(edgeIndex), 
							c.getInt(pnodeIndex), 
							c.getInt(nnodeIndex), 
							c.getDouble(latIndex), 
							c.getDouble(lonIndex), 
							c.getInt(floorIndex),
							c.getString(typeIndex));
				}

				index++;
			}
		}
		
		c.close();
		
		return result;
	}


	/**
	 * Returns the floor attribute of the tag from the first matching row, or 0 when the tag has
	 * none.
	 */
	public synchronized Integer getFloorFromTag(String tag_id) {
		if (this.database == null || this.database.isOpen() != true) {
			logger.error("sqliteConnection MUST be opened here!");
		}

		int result = 0;
		
		String sql = "SELECT attribute_value FROM "+ Tables.Tag.Attributes.INSTANCE.getTableName() + " WHERE attribute_name = 'floor' AND  tag_id = ?";
		String selectionArgs[] = {tag_id};

		Cursor c = this.database.rawQuery(sql, selectionArgs);

		if (c.moveToFirst()) {
			int floorIndex = c.getColumnIndexOrThrow("attribute_value");
			result = c.getInt(floorIndex);
		}
		
		c.close();
		
		return result;
	}


	/**
	 * Returns the coordinates of the first nodes row with this id, or null when none exists; the
	 * lookup does not filter by building.
	 */
	public synchronized LatLong getLatLongFromNode(Integer node_id) {
		if (this.database == null || this.database.isOpen() != true) {
			logger.error("sqliteConnection MUST be opened here!");
		}

		LatLong result = null;
		
		String[] columns = {"lat", "lon" };
		String selection = "node_id = ?";
		String selectionArgs[] = {node_id.toString()};

		Cursor c = this.database.query(this.nodesTable, columns, selection, selectionArgs, null, null, null);

		if (c.getCount() > 0) {
			c.moveToFirst();
			
			int latIndex = c.getColumnIndexOrThrow("lat");
			int lonIndex = c.getColumnIndexOrThrow("lon");
				
			result = new LatLong(c.getDouble(latIndex), c.getDouble(lonIndex));
		}

		c.close();

		return result;
	}


	/**
	 * Returns {nodeId, tagId} for the closest node from which a route walk reaches a tag on the
	 * given floor, or null when no node in the building does; nodes are tried in ascending
	 * distance() order.
	 */
	public synchronized String[] getNodeFromLocation(final LatLong current_location, Long building_id, Integer floorIds) {
		if (this.database == null || this.database.isOpen() != true) {
			logger.error("sqliteConnection MUST be opened here!");
		}
		
		String[] result = null;
		String sql = "SELECT n.node_id, distance(n.lat, n.lon, ?, ?) AS distance FROM nodes AS n WHERE n.building_id = ? ORDER BY distance";

		String[] selectionArgs = {String.valueOf(current_location.latitude), String.valueOf(current_location.longitude), building_id.toString()};

		Cursor c = this.database.rawQuery(sql, selectionArgs);

		String tagId;
		
		try {
			if (c.getCount() > 0) {
				while (c.moveToNext()){
					// A fresh visited list for each candidate node, so one failed walk does not
					// block the next; findTagByRouteWalk relies on this list existing.
					visitedNodes = new ArrayList<Integer>(100);
	
					Integer nodeId = c.getInt(c.getColumnIndexOrThrow("node_id"));
					// floorIds is unboxed to int here, so it must not be null.
					tagId = findTagByRouteWalk(nodeId, floorIds, building_id);
					
					if ( tagId != null ) {
						result = new String[2];
						result[0] = nodeId.toString();
						result[1] = tagId;
						break;
					}
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return result;
	}


	/**
	 * Maps a tag id to its node id in the building, returning 0 when no tag row matches.
	 */
	public synchronized Integer getNodeIdFromNodes(String tag_id, Long building_id) {
		
		if (this.database == null || this.database.isOpen() != true) {
			logger.error("sqliteConnection MUST be opened here!");
		}

		int result = 0;
		
		String[] columns = {"node_id" };
		String selection = "id = ? AND building_id = ?";
		
		String selectionArgs[] = {tag_id, building_id.toString()};

		Cursor c = this.database.query("tag", columns, selection, selectionArgs, null, null, null);

		if (c.moveToFirst()) {
			int nodeIndex = c.getColumnIndexOrThrow("node_id");
			result = c.getInt(nodeIndex);
		}

		c.close();

		return result;
	}


	/**
	 * Returns the id of the first tag on the node in the building, or null when the node has no
	 * tag.
	 */
	public synchronized String getTagFromNodeId(Integer node_id, Long building_id) {
		if (this.database == null || this.database.isOpen() != true) {
			logger.error("sqliteConnection MUST be opened here!");
		}

		String result = null;
		
		String[] columns = {"id" };
		String selection = "node_id = ? AND building_id = ?";
		
		String selectionArgs[] = {node_id.toString(), building_id.toString()};

		Cursor c = this.database.query("tag", columns, selection, selectionArgs, null, null, null);

		if (c.moveToFirst()) {
			int tagIndex = c.getColumnIndexOrThrow("id");
			result = c.getString(tagIndex);
		}

		c.close();

		return result;
	};
	
	/**
	 * Collects transition tags whose floor lies between the two floors, inclusive, grouped by
	 * their transitionRelation value into TransitElements; only groups with two or more rows are
	 * returned, and an empty list when none qualify.
	 */
	public synchronized ArrayList<TransitElement> getTransitionNode(Integer base_floor, Integer current_floor) {
		if (this.database == null || this.database.isOpen() != true) {
			logger.error("sqliteConnection MUST be opened here!");
		}
		
		ArrayList<TransitElement> result = new ArrayList<TransitElement>();
		
		String start = "=";
		String end = "=";
		
		// Example: base 0 and current 3 give start "<=" and end ">=", so the filter becomes floor
		// <= 3 AND floor >= 0; equal floors use "=" twice and match that single floor.
		if ( base_floor < current_floor ) {
			start = "<=";
			end = ">=";
		} else if ( base_floor > current_floor ) {
			start = ">=";
			end = "<=";
		}
		
		// Ordering by relation first keeps each relation's rows together, which the grouping loop
		// below needs; within a relation, rows come by floor.
		String sql = "SELECT n.node_id AS node, tha.attribute_value AS floor, tha_inner.attribute_value AS relation,  n.lon AS lon, n.lat AS lat "+
				"FROM "+Tables.Tag.Attributes.INSTANCE.getTableName()+" AS tha "+
				"INNER JOIN "+Tables.Tag.Attributes.INSTANCE.getTableName()+" AS tha_inner ON (tha_inner.attribute_name = 'transitionRelation' AND tha_inner.tag_id = tha.tag_id )  "+
				"INNER JOIN tag AS t ON (t.id = tha.tag_id) "+
				"INNER JOIN nodes AS n ON (n.node_id = t.node_id AND n.building_id = t.building_id) "+
				"WHERE tha.attribute_name = 'floor' AND tha.attribute_value " + start + "? AND tha.attribute_value " + end + "? "+
				"ORDER BY tha_inner.attribute_value, tha.attribute_value ASC";
				
		// Current floor fills the start comparison and base floor the end comparison, matching the
		// placeholder order.
		String[] selectionArgs = {current_floor.toString(), base_floor.toString()};
		
		TransitElement element = null; 
		
		Cursor c = this.database.rawQuery(sql, selectionArgs);

		Integer relationId = null;
		// Counts rows in the group being built; it starts at 1 because each group opens with one
		// row.
		int last_pos = 1;
		
		if (c.getCount() > 0) {
			while (c.moveToNext()){
				int nodeIndex		= c.getColumnIndexOrThrow("node");
				int floorIndex		= c.getColumnIndexOrThrow("floor");
				int relationIndex	= c.getColumnIndexOrThrow("relation");
				int lonIndex		= c.getColumnIndexOrThrow("lon");
				int latIndex		= c.getColumnIndexOrThrow("lat");
				
				int node 		= c.getInt(nodeIndex);
				int floor 		= c.getInt(floorIndex);
				int relation 	= c.getInt(relationIndex);
				double lon 		= c.getDouble(lonIndex);
				double lat 		= c.getDouble(latIndex);
				
				// The first row opens a group. Only a group's opening row passes coordinates;
				// later rows add just floor and node.
				if ( relationId == null ) {
					element = new TransitElement(relation);
					element.addTransition(floor, node, new LatLong(lat, lon));	// on first initialization just create an transit element
					relationId = relation;
				} else if ( relationId.equals(relation) ){						// check if the tag belongs to same transit id
					last_pos++;
					element.addTransition(floor, node);							// add the potential transition floor to the transit element
				} else {														// when not, relation id change, add element to result list
					// A relation with a single row is dropped here when the next relation begins.
					if ( last_pos > 1 ) {
						result.add(element);									// only add elements 2 or more floor entries
					}
					element = new TransitElement(relation);
					element.addTransition(floor, node, new LatLong(lat, lon));
					relationId = relation;
					last_pos = 1;
				}
			}
			// Adds the group still open when the cursor is exhausted, if it has 2 or more floor entries.
			if ( last_pos > 1 ) {
				result.add(element);
			}
		}
		
		c.close();
		
		return result;
	}

}
