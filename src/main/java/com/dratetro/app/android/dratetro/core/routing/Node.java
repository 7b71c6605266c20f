package com.dratetro.app.android.dratetro.core.routing;

/**
 * Vertex of a routing graph.
 */
public class Node implements Comparable {

    /**
     * Nodes unique ID
     */
    private final Integer id;
    /**
     * Directed node (e.g. nodes on elevators)
     */
    public boolean hasDirection = true;

    /**
     * Constructor
     *
     * @param ID Nodes unique ID
     */
    public Node(Integer ID) {
        id = ID;
    }


    /**
     * Compares a <code>Node</code> with another <code>Object</code> by ID
     *
     * @param obj <code>Object</code> to compare with
     * @return <code>1</code>, if <code>Node</code> equals <code>Object</code>, <code>0</code> otherwise
     */
    @Override
    public int compareTo(Object obj) {
        // Returns 1 when equal and 0 otherwise, so it defines no order. Only use it to test
        // identity.
        if ( this == obj ) return 1;
        if ( obj == null ) return 0;
        if ( getClass() != obj.getClass() ) return 0;

        Node other = (Node) obj;
        if ( id == null ) {
            if ( other.id != null ) return 0;
        } else if ( !id.equals(other.id) ) return 0;
        return 1;

    }

    /**
     * Tests, if a <code>Node</code> equals another <code>Object<code/>
     *
     * @param obj <code>Object</code> to compare with
     * @return <code>TRUE</code>, if <code>Node</code> equals <code>Object</code>, <code>FALSE</code> otherwise
     */
    @Override
    public boolean equals(Object obj) {
        // Identity is the id alone; hasDirection is ignored.
        if ( this == obj ) return true;
        if ( obj == null ) return false;
        if ( getClass() != obj.getClass() ) return false;
        Node other = (Node) obj;
        if ( id == null ) {
            if ( other.id != null ) return false;
        } else if ( !id.equals(other.id) ) return false;
        return true;
    }

    /**
     * @return Integer value of Node's unique ID as <code>String</code>
     */
    @Override
    public String toString() {
        return id.toString();
    }

    @Override
    public int hashCode() {
        // Consistent with equals for non-null ids. A null id throws here, so such nodes cannot go
        // into the hash maps and sets Dijkstra uses.
        return toString().hashCode();
    }

    public Integer getID() {
        return (this.id);
    }

}
