// Stand-in for achartengine (renderer): base renderer, here only the label formatter type.
package org.achartengine.renderer;

public class DefaultRenderer {
	public interface ILabelFormatter {
		String formatLabel(double value, boolean shortFormat);
	}
}
