package solvitix.util;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;

/**
 * Pomocnicze metody interfejsu projektanta (te same co w palio.application.util.Utils).
 */
public class Utils extends palio.application.util.Utils {
	public static Component createRigidHorizontalStrut(int width) {
		return Box.createRigidArea(new Dimension(width, 0));
	}
}
