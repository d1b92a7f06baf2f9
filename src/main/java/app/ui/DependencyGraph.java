/*
 * Holds a directed graph in an array map: each key is a node, and its value is that node's
 * outgoing edge list, which stays null until the first edge. Nodes must be added with addNode
 * before addEdge can link them. topologicalSort does a depth-first walk that places each node
 * after every node its edges reach. Edge lists are taken from a small pool, and clear returns them
 * to it.
 */
package app.ui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import androidx.collection.SimpleArrayMap;
import androidx.core.util.Pools;

public final class DependencyGraph {
   /**
    * Keeps up to ten released edge lists so that later addEdge calls can reuse them.
    */
   private final Pools.Pool nodePool = new Pools.SimplePool(10);
   private final SimpleArrayMap adjacency = new SimpleArrayMap();
   /**
    * The same list is returned by every topologicalSort call, so an earlier result is overwritten
    * by the next sort.
    */
   private final ArrayList sortedNodes = new ArrayList();
   /**
    * Holds the nodes on the current depth-first path; meeting one of them again means the graph
    * has a cycle.
    */
   private final HashSet visited = new HashSet();

   public void addEdge(Object from, Object to) {
      // Both ends must already be nodes. Duplicate edges are kept, so a target can appear twice in
      // one list.
      if (this.adjacency.containsKey(from) && this.adjacency.containsKey(to)) {
         ArrayList<Object> nodes = (ArrayList)this.adjacency.get(from);
         ArrayList<Object> newEdges = nodes;
         if (nodes == null) {
            newEdges = this.obtainList();
            this.adjacency.put(from, newEdges);
         }

         newEdges.add(to);
      } else {
         throw new IllegalArgumentException("All nodes must be present in the graph before being added as an edge");
      }
   }

   public void addNode(Object node) {
      if (!this.adjacency.containsKey(node)) {
         this.adjacency.put(node, null);
      }

   }

   public void clear() {
      int size = this.adjacency.size();

      for(int i = 0; i < size; ++i) {
         ArrayList<Object> edges = (ArrayList)this.adjacency.valueAt(i);
         if (edges != null) {
            // Lists go back to the pool cleared, so a reused list never carries old targets.
            this.recycleList(edges);
         }
      }

      this.adjacency.clear();
   }

   public boolean containsNode(Object node) {
      return this.adjacency.containsKey(node);
   }

   public List getEdges(Object node) {
      // Returns null both for an unknown node and for a node with no outgoing edges.
      return (List)this.adjacency.get(node);
   }

   public List getParents(Object node) {
      int size = this.adjacency.size();
      ArrayList<Object> parents = null;

      // Scans every edge list and returns null, not an empty list, when no node points to this
      // one.
      for(int i = 0; i < size; ++i) {
         ArrayList<Object> edges = (ArrayList)this.adjacency.valueAt(i);
         if (edges != null && edges.contains(node)) {
            ArrayList<Object> resultList = parents;
            if (parents == null) {
               resultList = new ArrayList();
            }

            resultList.add(this.adjacency.keyAt(i));
            parents = resultList;
         }
      }

      return parents;
   }

   public boolean hasIncomingEdge(Object node) {
      int size = this.adjacency.size();

      for(int i = 0; i < size; ++i) {
         List<Object> edges = (List)this.adjacency.valueAt(i);
         if (edges != null && edges.contains(node)) {
            return true;
         }
      }

      return false;
   }

   public ArrayList topologicalSort() {
      this.sortedNodes.clear();
      this.visited.clear();
      int size = this.adjacency.size();

      // Every key is used as a start point, so disconnected parts are ordered too. Example: with
      // edges A to B and B to C, the result is C, B, A.
      for(int i = 0; i < size; ++i) {
         this.visitNode(this.adjacency.keyAt(i), this.sortedNodes, this.visited);
      }

      return this.sortedNodes;
   }

   private void visitNode(Object node, ArrayList sorted, HashSet visiting) {
      if (!sorted.contains(node)) {
         if (visiting.contains(node)) {
            throw new RuntimeException("This graph contains cyclic dependencies");
         } else {
            visiting.add(node);
            ArrayList<Object> edges = (ArrayList)this.adjacency.get(node);
            if (edges != null) {
               int size = edges.size();

               for(int i = 0; i < size; ++i) {
                  this.visitNode(edges.get(i), sorted, visiting);
               }
            }

            // The node leaves the path before it is appended, which gives post-order: a node is
            // added only after all of its targets.
            visiting.remove(node);
            sorted.add(node);
         }
      }
   }

   private ArrayList obtainList() {
      ArrayList<Object> list = (ArrayList)this.nodePool.acquire();
      ArrayList<Object> resultList = list;
      if (list == null) {
         resultList = new ArrayList();
      }

      return resultList;
   }

   private void recycleList(ArrayList list) {
      list.clear();
      this.nodePool.release(list);
   }
}
