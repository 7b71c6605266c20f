package com.dratetro.app.android.dratetro.core.routing

import android.app.Application
import android.content.Context
import com.dratetro.app.android.dratetro.core.persistence.database.CacheDatabaseHelper
import net.sqlcipher.database.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.LinkedList

/**
 * Routing core on the sample guide 101's graph (stubs/backend/data/guides/101.json): two floors,
 * joined by stairs (edge 10103, nodes 3→4) and by an elevator (edge 10107, nodes 7→8). The graph is
 * read from the cache database and built as DataHubRoutingController.getEdgeConnectionsByBuilding
 * builds it (vertices are edge ids, weight = mean of both edge lengths, flavour lengths when a
 * flavour is chosen); that controller itself cannot enter the build yet (it needs cps.helper.LatLong).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DijkstraTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var database: SQLiteDatabase

    @Before
    fun loadGuideGraph() {
        database = CacheDatabaseHelper(context).writableDatabase
        listOf(
            "CREATE TABLE edges (id INTEGER PRIMARY KEY, building_id INTEGER, source INTEGER, target INTEGER, length REAL)",
            "CREATE TABLE edge_connections (edge1_id INTEGER, edge2_id INTEGER, direction INTEGER, building_id INTEGER)",
            "CREATE TABLE edge_has_flavor (building_id INTEGER, edge_id INTEGER, flavor_id INTEGER, length REAL)",
            "INSERT INTO edges VALUES (10101,101,1,2,11.1),(10102,101,2,3,13.7),(10103,101,3,4,8.0),(10104,101,4,5,13.1)," +
                "(10105,101,5,6,11.1),(10106,101,2,7,13.1),(10107,101,7,8,8.1),(10108,101,8,5,13.7),(10109,101,2,9,13.7)",
            "INSERT INTO edge_connections VALUES (10101,10102,0,101),(10101,10106,0,101),(10101,10109,0,101),(10102,10106,0,101)," +
                "(10102,10109,0,101),(10106,10109,0,101),(10102,10103,0,101),(10103,10104,0,101),(10104,10105,0,101)," +
                "(10106,10107,0,101),(10107,10108,0,101),(10108,10104,0,101),(10108,10105,0,101)",
            "INSERT INTO edge_has_flavor VALUES (101,10103,1,10000.0)",
        ).forEach { database.execSQL(it) }
    }

    /** The graph for a route from [start] to [target] edge, as the routing controller builds it. */
    private fun graph(start: Int, target: Int, flavour: Int?): Graph {
        val flavoured = flavour != null && flavour > 0
        val sql = if (!flavoured) {
            "SELECT ec.edge1_id, ec.edge2_id, e1.length AS weight1, e2.length AS weight2, ec.direction FROM edge_connections AS ec " +
                "JOIN edges AS e1 ON (e1.id = ec.edge1_id) JOIN edges AS e2 ON (e2.id = ec.edge2_id) WHERE ec.building_id = ?"
        } else {
            "SELECT ec.edge1_id, ec.edge2_id, ehf1.length AS weight1, ehf2.length AS weight2, e1.length AS orgweight1, e2.length AS orgweight2, ec.direction " +
                "FROM edge_connections AS ec JOIN edges AS e1 ON (e1.id = ec.edge1_id) JOIN edges AS e2 ON (e2.id = ec.edge2_id) " +
                "LEFT JOIN edge_has_flavor AS ehf1 ON (ehf1.flavor_id = ? AND ehf1.building_id = ? AND ehf1.edge_id = e1.id) " +
                "LEFT JOIN edge_has_flavor AS ehf2 ON (ehf2.flavor_id = ? AND ehf2.building_id = ? AND ehf2.edge_id = e2.id) WHERE ec.building_id = ?"
        }
        val args = if (!flavoured) arrayOf("101") else arrayOf(flavour.toString(), "101", flavour.toString(), "101", "101")
        val edges = LinkedList<Edge>()
        val graph = Graph()
        database.rawQuery(sql, args).use { c ->
            while (c.moveToNext()) {
                val e1 = Node(c.getInt(c.getColumnIndexOrThrow("edge1_id")))
                val e2 = Node(c.getInt(c.getColumnIndexOrThrow("edge2_id")))
                var w1 = c.getDouble(c.getColumnIndex("weight1"))
                var w2 = c.getDouble(c.getColumnIndex("weight2"))
                if (w1 == 0.0 && c.getColumnIndex("orgweight1") > -1) w1 = c.getDouble(c.getColumnIndex("orgweight1"))
                if (w2 == 0.0 && c.getColumnIndex("orgweight2") > -1) w2 = c.getDouble(c.getColumnIndex("orgweight2"))
                val weight = Math.abs((w1 + w2) / 2)
                listOf(e1, e2).forEach { if (it.id == start) graph.start = it else if (it.id == target) graph.target = it }
                val direction = c.getInt(c.getColumnIndexOrThrow("direction"))
                if (direction > -1) edges.add(Edge(e1, e2, weight))
                if (direction < 1) edges.add(Edge(e2, e1, weight))
            }
        }
        graph.setGraph(edges)
        return graph
    }

    private fun shortestEdges(start: Int, target: Int, flavour: Int? = null): List<Int>? =
        Dijkstra(graph(start, target, flavour)).let { it.run(); it.path }?.map { it.id }

    @Test
    fun routeWithinOneFloor() {
        // Entrance edge to the toilets' edge: both on the ground floor, joined at node 2.
        assertEquals(listOf(10101, 10109), shortestEdges(10101, 10109))
    }

    @Test
    fun routeAcrossFloorsTakesTheShorterStairs() {
        // Stairs: 12.4 + 10.85 + 10.55 + 12.1 = 45.9; elevator: 12.1 + 10.6 + 10.9 + 12.4 = 46.0.
        assertEquals(listOf(10101, 10102, 10103, 10104, 10105), shortestEdges(10101, 10105))
    }

    @Test
    fun accessibleFlavourAvoidsTheStairs() {
        assertEquals(listOf(10101, 10106, 10107, 10108, 10105), shortestEdges(10101, 10105, flavour = 1))
    }

    @Test
    fun noPathToAnEdgeOutsideTheGraph() {
        assertNull(shortestEdges(10101, 99999))
    }
}
