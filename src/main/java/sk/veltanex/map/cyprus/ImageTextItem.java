/*
 * Plain holder for one result row; coordinates are kept as strings.
 */
package sk.veltanex.map.cyprus;

public class ImageTextItem {
	public String name;
	public String text;
	public String imageUrl;
	public String lat;
	public String lon;
}
