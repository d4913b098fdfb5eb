/*
 * Wraps a georss:point element whose text holds "lat lon" separated by one space, parsing and
 * writing that pair and an ijs:size attribute through AIUtils decimal helpers.
 */
package si.valvivel.ailab.util;

public class AIPointElement extends AISimpleElement {

	public AIPointElement() {
		super("georss:point");
	}
	
	public AIPointElement(AISimpleElement e) {
		super(e);
	}
	
	public boolean IsLatLonValid() {
		return !Double.isNaN(getLat()) && !Double.isNaN(getLon());
	}
	
	private double getCoordPart(int index) {
		String s = getText();
		double d=Double.NaN; 
		if(s==null || s.equals(""))
			return d;
		// Example: "46.05 14.5" gives lat 46.05 and lon 14.5; a double space or a single number
		// yields NaN.
		String[] coords=s.split(" ");
		if(coords.length==2)
			d=AIUtils.parseDecimal(coords[index], Double.NaN);
		return d;
	}
	
	public double getLat() {
		return getCoordPart(0);
	}

	public double getLon() {
		return getCoordPart(1);
	}

	public void setLatLon(double lat, double lon) {
		setText(AIUtils.formatDecimal(lat)+" "+AIUtils.formatDecimal(lon));
	}
	
	public double getSize() {
        return AIUtils.parseDecimal(getAttribute("ijs:size"), 1.0);
	}

	public void setSize(double size) {
        setAttribute("ijs:size", AIUtils.formatDecimal(size));
	}
	
}
