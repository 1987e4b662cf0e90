/*
 * A Vertex2D of type 1 whose background is "networks" at status 0 and otherwise the STATUSTYPES
 * entry.
 */
package com.dalteren.intermapper.graph.graph2d;

public class Network extends Vertex2D {

	public Network(Graph2D graph, Object newID, Object imid) {
		super(graph, newID, imid);
		setBackground("networks");
	}

	public int getType() {
		return 1;
	}

	public void setStatus(int s) {
		if (status != s) {
			if (s == 0) {
				setBackground("networks");
			} else {
				setBackground(STATUSTYPES[s]);
			}
			super.setStatus(s);
		}
	}
}
