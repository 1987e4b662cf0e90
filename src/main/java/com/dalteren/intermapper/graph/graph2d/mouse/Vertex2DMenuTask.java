/*
 * Gives the menu task base its vertex settings: the ActionMap passed to the constructor, plus
 * fixed menu and prefix names from the two constants.
 */
package com.dalteren.intermapper.graph.graph2d.mouse;

import javax.swing.ActionMap;

public class Vertex2DMenuTask extends Graph2DMenuTask
{
    private final ActionMap actions;

    public static final String VERTEX_MENU = "vertexmenu";
    public static final String VERTEX_PREFIX = "vertex";

    public Vertex2DMenuTask(ActionMap actions){
	this.actions = actions;
    }

    protected ActionMap getActionMap(){
	return actions;
    }

    protected String getMenu(){
	return VERTEX_MENU;
    }

    protected String getPrefix(){
	return VERTEX_PREFIX;
    }
}
