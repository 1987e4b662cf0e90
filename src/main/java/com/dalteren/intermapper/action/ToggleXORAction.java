/*
 * Mirrors the AntsFactory XOR animation flag: the constructor and getState read it, and
 * actionPerformed writes back the toggled state.
 */
package com.dalteren.intermapper.action;

import com.dalteren.gui.swing.action.ToggleAction;
import com.dalteren.intermapper.graph.graph2d.drawable.AntsFactory;

import java.awt.event.ActionEvent;

public class ToggleXORAction extends ToggleAction {

	public ToggleXORAction() {
        super("toggle-XOR-animations");
		setSelected(AntsFactory.useXOR());
	}

	public boolean getState() {
		return AntsFactory.useXOR();
	}

	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
		AntsFactory.setUseXOR(state);
	}
}
