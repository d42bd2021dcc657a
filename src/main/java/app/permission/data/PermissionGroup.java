/*
 * Mutable holder pairing a label with integer flags, which start at 0.
 */
package app.permission.data;

public class PermissionGroup {
	public String label;
	public int flags;
	
	public PermissionGroup(String label){
		this.label = label;
	}
}
