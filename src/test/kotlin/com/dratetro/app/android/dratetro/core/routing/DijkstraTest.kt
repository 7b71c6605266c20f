package com.dratetro.app.android.dratetro.core.routing

import android.app.Application
import android.content.Context
import com.dratetro.app.android.dratetro.core.cache.DataHubRoutingController
import com.dratetro.app.android.dratetro.core.persistence.database.CacheDatabaseHelper
import net.sqlcipher.database.SQLiteDatabase
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Routing core on the sample guide 101's graph (stubs/backend/data/guides/101.json): two floors,
 * joined by stairs (edge 10103, nodes 3→4) and by an elevator (edge 10107, nodes 7→8). The graph is
 * built from the cache database by DataHubRoutingController.getEdgeConnectionsByBuilding (vertices
 * are edge ids, weight = mean of both edge lengths, flavour lengths when a flavour is chosen).
 * Routes within a floor, across floors and in the accessible flavour run through the app in
 * com.reactlibrary.RoutingTest; here only what the app never reaches: an edge outside the graph.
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

    private fun shortestEdges(start: Int, target: Int, flavour: Int? = null): List<Int>? =
        Dijkstra(DataHubRoutingController(CacheDatabaseHelper(context)).getEdgeConnectionsByBuilding(101L, start, target, flavour)).let { it.run(); it.path }?.map { it.id }

    @Test
    fun noPathToAnEdgeOutsideTheGraph() {
        assertNull(shortestEdges(10101, 99999))
    }
}
